package com.sylalor.sahih16;

import android.os.AsyncTask;

import java.io.File;

/**
 * Checks off the main thread whether a file is still on disk and hands the answer to its callback
 * on the main thread.
 */
final class CheckFileTask extends AsyncTask<String, Void, Boolean> {
    private final ExistingFileCallback callback;

    CheckFileTask(ExistingFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No path, or a null one, gives false rather than an exception.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).exists();
    }

    @Override
    protected void onPostExecute(Boolean exists) {
        // onPostExecute runs on the main thread, where the callback finishes the delete.
        callback.onChecked(exists);
    }
}
