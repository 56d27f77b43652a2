/*
 * Tests the track-info dialog that opens from a track's context menu. Each test writes a playlist
 * to the same file the screen loads at launch, then launches the screen. For URL tracks,
 * launchWithLiveStream first starts a local HttpServer whose answers depend on statusPage. For the
 * asset track, replacing AsyncTask's executor holds the lookup back, so the test can see the
 * ProgressDialog before the info AlertDialog. After a recreate, the info dialog must show the same
 * text at the same scroll position. Cancelling the progress dialog must cancel the task, and then
 * no info dialog may appear.
 */
package com.mivorio.dev230101.app214423;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * Work passed to the replaced AsyncTask executor waits here until the test runs it, so the
     * test chooses when the lookup finishes.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private HttpServer server;
    /**
     * Read by the server handler on each request; null makes the status page answer 404.
     */
    private String statusPage;

    @After
    public void tearDown() {
        // The server is null in tests that never start it.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Saves a playlist of a live stream and a song from a local server, then opens the screen. */
    private ActivityController<Audio20785> launchWithLiveStream() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the track URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html, and only while statusPage is set, gets 200; every other path,
            // including /stream and /song.mp3, gets 404.
            final boolean found = statusPage != null && exchange.getRequestURI().getPath().equals("/7.html");
            final byte[] body = found ? statusPage.getBytes(UTF_8) : new byte[0];
            // Every answer, even a 404, carries the icy-name header, which the last part of the
            // URL test expects as the song's title.
            exchange.getResponseHeaders().set("icy-name", "Song Name");
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The four arrays line up by index: URL, title, description and type, so track 0 is the
        // LIVE_STREAM "Radio" and track 1 is the URL "Song".
        final Playlist playlist = new Playlist.PlaylistBuilder("Audio20785/playlist_0", null).addTracks(
                new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3"},
                new String[]{"Radio", "Song"}, new String[]{"A live radio", "A song"},
                new String[]{"LIVE_STREAM", "URL"}).build();
        // The playlist is saved under the file name the screen loads, so the launch reads it
        // instead of the resources.
        new Playlist.PlaylistStore(playlist).save(host.app, "Audio20785_playlist.json");
        return host.launch();
    }

    /**
     * Gives null for a view that is not VISIBLE, so assertNull checks that a field is hidden.
     */
    private static String text(Dialog dialog, int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsProgressThenItsInfoWhichSurvivesRotationWithItsScroll() throws Exception {
        // The description is repeated 100 times so it is long enough to scroll.
        final String description = "A short low tone" + "\nwith more to read".repeat(100);
        new Playlist.PlaylistStore(new Playlist.PlaylistBuilder("Audio20785/playlist_0", null).addTracks(
                new String[]{"beep_low.wav"}, new String[]{"Low beep"}, new String[]{description},
                new String[]{"ASSET"}).build()).save(host.app, "Audio20785_playlist.json");
        final ActivityController<Audio20785> controller = host.launch();
        // The executor is replaced only after launch, so only work started from here on is held in
        // pendingTasks.
        ShadowPausedAsyncTask.overrideExecutor(pendingTasks::add);
        controller.get().onContextItemSelected(Host.trackMenuItem(controller.get(), 0, "Track info"));
        // While the lookup is held, a ProgressDialog is the latest dialog and is showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Running the held work lets the lookup finish, and then the info AlertDialog shows.
        pendingTasks.forEach(Runnable::run);
        Host.idle();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Low beep", text(info, R.id.title_text));
        assertEquals(description, text(info, R.id.description_text));
        // The asset track has no artist, so its artist field is hidden.
        assertNull(text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        // The dialog is scrolled to 100 before the recreate, so the test can check that the
        // position comes back.
        info.findViewById(R.id.scrollview).scrollTo(0, 100);

        // recreate tears the activity down and rebuilds it as a rotation would; the dialog must
        // come back with the same title and a scroll of 100.
        controller.recreate();
        Host.idle();
        info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Low beep", text(info, R.id.title_text));
        assertEquals(100, info.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void urlTracksShowWhatTheirServerTells() throws Exception {
        // In the expected text, the first field (5) shows as listeners, the fifth (4) as unique
        // listeners, and the last (Song A) below the title.
        statusPage = "<html><body>5,1,9,100,4,128,Song A</body></html>";
        Audio20785 activity = launchWithLiveStream().get();
        activity.onContextItemSelected(Host.trackMenuItem(activity, 0, "Track info"));
        Host.idle();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The track title and the song from the status page are joined by a blank line.
        assertEquals("Radio\n\nSong A", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 5 (4 unique)"));

        // With statusPage null, /7.html gives 404, so the title stays plain, the status text is
        // hidden and the description shows.
        statusPage = null;
        // A fresh launch is needed here too, because Robolectric prepares a dialog only once.
        activity = host.launch().get();
        activity.onContextItemSelected(Host.trackMenuItem(activity, 0, "Track info"));
        Host.idle();
        info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A live radio", text(info, R.id.description_text));

        // other URL tracks take the stream's own name (a new screen: Robolectric prepares a dialog once)
        activity = host.launch().get();
        // Track 1 has type URL, so its title comes from the icy-name header and not from the
        // playlist.
        activity.onContextItemSelected(Host.trackMenuItem(activity, 1, "Track info"));
        Host.idle();
        info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Song Name", text(info, R.id.title_text));
        assertEquals("A song", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        final Audio20785 activity = host.launch().get();
        // The lookup is held so that the dialog can be cancelled before it finishes.
        ShadowPausedAsyncTask.overrideExecutor(pendingTasks::add);
        activity.onContextItemSelected(Host.trackMenuItem(activity, 0, "Track info"));
        // The activity keeps the task started by this selection, so the test can check later that
        // it was cancelled.
        final TrackInfoTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();
        assertTrue(task.isCancelled());
        // The held work still runs after the cancel, but it must not bring up an info dialog.
        pendingTasks.forEach(Runnable::run);
        Host.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The progress dialog is the only dialog ever shown in this test.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
