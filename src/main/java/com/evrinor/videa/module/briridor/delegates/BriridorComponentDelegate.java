/*
 * Maps a component type name from configuration to a new UI component, currently only the usage
 * summary panel, and reports the names it can build through componentTypes. The factory keeps no
 * per-call state: each createComponent call builds a fresh panel from the given JSON and parent
 * and runs its update once before handing it back.
 */
package com.evrinor.videa.module.briridor.delegates;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.delegation.ComponentFactory;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.briridor.summary.UsageSummaryPanel;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Builds Briridor UI components by type name. Every name in supportedTypes needs a matching case
 * in createComponent, and every case needs an entry in supportedTypes.
 */
public final class BriridorComponentDelegate implements ComponentFactory
    {
    public BriridorComponentDelegate()
        {
        }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////// Component States ///////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static final Set<String> supportedTypes = new HashSet<>();
    /**
     * Runs once when the class is initialized, so the set is filled before any instance can answer
     * componentTypes.
     */
    static
        {
        supportedTypes.add("BriridorUsageSummaryPanel");
        }

    @NonNull
    @Override
    public final BaseComponent createComponent(final @NonNull String type, final @NonNull JsonObject configuration, final @Nullable BaseComponent parent) throws InvalidConfigurationException
        {
        // A switch on a String compares with equals, so the match is case-sensitive;
        // "briridorUsageSummaryPanel" with a lower-case first letter falls through to default.
        switch(type)
            {
            case "BriridorUsageSummaryPanel":
                {
                UsageSummaryPanel usageSummaryPanel = new UsageSummaryPanel(configuration, parent);
                // The panel's update runs once here, before the caller receives it.
                usageSummaryPanel.onUpdate();
                return usageSummaryPanel;
                }
            default:
                // Unknown names become a checked configuration error instead of a null return,
                // which the @NonNull contract rules out.
                throw new InvalidConfigurationException("Could not determine how to handle type: " + type);
            }
        }

    @NonNull
    @Override
    public final Set<String> componentTypes()
        {
        // Returns the shared static set itself, not a copy, so every instance reports the same
        // names and any change a caller makes to it is seen by all.
        return supportedTypes;
        }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////// [END] Component States //////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    }
