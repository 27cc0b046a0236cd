/*
 * Runs submitted tasks one at a time, in the order they were submitted, on a single background
 * thread shared through a singleton. The pool is built lazily on first use with an unbounded
 * queue, so tasks wait rather than being refused while the pool is open.
 */
package com.sylelix.usb.camera.pusher.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadTools {
    private static ThreadTools instance;
    private static ExecutorService executor;

    public synchronized static ThreadTools getInstance() {
        if (instance == null) {
            instance = new ThreadTools();
        }
        return instance;
    }

    private ExecutorService getExecutor() {
        if (executor == null) {
            // One core thread and one maximum thread mean at most one worker, and the executor
            // field is static, so every caller shares it.
            executor = new ThreadPoolExecutor(
                    1, 1,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable runnable) {
                            Thread thread = new Thread(runnable);
                            thread.setName("activity-sub-thread-" + thread.getId());
                            return thread;
                        }
                    }
            );
        }

        return executor;
    }

    public void runOnSubThread(Runnable runnable) {
        getExecutor().execute(runnable);
    }

    /**
     * The shut-down executor stays in the field, so later runOnSubThread calls reach it and are
     * rejected instead of creating a new pool.
     */
    public void shutdown() {
        if (!getExecutor().isShutdown()) {
            getExecutor().shutdown();
        }
    }

}
