/*
 * Asks a stream's server for its Icy headers in the background and hands the callback either the
 * original item or a copy that takes the station name as title and the station description. An
 * IOException also yields the original item.
 */
package com.mivorio.dev230101.app214423;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the icy-name and icy-description headers of a stream into a copy of its item; the item
 * comes back unchanged when the server sends neither.
 */
public class ShoutcastTask extends TrackInfoTask<Object, AudioItem> {

    public interface Callback {
        void onResult(AudioItem item);
    }

    private final AudioItem item;
    private final Callback callback;

    public ShoutcastTask(AudioItem item, Callback callback) {
        this.item = item;
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(Object... uris) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL((String) uris[0]).openConnection();
            // Asks the server to send its Icy metadata; the connect and read timeouts are ten
            // seconds each.
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Only these two headers are read; the body is never opened.
                final String name = connection.getHeaderField("icy-name");
                final String description = connection.getHeaderField("icy-description");
                if (name == null && description == null) {
                    return item;
                }
                // An absent header keeps the item's own value; uri, type, artist, album and year
                // carry over.
                final AudioItem copy = new AudioItem(item.uri, name != null ? name : item.title,
                        description != null ? description : item.description, item.trackType);
                copy.artist = item.artist;
                copy.album = item.album;
                copy.year = item.year;
                return copy;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return item;
        }
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        callback.onResult(result);
    }
}
