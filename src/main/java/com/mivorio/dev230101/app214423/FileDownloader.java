package com.mivorio.dev230101.app214423;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Reports the progress of a download (and buffer size used) back to receivers as well as determines
     * if the current download has been cancelled.
     */
    final class ProgressReporter implements DownloadHelper.ProgressListener {
        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        final public boolean publishProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast, and the true return tells the
            // download loop to stop.
            if (cancelled == false) {
                // if we haven't been cancelled, broadcast progress update
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            // returns true if we were cancelled and false otherwise
            return cancelled;
        }

        @Override
        final public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        final public int getBufferSize() {
            // 5% of the file or 2MB, whichever is larger
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    LocalBroadcastManager broadcastManager;
    ProgressReporter progressReporter;

    private volatile String fromUri = null;
    private volatile long timestamp = 0;
    private volatile boolean cancelled = false;

    private File download(String fromUri, String toPath, String acceptHeader,
                          Collection<String> unacceptableMimeTypes, boolean overwriteIfExists, Intent intent) {
        File result = null;

        if (fromUri != null && toPath != null) {
            // if toPath is a directory, the file name is guessed from the uri
            File toFile = new File(toPath);
            if (toFile.isDirectory() == true) {
                String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
                if (guessedFilename == null) {
                    // The exception is not an IOException, so it escapes this method instead of
                    // producing an ERROR broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                toFile = new File(toFile, guessedFilename);
            }

            // An existing file is returned untouched as a success without any network request or
            // DOWNLOADING broadcast.
            if (false == overwriteIfExists && toFile.exists()) {
                result = toFile;
            } else {
                // hold a wifi lock while downloading
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    // if we have a wifi lock, try to acquire it
                    if (wifiLock != null) {
                        // With reference counting off, one release frees the lock no matter how
                        // often acquire was called.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // this is the absolute path of the file before/while we download it
                    String destinationPath = toFile.getAbsolutePath();

                    // broadcast initial message that the download is starting
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev230101.app214423.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        downloadingIntent.putExtras(intent.getExtras());
                    }
                    downloadingIntent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev230101.app214423.extra.TO_PATH", destinationPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                    // The copy gives the reporter its own intent, so later changes to the incoming
                    // intent cannot alter its progress broadcasts.
                    progressReporter = new ProgressReporter(fromUri, new Intent(intent));

                    // begin the download
                    DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);

                    result = toFile;
                } catch (final IOException ex) {
                    ex.printStackTrace();
                    // The result stays null here, so onHandleIntent sends no DOWNLOADED broadcast
                    // after an error.
                    broadcastError(fromUri, ex.getMessage(), intent);
                } finally {
                    // finally release any lock we might have acquired
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return result;
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev230101.app214423.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        errorIntent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev230101.app214423.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.mivorio.dev230101.app214423.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            progressIntent.putExtras(intent.getExtras());
        }
        progressIntent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.mivorio.dev230101.app214423.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.mivorio.dev230101.app214423.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev230101.app214423.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        cancelledIntent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // make sure the download is cancelled when the service is destroyed
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has already handled a cancel request.
        if ("com.mivorio.dev230101.app214423.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FROM_URI");
        // This is kept in volatile fields so onStartCommand, running on the main thread, can match
        // cancel requests against the active download; a cancel of an earlier one no longer holds.
        cancelled = false;
        this.fromUri = fromUri;
        this.timestamp = intent.getLongExtra("com.mivorio.dev230101.app214423.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev230101.app214423.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwriteIfExists = intent.getBooleanExtra("com.mivorio.dev230101.app214423.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File toFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteIfExists, intent);

            // The cancel check comes before the result check so a cancelled download is never
            // reported as downloaded, even if a file came back.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.mivorio.dev230101.app214423.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra("com.mivorio.dev230101.app214423.extra.FROM_URI", fromUri);
                downloadedIntent.putExtra("com.mivorio.dev230101.app214423.extra.TO_PATH", toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String requestedAction = intent.getAction();
            if (requestedAction != null && requestedAction.equals("com.mivorio.dev230101.app214423.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.mivorio.dev230101.app214423.extra.FROM_URI");
                final long cancelTimestamp = intent.getLongExtra("com.mivorio.dev230101.app214423.extra.TIMESTAMP", 0);
                final long currentTimestamp = this.timestamp;
                // ignore any requests that are older than the currently active request (if any)
                final boolean isCurrentRequest = !(cancelTimestamp != 0 && currentTimestamp != 0 && cancelTimestamp < currentTimestamp);
                // A null uri cancels whatever is active, while an empty uri never matches
                // anything.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(this.fromUri) && isCurrentRequest)) {
                    // either the fromUri is null, representing any active url, or it matches the active one
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // This reports the active uri rather than the requested one, so a null-uri
                    // cancel still names the download it stopped.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }

        // The superclass call still queues the cancel intent; onHandleIntent returns at once for it,
        // and the service stops once the downloads queued before it are done.
        return super.onStartCommand(intent, flags, startId);
    }
}
