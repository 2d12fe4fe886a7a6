package com.evrinor.videa.module.core.delegation;

import com.evrinor.videa.module.core.components.actions.Action;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Maps the action type strings found in JSON configuration to Action instances. The keys in
 * getActionTypes() are the ones createAction is meant to accept; anything else is reported as
 * InvalidConfigurationException.
 */
public interface ActionFactory {
    /**
    * Creates a new {@link Action} of the given type from its JSON configuration.
    * @param actionType - The type of {@link Action} that should be created.
    * @param config - The JSON configuration of the {@link Action} to load.
    * @return An instance of {@link Action} or one of its subclasses.
    * @throws InvalidConfigurationException - The type is not supported or the configuration is not valid.
    */
    Action createAction(
            final String actionType,
            final JsonObject config
    ) throws InvalidConfigurationException;

    /**
    * Returns the supported action type keys.
    * @return A {@link Set} of the supported action types.
    */
    Set<String> getActionTypes();
}
