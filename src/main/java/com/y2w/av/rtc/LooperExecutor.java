/*
 * Gives callers a single worker thread, so the tasks queued here never overlap and each one sees
 * the effects of those before it.
 */
package com.y2w.av.rtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs its tasks one after another, in the order they were queued, on a single thread that starts
 * with the executor.
 */
public class LooperExecutor {

    /**
     * With one worker, a task that blocks holds up everything queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
