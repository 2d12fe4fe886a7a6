package com.evrinor.videa.module.core.delegation;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.selector.AbstractSelector;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Maps selector type strings from JSON configuration to AbstractSelector instances attached to a
 * parent component. getContainerTypes() lists the keys createContainer is meant to accept;
 * unsupported types or bad configurations are reported as InvalidConfigurationException.
 */
public interface ContainerFactory {
    /**
    * Creates a new {@link AbstractSelector} of the given type from its JSON configuration.
    * @param selectorType - The type of {@link AbstractSelector} that should be created.
    * @param config - The JSON configuration of the {@link AbstractSelector} to load.
    * @param parent - The parent {@link BaseComponent} that will be assigned to this selector.
    * @return An instance of {@link AbstractSelector} or one of its subclasses.
    * @throws InvalidConfigurationException - The type is not supported or the configuration is not valid.
    */
    AbstractSelector createContainer(
            final String selectorType,
            final JsonObject config,
            final BaseComponent parent
    ) throws InvalidConfigurationException;

    /**
    * Returns the supported selector type keys.
    * @return A {@link Set} of the supported selector types.
    */
    Set<String> getContainerTypes();
}
