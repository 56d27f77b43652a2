/*
 * Handles each request intent on a worker thread: it reads the track, its folder and a ringtone
 * type, adds a new audio entry to the media store under that type's shared folder, copies the
 * track's bytes into it and makes it the default for that type. Each request ends with one local
 * broadcast, RINGTONE_SET on success or ERROR with the exception's message.
 */
package com.mivorio.dev230101.app214423;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Adds a track's sound to the media store in the shared folder of a ringtone type (ringtones,
 * notifications or alarms), copies the sound there and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev230101.app214423.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to a ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // TYPE_ALARM goes to the alarms folder, TYPE_NOTIFICATION to notifications, and any
            // other type to ringtones.
            final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The display name is the last part of the uri: "sounds/bell.mp3" gives "bell.mp3",
            // whose extension also picks the MIME type.
            final String name = new File(item.uri).getName();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // From API 29 the media store places the file by relative path; earlier versions take
            // an absolute path in a folder that must exist, hence mkdirs.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // before scoped storage the media store is told the file's place
                final File soundDir = Environment.getExternalStoragePublicDirectory(directory);
                soundDir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(soundDir, name).getAbsolutePath());
            }
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // With folder "sounds" and uri "bell.mp3" the source is "sounds/bell.mp3", read from
            // the app's assets for asset tracks and from the file system otherwise.
            final String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(path) : new FileInputStream(path);
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Reached only after the copy has finished, since a failed copy throws first.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers in this app get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
