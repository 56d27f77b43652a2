/*
 * Records a finished download in the cache named by AUDIO_CACHE_FILENAME. It uses the map
 * AudioCacheService holds for that name, else reads the file, else starts an empty map. It then
 * sets the KEY record's file name to the last segment of PATH, marks the record pinned and
 * DOWNLOADED, and writes the whole map back. The broadcast carries all of the request's extras.
 */
package com.mivorio.dev230101.app214423;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a uri (KEY) downloaded at PATH in a cache other than the current one (AUDIO_CACHE_FILENAME)
 * and saves that cache's file, then broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev230101.app214423.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(PREFIX + "extra.KEY");
        final String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A missing file yields a new empty cache. A file that cannot be parsed throws
                // IOException, so the result is ERROR and nothing is written.
                try (InputStream in = openFileInput(filename)) {
                    cache = AudioCacheMap.read(in, AudioCacheService.getMaxCacheSize());
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // A map held by the service is changed in place, so the change shows there as well as
            // on disk. setStatus also notifies that map's statusListener.
            cache.setFilename(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cache.write(out);
            }
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
