package com.mivorio.dev230101.app214423;

import android.os.Environment;

import java.io.File;

public final class CacheSettings {
    private CacheSettings() {
    }

    /** The cache's files live on external storage, so it works only while that is mounted. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Always returns true, so the queue is never turned off here.
     */
    public static boolean isDownloadQueueEnabled() {
        return true;
    }

    /**
     * An absolute path under the external storage root; nothing here creates the folder.
     */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev230101.app214423/audio_cache").getAbsolutePath();
    }
}
