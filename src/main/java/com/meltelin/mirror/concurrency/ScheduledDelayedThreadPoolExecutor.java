package com.meltelin.mirror.concurrency;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs submitted tasks on a fixed number of threads, starting them at least a given delay apart
 * (to be gentle with remote services). Tasks submitted before {@link #start()} wait for it; a task
 * that fails is logged and does not stop the others.
 */
public class ScheduledDelayedThreadPoolExecutor {

    private static final Logger log = LoggerFactory.getLogger(ScheduledDelayedThreadPoolExecutor.class);

    private final long delayMillis;
    private final List<Runnable> queued = new ArrayList<>();
    private int size;
    private ExecutorService executor;
    private long lastStart;

    /**
     * @param size        number of threads
     * @param delayMillis minimum time between the starts of two tasks
     */
    public ScheduledDelayedThreadPoolExecutor(int size, long delayMillis) {
        this.size = size;
        this.delayMillis = delayMillis;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public synchronized void submit(Runnable task) {
        if (executor == null) {
            queued.add(task);
        } else {
            executor.submit(() -> run(task));
        }
    }

    public synchronized void start() {
        // A size of zero or less still yields one thread. A later setSize only counts at the next
        // start.
        executor = Executors.newFixedThreadPool(Math.max(1, size));
        queued.forEach(task -> executor.submit(() -> run(task)));
        // Cleared under the same lock as submit, so each queued task is handed to the pool exactly
        // once.
        queued.clear();
    }

    /**
     * Waits until all tasks have ended; tasks submitted afterwards wait for the next start.
     */
    public void join() throws InterruptedException {
        final ExecutorService started;
        synchronized (this) {
            if (executor == null) {
                start();
            }
            started = executor;
        }
        started.shutdown();
        while (!started.awaitTermination(1, TimeUnit.MINUTES)) {
            log.debug("Waiting for tasks to finish");
        }
        synchronized (this) {
            // Reset only if no other thread started a new pool meanwhile; afterwards submit queues
            // tasks again.
            if (executor == started) {
                executor = null;
            }
        }
    }

    private void run(Runnable task) {
        try {
            awaitStartSlot();
            task.run();
        } catch (InterruptedException e) {
            // The task is dropped without logging; restoring the flag lets the pool thread see the
            // interrupt.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            log.error("Task failed: {}", e.getMessage(), e);
        }
    }

    private void awaitStartSlot() throws InterruptedException {
        synchronized (this) {
            long wait;
            // Rechecked after each wake, as wait can return early and releases the lock meanwhile.
            // With a 500 ms delay and the last start 200 ms ago, this waits 300 ms.
            while ((wait = lastStart + delayMillis - System.currentTimeMillis()) > 0) {
                wait(wait);
            }
            lastStart = System.currentTimeMillis();
        }
    }
}
