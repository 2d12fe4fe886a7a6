package com.evrinor.videa.module.core.channel;

import java.lang.ref.WeakReference;

/**
 * A {@link DataChannel} notifies registered {@link DataChannelListener}s about its state.
 */
public interface DataChannel
{
	/**
	 * An event listener interface that implementors can use to receive notifications about {@link DataChannel} state.
	 */
	public interface DataChannelListener
	{
		/**
		 * attachWhenReady calls onAttached directly on the target before registering it, so the
		 * target hears of the attachment before it can receive onDetached.
		 */
		public void onAttached(DataChannel channel);
		public void onDetached(DataChannel channel);
	}

	/**
	 * Registers a {@link DataChannelListener} to be notified of {@link DataChannel} state updates. The listener is provided through a
	 * {@link WeakReference}, so it is the responsibility of the caller to strongly retain the listener for as long as it should be notified.
	 *
	 * @param listener a non-null {@link WeakReference} to the {@link DataChannelListener} to register
	 */
	void addListener(WeakReference<DataChannelListener> listener);

	/**
	 * Unregisters a {@link DataChannelListener}.
	 *
	 * @return if the listener was registered and removed
	 */
	boolean removeListener(DataChannelListener listener);
}
