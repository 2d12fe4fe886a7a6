/*
 * Checks that DataChannelImpl.attachWhenReady and notifyDetached deliver exactly one onDetached
 * per listener, both when the detach follows the attach and when it comes from another thread
 * while the listener's onAttached is still running. JUnit creates a new test instance for each
 * test, so every test gets its own channel and counter.
 */
package com.evrinor.videa.module.core.channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A listener attached to a data channel hears of each detachment once, also one that comes while it attaches. */
@RunWith(RobolectricTestRunner.class)
public class DataChannelImplTest
{
    private final DataChannelImpl channel = new DataChannelImpl(null);
    private final AtomicInteger detached = new AtomicInteger();

    private DataChannel.DataChannelListener listener(final Runnable onAttached)
    {
        return new DataChannel.DataChannelListener()
        {
            @Override
            public void onAttached(final DataChannel channel)
            {
                onAttached.run();
            }

            @Override
            public void onDetached(final DataChannel channel)
            {
                // Counts every onDetached call, so a second delivery would show up as a count of
                // 2.
                detached.incrementAndGet();
            }
        };
    }

    @Test
    public void aDetachAfterTheAttachReachesTheListenerOnce()
    {
        final DataChannel.DataChannelListener listener = listener(() -> { });
        DataChannelImpl.attachWhenReady(channel, listener);

        channel.notifyDetached();

        assertEquals(1, detached.get());
    }

    @Test
    public void aDetachWhileTheListenerAttachesWaitsForItAndReachesItOnce() throws Exception
    {
        final Thread detacher = new Thread(channel::notifyDetached);
        detacher.setDaemon(true);
        final DataChannel.DataChannelListener listener = listener(() -> {
            // The detacher starts inside onAttached, so its detach races with an attachment still
            // in progress.
            detacher.start();
            // the detach is held back until the attachment is complete
            while(detacher.getState() != Thread.State.WAITING && detacher.getState() != Thread.State.TERMINATED)
            {
                Thread.yield();
            }
        });
        final Thread attacher = new Thread(() -> DataChannelImpl.attachWhenReady(channel, listener));
        attacher.setDaemon(true);

        attacher.start();
        // Each join waits at most 5 s, and daemon threads do not keep the JVM alive, so a deadlock
        // shows up as the isAlive failure below rather than a hung run.
        attacher.join(5000L);
        detacher.join(5000L);

        assertFalse(attacher.isAlive() || detacher.isAlive());
        assertEquals(1, detached.get());
    }
}
