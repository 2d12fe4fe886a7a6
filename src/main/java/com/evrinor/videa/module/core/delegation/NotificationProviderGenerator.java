/*
 * Contract for notification generators, registered per supported type through
 * DelegateManager.addNotificationGenerator.
 */
package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.notifications.MasterNotificationToggle;
import com.google.gson.JsonObject;

import java.util.Set;

public interface NotificationProviderGenerator
{
    Set<String> getSupportedTypes();
    /**
     * Receives the application, the matched type string and the full configuration object.
     */
    MasterNotificationToggle createNotificationProvider(Application application, String type, JsonObject configuration) throws InvalidConfigurationException;
}
