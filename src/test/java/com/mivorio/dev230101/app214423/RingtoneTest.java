/*
 * Drives the context-menu actions that make a track the alarm, ringtone or notification sound, and
 * checks their outcome through Robolectric shadows. In the first test, write-settings access is
 * refused, so choosing "Set as alarm sound" and confirming the dialog opens the system
 * write-settings screen. Once the app op is allowed and that screen's result comes back, a
 * RINGTONE_SET intent is recorded and the default alarm URI points to a copy of beep_low.wav filed
 * under Alarms. The second test checks three cases that set nothing: a device without a phone has
 * no ringtone entry, a refused storage permission starts no service, and unmounted storage only
 * shows a toast. setUp mounts storage and launches the screen before each test.
 */
package com.mivorio.dev230101.app214423;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The two recorded actions are this prefix plus "RINGTONE_SET" for success and "ERROR" for
     * failure.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app214423.SetRingtoneService.";

    private final Host host = new Host();
    /**
     * JUnit 4 makes a new instance for each test, so every test starts with its own empty list.
     */
    private final List<Intent> results = host.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    private Audio20785 activity;

    @Before
    public void setUp() throws Exception {
        // Storage must read as mounted before launch; the second test sets it to unmounted later
        // to reach the no-storage branch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = host.launch().get();
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package in the shadow AppOpsManager;
     * mode is an AppOpsManager.MODE_* value.
     */
    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void alarmSoundIsCopiedAndMadeTheDefaultOnceWriteSettingsIsAllowed() throws Exception {
        // MODE_ERRORED makes write-settings read as refused, so the app has to send the user to
        // the system screen first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(Host.trackMenuItem(activity, 0, "Set as alarm sound"));
        // Confirms the dialog that appears before the system screen opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // getNextStartedActivityForResult removes the intent from the shadow's queue, so it can be
        // checked only once.
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The op is allowed before the result is delivered, so the check the activity makes on
        // return succeeds.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        // Only the first recorded intent is checked, and an ERROR intent there fails the test.
        assertEquals(PREFIX + "RINGTONE_SET", results.get(0).getAction());
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        try (InputStream asset = host.app.getAssets().open("beep_low.wav");
             InputStream copy = host.app.getContentResolver().openInputStream(sound);
             Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
            // The copy must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            assertTrue(row.moveToFirst());
            // A RELATIVE_PATH of "Alarms/" loses its slash and then equals DIRECTORY_ALARMS.
            assertEquals(Environment.DIRECTORY_ALARMS, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).replace("/", ""));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)));
        }
    }

    @Test
    public void noPhoneDeniedPermissionOrNoStorageSetNothing() {
        // Write settings are allowed so that only the phone, permission and storage conditions
        // decide each outcome.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        assertNotNull(Host.trackMenuItem(activity, 1, "Set as ringtone"));
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With PHONE_TYPE_NONE the same lookup gives null, because the ringtone entry is no longer
        // offered.
        assertNull(Host.trackMenuItem(activity, 1, "Set as ringtone"));

        // WRITE_EXTERNAL_STORAGE is not granted yet, so choosing the entry has to request it.
        activity.onContextItemSelected(Host.trackMenuItem(activity, 1, "Set as notification sound"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal is fed back by hand with request code 2.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // After the refusal, no service may have been started.
        assertNull(shadowOf(host.app).getNextStartedService());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is now granted, so unmounted storage is the only reason to give up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(Host.trackMenuItem(activity, 1, "Set as notification sound"));
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        // Neither a success nor an error intent was recorded during the whole test.
        assertTrue(results.isEmpty());
    }
}
