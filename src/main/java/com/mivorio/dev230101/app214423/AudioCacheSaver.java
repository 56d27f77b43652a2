/*
 * Handles each save request on the IntentService worker. It looks up the map that
 * AudioCacheService holds under the FILENAME extra, overwrites that private file with the map's
 * JSON, and broadcasts the outcome with the file name. When no map is held for the name, nothing
 * is written and the result stays ERROR.
 */
package com.mivorio.dev230101.app214423;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache that AudioCacheService holds under a file name into that file of the app's
 * files folder, then broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev230101.app214423.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService must show its notification at once. */
    static void showForegroundNotification(Service service) {
        if (Build.VERSION.SDK_INT >= 26) {
            service.startForeground(R.id.audio_cache_notification, new Notification.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, so the service is in the foreground before any request is handled.
        showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cache.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
