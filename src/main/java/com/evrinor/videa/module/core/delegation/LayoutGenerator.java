/*
 * Contract for building a container layout once the nested layout type matches one of
 * getSupportedTypes.
 */
package com.evrinor.videa.module.core.delegation;

import com.evrinor.videa.module.core.components.containers.layouts.BaseContainer;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.Set;

public interface LayoutGenerator
{
    Set<String> getSupportedTypes();
    /**
     * configuration is the whole definition, not just its nested layout object.
     */
    BaseContainer createLayout(String layoutType, JsonObject configuration) throws InvalidConfigurationException;
}
