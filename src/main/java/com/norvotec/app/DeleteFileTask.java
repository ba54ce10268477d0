/*
 * Runs on AsyncTask: doInBackground deletes each path, and onPostExecute passes the result to the
 * optional callback.
 */
package com.norvotec.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then reports on the main thread whether every one
 * of them is gone.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onFinished(boolean success);
    }

    private final Callback callback;

    DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts as a failure only when the file is still there, so a path
            // already gone counts as success; with no paths at all the result is true.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onFinished(success);
        }
    }
}
