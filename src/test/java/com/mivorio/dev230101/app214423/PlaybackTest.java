/*
 * Drives the launcher screen and the SoundboardService through a Host with row taps, transport
 * buttons, menu items, lifecycle steps and direct service intents. Each action is followed by
 * host.run(), so started intents and broadcasts are delivered before the playback state is
 * checked. The shadow media player reports every track as TRACK_MILLIS long, so idling the main
 * looper just past that ends a track.
 */
package com.mivorio.dev230101.app214423;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String EXTRA = "com.mivorio.dev230101.app214423.extra.";

    private final Host host = new Host();

    /**
     * The click only starts service intents; run() delivers them so the playback state has changed
     * before the caller asserts.
     */
    private void press(Audio20785 activity, int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void finishTrack() {
        // 500 + 50 = 550 ms passes the track's length, so the completion fires and the repeat mode
        // decides what plays next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 50));
        host.run();
    }

    @Test
    public void tapPlaysTheTrackAndTheButtonsMoveThroughTheList() throws Exception {
        final Audio20785 activity = host.launch().get();
        // Row 1 is "Middle beep"; next and prev then move one row either way.
        activity.recyclerView.getChildAt(1).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Middle beep", host.audio.getTrackName());
        assertTrue(activity.recyclerView.getChildAt(1).isActivated());
        assertFalse(activity.recyclerView.getChildAt(0).isActivated());

        press(activity, R.id.next);
        assertEquals("High beep", host.audio.getTrackName());
        press(activity, R.id.prev);
        assertEquals("Middle beep", host.audio.getTrackName());
        press(activity, R.id.pause);
        assertTrue(host.audio.isPaused());
        press(activity, R.id.play);
        assertTrue(host.audio.isPlaying());
        press(activity, R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheEndOfATrack() throws Exception {
        final Audio20785 activity = host.launch().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        // With single repeat, track 2 plays again when it ends.
        activity.onTrackClick(2);
        host.run();
        finishTrack();
        assertTrue(host.audio.isPlaying());
        assertEquals("High beep", host.audio.getTrackName());

        // The button moves from single to all-track repeat. Track 2 is then the last one, so its
        // end wraps round to "Low beep".
        press(activity, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        finishTrack();
        assertTrue(host.audio.isPlaying());
        assertEquals("Low beep", host.audio.getTrackName());

        // One more press turns repeat off, so the end of the track stops playback, and "OFF" is
        // saved.
        press(activity, R.id.indicator_repeat);
        finishTrack();
        assertTrue(host.audio.isStopped());
        assertEquals("OFF", activity.getSharedPreferences(
                "com.mivorio.dev230101.app214423.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void stopFromTheMenuOrLeavingTheScreenStopsTheSound() throws Exception {
        final ActivityController<Audio20785> controller = host.launch();
        // Before any track has played, the menu item only shows a toast.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        controller.get().onTrackClick(0);
        host.run();
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertTrue(host.audio.isStopped());

        controller.get().onTrackClick(0);
        host.run();
        assertTrue(host.audio.isPlaying());
        // Pausing the screen stops the sound.
        controller.pause();
        host.run();
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void rotatingTheScreenKeepsTheSoundPlaying() throws Exception {
        final ActivityController<Audio20785> controller = host.launch();
        controller.get().onTrackClick(1);
        host.run();
        shadowOf(((WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        // The screen is recreated after the rotation. The service keeps playing, and the new
        // screen marks the playing row again.
        controller.recreate();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Middle beep", host.audio.getTrackName());
        assertTrue(controller.get().recyclerView.getChildAt(1).isActivated());
    }

    @Test
    public void playForAPlaylistTheServiceLacksWaitsForItToLoad() throws Exception {
        host.launch();
        // Leaves the service without a playlist, so the play intent must wait for the
        // PendingIntent that loads one.
        host.audio.setPlaylist(null);
        final Intent load = Audio20785_PlaylistManager.createLoadIntent(host.app, "Audio20785_playlist.json");
        host.audio.onStartCommand(new Intent(host.audio.getPlayAction())
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio20785/playlist_0")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // Nothing plays until run() hands on the load intent; after the load, track 2 starts.
        assertTrue(host.audio.isStopped());
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("High beep", host.audio.getTrackName());
    }
}
