package com.evrinor.videa.module.core.offlinedownloads.listeners;

import com.evrinor.videa.module.core.offlinedownloads.state.ConnectionState;
import com.evrinor.videa.module.core.offlinedownloads.state.DownloadState;

/**
 * A class that provides a default implementation for the {@link StatusListener} interface.
 * This allows sub classes to override the offline listening callbacks of interest, rather than requiring all
 * to be implemented.
 */
public class StatusListenerAdapter implements StatusListener
{
	/**
	 * Every callback here is empty. A subclass that overrides only onConnectionChanged, as load
	 * does, ignores all status and item events.
	 */
	@Override
	public void onStatusChanged(final DownloadState current, final DownloadState previous) { }

	@Override
	public void onConnectionChanged(final ConnectionState current, final ConnectionState previous) { }

	@Override
	public void onItemRemoved(final String uid) { }

	@Override
	public void onItemAdded(final String uid) { }

	@Override
	public void onItemUpdated(final String uid) { }
}
