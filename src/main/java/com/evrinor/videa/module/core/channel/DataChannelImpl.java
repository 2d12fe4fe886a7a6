package com.evrinor.videa.module.core.channel;

import com.evrinor.support.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * A convenience class for managing a set of {@link DataChannelListener} instances. Listeners are held weakly, so they are dropped once
 * they are no longer strongly referenced elsewhere.
 */
public final class DataChannelImpl implements DataChannel
{
	private final static String LOG_TAG = Logger.getTag(DataChannelImpl.class);

	/**
	 * The {@link Set} of referenced {@link DataChannelListener} instances for this channel, used internally only for notification of
	 * detachment.
	 */
	private final Set<DataChannelListener> listeners;
	/**
	 * The {@link DataChannel} passed to the listeners when they are notified, usually the implementor itself.
	 */
	private final DataChannel channel;

	/**
	 * Constructs a new {@link DataChannelImpl} with the provided {@link DataChannel} that will be used when notifying listeners.
	 *
	 * @param channel the {@link DataChannel} to notify as the source during detachment
	 */
	public DataChannelImpl(DataChannel channel)
	{
		this.channel = channel;
		// A set backed by a WeakHashMap holds listeners weakly, so registering never keeps a
		// listener alive; membership follows the listener's equals and hashCode.
		this.listeners = Collections.newSetFromMap(new WeakHashMap<DataChannelListener, Boolean>());
	}

	@Override
	public final void addListener(WeakReference<DataChannelListener> listenerReference)
	{
		synchronized(this.listeners)
		{
			// A reference that is already cleared is ignored, so a listener collected before
			// registration is never added.
			DataChannelListener listener = listenerReference.get();
			if(listener != null)
			{
				this.listeners.add(listener);
			}
		}
	}

	/**
	 * Removes a {@link DataChannelListener} from this {@link DataChannelImpl}.
	 *
	 * @param listener the {@link DataChannelListener} to remove
	 * @return if the listener was present in this {@link DataChannelImpl} and removed
	 */
	@Override
	public final boolean removeListener(DataChannelListener listener)
	{
		synchronized(this.listeners)
		{
			return this.listeners.remove(listener);
		}
	}

	/**
	 * Notifies all associated {@link DataChannelListener} instances that the referenced {@link DataChannel} has been detached.
	 */
	public final void notifyDetached()
	{
		// The listeners are copied under the lock and called after it is released, so a listener
		// that waits for an attachment in progress does not keep its addListener waiting.
		Iterator<DataChannelListener> i;
		synchronized(this.listeners)
		{
			i = new ArrayList<>(this.listeners).iterator();
		}
		while(i.hasNext())
		{
			DataChannelListener listener = i.next();
			if(listener != null)
			{
				listener.onDetached(this.channel);
			}
		}
	}

	/**
	 * Helper attaching a {@link DataChannelListener} to a {@link DataChannel}. A weakly referenced intermediate listener is registered first,
	 * which holds back any detachment notification until the target listener has been notified of the attachment, then the target listener
	 * is notified of the attachment and registered itself, and the intermediate listener is removed.
	 *
	 * @param newChannel a non-null, active {@link DataChannel} target
	 * @param listener a non-null {@link DataChannelListener} to be updated of the attachment/detachment
	 */
	public static void attachWhenReady(DataChannel newChannel, final DataChannelListener listener)
	{
		// we create a weak-referenced intermediate listener that only forwards detachment, once the latch is released
		final CountDownLatch latch = new CountDownLatch(1);
		DataChannelListener intermediateListener = new DataChannelListener() {
			public final void onAttached(DataChannel newChannel) { }
			// This blocks the thread delivering the detach until attachWhenReady releases the
			// latch.
			public final void onDetached(DataChannel newChannel) {
				try
				{
					// whenever the detach happens, we wait for the latch to release, then we can push
					// the callback to the end target
					latch.await();
					// The target receives the detach with the channel that was passed to this
					// callback.
					listener.onDetached(newChannel);
				}
				catch(InterruptedException e)
				{
					// When interrupted, the target listener is not told about this detach.
					Logger.warn(LOG_TAG, "Interrupted while waiting for the target callback to properly attach to the DataChannel", e);
				}
			}
		};

		WeakReference<DataChannelListener> intermediateReference = new WeakReference<>(intermediateListener);

		newChannel.addListener(intermediateReference);
		// The target is notified of attachment before it is registered; a detach fired in the
		// meantime reaches the intermediate listener and waits on the latch.
		listener.onAttached(newChannel);
		// we then register the real listener and remove the intermediate listener, so that later detachments go straight to the real listener
		newChannel.addListener(new WeakReference<>(listener));
		newChannel.removeListener(intermediateListener);
		// The latch is released last, so a detach that arrived during attachment only proceeds
		// once the target has been notified of attachment and registered.
		latch.countDown();
	}
}
