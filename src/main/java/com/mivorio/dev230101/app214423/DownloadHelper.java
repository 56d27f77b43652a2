/*
 * Fetches a URL with HTTP GET and writes the body to a file in chunks the size of the listener's
 * buffer, reporting the running total after each chunk. The listener is first told the total
 * length, then asked for its buffer size, then told the progress; it can stop the copy at any
 * report, and a stopped copy deletes the file. Error codes and unacceptable content types are
 * thrown before any file is opened.
 */
package com.mivorio.dev230101.app214423;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL into a file with HTTP GET, telling its listener of the progress. */
public final class DownloadHelper {

    public interface ProgressListener {
        /** Returns true to stop the download. */
        boolean publishProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    private DownloadHelper() {
    }

    /**
     * An HTTP error, or an answer whose type is one of the unacceptable ones, is an IOException. A
     * download stopped by the listener leaves no file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int responseCode = connection.getResponseCode();
            // Any code below 400 goes on to read the body.
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " for " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }
            // getContentLength gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            final byte[] buffer = new byte[listener.getBufferSize()];
            boolean stopped = false;
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                int filled;
                do {
                    filled = 0;
                    // Reads until the buffer is full or the stream ends, so a chunk shorter than
                    // the buffer marks the end.
                    for (int n; filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0; ) {
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    progressBytes += filled;
                    // publishProgress is not called for an empty chunk. With a 4096-byte buffer
                    // and 10000 bytes the chunks are 4096, 4096 and 1808, ending on the short one;
                    // with 8192 bytes a last empty read writes nothing and ends the loop.
                    stopped = filled > 0 && listener.publishProgress(progressBytes);
                } while (filled == buffer.length && !stopped);
            }
            if (stopped) {
                // Runs after the try-with-resources has closed both streams, so the file is no
                // longer open when it is deleted.
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
