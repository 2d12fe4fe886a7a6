/*
 * Tests Throttler, which folds extra run requests into a single follow-up run, and UiThread's
 * helpers for running tasks off the main thread. The Throttler test uses an executor that runs
 * tasks on the calling thread, with a 300 ms gap between runs. The UiThread tests idle
 * Robolectric's main looper by hand, because anything posted to the main thread runs only when
 * that looper is idled.
 */
package com.evrinor.async;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThrottlerTest {
    /**
     * Runs each command at once on the thread that calls execute.
     */
    private static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    @Test
    public void extraRequestsFoldIntoOneFollowUpRun() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch twice = new CountDownLatch(2);
        final Throttler throttler = new Throttler(DIRECT, new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
                twice.countDown();
            }
        }, 300, TimeUnit.MILLISECONDS);

        // The first call starts a run and the second queues one follow-up, so both return true; a
        // third call while that follow-up is pending returns false.
        assertTrue(throttler.scheduleIfIdle());
        assertTrue(throttler.scheduleIfIdle());
        assertFalse(throttler.scheduleIfIdle());
        assertTrue(twice.await(5, TimeUnit.SECONDS));
        // An extra half second would let a third run show up if one had been scheduled; the count
        // must stay at 2.
        Thread.sleep(500);
        assertEquals(2, runs.get());

        // requestRun skips the wait
        final long start = System.nanoTime();
        // requestRun bypasses the 300 ms gap, so the third run has to start within 250 ms.
        assertTrue(throttler.requestRun());
        while (runs.get() < 3) {
            Thread.sleep(5);
        }
        assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(250));
    }

    @Test
    public void backgroundTasksReportBackOnTheMainThread() throws Exception {
        final AtomicInteger ran = new AtomicInteger();
        final AtomicInteger succeeded = new AtomicInteger();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                assertFalse(UiThread.isMainThread());
                ran.incrementAndGet();
            }
        };
        // The null entries are skipped; the two tasks run off the main thread, and the callback
        // runs once on the main thread.
        UiThread.runAllInBackground(new Runnable() {
            @Override
            public void run() {
                assertTrue(UiThread.isMainThread());
                succeeded.incrementAndGet();
            }
        }, null, task, null, task);

        // Up to about 5 seconds, idling the main looper on each pass so the posted callback can
        // run.
        for (int i = 0; i < 500 && succeeded.get() == 0; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(2, ran.get());
        assertEquals(1, succeeded.get());

        // from a worker thread, runAllAndWait blocks until the tasks are done
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Called from a worker, runAllAndWait returns only after its three tasks have
                    // run, which raises ran from 2 to 5.
                    UiThread.runAllAndWait(task, task, task);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        worker.start();
        // Keeps idling the main looper while the worker is alive, since anything the helper posts
        // there runs only when it is idled.
        while (worker.isAlive()) {
            shadowOf(getMainLooper()).idle();
            worker.join(10);
        }
        assertEquals(5, ran.get());
    }

    @Test
    public void aFailingTaskStillReleasesRunAllAndWait() throws Exception {
        final Runnable failing = new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("task failed");
            }
        };
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The exception thrown by the task must still let this call return, so the
                    // worker ends.
                    UiThread.runAllAndWait(failing);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        worker.start();
        // Bounded at 500 passes of about 10 ms each, so a stuck worker fails the assertion below
        // instead of hanging the test.
        for (int i = 0; i < 500 && worker.isAlive(); i++) {
            shadowOf(getMainLooper()).idle();
            worker.join(10);
        }
        assertFalse(worker.isAlive());
    }
}
