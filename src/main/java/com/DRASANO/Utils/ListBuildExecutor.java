/*
 * Keeps one lazily built single-thread executor behind synchronized static methods, so every
 * caller shares one queue run in submission order, and after reset() or shutdown() the next
 * getExecutor() call builds a fresh one.
 */
package com.DRASANO.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the single background thread that builds tag-list snapshots off the UI thread.
 */
public class ListBuildExecutor {

    private static ExecutorService executor;

    /**
     * Returns the executor, creating it again after shutdown() or reset().
     */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Drops the snapshot builds still pending, e.g. after the tag cache was cleared.
     */
    public static synchronized void reset() {
        if (executor != null) {
            // shutdownNow interrupts the running build and discards the queued ones, while
            // shutdown() below lets the queued builds finish; both null the field so no later
            // caller reuses a stopped executor.
            executor.shutdownNow();
            executor = null;
        }
    }

    public static synchronized void shutdown() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
}
