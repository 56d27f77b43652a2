/*
 * Deletes each given path in doInBackground and reports the combined result to the listener in
 * onPostExecute.
 */
package com.mivorio.dev230101.app214423;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells whether all were deleted. */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public AsyncFileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= keeps the loop going after a failure, so every path is tried. The result is true
            // only if every delete succeeded, and true when no paths are given.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
