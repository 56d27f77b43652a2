/*
 * Fetches a Shoutcast server's status page off the main thread and turns the comma-separated
 * values in its body into a StreamInfo. The result then goes to the callback on the main thread.
 * Any I/O error, or any body with too few or non-numeric fields, ends in StreamInfo.empty() rather
 * than an exception.
 */
package com.mivorio.dev230101.app214423;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of a live stream's Shoutcast server: current listeners, stream
 * status, peak, max and unique listeners, bitrate and song title, comma separated in the body.
 */
public class StreamTask extends TrackInfoTask<Object, StreamInfo> {

    /**
     * Receives the parsed StreamInfo, or StreamInfo.empty() on failure; AsyncTask skips it when
     * the task is cancelled.
     */
    public interface Callback {
        void onResult(StreamInfo streamInfo);
    }

    private final Callback callback;

    public StreamTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(Object... uris) {
        try {
            final URL url = new URL(new URL((String) uris[0]), "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Shoutcast answers browsers with HTML only when they look like one.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                final StringBuilder page = new StringBuilder();
                for (String line; (line = in.readLine()) != null; ) {
                    page.append(line);
                }
                // Lines are joined without separators, and only the text between <body> and
                // </body> is kept.
                final String body = page.toString().replaceAll("(?s).*<body>", "").replaceAll("(?s)</body>.*", "");
                // A limit of 7 leaves any further commas inside the seventh field, so
                // "12,1,40,100,30,128,Artist, Song" gives the title "Artist, Song".
                final String[] fields = body.split(",", 7);
                final StreamInfo info = new StreamInfo();
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.online = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                // A body with exactly six fields yields an empty title rather than an index error.
                info.songTitle = fields.length > 6 ? fields[6].trim() : "";
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers both a NumberFormatException from a bad number and an index
            // error from a short body.
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        // Runs on the main thread, so the callback may touch views.
        callback.onResult(streamInfo);
    }
}
