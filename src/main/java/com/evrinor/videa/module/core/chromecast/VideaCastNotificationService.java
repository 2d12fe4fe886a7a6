package com.evrinor.videa.module.core.chromecast;

import android.content.Intent;

import com.evrinor.support.Logger;
import com.google.android.libraries.cast.companionlibrary.notification.VideoCastNotificationService;

/**
 * A notification service that stays inert and stops itself whenever CastManagerHelper is not
 * initialized, both on creation and on each start command.
 */
public final class VideaCastNotificationService extends VideoCastNotificationService
{
	private final static String LOG_TAG = Logger.getTag(VideaCastNotificationService.class);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.verbose(LOG_TAG, "onStartCommand received");

		// we only dispatch start commands once the cast manager is initialized; otherwise we stop ourselves
		int returnFlag;
		if(CastManagerHelper.isInitialized())
		{
			// mCastManager is also still null when an earlier onCreate skipped super.onCreate, so
			// creation is retried before the command is passed on.
			if(this.mCastManager == null)
			{
				// the local object may not have been initiated yet if onStartCommand was called before the onCreate
				this.onCreate();
			}

			returnFlag = super.onStartCommand(intent, flags, startId);
		}
		else
		{
			Logger.verbose(LOG_TAG, "onStartCommand ignored; stopping self");
			this.stopSelf();
			// START_NOT_STICKY keeps the system from recreating the service after it stops itself
			// here.
			returnFlag = START_NOT_STICKY;
		}

		return returnFlag;
	}

	@Override
	public void onCreate()
	{
		Logger.verbose(LOG_TAG, "onCreate received");

		if(CastManagerHelper.isInitialized())
		{
			super.onCreate();
		}
		else
		{
			Logger.verbose(LOG_TAG, "onCreate ignored; stopping self");
			this.stopSelf();
		}
	}
}
