/*
 * Contract for offline provider generators, registered per supported type through
 * DelegateManager.addOfflineGenerator.
 */
package com.evrinor.videa.module.core.delegation;

import android.content.Context;

import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.offlinedownloads.BaseOfflineProvider;
import com.google.gson.JsonObject;

import java.util.Set;

public interface OfflineProviderGenerator
{
    Set<String> getSupportedTypes();
    /**
     * A PermissionsNotAvailableException thrown from here reaches
     * DelegateManager.createOfflineProvider callers unwrapped.
     */
    BaseOfflineProvider createOfflineProvider(Context context, String type, JsonObject configuration) throws InvalidConfigurationException;
}
