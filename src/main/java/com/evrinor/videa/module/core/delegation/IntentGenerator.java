package com.evrinor.videa.module.core.delegation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evrinor.videa.module.core.databinding.Bindable;

/**
* Interface that defines the intents used by the core library to bring up its different screens and Activities.
*/
public interface IntentGenerator {
    /**
    * Creates the Intent for the first screen shown to the user once the splash screen processing is complete.
    * @param context - The activity or application context
    * @param customExtras - Custom extras supplied from the client
    * @return The Intent used to bring up the first screen
    */
    Intent createSplashCompleteIntent(Context context, Bundle customExtras);

    /**
    * Creates the {@link Intent} used to bring up the {@link com.evrinor.videa.module.core.activities.SearchActivity}.
    * @param context - The activity or application context
    * @param customExtras - Custom extras supplied from the client
    * @return The Intent used to inflate the search screen
    */
    Intent createSearchIntent(Context context, Bundle customExtras);

    /**
    * Creates the Intent used to navigate to the screen with the given ID.
    * @param context - The activity or application context
    * @param screenId - The screen ID of the destination screen to generate an intent for.
    * @param parameterObject - A generic {@link Bindable} object passed on to the screen, may be null.
    * @param initialIntent - Whether or not this is the initial screen Intent.
    * @param customExtras - Custom extras supplied from the client
    * @return The Intent used to inflate the screen
    */
    Intent createScreenIntent(Context context, String screenId, Bindable parameterObject, boolean initialIntent, Bundle customExtras);

    /**
    * Creates the Intent used to view the logcat. This is meant for debugging only.
    * @param context - The activity or application context
    * @param customExtras - Custom extras supplied from the client
    * @return The Intent used to inflate the logcat
    */
    Intent createLogcatIntent(Context context, Bundle customExtras);

    /**
    * Creates an Intent to view a URI within another app.
    * @param context - The activity or application context
    * @param uri - the {@link android.net.Uri} that a link is launching
    * @return The Intent used to view the Uri
    */
    Intent createViewIntent(Context context, Uri uri);

    /**
    * Creates the Intent used to bring up the config parse activity.
    * @param context - The activity or application context
    * @param customExtras - Custom extras supplied from the client
    * @return The Intent used to inflate the config parse activity.
    */
    Intent createHomeIntent(Context context, Bundle customExtras);

    /**
    * Returns the key used to store the custom extras Bundle within all of the generated Intents.
    * @return The key where the custom Bundle will be included as an extra.
    */
    String getExtrasKey();

    /**
    * Exception thrown to indicate that the {@link Intent} generator does not have the information it needs to create a
    * requested {@link Intent}. For example, when no initial screen can be determined after the splash screen.
    */
    final class VideaIntentNotAvailable extends RuntimeException {
        /**
         * Unchecked, so callers of IntentGenerator methods need not declare it.
         * DefaultIntentGenerator throws it when neither a start nor a default screen ID is
         * configured, and when the logcat intent is requested while CoreConfig.analyticsEnabled is
         * false.
         */
        public VideaIntentNotAvailable(){ super(); }
        /**
         * The message should say which intent could not be built, as the DefaultIntentGenerator
         * messages do.
         */
        public VideaIntentNotAvailable(final String detailMessage){ super(detailMessage); }
        /**
         * Wraps the failure that kept the intent from being built as the cause.
         */
        public VideaIntentNotAvailable(final Throwable cause){ super(cause); }
    }
}
