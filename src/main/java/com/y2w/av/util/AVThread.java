/*
 * Provides one shared cached thread pool for network requests.
 */
package com.y2w.av.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求线程池
 */
public class AVThread {

    private static AVThread threadPool;
    /**
     * A cached pool starts a new thread only when every existing one is busy, and reuses idle
     * threads.
     */
    private final ExecutorService netExecutor = Executors.newCachedThreadPool();

    /**
     * Because this is synchronized, concurrent first calls still share one instance.
     */
    public static synchronized AVThread getThreadPool() {
        if (threadPool == null) {
            threadPool = new AVThread();
        }
        return threadPool;
    }

    public void executeNet(Runnable runnable) {
        netExecutor.execute(runnable);
    }
}
