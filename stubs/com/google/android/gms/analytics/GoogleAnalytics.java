// Stand-in for Google Analytics (com.google.android.gms.analytics): hands out trackers that
// record the hits they are sent instead of reporting them.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
	private static GoogleAnalytics instance;

	private GoogleAnalytics()
	{
	}

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId)
	{
		return new Tracker(trackingId);
	}
}
