// Stand-in for Google Analytics (com.google.android.gms.analytics): a tracker that records every
// hit it is sent, with the tracking id and the screen name set at the time.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
	public static final String KEY_TRACKING_ID = "&tid";
	public static final String KEY_SCREEN_NAME = "&cd";

	private final String trackingId;
	private String screenName;
	private final List<Map<String, String>> sentHits = new ArrayList<>();

	Tracker(String trackingId)
	{
		this.trackingId = trackingId;
	}

	public boolean isInitialized()
	{
		return true;
	}

	public synchronized void setScreenName(String screenName)
	{
		this.screenName = screenName;
	}

	public synchronized void send(Map<String, String> hit)
	{
		final Map<String, String> recorded = new HashMap<>(hit);
		recorded.put(KEY_TRACKING_ID, this.trackingId);
		if(this.screenName != null)
		{
			recorded.put(KEY_SCREEN_NAME, this.screenName);
		}
		this.sentHits.add(Collections.unmodifiableMap(recorded));
	}

	/** The hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getSentHits()
	{
		return new ArrayList<>(this.sentHits);
	}
}
