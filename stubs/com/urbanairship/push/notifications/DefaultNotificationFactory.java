// Stand-in for Urban Airship (com.urbanairship.push.notifications): builds the notification shown
// for a push; subclasses extend the builder and choose the id.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.push.PushMessage;
import com.urbanairship.util.NotificationIdGenerator;

public class DefaultNotificationFactory
{
	public static final String DEFAULT_CHANNEL = "com.urbanairship.default";

	private final Context context;

	public DefaultNotificationFactory(Context context)
	{
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public Context getContext()
	{
		return this.context;
	}

	/** Builds the notification: the alert as its text, then the subclass's extensions. */
	public Notification createNotification(PushMessage message, int notificationId)
	{
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, DEFAULT_CHANNEL)
				.setContentText(message.getAlert())
				.setSmallIcon(this.context.getApplicationInfo().icon);
		return extendBuilder(builder, message, notificationId).build();
	}

	public NotificationCompat.Builder extendBuilder(NotificationCompat.Builder builder, PushMessage message, int notificationId)
	{
		return builder;
	}

	public int getNextId(PushMessage message)
	{
		return NotificationIdGenerator.nextID();
	}
}
