/*
 * Component factory backed by a single JSON object: each create call builds a new component from
 * that object through DelegateManager for the given parent, and getConfig returns the same object.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.config.JsonBackedConfig;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

public final class JsonComponentFactory extends JsonBackedConfig<JsonObject> implements ContainerSource.ConfigurableFactory
{
    public JsonComponentFactory(JsonObject json)
    {
        super(json);
    }

    @Override
    public final BaseComponent create(BaseComponent parent, Bindable bindable) throws InvalidConfigurationException
    {
        // The bindable is not used; each call builds a fresh component from the same JSON.
        return DelegateManager.getInstance().createComponent(getElement(), parent);
    }

    @Override
    public final JsonObject getConfig()
    {
        return getElement();
    }
}
