package com.evrinor.support.async;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A {@link HandlerThread}, started on construction, that runs the tasks posted to it in order.
 */
public class WorkerThread extends HandlerThread
{
    private Handler handler;

    public WorkerThread()
    {
        super(WorkerThread.class.getSimpleName());
        start();
    }

    private synchronized Handler getHandler()
    {
        if(this.handler == null)
        {
            this.handler = new Handler(getLooper());
        }

        return this.handler;
    }

    public final boolean post(final Runnable p_Task)
    {
        return getHandler().post(p_Task);
    }

    /**
     * Removes the pending tasks and messages whose token is p_Token; null removes them all.
     */
    public final void clear(final Object p_Token)
    {
        getHandler().removeCallbacksAndMessages(p_Token);
    }
}
