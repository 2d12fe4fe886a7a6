package com.evrinor.videa.module.core.delegation;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * A common interface representing a factory of {@link BaseComponent} instances.
 */
public interface ComponentFactory
{
    /**
     * Creates a component tree from the given JSON.
     * @param type The Videa expected type for the {@link BaseComponent} being generated.
     * @param config The Videa expected configuration expected for the {@link BaseComponent} being generated.
     * @param parent The Videa expected parent, pass-through that will be used to initialize the {@link BaseComponent}, if needed
     * @return A generated {@link BaseComponent}
     * @throws InvalidConfigurationException An exception indicating the requisite data was not available to create the component.
     */
    BaseComponent createComponent(final String type, final JsonObject config, final BaseComponent parent) throws InvalidConfigurationException;
    
    /**
     * Get all supported component types.
     *
     * @return The textual representation of the types
     */
    Set<String> componentTypes();
}
