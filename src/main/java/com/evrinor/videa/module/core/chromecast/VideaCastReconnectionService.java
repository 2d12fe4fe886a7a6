package com.evrinor.videa.module.core.chromecast;

import android.content.Intent;

import com.evrinor.support.Logger;
import com.google.android.libraries.cast.companionlibrary.cast.reconnection.ReconnectionService;

public final class VideaCastReconnectionService extends ReconnectionService
{
	private final static String LOG_TAG = Logger.getTag(VideaCastReconnectionService.class);

	/**
	 * Records whether super.onCreate has run, since onCreate skips it while the cast manager is
	 * not initialized.
	 */
	private boolean created = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.verbose(LOG_TAG, "onStartCommand received");

		// we only dispatch start commands once the cast manager is initialized; otherwise we stop ourselves
		int returnFlag;
		if(CastManagerHelper.isInitialized())
		{
			// Creation is retried before delegating, which covers both a missed onCreate and one
			// that ran before the cast manager was initialized.
			if(!this.created)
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
			this.created = true;
		}
		else
		{
			Logger.verbose(LOG_TAG, "onCreate ignored; stopping self");
			this.stopSelf();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Reset after destruction so that a later start command runs onCreate again before
		// delegating.
		this.created = false;
	}
}
