/*
 * Serves a fixed list of assets taken from the "data" array of its config, with each element
 * wrapped as a GenericJsonAsset. The list is parsed once, wrapped as unmodifiable and shared by
 * every copy. load hands a fresh ArrayList copy to renderAssets on the main thread after a
 * runAsync hop, so the renderer never holds the shared list.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import com.evrinor.videa.module.core.cms.models.assets.generics.GenericJsonAsset;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StaticListContainer extends AbstractAssetContainer
{
    private final List<Bindable> assets;

    public StaticListContainer(final ComponentFactory itemBinder, final JsonObject config, final FieldFilter listFilter, final IndexRange limiter, final BaseComponent parent) throws InvalidConfigurationException
    {
        // parseAssets runs as an argument before the private constructor, so a bad "data" array
        // fails construction before the superclass is set up.
        this(itemBinder, Collections.unmodifiableList(parseAssets(config)), listFilter, limiter, parent);
    }

    private StaticListContainer(final ComponentFactory itemBinder, final List<Bindable> assets, final FieldFilter listFilter, final IndexRange limiter, final BaseComponent parent)
    {
        super(itemBinder, listFilter, limiter, parent);
        this.assets = assets;
    }

    @Override
    public final ContainerSource copy()
    {
        // The copy passes on the same unmodifiable list, so the config is not parsed again.
        return new StaticListContainer(getItemBinder(), this.assets, getListFilter(), getLimiter(), getParent());
    }

    @Override
    protected void onAttach()
    {
        // No special handling needed at this scope, we should already have all of the
        // data we need for ourselves.
    }

    @Override
    protected void onDetach()
    {
        // No special handling needed at this scope.
    }

    @Override
    protected void load(final BaseComponent component, final Bindable bindable, final RenderCallback callback)
    {
        // The assets are already known; a copy of them is still handed over through the
        // same dispatching as the other sources.
        runAsync(new Runnable()
        {
            @Override
            public final void run()
            {
                // A new list is made for each load, so whatever renderAssets does with it cannot
                // reach the shared list.
                final List<Bindable> copy = new ArrayList<>(assets);

                runOnMainThread(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        StaticListContainer.this.renderAssets(component, bindable, copy, callback);
                    }
                });
            }
        });
    }

    @Override
    public boolean isDeferred()
    {
        return false;
    }

    private static List<Bindable> parseAssets(final JsonObject config) throws InvalidConfigurationException
    {
        try
        {
            // getAsJsonArray returns null when "data" is absent, and dataArray.size() then throws.
            // A non-object element makes getAsJsonObject throw. Both errors are wrapped below, and
            // an empty array gives an empty list.
            final JsonArray dataArray = config.getAsJsonArray("data");

            final List<Bindable> assets = new ArrayList<>(dataArray.size());
            for(final JsonElement element : dataArray)
            {
                assets.add(new GenericJsonAsset(element.getAsJsonObject()));
            }

            return assets;
        }
        catch(final RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }
}
