/*
 * Lists the assets held in the playable asset registry by reusing RemoteAssetContainer. It
 * overrides where the ids come from, the separator used for them, and the ordered flag. While
 * attached, it listens to the registry and calls requestRefresh on every change.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.watchhistory.PlayableAssetRegistry;
import com.google.gson.JsonObject;

import java.util.List;

public final class WatchHistoryContainer extends RemoteAssetContainer implements PlayableAssetRegistry.AssetListener
{
    /**
     * Read from the optional "delimiter" key; when it is null, the superclass separator is used
     * instead.
     */
    private final String delimiter;

    public WatchHistoryContainer(final ComponentFactory itemBinder, final JsonObject config, final FieldFilter listFilter, final IndexRange limiter, final BaseComponent parent) throws InvalidConfigurationException
    {
        super(itemBinder, config, listFilter, limiter, parent);

        this.delimiter = JsonUtils.getString(config, "delimiter");
    }

    /**
     * Used only by copy, which passes this instance's link and delimiter instead of reading them
     * from config again.
     */
    private WatchHistoryContainer(final ComponentFactory itemBinder, final JsonObject config, final FieldFilter listFilter,
                                  final BaseComponent parent, final String link, final IndexRange limiter,
                                  final String delimiter) throws InvalidConfigurationException
    {
        super(itemBinder, config, listFilter, parent, link, limiter);
        this.delimiter = delimiter;
    }

    @Override
    protected String getUidSeparator()
    {
        // For example, a configured delimiter "|" returns "|", while a missing one returns
        // whatever super.getUidSeparator gives.
        return (this.delimiter == null) ? super.getUidSeparator() : this.delimiter;
    }

    @Override
    protected List<String> resolveUids(final DataBinder binder)
    {
        // The ids come from the registry; the binder is not needed here.
        return PlayableAssetRegistry.getInstance().getAllAssetIds();
    }

    @Override
    protected final boolean isOrdered()
    {
        return true;
    }

    @Override
    public final ContainerSource copy() throws InvalidConfigurationException
    {
        return new WatchHistoryContainer(getItemBinder(), getConfig(), getListFilter(), getParent(), getLink(), getLimiter(), this.delimiter);
    }

    @Override
    protected void onAttach()
    {
        // The listener is registered only between attach and detach, so registry changes while
        // detached cause no refresh.
        PlayableAssetRegistry.getInstance().addListener(this);
    }

    @Override
    protected void onDetach()
    {
        PlayableAssetRegistry.getInstance().removeListener(this);
    }

    @Override
    public void onChanged()
    {
        // Called directly on the registry's notifying thread; the other sources here reach
        // requestRefresh through runOnMainThread.
        requestRefresh();
    }
}
