/*
 * Runs Audio20785_PlaylistManager's load, save and expand actions by building the intent service
 * and handling one intent each time. The main looper is then idled so its local broadcasts reach
 * the recorder. Each outcome is read both from the stored status and from the broadcast.
 */
package com.mivorio.dev230101.app214423;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.mivorio.dev230101.app214423.Audio20785.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev230101.app214423.PlaylistManager.extra.";

    private final Host host = new Host();
    /**
     * The recorder is registered when the test instance is built, so it sees every broadcast of
     * each test.
     */
    private final List<Intent> broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.ERROR");

    private IntentServiceController<Audio20785_PlaylistManager> manager(Intent intent) {
        return Robolectric.buildIntentService(Audio20785_PlaylistManager.class, intent).create();
    }

    /** Loads a file with this text (none when null) and tells the status and the last broadcast. */
    private String load(String text, long maxAgeMillis) throws Exception {
        // Every call uses the same file; a null text writes nothing, so the file stays absent
        // unless an earlier call wrote it.
        final File file = new File(host.app.getFilesDir(), "test_playlist.json");
        if (text != null) {
            Files.write(file.toPath(), text.getBytes(UTF_8));
        }
        manager(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", file.getName())
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis)).handleIntent();
        Host.idle();
        // Only the most recent broadcast counts, since the list keeps every earlier one.
        final String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Gives results such as "NOT_FOUND PLAYLIST_NOT_LOADED".
        return Audio20785_PlaylistManager.readStatus(host.app) + " " + action.substring(action.lastIndexOf('.') + 1);
    }

    @Test
    public void loadTellsFreshStaleMissingAndCorruptFilesApart() throws Exception {
        assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED", load(null, 0));
        assertEquals("ERROR_LOADING PLAYLIST_NOT_LOADED", load("{not a playlist", 0));
        // A save time of 1000 ms is far in the past, so a 60000 ms limit marks the file STALE,
        // while a limit of 0 loads it as FRESH.
        final String old = "{\"savedTimeMillis\": 1000, \"id\": \"old\", \"tracks\": []}";
        assertEquals("STALE PLAYLIST_NOT_LOADED", load(old, 60000));
        assertEquals("FRESH PLAYLIST_LOADED", load(old, 0));
        assertEquals("old", Audio20785_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        // With no current playlist there is nothing to write, so the status and the broadcast both
        // say ERROR_SAVING.
        Audio20785_PlaylistManager.setCurrentPlaylist(null);
        manager(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "none.json")).handleIntent();
        Host.idle();
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio20785_PlaylistManager.readStatus(host.app));
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelReachingARunningExpandEndsItCancelled() {
        Audio20785_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("list", "List").build());
        final IntentServiceController<Audio20785_PlaylistManager> controller = manager(
                new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio20785_track_files));
        // The cancel comes in through onStartCommand before handleIntent runs the expand, so the
        // expand ends as cancelled.
        controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        Host.idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio20785_PlaylistManager.readStatus(host.app));
    }
}
