/*
 * Runs a task through an executor at most once per interval and merges extra requests made while a
 * run is scheduled. scheduleIfIdle and requestRun change the state under lock and schedule tick
 * through UiThread. tick hands the task to the executor, records the time, and then either returns
 * to idle or schedules the next run, delayed or at once if requestRun asked for it.
 */
package com.evrinor.async;

import android.os.SystemClock;

import com.evrinor.support.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class Throttler {
    private static final String TAG = Logger.getTag(Throttler.class);

    private final Executor executor;
    private final long delayMillis;
    private final Object lock = new Object();
    private final Runnable tick;
    private final Runnable task;
    /**
     * Set by tick right after handing the task off, so the interval counts from dispatch, not from
     * completion.
     */
    private long lastRunTime;
    // 0: idle, 1: run scheduled, 2: run scheduled and another one requested
    private transient int state = 0;
    private transient boolean pending;

    public Throttler(Runnable task, long interval, TimeUnit intervalUnit) {
        this(AsyncTasks.getExecutor(), task, interval, intervalUnit);
    }

    public Throttler(Executor executor, Runnable task, long interval, TimeUnit intervalUnit) {
        this.executor = executor;
        this.delayMillis = TimeUnit.MILLISECONDS.convert(interval, intervalUnit);
        this.task = task;
        this.tick = new Runnable() {
            @Override
            public final void run() {
                Throttler.this.executor.execute(Throttler.this.task);
                lastRunTime = SystemClock.elapsedRealtime();

                synchronized(lock) {
                    switch(state) {
                        case 0:
                            Logger.error(TAG, "Entered bad state; runnable may not have run within specifications");
                            break;
                        case 1:
                            state = 0;
                            break;
                        case 2:
                            state = 1;

                            // A requestRun made during the scheduled run skips the interval; a
                            // second scheduleIfIdle waits the full delayMillis.
                            if(pending) {
                                pending = false;
                                UiThread.runInBackground(this); //run again straight away
                            } else {
                                UiThread.runInBackgroundDelayed(this, delayMillis);
                            }
                            break;
                        default:
                            throw new IllegalStateException("Unhandled state: " + state);
                    }
                }
            }
        };
    }

    public final boolean scheduleIfIdle() {
        boolean response = true;

        synchronized(lock) {
            switch(state) {
                case 0:
                    state = 1;
                    // Waits whatever remains of the interval since the last run: with a delay of
                    // 1000 ms, a last run at 5000 and now at 5300, the wait is 700 ms.
                    UiThread.runInBackgroundDelayed(tick, (lastRunTime - SystemClock.elapsedRealtime()) + delayMillis);
                    break;
                case 1:
                    state = 2;
                    break;
                case 2:
                    // Returns false only when a further run is already queued, so this request is
                    // merged into it.
                    response = false;
                    break;
                default:
                    throw new IllegalStateException("Unhandled state: " + state);
            }
        }

        return response;
    }

    public final boolean requestRun() {
        synchronized(lock) {
            switch(state) {
                case 0:
                    state = 1;
                    UiThread.runInBackground(tick);
                    break;
                case 1:
                    // Falls through so that pending is set and tick starts the next run without
                    // delay.
                    state = 2;
                case 2:
                    pending = true;
                    break;
                default:
                    throw new IllegalStateException("Unhandled state: " + state);
            }
        }

        return true;
    }
}
