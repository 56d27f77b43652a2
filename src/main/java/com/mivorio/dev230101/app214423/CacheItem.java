package com.mivorio.dev230101.app214423;

/** What the cache knows of one uri: its file name, whether it is downloaded, its status. */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** Set while the item's file is downloaded and kept. */
    public boolean pinned;
    public String fileName;
    public CacheStatus status = CacheStatus.NONE;
    public int index;

    /**
     * A fresh item with no file name, not pinned, in status NONE and at index 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
