package com.mivorio.dev230101.app214423;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Android host's part under Robolectric: it binds the screen to its services, hands the
 * intents that the app starts to those services, and runs background work and broadcasts.
 */
final class Host {
    /**
     * Every media source reports this length, so a track ends after 500 ms of main-looper time.
     */
    static final int TRACK_MILLIS = 500;

    final Application app = RuntimeEnvironment.getApplication();
    final SoundboardService audio = Robolectric.buildService(SoundboardService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    Host() {
        // a new process holds no cache or playlist yet
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio20785_cache.dat", null);
        Audio20785_PlaylistManager.setCurrentPlaylist(null);
        // Sources report TRACK_MILLIS, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks run at once on the calling thread, so their results are posted before run()
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every bind to SoundboardService gets this same audio instance, so the tests and the
        // screen see one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), audio.onBind(null));
        // Only a bind with this exact intent (ACTION_START aimed at AudioCacheService) gets the
        // cache's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Starts the app's launcher activity, as the home screen does, and lets it settle. */
    @SuppressWarnings("unchecked")
    ActivityController<Audio20785> launch() throws ClassNotFoundException {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first launcher activity from the manifest, so the test follows whichever class
        // is declared there.
        final ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        final Class<Audio20785> activityClass = (Class<Audio20785>) Class.forName(info.activityInfo.name);
        final ActivityController<Audio20785> controller = Robolectric.buildActivity(activityClass,
                launcher.setClassName(app, info.activityInfo.name)).setup();
        run();
        return controller;
    }

    /** Hands every started intent to its service, with the broadcasts that follow, until none is left. */
    @SuppressWarnings("unchecked")
    void run() {
        idle();
        // The loop idles after each intent, so broadcasts and any services started from them are
        // handled in turn.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            final String name = intent.getComponent().getClassName();
            if (name.equals(SoundboardService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                try {
                    // Any other service is taken to be an IntentService: a new instance for each
                    // intent, run synchronously and then destroyed.
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent)
                            .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Keeps the local broadcasts with these actions that are sent from now on. */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Also accepts broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The context menu that a long press on the row opens, filled as the framework fills it. */
    static MenuItem trackMenuItem(Audio20785 activity, int row, String title) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.recyclerView.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        // Gives null when no item has this title.
        return null;
    }

    static void idle() {
        // Runs the main-looper tasks that are due now; the clock does not advance.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
