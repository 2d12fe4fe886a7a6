/*
 * Starts an AsyncTask on the shared pool from ThreadPools instead of AsyncTask's default executor,
 * and logs rather than throws when the pool rejects it or memory runs out.
 */
package com.evrinor.async;

import android.os.AsyncTask;

import com.evrinor.support.Logger;

import java.util.concurrent.RejectedExecutionException;

public final class AsyncTasks extends ThreadPools {
    private static final String TAG = Logger.getTag(AsyncTasks.class);

    private AsyncTasks() {}

    @SafeVarargs
    public static <P> AsyncTask<P, ?, ?> executeOnPool(AsyncTask<P, ?, ?> task, P... parameters) {
        try {
            task.executeOnExecutor(getExecutor(), parameters);
        } catch(RejectedExecutionException | OutOfMemoryError e) {
            Logger.error(TAG, "Could not execute task", e);
        }

        // The task is returned even when it never started.
        return task;
    }
}
