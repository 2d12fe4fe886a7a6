// Stand-in for Google Analytics (com.google.android.gms.analytics): hands out trackers that
// record the hits they are sent instead of reporting them.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics
{
	private static GoogleAnalytics instance;

	private final List<Tracker> trackers = new ArrayList<>();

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

	public synchronized Tracker newTracker(String trackingId)
	{
		final Tracker tracker = new Tracker(trackingId);
		this.trackers.add(tracker);
		return tracker;
	}

	/** The stand-in's own hook: the trackers handed out so far, oldest first. */
	public synchronized List<Tracker> getTrackers()
	{
		return new ArrayList<>(this.trackers);
	}
}
