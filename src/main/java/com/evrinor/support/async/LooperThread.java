package com.evrinor.support.async;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A {@link Handler} on a looper thread of its own, started on construction.
 */
public class LooperThread extends Handler
{
    public LooperThread()
    {
        super(startLooper());
    }

    private static Looper startLooper()
    {
        final HandlerThread thread = new HandlerThread(LooperThread.class.getSimpleName());
        thread.start();

        return thread.getLooper();
    }

    /**
     * Removes the pending posts of the task.
     */
    public final void cancel(final Runnable p_Task)
    {
        removeCallbacks(p_Task);
    }

    /**
     * Ends the thread once the messages already due have run.
     */
    public final void quitSafely()
    {
        getLooper().quitSafely();
    }
}
