/*
 * Acts as the master notification toggle for Urban Airship and keeps the device's Urban Airship
 * tags in step with app state. The constructor reads a map from tag name to binding string out of
 * the configuration; syncTags resolves each binding through DataBinder and sends the set of tags
 * whose value reads as true. Tags are synced when load finds the SDK ready and again on every
 * state change, while applyEnabled forwards the master flag to UrbanAirshipManager.
 */
package com.evrinor.videa.module.urbanairship;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.components.statechange.StateChangeListener;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.notifications.MasterNotificationToggle;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class UrbanAirshipNotificationProvider extends MasterNotificationToggle implements StateChangeListener
    {
    /**
     * Tag name to binding string; filled only in the constructor and read by syncTags.
     */
    private final Map<String, String> tags = new android.support.v4.util.ArrayMap<>();
    /**
     * Guards syncTags so a sync started by load and one started by a state change cannot
     * interleave their builds and setTags calls.
     */
    private final Object tagsLock = new Object();

    @SuppressWarnings("ConstantConditions")
    protected UrbanAirshipNotificationProvider(@NonNull Application application, @NonNull JsonObject configuration) throws InvalidConfigurationException
        {
        super(application, configuration);

        try
            {
            // A missing "tags" block is skipped here, leaving the map empty, so syncing sends an
            // empty tag set.
            JsonObject tags = JsonUtils.getObject(configuration, "tags");
            if(tags != null)
                {
                for(Map.Entry<String, JsonElement> entry : tags.entrySet())
                    {
                    // Values must be JSON primitives; getAsString throws a RuntimeException for an
                    // object or null value, and that is caught below.
                    this.tags.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        catch(RuntimeException ex)
            {
            // Any parse failure becomes InvalidConfigurationException with the cause kept, so a
            // malformed tags block stops construction.
            throw new InvalidConfigurationException("Failed to parse UrbanAirship tags", ex);
            }

        // Hands this listener and the binding strings to the state change manager; onStateChanged
        // then re-runs syncTags.
        ConfigManager.getInstance().getStateChangeManager().bindStrings(this, this.tags.values());
        }

    @Override
    protected final boolean applyEnabled(boolean newEnabled)
        {
        UrbanAirshipManager.getInstance().setNotificationsEnabled(newEnabled);
        // Returns the state read back from the SDK rather than newEnabled, so the result is false
        // when the SDK was not ready and the request was only logged.
        return UrbanAirshipManager.getInstance().isPushEnabled();
        }

    @Override
    @SuppressWarnings("ConstantConditions")
    public final boolean load(@NonNull Application application)
        {
        Logger.debug(this.tag, "Initializing UrbanAirship...");

        boolean success = UrbanAirshipManager.getInstance().isAirshipReady();
        // Loading does not take off the SDK; it only reports whether UrbanAirshipManager.start
        // already has it flying or taking off.
        this.setLoaded(success);

        if(success)
            {
            Logger.debug(this.tag, "UrbanAirship initialization successful!");

            this.syncTags();
            this.syncMasterFlag();
            }
        else
            {
            Logger.error(this.tag, "UrbanAirship initialization failed! Did we take off properly?");
            }

        return success;
        }

    private void syncTags()
        {
        synchronized(this.tagsLock)
            {
            Logger.debug(this.tag, "Request to sync tags...");

            DataBinder binder = DataBinder.getInstance();

            final Set<String> applicableTags = new HashSet<>();
            StringBuilder log = new StringBuilder("Setting UrbanAirship tags:\n");

            for(Map.Entry<String, String> entry : this.tags.entrySet())
                {
                String stateValue = binder.resolve(entry.getValue());
                // parseBoolean is true only for "true" in any case; e.g. {"news":"a","promo":"b"}
                // with a resolving to "TRUE" and b to "1" sends just {"news"}.
                boolean enabled = Boolean.parseBoolean(stateValue);

                if(enabled)
                    {
                    applicableTags.add(entry.getKey());
                    }

                log.append(entry.getKey()).append(" -> ").append((enabled ? "enabled" : "disabled")).append("\n");
                }

            Logger.debug(this.tag, log.toString());

            // The full computed set is sent on every sync, so a tag whose binding turns false is
            // left out of the next set sent.
            UrbanAirshipManager.getInstance().setTags(applicableTags);
            }
        }

    /**
     * Type and payloads are ignored; any state change recomputes every tag.
     */
    @Override
    public final void onStateChanged(final @Nullable StateType type, final @Nullable Object[] payloads)
        {
        //re-apply the tags!
        this.syncTags();
        }
    }
