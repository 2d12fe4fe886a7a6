/*
 * Holds one process-wide thread pool that starts a new thread whenever no idle thread can take a
 * task, and queues work only for idle threads. The queue's offer reads the executor's active count
 * and pool size, so queue and executor depend on each other through the static EXECUTOR. The
 * handler blocks callers when the pool cannot start a thread. Subclasses reach the pool through
 * getExecutor.
 */
package com.evrinor.async;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

abstract class ThreadPools {
    /**
     * At least two core threads, e.g. two on a single-core device.
     */
    private static final int POOL_SIZE = Math.max(Runtime.getRuntime().availableProcessors(), 2);

    /**
     * A maximum of Integer.MAX_VALUE lets each refusal from offer become a new thread instead of a
     * rejection.
     */
    private static final CountingExecutor EXECUTOR = new CountingExecutor(POOL_SIZE, Integer.MAX_VALUE, 60000L, TimeUnit.MILLISECONDS,
            new ThrottledQueue<Runnable>(), new CallerBlockingHandler());

    private static final class CountingExecutor extends ThreadPoolExecutor {
        private final AtomicInteger activeCount = new AtomicInteger();

        public CountingExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, workQueue, handler);
        }

        @Override
        public final int getActiveCount() {
            return activeCount.get();
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            // A thread counts as busy from just before its task starts until after it ends,
            // including when the task throws.
            activeCount.incrementAndGet();
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            activeCount.decrementAndGet();
        }
    }

    private static final class ThrottledQueue<T> extends LinkedBlockingQueue<T> {
        public ThrottledQueue() {
            this(Integer.MAX_VALUE);
        }

        public ThrottledQueue(int maximumSize) {
            super(maximumSize);
        }

        // Only queue while an idle thread can take the task; otherwise the pool starts a new thread
        @Override
        public final boolean offer(T o) {
            // With 3 threads, 2 busy and none queued, 2 < 3, so the task waits for the idle
            // thread; with all 3 busy, offer fails and the executor adds a fourth.
            return (EXECUTOR.getActiveCount() + super.size()) < EXECUTOR.getPoolSize() && super.offer(o);
        }
    }

    // Blocks the caller until the rejected task can be put on the queue
    private static final class CallerBlockingHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
            try {
                threadPoolExecutor.getQueue().put(runnable);
            } catch(InterruptedException e) {
                // An interrupt while waiting becomes a rejection, which AsyncTasks.executeOnPool
                // logs.
                throw new RejectedExecutionException(e);
            }
        }
    }

    static {
        // Core threads also end after 60 seconds idle, so an unused pool holds no threads.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    protected static Executor getExecutor() {
        return EXECUTOR;
    }
}
