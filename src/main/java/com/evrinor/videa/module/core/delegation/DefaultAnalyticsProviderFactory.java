/*
 * Builds the single supported analytics provider, keyed "GoogleAnalytics", from the application
 * context and its JSON configuration; getAnalyticsTypes reports that one key.
 */
package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.listeners.ScreenEventProvider;
import com.evrinor.videa.module.core.tracking.analytics.AnalyticsProvider;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

final class DefaultAnalyticsProviderFactory implements AnalyticsProviderFactory {
    private final static Set<String> supportedTypes = new HashSet<>();

    static {
        supportedTypes.add("GoogleAnalytics");
    }

    @Override
    public final ScreenEventProvider createAnalyticsProvider(final Application context, final String type, final JsonObject config) throws InvalidConfigurationException {
        // Any other type leaves the switch and reaches the throw; a null type makes the switch
        // itself throw NullPointerException instead.
        switch (type) {
            case "GoogleAnalytics":
                return new AnalyticsProvider(context, config);
        }
        throw new InvalidConfigurationException("Failed to determine analytics provider from type: " + type);
    }

    @Override
    public final Set<String> getAnalyticsTypes() {
        // Returns the shared static set itself on every call.
        return supportedTypes;
    }
}
