/*
 * Deletes the given paths off the main thread and reports one combined result to an optional
 * callback on the main thread.
 */
package com.mivorio.dev542436.app514676;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= tries every path even after a failure. The result is true
            // only if every delete succeeds; a missing file counts as a failure, and passing no
            // paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
