/*
 * Handles one load request per intent. It opens the named private file, parses it with
 * AudioCacheMap.read capped at the service's max size, and registers the map with
 * AudioCacheService under that name. It then sends a local broadcast whose action ends in the
 * outcome. The broadcast carries the file name and echoes MERGE_AND_DELETE, which is false when
 * absent.
 */
package com.mivorio.dev230101.app214423;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder and hands the map to AudioCacheService before it
 * broadcasts LOADED; FILE_NOT_FOUND, ERROR or CANCELLED otherwise.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev230101.app214423.";

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            final AudioCacheMap map = AudioCacheMap.read(in, AudioCacheService.getMaxCacheSize());
            // A map that finishes reading after the service began shutting down is dropped rather
            // than registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
