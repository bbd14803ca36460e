/*
 * Runs AsyncTask instances on a shared, bounded thread pool of its own instead of AsyncTask's
 * default executor. The static block sizes the pool from the CPU count and names each worker
 * thread with a running counter, and executeParallel submits a task to that pool and returns it.
 */
package com.welvelix.common;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskHighPriority {
    public static final int CORE_POOL_SIZE;
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    public static final int MAXIMUM_POOL_SIZE;
    public static final Executor THREAD_POOL_EXECUTOR;
    public static final BlockingQueue<Runnable> sPoolWorkQueue;
    public static final ThreadFactory sThreadFactory;

    static {
        // On 4 CPUs this gives 5 core and 9 maximum threads; ThreadPoolExecutor adds threads
        // beyond the core only once the 128-slot queue is full, and with 9 busy threads and a full
        // queue a new task is rejected with RejectedExecutionException.
        CORE_POOL_SIZE = CPU_COUNT + 1;
        MAXIMUM_POOL_SIZE = (CPU_COUNT * 2) + 1;
        sThreadFactory = new ThreadFactory() {
            public final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "ThinkAsyncTaskHighPriority #" + this.mCount.getAndIncrement());
            }
        };
        sPoolWorkQueue = new LinkedBlockingQueue<>(128);
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    }

    /**
     * A null task is refused with IllegalArgumentException, and the same task object is returned
     * after submission.
     */
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeParallel(AsyncTask<Params, Progress, Result> task, Params... params) {
        if (task != null) {
            task.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
            return task;
        }
        throw new IllegalArgumentException("task can not be null");
    }
}
