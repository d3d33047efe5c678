package com.ixlerel.dev2092.app54522;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports back on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file did not exist or could
        // not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread after the delete has finished.
        callback.onDeleted(deleted);
    }
}
