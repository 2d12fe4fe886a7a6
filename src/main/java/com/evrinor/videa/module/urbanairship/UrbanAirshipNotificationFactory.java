/*
 * Controls how Urban Airship push messages look: it fills the builder with the message title,
 * falling back to the app name, uses the alert as ticker, short and expanded text, applies the
 * configured icons, and takes notification ids from the SDK's generator.
 */
package com.evrinor.videa.module.urbanairship;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.notifications.NotificationStyle;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.urbanairship.util.NotificationIdGenerator;

@SuppressWarnings("WeakerAccess")
public final class UrbanAirshipNotificationFactory extends DefaultNotificationFactory
    {
    private final NotificationStyle notificationStyle;

    public UrbanAirshipNotificationFactory(Context context, @NonNull NotificationStyle notificationStyle)
        {
        super(context);
        this.notificationStyle = notificationStyle;
        }

    @NonNull
    @Override
    public final NotificationCompat.Builder extendBuilder(@NonNull NotificationCompat.Builder builder, @NonNull PushMessage message, int notificationId)
        {
        final String title = message.getTitle();
        // TextUtils.isEmpty covers both null and empty titles, so either one is replaced by the
        // app name; auto-cancel removes the notification when it is tapped.
        builder.setContentTitle(TextUtils.isEmpty(title) ? this.getContext().getResources().getString(CoreConfig.appNameResId) : title)
                .setContentText(message.getAlert())
                .setTicker(message.getAlert())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getAlert()))
                .setAutoCancel(true)
                .setSmallIcon(this.notificationStyle.getIconRes());

        // A large icon is added only when the style's icon and color resource ids differ; when
        // they are equal only the small icon is set.
        if(this.notificationStyle.getIconRes() != this.notificationStyle.getColorRes())
            {
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getContext().getResources(), this.notificationStyle.getIconRes()));
            }

        return builder;
        }

    @Override
    public final int getNextId(@NonNull PushMessage message)
        {
        // Ids come from the SDK's NotificationIdGenerator, not from anything in the message.
        return NotificationIdGenerator.nextID();
        }
    }
