/*
 * Thread pool that lowers each worker to Thread.MIN_PRIORITY just before it runs each task, so
 * pooled work yields to busier threads. Otherwise it behaves as a standard ThreadPoolExecutor with
 * the settings given.
 */
package com.pelvedex.android.mediaexplorer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityThreadPool extends ThreadPoolExecutor {

    public PriorityThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        t.setPriority(Thread.MIN_PRIORITY);
        super.beforeExecute(t, r);
    }
}
