package com.evrinor.videa.module.core.components.containers.sources;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Reads nested assets out of the bindable. The "data" path is resolved against it and the named
 * CMS provider's parser turns the result into assets.
 */
public final class CmsAssetContainer extends CmsDataSource
{
    private final AbstractCmsSource<?, ?> cmsProvider;
    private final String dataPath;

    public CmsAssetContainer(final ComponentFactory itemBinder, final JsonObject config, final FieldFilter listFilter, final IndexRange limiter, final BaseComponent parent) throws InvalidConfigurationException
    {
        super(itemBinder, config, listFilter, limiter, parent);

        // A missing "provider" or "data" key, a non-string value or an unknown provider all end up
        // as InvalidConfigurationException.
        try
        {
            // We need to determine which CMS provider we need to be getting data from
            final String providerName = config.get("provider").getAsString();

            final AbstractCmsSource<?, ?> provider = ConfigManager.getInstance().getCmsProvider(providerName);
            if(provider == null)
            {
                throw new NullPointerException("Could not determine cms provider: " + providerName);
            }

            // And the data path that the nested assets are read from
            cmsProvider = provider;
            dataPath = config.get("data").getAsString();
        }
        catch(final RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    @Override
    public final ContainerSource copy() throws InvalidConfigurationException
    {
        // Rebuilt from the source config, so the provider is looked up again by name.
        return new CmsAssetContainer(getItemBinder(), getConfig(), getListFilter(), getLimiter(), getParent());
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
        List parsedAssets;

        try
        {
            // Resolve the data path against the bindable and let the CMS provider parse the result.
            parsedAssets = this.cmsProvider.getParser().parseText(new DataBinder.Builder().withComponent(component).withContext(bindable).build().resolve(dataPath));
        }
        catch(final Exception e)
        {
            // Any failure while resolving or parsing leaves the list null. renderAssets then
            // reports it through callback.onError instead of this method throwing.
            Logger.warn(tag, "Failed to get CMS provider to correctly parse nested child assets", e);
            parsedAssets = null;
        }

        // A null list is reported to the callback as an error when rendering
        final List assets = parsedAssets;

        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                CmsAssetContainer.this.renderAssets(component, bindable, assets, callback);
            }
        });
    }

    @Override
    public boolean isDeferred()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return tag;
    }
}
