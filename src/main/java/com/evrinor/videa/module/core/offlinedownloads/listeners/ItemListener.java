package com.evrinor.videa.module.core.offlinedownloads.listeners;

import com.evrinor.videa.module.core.offlinedownloads.OfflineItem;

/**
 * An interface that listens for item changes in the context of an offline provider.
 */
public interface ItemListener
{
	/**
	 * Notification that given offline item was downloaded successfully.
	 * @param offlineItem An {@link OfflineItem} indicating offline item that was successfully downloaded.
	 */
	public void onItemAdded(final OfflineItem offlineItem);

	/**
	 * Notification that given offline item was removed (i.e. downloaded removed).
	 * @param offlineItem An {@link OfflineItem} indicating offline item that was removed from device.
	 */
	public void onItemRemoved(final OfflineItem offlineItem);

	/**
	 * Notification that given offline item changed (e.g. its download started or failed).
	 * @param offlineItem An {@link OfflineItem} indicating offline item that changed.
	 */
	public void onItemUpdated(final OfflineItem offlineItem);

	/**
	 * Notification that given offline item is to be deleted.
	 * @param uid A string indicating uid of the offline item that is to be deleted.
	 */
	public void onItemDeleted(final String uid);
}
