// Stand-in for Urban Airship (com.urbanairship.push): the push service, plain. It holds the
// channel, tags, enabled flags and notification factory it is given; deliverPush hands a push to
// the app as the service would: the notification is posted (when enabled) and the app's
// AirshipReceiver is told through a broadcast. Opening or dismissing the posted notification
// broadcasts to the receiver too.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager
{
	private final Context context;
	private volatile String channelId;
	private final Set<String> tags = new HashSet<>();
	private volatile boolean pushEnabled = true;
	private volatile boolean userNotificationsEnabled = false;
	private volatile DefaultNotificationFactory notificationFactory;

	public PushManager(Context context)
	{
		this.context = context;
	}

	/** Registers the channel (called on take-off) and tells the receiver. */
	public void createChannel()
	{
		this.channelId = UUID.randomUUID().toString();
		broadcast(new Intent(AirshipReceiver.ACTION_CHANNEL_CREATED).putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, this.channelId));
	}

	public String getChannelId()
	{
		return this.channelId;
	}

	public void setNotificationFactory(DefaultNotificationFactory factory)
	{
		this.notificationFactory = factory;
	}

	public void setTags(Set<String> tags)
	{
		synchronized(this.tags)
		{
			this.tags.clear();
			this.tags.addAll(tags);
		}
	}

	public Set<String> getTags()
	{
		synchronized(this.tags)
		{
			return Collections.unmodifiableSet(new HashSet<>(this.tags));
		}
	}

	public void setPushEnabled(boolean enabled)
	{
		this.pushEnabled = enabled;
	}

	public boolean isPushEnabled()
	{
		return this.pushEnabled;
	}

	public void setUserNotificationsEnabled(boolean enabled)
	{
		this.userNotificationsEnabled = enabled;
	}

	public boolean getUserNotificationsEnabled()
	{
		return this.userNotificationsEnabled;
	}

	/**
	 * Delivers a push. Nothing happens while push is disabled. With user notifications enabled and
	 * a factory set, the notification is posted with intents that report its opening and dismissal.
	 *
	 * @return The id of the posted notification, or -1 when none was posted.
	 */
	public int deliverPush(PushMessage message)
	{
		if(!this.pushEnabled)
		{
			return -1;
		}

		int notificationId = -1;
		final DefaultNotificationFactory factory = this.notificationFactory;
		if(this.userNotificationsEnabled && factory != null)
		{
			notificationId = factory.getNextId(message);
			final Notification notification = factory.createNotification(message, notificationId);
			notification.contentIntent = pendingBroadcast(AirshipReceiver.ACTION_NOTIFICATION_OPENED, message, notificationId);
			notification.deleteIntent = pendingBroadcast(AirshipReceiver.ACTION_NOTIFICATION_DISMISSED, message, notificationId);

			final NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(Build.VERSION.SDK_INT >= 26)
			{
				manager.createNotificationChannel(new NotificationChannel(DefaultNotificationFactory.DEFAULT_CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
			}
			manager.notify(notificationId, notification);
		}

		broadcast(messageIntent(AirshipReceiver.ACTION_PUSH_RECEIVED, message, notificationId));
		return notificationId;
	}

	private Intent messageIntent(String action, PushMessage message, int notificationId)
	{
		return new Intent(action)
				.putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, message.getPushBundle())
				.putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, notificationId);
	}

	private PendingIntent pendingBroadcast(String action, PushMessage message, int notificationId)
	{
		final Intent intent = messageIntent(action, message, notificationId).setPackage(this.context.getPackageName());
		return PendingIntent.getBroadcast(this.context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void broadcast(Intent intent)
	{
		this.context.sendBroadcast(intent.setPackage(this.context.getPackageName()));
	}
}
