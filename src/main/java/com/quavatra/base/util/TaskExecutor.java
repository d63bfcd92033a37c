/*
 * Runs submitted Runnables on one shared pool of ten threads; extra tasks wait in its queue until
 * a thread frees up.
 */
package com.quavatra.base.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    private static ExecutorService executor = Executors.newFixedThreadPool(10);


    public static void execute(Runnable runnable) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(10);
        }
        executor.execute(runnable);
    }
}
