/*
 * Contract that DelegateManager.createItemRenderer dispatches to, keyed by each type returned from
 * getSupportedTypes.
 */
package com.evrinor.videa.module.core.delegation;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource;
import com.evrinor.videa.module.core.components.containers.sources.FieldFilter;
import com.evrinor.videa.module.core.components.containers.sources.IndexRange;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.Set;

public interface ItemRendererGenerator
{
    Set<String> getSupportedTypes();
    /**
     * rendererType is the key the generator was matched under; the factory, globalFilter, range
     * and parent arrive from createItemRenderer unchanged.
     */
    ContainerSource createItemRenderer(String rendererType, ContainerSource.ComponentFactory factory, JsonObject configuration, FieldFilter globalFilter, IndexRange range, BaseComponent parent) throws InvalidConfigurationException;
}
