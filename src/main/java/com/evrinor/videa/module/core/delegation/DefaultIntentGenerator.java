/*
 * Builds the standard Intents for Videa's activities, each carrying the caller's custom Bundle
 * under one fixed extra key. Screen intents pick an activity class from the current UI config's
 * navigation type. The splash-complete intent picks its target from the welcome screen, default
 * screen or start screen settings. Several methods read ConfigManager's current config and expect
 * getCurrentConfig to return one. When no target can be determined, VideaIntentNotAvailable is
 * thrown.
 */
package com.evrinor.videa.module.core.delegation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.activities.ConfigParseActivity;
import com.evrinor.videa.module.core.activities.LogcatViewerActivity;
import com.evrinor.videa.module.core.activities.SearchActivity;
import com.evrinor.videa.module.core.activities.screens.BottomNavigationActivity;
import com.evrinor.videa.module.core.activities.screens.DrawerNavigationActivity;
import com.evrinor.videa.module.core.activities.screens.SimpleScreenActivity;
import com.evrinor.videa.module.core.activities.screens.TelevisionNavigationActivity;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.UIConfig;
import com.evrinor.videa.module.core.config.WelcomeScreenConfig;
import com.evrinor.videa.module.core.config.navigation.NavigationProvider;
import com.evrinor.videa.module.core.databinding.Bindable;

/**
* Default implementation of {@link IntentGenerator} that creates Videa's standard {@link Intent}s.
*/
public class DefaultIntentGenerator implements IntentGenerator {
    /**
     * Built from the runtime class, so a subclass logs under its own tag.
     */
    protected final String logTag = Logger.getTag(getClass());

    /**
    * Key where the custom Bundle is placed when generating all standard Videa intents.
    */
    protected static final String BUNDLE_CUSTOM_EXTRAS = "SimpleIntentGenerator.BUNDLE_CUSTOM_EXTRAS";

    /**
     * Final, so every subclass reports the same key that the methods here write the Bundle under.
     */
    @Override
    public final String getExtrasKey() {
        return BUNDLE_CUSTOM_EXTRAS;
    }

    @Override
    public Intent createHomeIntent(final Context context, final Bundle customExtras) {
        // Passes a null config URL, so the resulting intent has no config location extra.
        return createConfigParseIntent(context, null, customExtras);
    }

    @Override
    public Intent createSplashCompleteIntent(final Context context, final Bundle customExtras) {
        UIConfig config = ConfigManager.getInstance().getCurrentConfig();
        WelcomeScreenConfig welcomeScreenConfig = config.getWelcomeScreen();

        // restoreState is called with true and, when it returns true, the welcome screen takes
        // priority over the configured start and default screens.
        if (welcomeScreenConfig != null && welcomeScreenConfig.restoreState(context, true)) {
            Logger.warn(logTag, "User is being brought to welcome screen (" + welcomeScreenConfig + ") instead of normal screen");
            return createScreenIntent(context, welcomeScreenConfig.getScreenId(), null, true, customExtras);
        } else {
            String configStartId = config.getStartScreenId();
            String configDefaultId = config.getDefaultScreenId();

            // The default screen ID wins over the start screen ID: with start "home" and default
            // "live" the target is "live"; with only start "home" it is "home".
            if (configStartId != null || configDefaultId != null) {
                return createScreenIntent(context, configDefaultId != null ? configDefaultId : configStartId, null, true, customExtras);
            }
        }

        // Reached only when neither ID is set; VideaIntentNotAvailable is unchecked, so callers
        // are not forced to handle it.
        throw new VideaIntentNotAvailable("Could not determine initial screen after splash complete");
    }

    @Override
    public Intent createScreenIntent(final Context context, final String screenId, final Bindable parameterObject, final boolean initialIntent, final Bundle customExtras) {
        NavigationProvider navigation = ConfigManager.getInstance().getCurrentConfig().getNavigation();

        final Intent intent;
        // Without a navigation provider, and for any type not listed, a plain SimpleScreenActivity
        // hosts the screen.
        if (navigation == null) {
            intent = new Intent(context, SimpleScreenActivity.class);
        } else {
            switch (navigation.getType()) {
                case BOTTOM:
                    intent = new Intent(context, BottomNavigationActivity.class);
                    break;
                case DRAWER:
                    intent = new Intent(context, DrawerNavigationActivity.class);
                    break;
                case TELEVISION:
                    intent = new Intent(context, TelevisionNavigationActivity.class);
                    break;
                default:
                    intent = new Intent(context, SimpleScreenActivity.class);
                    break;
            }//end switch
        }

        //Include the objects in the bundle.
        if (parameterObject != null) {
            intent.putExtra("ScreenActivity.BUNDLE_BINDABLE", parameterObject);
        }
        // Screen ID, custom extras and the initial flag are always written, even when screenId or
        // customExtras is null; the bindable is added only when present.
        intent.putExtra("ScreenActivity.BUNDLE_SCREEN_ID", screenId);
        intent.putExtra(BUNDLE_CUSTOM_EXTRAS, customExtras);
        intent.putExtra("ScreenActivity.BUNDLE_INITIAL_INTENT", initialIntent);

        return intent;
    }

    @Override
    public Intent createSearchIntent(final Context context, final Bundle customExtras) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(BUNDLE_CUSTOM_EXTRAS, customExtras);
        return intent;
    }

    public Intent createConfigParseIntent(final Context context, String configUrl, final Bundle customExtras) {
        Intent intent = new Intent(context, ConfigParseActivity.class);
        intent.putExtra(BUNDLE_CUSTOM_EXTRAS, customExtras);

        if (configUrl != null) {
            intent.putExtra("ConfigParseActivity.BUNDLE_CONFIG_LOCATION", configUrl);
        }

        return intent;
    }

    @Override
    public Intent createLogcatIntent(final Context context, final Bundle customExtras) {
        // Availability hinges on CoreConfig.analyticsEnabled; when it is false, the method throws
        // rather than returning null.
        if (CoreConfig.analyticsEnabled) {
            Intent intent = new Intent(context, LogcatViewerActivity.class);
            intent.putExtra(BUNDLE_CUSTOM_EXTRAS, customExtras);
            return intent;
        } else {
            throw new VideaIntentNotAvailable("Cannot access this Intent if debugging is not enabled!");
        }
    }

    @Override
    public Intent createViewIntent(final Context context, final Uri uri) {
        // The context is unused; the intent has no component, and the system resolves it from
        // ACTION_VIEW and the URI.
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
