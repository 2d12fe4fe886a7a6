// Stand-in for Urban Airship (com.urbanairship): the push service's entry point. Plain: takeOff
// succeeds at once and keeps one PushManager for the application.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship
{
	private static UAirship instance;

	private final Application application;
	private final PushManager pushManager;

	private UAirship(Application application)
	{
		this.application = application;
		this.pushManager = new PushManager(application);
	}

	/** Takes off once; a second call while flying is ignored. The channel is created at once. */
	public static void takeOff(Application application, AirshipConfigOptions options)
	{
		final UAirship airship;
		synchronized(UAirship.class)
		{
			if(instance != null)
			{
				return;
			}
			airship = instance = new UAirship(application);
		}
		airship.pushManager.createChannel();
	}

	/** Ends the flight, so the next takeOff starts afresh. */
	public static synchronized void land()
	{
		instance = null;
	}

	public static synchronized UAirship shared()
	{
		if(instance == null)
		{
			throw new IllegalStateException("UAirship has not taken off");
		}
		return instance;
	}

	public static synchronized boolean isFlying()
	{
		return instance != null;
	}

	/** Take-off completes inside takeOff, so it is never in progress. */
	public static boolean isTakingOff()
	{
		return false;
	}

	public PushManager getPushManager()
	{
		return this.pushManager;
	}

	public Application getApplication()
	{
		return this.application;
	}
}
