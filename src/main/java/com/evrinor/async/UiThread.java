/*
 * Moves work between the Android main thread and the shared pool: it posts to the main looper,
 * runs tasks in the background now or after a delay, and runs groups of tasks and waits for them.
 * The waiting methods run work inline when called on the main thread, because blocking there would
 * stop the posted callbacks they wait on. Group completion is reported back through posts to the
 * main thread.
 */
package com.evrinor.async;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import com.evrinor.holder.ValueHolder;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;

public final class UiThread extends ThreadPools {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final DelayedExecutor delayedExecutor = new DelayedExecutor();

    public static void postToMain(Runnable task) {
        postToMainDelayed(task, 0);
    }

    public static void postToMainDelayed(Runnable task, long delayMillis) {
        // Runs inline only for a zero delay on the main thread; otherwise the handler queues it,
        // even from the main thread when there is a delay.
        if(delayMillis == 0 && isMainThread()) {
            task.run();
        } else {
            mainHandler.postDelayed(task, delayMillis);
        }
    }

    public static void runOnMainAndWait(final Runnable task) throws InterruptedException {
        if(isMainThread()) {
            task.run();
        } else {
            // Counted down after the task, so the caller resumes only once the task has finished.
            final CountDownLatch latch = new CountDownLatch(1);
            postToMain(new Runnable() {
                @Override
                public void run() {
                    task.run();
                    latch.countDown();
                }
            });

            latch.await();
        }
    }

    public static void runInBackground(Runnable task) {
        runInBackgroundDelayed(task, 0);
    }

    public static void runInBackgroundDelayed(final Runnable task, long delayMillis) {
        if(delayMillis == 0) {
            getExecutor().execute(task);
        } else {
            delayedExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    getExecutor().execute(task);
                }
            }, delayMillis);
        }
    }

    public static void runAllAndWait(final Collection<Runnable> tasks) throws InterruptedException {
        runAllAndWait(tasks.toArray(new Runnable[tasks.size()]));
    }

    public static void runAllAndWait(Runnable... tasks) throws InterruptedException {
        // Running inline here keeps the main thread from waiting on callbacks only it could run.
        if(isMainThread()) {
            for(Runnable task : tasks) {
                if(task != null) {
                    task.run();
                }
            }
            return;
        }

        // One count is enough because the success and error callbacks each end the whole group;
        // both are posted to the main thread, so this wait needs the main looper running.
        final CountDownLatch latch = new CountDownLatch(1);
        final ValueHolder<Throwable> errorHolder = new ValueHolder<Throwable>(null);
        runAllInBackground(new Runnable() {
                           @Override
                           public void run() {
                               latch.countDown();
                           }
                       }, new ValueCallback<Throwable>() {
                           @Override
                           public void onReceiveValue(Throwable e) {
                               reportError(e);
                           }

                           public void reportError(Throwable e) {
                               errorHolder.set(e);
                               latch.countDown();
                           }
                       },
                tasks);

        latch.await();

        Throwable e = errorHolder.get();
        if(e != null) {
            // A failure, which comes only from an interrupt of the coordinating task, is rethrown
            // as InterruptedException carrying its message.
            throw new InterruptedException(e.getMessage());
        }
    }
    public static void runAllInBackground(final Runnable onSuccess, final ValueCallback<Throwable> onError, final Runnable... tasks) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                Throwable error = null;

                try {
                    // Counts every slot, null tasks included, since each wrapper counts down in
                    // finally even when its task is null or throws.
                    final CountDownLatch latch = new CountDownLatch(tasks.length);
                    for(final Runnable runnable : tasks) {
                        // The coordinating task waits on a pool thread; the pool's queue refuses
                        // tasks when no thread is idle, so each wrapper gets an idle or new thread
                        // instead of queueing behind it.
                        runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (runnable != null) {
                                        runnable.run();
                                    }
                                } finally {
                                    latch.countDown();
                                }
                            }
                        });
                    }

                    latch.await();

                    success = true;
                } catch(final InterruptedException e) {
                    error = e;
                } finally {
                    // onSuccess is posted unless an interrupt was caught; with no onError, an
                    // interrupt reports nothing.
                    if(!success) {
                        if(error != null) {
                            if(onError != null) {
                                final Throwable e = error;
                                postToMain(new Runnable() {
                                               @Override
                                               public void run() {
                                                   onError.onReceiveValue(e);
                                               }
                                           }
                                );
                            }
                        } else {
                            postToMain(onSuccess);
                        }
                    } else {
                        postToMain(onSuccess);
                    }
                }
            }
        });
    }

    public static boolean isMainThread() {
        // Looper.myLooper returns null on threads without a looper, so those count as background.
        return Looper.myLooper() == mainHandler.getLooper();
    }
}
