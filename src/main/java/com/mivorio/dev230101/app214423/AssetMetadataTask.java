/*
 * Reads an asset's tag metadata into a fresh AudioItem and hands that item to the callback.
 * doInBackground points a MediaMetadataRetriever at the first descriptor's byte range, fills
 * title, artist, album and year through tag, and returns the copy even when reading fails.
 * onPostExecute passes the copy on.
 */
package com.mivorio.dev230101.app214423;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's title, artist, album and year from its tags into a copy of its item; the item's
 * own values stay where the file has none.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
    private final AudioItem item;
    private final ShoutcastTask.Callback callback;

    public AssetMetadataTask(AudioItem item, ShoutcastTask.Callback callback) {
        this.item = item;
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        final AudioItem copy = new AudioItem(item.uri, item.title, item.description, item.trackType);
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, and try-with-resources closes it whether or not
        // reading succeeds.
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            copy.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE, item.title);
            copy.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST, item.artist);
            copy.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM, item.album);
            copy.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR, item.year);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing more to free
            }
        }
        return copy;
    }

    private static String tag(MediaMetadataRetriever retriever, int key, String fallback) {
        final String value = retriever.extractMetadata(key);
        // An empty tag counts as missing, so the item's own value is kept.
        return value != null && value.length() > 0 ? value : fallback;
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        callback.onResult(result);
    }
}
