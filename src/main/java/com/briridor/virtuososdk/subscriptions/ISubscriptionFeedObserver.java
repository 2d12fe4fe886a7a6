package com.briridor.virtuososdk.subscriptions;

import org.json.JSONObject;

/**
 * Lets the application look at (and change) each feed of a catalog before it is processed.
 */
public interface ISubscriptionFeedObserver {

	/**
	 * @return the feed data to use, or null to skip the feed
	 */
	JSONObject processingFeed(String uuid, JSONObject json, boolean locationLocked);
}
