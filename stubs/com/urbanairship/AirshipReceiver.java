// Stand-in for Urban Airship (com.urbanairship): the app's receiver of push events. Plain: the
// broadcasts sent by the stand-in PushManager are turned into the callbacks below, which do
// nothing unless the app overrides them.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;

/**
 * Broadcasts with no action or an unknown action are dropped; the others call the callback named
 * after their action. A push counts as posted only when its notification id extra is present and
 * not -1, and only then does onNotificationPosted follow onPushReceived. An opening goes to the
 * button overload whenever a button id extra is present. The push bundle is wrapped on every
 * action, channel ones included.
 */
public class AirshipReceiver extends BroadcastReceiver
{
	public static final String ACTION_CHANNEL_CREATED = "com.urbanairship.CHANNEL_CREATED";
	public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.CHANNEL_UPDATED";
	public static final String ACTION_CHANNEL_REGISTRATION_FAILED = "com.urbanairship.CHANNEL_REGISTRATION_FAILED";
	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
	public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";

	public static final String EXTRA_CHANNEL_ID = "com.urbanairship.CHANNEL_ID";
	public static final String EXTRA_PUSH_BUNDLE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE_BUNDLE";
	public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
	public static final String EXTRA_ACTION_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";
	public static final String EXTRA_REMOTE_INPUT = "com.urbanairship.push.EXTRA_REMOTE_INPUT";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if(action == null)
		{
			return;
		}

		final PushMessage message = new PushMessage(intent.getBundleExtra(EXTRA_PUSH_BUNDLE));
		final int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
		final NotificationInfo info = new NotificationInfo(message);

		switch(action)
		{
			case ACTION_CHANNEL_CREATED:
				onChannelCreated(context, intent.getStringExtra(EXTRA_CHANNEL_ID));
				break;
			case ACTION_CHANNEL_UPDATED:
				onChannelUpdated(context, intent.getStringExtra(EXTRA_CHANNEL_ID));
				break;
			case ACTION_CHANNEL_REGISTRATION_FAILED:
				onChannelRegistrationFailed(context);
				break;
			case ACTION_PUSH_RECEIVED:
				final boolean posted = notificationId != -1;
				onPushReceived(context, message, posted);
				if(posted)
				{
					onNotificationPosted(context, info);
				}
				break;
			case ACTION_NOTIFICATION_OPENED:
				if(intent.hasExtra(EXTRA_ACTION_BUTTON_ID))
				{
					onNotificationOpened(context, info, new ActionButtonInfo(intent.getStringExtra(EXTRA_ACTION_BUTTON_ID), intent.getBundleExtra(EXTRA_REMOTE_INPUT)));
				}
				else
				{
					onNotificationOpened(context, info);
				}
				break;
			case ACTION_NOTIFICATION_DISMISSED:
				onNotificationDismissed(context, info);
				break;
			default:
				break;
		}
	}

	protected void onChannelCreated(Context context, String channelId)
	{
	}

	protected void onChannelUpdated(Context context, String channelId)
	{
	}

	protected void onChannelRegistrationFailed(Context context)
	{
	}

	protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted)
	{
	}

	protected void onNotificationPosted(Context context, NotificationInfo notificationInfo)
	{
	}

	/** @return Whether the receiver handled the opening itself. */
	protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo)
	{
		return false;
	}

	/** @return Whether the receiver handled the opening itself. */
	protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo)
	{
		return false;
	}

	protected void onNotificationDismissed(Context context, NotificationInfo notificationInfo)
	{
	}

	/** A posted notification and the push it shows. */
	public static class NotificationInfo
	{
		private final PushMessage message;

		public NotificationInfo(PushMessage message)
		{
			this.message = message;
		}

		public PushMessage getMessage()
		{
			return this.message;
		}
	}

	/** The notification button that was pressed. */
	public static class ActionButtonInfo
	{
		private final String buttonId;
		private final Bundle remoteInput;

		public ActionButtonInfo(String buttonId, Bundle remoteInput)
		{
			this.buttonId = buttonId;
			this.remoteInput = remoteInput;
		}

		public String getButtonId()
		{
			return this.buttonId;
		}

		public Bundle getRemoteInput()
		{
			return this.remoteInput;
		}
	}
}
