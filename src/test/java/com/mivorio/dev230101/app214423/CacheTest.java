/*
 * Exercises the audio cache service and the file downloader against a local HTTP server that
 * counts requests. The server returns fixed WAV bytes, returns HTML for .html paths, and stalls
 * partway through two paths until the test releases a latch, so a test can act while a download is
 * in flight. Downloads start as service intents that the Host hands on. The tests then check the
 * recorded local broadcasts, the cache map, the files on disk, the foreground notification and
 * started activities.
 */
package com.mivorio.dev230101.app214423;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String APP = "com.mivorio.dev230101.app214423.";
    private static final String CACHE = APP + "AudioCache.";
    private static final String DOWNLOADER = APP + "FileDownloader.";
    /**
     * 16 characters repeated 200 times give a 3200-byte body, so the first ten bytes of /slow.wav
     * are only a small part of it.
     */
    private static final byte[] SOUND = "RIFF sound bytes".repeat(200).getBytes(UTF_8);
    /**
     * Sent as the declared length of /big.wav; all but the last 10 bytes go out before the handler
     * waits.
     */
    private static final int BIG = 2097152 + 1000;

    private final Host host = new Host();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Released once /big.wav has flushed everything except its last 10 bytes.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * The test counts this down to let /big.wav finish its body.
     */
    private final CountDownLatch sendTheRest = new CountDownLatch(1);
    /**
     * Released after /slow.wav has sent its first 10 bytes; finishSlow then lets the rest go.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch finishSlow = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            final boolean page = path.endsWith(".html");
            // HTML paths get a text/html type, which the downloads in
            // refusedTypeEndsInErrorWithNoFile must reject.
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/big.wav")) {
                    // The fixed length tells the client that the body is unfinished while the
                    // handler waits.
                    exchange.sendResponseHeaders(200, BIG);
                    out.write(new byte[BIG - 10]);
                    out.flush();
                    firstPartSent.countDown();
                    // The timeout keeps the server thread from hanging if a test never releases
                    // the latch. The result is ignored, and the rest is written either way.
                    sendTheRest.await(10, TimeUnit.SECONDS);
                    out.write(new byte[10]);
                } else if (path.equals("/slow.wav")) {
                    exchange.sendResponseHeaders(200, SOUND.length);
                    out.write(SOUND, 0, 10);
                    out.flush();
                    slowStarted.countDown();
                    finishSlow.await(10, TimeUnit.SECONDS);
                    out.write(SOUND, 10, SOUND.length - 10);
                } else {
                    exchange.sendResponseHeaders(200, SOUND.length);
                    out.write(SOUND);
                }
            } catch (InterruptedException e) {
                // HttpHandler.handle can only throw IOException, so the interrupt is wrapped in an
                // unchecked exception.
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Keeps the text after the last dot, so "...AudioCache.broadcast.DOWNLOADED" becomes
     * "DOWNLOADED".
     */
    private static List<String> actions(List<Intent> intents) {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /**
     * Calls onStartCommand directly and sets AUTOPLAY only when an autoplay intent is passed.
     * Host.run then carries out the intents and broadcasts that follow.
     */
    private void download(String uri, PendingIntent autoplayIntent) {
        host.cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(APP + "extra.FROM_URI", uri)
                .putExtra(APP + "extra.AUTOPLAY", autoplayIntent != null)
                .putExtra(APP + "extra.AUTOPLAY_INTENT", autoplayIntent), 0, 1);
        host.run();
    }

    @Test
    public void downloadFillsTheCacheThatIsSavedAndLoadsBack() throws Exception {
        // Only broadcasts sent after this registration are collected.
        final List<Intent> broadcasts = host.record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED");
        // The cache must be switched and loaded before the download, or the download would have no
        // cache file to be saved into.
        host.cache.switchCache("audio_cache.dat", false);
        host.run();
        final String uri = url("/sound.wav");
        final Intent play = new Intent(host.app, Audio20785.class).putExtra("AutoPlayTrack", 1);
        download(uri, PendingIntent.getActivity(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE));

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions(broadcasts));
        final File file = new File(host.cache.getItemPath(uri));
        assertTrue(file.getPath().startsWith(CacheSettings.getDirectory()));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertEquals(R.id.audio_download_notification, shadowOf(host.cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        // The autoplay PendingIntent has started the screen with the track index that was put into
        // it.
        assertEquals(1, shadowOf(host.app).getNextStartedActivity().getIntExtra("AutoPlayTrack", -1));

        // Dropping the in-memory copy forces the fresh service to read the saved file, which
        // proves the save reached disk.
        AudioCacheService.putCache("audio_cache.dat", null);
        final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCache("audio_cache.dat", false);
        host.run();
        assertTrue(fresh.isItemDownloaded(uri));

        broadcasts.clear();
        // A second request for a cached URI only reports ALREADY_IN_CACHE and still leaves the
        // foreground state.
        download(uri, null);
        assertEquals(List.of("ALREADY_IN_CACHE"), actions(broadcasts));
        assertTrue(shadowOf(host.cache).isForegroundStopped());
        host.cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(APP + "extra.FROM_URI", uri), 0, 1);
        host.run();
        assertEquals(List.of("ALREADY_IN_CACHE", "DELETED"), actions(broadcasts));
        assertFalse(file.exists());
    }

    @Test
    public void refusedTypeEndsInErrorWithNoFile() {
        final List<Intent> broadcasts = host.record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ERROR");
        final String uri = url("/page.html");
        download(uri, null);
        assertEquals(List.of("ERROR"), actions(broadcasts));
        // The item stays in the map with ERROR status, but no file is left at its path.
        assertEquals(CacheItem.CacheStatus.ERROR, host.cache.cacheMap.getStatus(uri));
        assertFalse(new File(host.cache.cacheMap.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsTheDownloadWithoutAnErrorOrAPartialFile() throws Exception {
        final List<Intent> broadcasts = host.record(DOWNLOADER + "broadcast.CANCELLED", DOWNLOADER + "broadcast.ERROR",
                DOWNLOADER + "broadcast.DOWNLOADED");
        final File toFile = new File(host.app.getCacheDir(), "big.wav");
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // The download runs on its own thread because onHandleIntent blocks until the body ends,
        // which needs the latch below to be released.
        final Thread worker = new Thread(() -> downloader.onHandleIntent(new Intent(host.app, FileDownloader.class)
                .putExtra(APP + "extra.FROM_URI", url("/big.wav")).putExtra(APP + "extra.TO_PATH", toFile.getPath())));
        worker.start();
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        // Gives the worker time to read the bytes already sent, so the cancel arrives partway
        // through the download.
        Thread.sleep(300);
        final Intent cancel = new Intent(DOWNLOADER + "action.CANCEL").putExtra(APP + "extra.FROM_URI", url("/big.wav"));
        // The cancel comes in through onStartCommand while the worker is still inside
        // onHandleIntent, as it would while the worker thread is busy.
        downloader.onStartCommand(cancel, 0, 2);
        sendTheRest.countDown();
        worker.join(10000);
        // Delivers the cancel intent itself in turn, after the download has returned.
        downloader.onHandleIntent(cancel);
        Thread.sleep(200);
        // Broadcasts posted from other threads reach the recorder only when the main looper runs.
        Host.idle();
        assertTrue(actions(broadcasts).contains("CANCELLED"));
        assertFalse(actions(broadcasts).contains("ERROR"));
        assertFalse(actions(broadcasts).contains("DOWNLOADED"));
        assertFalse(toFile.exists());
    }

    @Test
    public void cancelWithNoExtrasStopsTheActiveDownloadAndTheQueuedOneStillRuns() throws Exception {
        final List<Intent> broadcasts = host.record(DOWNLOADER + "broadcast.CANCELLED", DOWNLOADER + "broadcast.DOWNLOADED");
        final IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class).create();
        final FileDownloader downloader = controller.get();
        final File folder = host.app.getCacheDir();
        for (String path : new String[] {"/big.wav", "/next.wav"}) {
            downloader.onStartCommand(new Intent(host.app, FileDownloader.class).putExtra(APP + "extra.FROM_URI", url(path))
                    .putExtra(APP + "extra.TO_PATH", folder.getPath()), 0, 1);
        }
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        // A cancel with no URI aims at whatever is downloading at that moment.
        downloader.onStartCommand(new Intent(DOWNLOADER + "action.CANCEL"), 0, 3);
        if (shadowOf(downloader).isStoppedBySelf()) {
            // The controller is destroyed only when the service stopped itself, as Android would
            // destroy it. Otherwise it keeps running.
            controller.destroy(); // as Android destroys a service that stops itself
        }
        sendTheRest.countDown();
        // Polls for up to 100 × 50 ms = 5 s for the queued download to finish.
        for (int i = 0; i < 100 && !actions(broadcasts).contains("DOWNLOADED"); i++) {
            Thread.sleep(50);
            Host.idle();
        }
        assertEquals("CANCELLED", actions(broadcasts).get(0));
        final Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(DOWNLOADER + "broadcast.DOWNLOADED", last.getAction());
        assertEquals(url("/next.wav"), last.getStringExtra(APP + "extra.FROM_URI"));
        // Because TO_PATH is a folder, the name is taken from the URL, and the cancelled big.wav
        // leaves no file there.
        assertFalse(new File(folder, "big.wav").exists());
    }

    @Test
    public void cancellingOneOfTwoDownloadsKeepsTheNotificationUntilTheOtherEnds() throws Exception {
        host.cache.switchCache("audio_cache.dat", false);
        host.run();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        host.cache.download(url("/big.wav"), false, false, null);
        host.cache.download(url("/slow.wav"), false, false, null);
        // Hands each download intent that the cache service started to the single downloader.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            downloader.onStartCommand(intent, 0, 1);
        }
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        // as the track menu's cancel download does
        downloader.onStartCommand(new Intent(DOWNLOADER + "action.CANCEL").putExtra(APP + "extra.FROM_URI", url("/big.wav"))
                .putExtra(APP + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(APP + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat"), 0, 2);
        sendTheRest.countDown();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        Thread.sleep(300);
        Host.idle();
        // /slow.wav is still running, so the shared download notification must stay in the
        // foreground.
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, host.cache.cacheMap.getStatus(url("/slow.wav")));
        assertFalse(shadowOf(host.cache).isForegroundStopped());

        finishSlow.countDown();
        // Polls for up to 5 s for /slow.wav to finish once it is released.
        for (int i = 0; i < 100 && !host.cache.isItemDownloaded(url("/slow.wav")); i++) {
            Thread.sleep(50);
            Host.idle();
        }
        assertTrue(host.cache.isItemDownloaded(url("/slow.wav")));
        // The foreground notification ends only when the last download has finished.
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void downloadIntoAFolderGuessesTheNameAndKeepsAnExistingFile() throws Exception {
        final List<Intent> broadcasts = host.record(DOWNLOADER + "broadcast.DOWNLOADED");
        final File folder = host.app.getCacheDir();
        final Intent intent = new Intent(host.app, FileDownloader.class).putExtra(APP + "extra.FROM_URI", url("/tune.wav"))
                .putExtra(APP + "extra.TO_PATH", folder.getPath());
        // TO_PATH names a folder, so the file name "tune.wav" comes from the URL path.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        final File file = new File(folder, "tune.wav");
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));

        Files.write(file.toPath(), "kept".getBytes(UTF_8));
        // With OVERWRITE false the existing file is kept; the single request shows that it is not
        // fetched again.
        Robolectric.buildIntentService(FileDownloader.class, intent.putExtra(APP + "extra.OVERWRITE", false))
                .create().handleIntent();
        Host.idle();
        assertEquals("kept", new String(Files.readAllBytes(file.toPath()), UTF_8));
        assertEquals(1, requests.get());
        // The second run still broadcasts DOWNLOADED with the full file path rather than the
        // folder.
        assertEquals(file.getPath(), broadcasts.get(1).getStringExtra(APP + "extra.TO_PATH"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInThatCacheFile() throws Exception {
        host.cache.switchCache("audio_cache.dat", false);
        host.run();
        final String uri = url("/other.wav");
        final File toFile = new File(CacheSettings.getDirectory(), "other.wav");
        toFile.getParentFile().mkdirs();
        // AUDIO_CACHE_FILENAME sends the record of this download to other_cache.dat instead of the
        // current cache.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(APP + "extra.FROM_URI", uri)
                .putExtra(APP + "extra.TO_PATH", toFile.getPath())
                .putExtra(APP + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.run();
        try (FileInputStream in = host.app.openFileInput("other_cache.dat")) {
            final AudioCacheMap other = AudioCacheMap.read(in, 10);
            assertTrue(other.isDownloaded(uri));
            assertEquals(toFile.getPath(), other.getPath(uri));
        }
        // The current cache, audio_cache.dat, stays untouched.
        assertFalse(host.cache.isItemCached(uri));
    }

    @Test
    public void screenSwitchesToTheSharedCacheAndMergesItsOwnFile() throws Exception {
        final AudioCacheMap own = new AudioCacheMap(10, null);
        own.setDownloaded("http://example.invalid/a.wav", true);
        // The screen's own cache file exists before launch, so there is something to merge.
        try (OutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "Audio20785_cache.dat"))) {
            own.write(out);
        }
        final ActivityController<Audio20785> controller = host.launch();
        assertEquals("audio_cache.dat", host.cache.currentFilename);
        assertTrue(host.cache.isItemDownloaded("http://example.invalid/a.wav"));
        // After the merge the own file is deleted and marked as not found.
        assertFalse(new File(host.app.getFilesDir(), "Audio20785_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio20785_cache.dat"));

        // the sync on the next start unpins a track whose file is gone
        host.cache.setItemPinned("beep_low.wav", true);
        // Points the pinned item at a file that does not exist.
        host.cache.cacheMap.setFilename("beep_low.wav", "gone.wav");
        // A full stop and restart runs the start-time sync again.
        controller.pause().stop().restart().start().resume();
        host.run();
        assertFalse(host.cache.isItemDownloaded("beep_low.wav"));
    }

    @Test
    public void screenMarksAMissingOwnCacheFileAsNotFound() throws Exception {
        host.launch();
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio20785_cache.dat"));
    }
}
