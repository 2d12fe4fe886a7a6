package com.evrinor.videa.module.core.offlinedownloads.listeners;

import com.evrinor.videa.module.core.offlinedownloads.state.ConnectionState;
import com.evrinor.videa.module.core.offlinedownloads.state.DownloadState;

/**
 * An interface that allows to listen for, and react to, offline provider state updates.
 */
public interface StatusListener
{
	/**
	 * Notification that the status of the provider has changed.
	 * @param current The current status of the provider.
	 * @param previous The previous status of the provider.
	 */
	public void onStatusChanged(final DownloadState current, final DownloadState previous);

	/**
	 * Notification that connection state for offline provider transitioned from one state to another.
	 * @param current An instance of {@link ConnectionState} indicating the current state.
	 * @param previous An instance of {@link ConnectionState} indicating the previous state.
	 */
	public void onConnectionChanged(final ConnectionState current, final ConnectionState previous);

	/**
	 * Notification that given offline item was removed (i.e. downloaded removed).
	 * @param uid A string indicating uid of the offline item that was removed from device.
	 */
	public void onItemRemoved(final String uid);

	/**
	 * Notification that given offline item was downloaded successfully.
	 * @param uid A string indicating uid of the offline item that was successfully downloaded.
	 */
	public void onItemAdded(final String uid);

	/**
	 * Notification that given offline item was updated.
	 * @param uid A string indicating uid of the offline item that was updated.
	 */
	public void onItemUpdated(final String uid);
}
