/*
 * Deletes the given paths on an AsyncTask worker thread and passes one combined result to the
 * callback on the main thread.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.os.AsyncTask;

import java.io.File;

// Deletes files in the background, then reports on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure. The result is true
            // only if all deletes succeed, and true when no paths are given.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
