package com.evrinor.async;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks after a delay on one daemon timer thread; a delay of zero or less runs the task as
 * soon as the thread is free. The tasks should only hand work on, as they share the thread.
 */
final class DelayedExecutor {
    private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "DelayedExecutor");
            thread.setDaemon(true);
            return thread;
        }
    });

    void schedule(Runnable task, long delayMillis) {
        timer.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
