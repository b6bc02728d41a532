package com.pelvedex.android.mediaexplorer.mediaplayer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the tasks added from a loader thread on the UI thread, in the order they were added.
 */
class TaskQueue {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void add(Runnable task) {
        // Posting to the main looper keeps tasks in order and runs them off the loader thread.
        handler.post(task);
    }
}
