/*
 * Process-wide singleton holding one fixed-size thread pool that runs submitted Runnables.
 */
package com.quavarel.shangyunke;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
    private static final ThreadPoolManager instance = new ThreadPoolManager();
    /**
     * Example: with 4 cores this gives 80 threads; further tasks wait in the pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 20);

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public void execute(Runnable r) {
        this.executor.execute(r);
    }

}
