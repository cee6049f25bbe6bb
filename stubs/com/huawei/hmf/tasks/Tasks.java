// Stand-in for Huawei's task runner (com.huawei.hmf, served by no registry here): call runs the callable on
// the main thread, callInBackground on a worker thread.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tasks {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    public static <T> Task<T> call(Callable<T> callable) {
        Task<T> task = new Task<>(callable);
        new Handler(Looper.getMainLooper()).post(task);
        return task;
    }

    public static <T> Task<T> callInBackground(Callable<T> callable) {
        Task<T> task = new Task<>(callable);
        BACKGROUND.execute(task);
        return task;
    }
}
