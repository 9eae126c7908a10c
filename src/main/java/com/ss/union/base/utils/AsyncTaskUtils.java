package com.ss.union.base.utils;

import android.os.AsyncTask;

public class AsyncTaskUtils {

    // Runs the task on the shared thread pool instead of the serial executor.
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
