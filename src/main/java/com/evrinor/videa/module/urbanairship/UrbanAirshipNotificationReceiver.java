/*
 * Receives Urban Airship broadcast callbacks: channel, push and notification events are logged,
 * and opening a notification or one of its action buttons starts an activity through
 * launchFromPush. That helper opens a deep-link URI when the push carries a "^d" action and
 * otherwise starts the app's launcher activity, returning whether an activity was started so
 * onNotificationOpened can pass that result back to the SDK.
 */
package com.evrinor.videa.module.urbanairship;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.videa.module.core.CoreConfig;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.actions.ActionValue;
import com.urbanairship.push.PushMessage;

import java.util.Map;

public final class UrbanAirshipNotificationReceiver extends AirshipReceiver
    {
    private static final String logTag = Logger.getTag(UrbanAirshipNotificationReceiver.class);

    @Override
    protected void onChannelCreated(@NonNull Context context, @NonNull String channelId)
        {
        Logger.debug(logTag, "onChannelCreated() called with: context = [" + context + "], channelId = [" + channelId + "]");
        }

    @Override
    protected void onChannelUpdated(@NonNull Context context, @NonNull String channelId)
        {
        Logger.debug(logTag, "onChannelUpdated() called with: context = [" + context + "], channelId = [" + channelId + "]");
        }

    @Override
    protected final void onChannelRegistrationFailed(@NonNull Context context)
        {
        Logger.error(logTag, "onChannelRegistrationFailed() called with: context = [" + context + "]");
        }

    @Override
    protected final void onPushReceived(@NonNull Context context, @NonNull PushMessage message, boolean notificationPosted)
        {
        Logger.debug(logTag, "onPushReceived() called with: context = [" + context + "], message = ["+ Utils.bundleToString(message.getPushBundle()) + "], notificationPosted = [" + notificationPosted + "]");
        }

    @Override
    protected final void onNotificationPosted(@NonNull Context context, @NonNull NotificationInfo notificationInfo)
        {
        Logger.debug(logTag, "onNotificationPosted() called with: context = [" + context + "], notificationInfo = [" + Utils.bundleToString(notificationInfo.getMessage().getPushBundle()) + "]");
        }

    @Override
    protected final boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo)
        {
        Logger.debug(logTag, "onNotificationOpened() called with: context = [" + context + "], notificationInfo = [" + Utils.bundleToString(notificationInfo.getMessage().getPushBundle()) + "]");
        // The boolean from launchFromPush is returned to the SDK as this callback's result; true
        // means an activity was started here.
        return launchFromPush(context, notificationInfo.getMessage());
        }

    @Override
    protected final boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo, @NonNull ActionButtonInfo actionButtonInfo)
        {
        Logger.debug(logTag, "onNotificationOpened() called with: context = [" + context + "], notificationInfo = [" + Utils.bundleToString(notificationInfo.getMessage().getPushBundle()) + "], actionButtonInfo = [" + actionButtonInfo.getButtonId() + " : "+ Utils.bundleToString(actionButtonInfo.getRemoteInput()) + "]");
        // Button taps are handled like plain opens: the button id and remote input are only
        // logged, and the same launch logic runs.
        return launchFromPush(context, notificationInfo.getMessage());
        }

    @Override
    protected final void onNotificationDismissed(@NonNull Context context, @NonNull NotificationInfo notificationInfo)
        {
        Logger.debug(logTag, "onNotificationDismissed() called with: context = [" + context + "], notificationInfo = [" + Utils.bundleToString(notificationInfo.getMessage().getPushBundle()) + "]");
        }

    private boolean launchFromPush(final Context context, final @NonNull PushMessage message)
        {
        Map<String, ActionValue> actions = message.getActions();
        try
            {
            if(!actions.isEmpty() && actions.containsKey("^d"))
                {
                // When the "^d" action is present, its string value is parsed as a URI and opened
                // with ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actions.get("^d").getString()));
                // NEW_TASK is required to start an activity from a non-activity context such as a
                // receiver, and CLEAR_TASK clears that task's existing activities before the new
                // one starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                return true;
                }
            else
                {
                // Without a deep link the app's launcher intent is used; it is null when the
                // package has no launcher activity, in which case nothing starts and false is
                // returned.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(CoreConfig.packageId);
                if(intent != null)
                    {
                    context.startActivity(intent);
                    return true;
                    }
                }
            }
        catch(ActivityNotFoundException ex)
            {
            // No activity able to handle the intent is logged as a warning and reported as false
            // instead of letting the exception escape the receiver.
            Logger.warn(logTag, "Failed to launch activity", ex);
            }

        return false;
        }
    }
