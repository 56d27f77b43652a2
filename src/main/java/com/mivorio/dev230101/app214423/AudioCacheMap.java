/*
 * Keeps one record per uri (file name, pinned flag, status, index) in insertion order, bounded by
 * maxSize, and saves and restores the records as a JSON array. Every setter goes through itemFor,
 * which creates a missing record and then trims the oldest ones. Adding a new uri can therefore
 * delete another uri's file and report it to fileDeleteListener. Map access is synchronized on the
 * instance; setStatus calls statusListener outside that lock.
 */
package com.mivorio.dev230101.app214423;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by uri, oldest first. Past maxSize items the oldest is dropped and its
 * file deleted. A status change is told to statusListener, a deleted file to fileDeleteListener.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * With maxSize 0, any record added is trimmed at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile FileDeleteListener fileDeleteListener;
    public volatile StatusListener statusListener;
    private final int maxSize;
    /**
     * The first entry is the oldest record and the first one trim removes. Updating an existing
     * uri does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, FileDeleteListener fileDeleteListener) {
        this.maxSize = maxSize;
        this.fileDeleteListener = fileDeleteListener;
    }

    private synchronized CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim();
        }
        return item;
    }

    private synchronized void trim() {
        // Removes entries from the front until the size is within maxSize. For example, with
        // maxSize 2, adding a third uri drops the first one inserted. A record with a null or
        // empty fileName is dropped without touching disk.
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); items.size() > maxSize; ) {
            final Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            final String fileName = eldest.getValue().fileName;
            final File file = new File(getDirectory(), fileName != null ? fileName : "");
            if (fileName != null && fileName.length() > 0 && file.exists()) {
                final boolean deleted = file.delete();
                if (fileDeleteListener != null) {
                    // Only files that existed are reported, and deleted carries File.delete's
                    // result.
                    fileDeleteListener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /** Adds the other map's items that this one lacks. */
    public synchronized void merge(AudioCacheMap other) {
        // Locks the other map while copying its entries. Records are shared by reference, and a
        // uri already present keeps this map's record.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Merged records are appended after this map's own, so when the total exceeds maxSize,
        // this map's oldest records go first.
        trim();
    }

    public synchronized boolean isDownloaded(String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    /** True when a file name was given to the uri. */
    public synchronized boolean isCached(String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * The record is updated under the lock. The listener is then copied to a local and called
     * without holding the lock.
     */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        itemFor(uri).status = status;
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setIndexAndStatus(String uri, int index, CacheItem.CacheStatus status) {
        setIndex(uri, index);
        setStatus(uri, status);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).pinned = downloaded;
    }

    public synchronized void setFilename(String uri, String fileName) {
        itemFor(uri).fileName = fileName;
    }

    public synchronized void setIndex(String uri, int index) {
        itemFor(uri).index = index;
    }

    /** The item, or an empty one for a uri that the cache does not hold. */
    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // The empty item is not stored, so it does not affect later lookups.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getName(String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /** The full path of the uri's file, or "" when it has none. */
    public String getPath(String uri) {
        final String name = getName(uri);
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    public String getDirectory() {
        return CacheSettings.getDirectory();
    }

    /** A file name for the uri: its last path segment, made unique by the uri's hash. */
    public String makeFilename(String uri) {
        String name = uri.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
    }

    public synchronized void write(OutputStream out) throws IOException {
        try {
            final JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("fileName", item.fileName)
                        .put("pinned", item.pinned).put("status", item.status.name()).put("index", item.index));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static AudioCacheMap read(InputStream in, int maxSize) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            final AudioCacheMap map = new AudioCacheMap(maxSize, null);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject json = array.getJSONObject(i);
                // itemFor enforces maxSize while reading, so a file with more records than the cap
                // keeps only its newest ones and deletes the existing files of the dropped ones.
                // fileName is optional; the other keys are required.
                final CacheItem item = map.itemFor(json.getString("uri"));
                item.fileName = json.has("fileName") ? json.getString("fileName") : null;
                item.pinned = json.getBoolean("pinned");
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                item.index = json.getInt("index");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache", e);
        }
    }
}
