package com.briridor.virtuososdk.subscriptions;

import com.briridor.virtuososdk.client.IIdentifier;

import org.json.JSONObject;

/**
 * Lets the application look at (and change) each item of a catalog before it becomes an asset.
 */
public interface ISubscriptionItemObserver {

	/**
	 * @return the item data to use, or null to skip the item
	 */
	JSONObject processingItem(String uuid, JSONObject json, boolean locationLocked);

	/**
	 * Told once an item has become an asset.
	 */
	void didProcessItem(IIdentifier id);
}
