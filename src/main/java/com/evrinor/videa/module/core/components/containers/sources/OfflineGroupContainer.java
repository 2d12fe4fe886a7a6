/*
 * Renders the assets stored offline for one group. The group name comes from the "group" key of a
 * configurable item factory's config. load reads that group's assets from the offline asset table
 * inside runAsync, then hands them to renderAssets through runOnMainThread. While attached, the
 * container listens to the table and refreshes whenever it changes.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cache.Table;
import com.evrinor.videa.module.core.cache.media.OfflineCmsAssetTable;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.google.gson.JsonObject;

import java.util.List;

public final class OfflineGroupContainer extends AbstractAssetContainer implements Table.Listener
{
    private final String groupName;

    public OfflineGroupContainer(final ComponentFactory itemBinder, final FieldFilter listFilter, final IndexRange limiter, final BaseComponent parent)
    {
        super(itemBinder, listFilter, limiter, parent);
        // Only a ConfigurableFactory carries a config that the group can be read from. Any other
        // factory leaves groupName null, and that null is passed to getAssets unchanged.
        if(itemBinder instanceof ConfigurableFactory)
        {
            final JsonObject factoryConfig = ((ConfigurableFactory)itemBinder).getConfig();
            this.groupName = JsonUtils.getString(factoryConfig, "group");
        }
        else
        {
            this.groupName = null;
        }
    }

    @Override
    public final ContainerSource copy()
    {
        return new OfflineGroupContainer(getItemBinder(), getListFilter(), getLimiter(), getParent());
    }

    @Override
    protected void onAttach()
    {
        // createTable is called on each attach, detach and load, and the listener is added to, and
        // later removed from, whichever table that call returns.
        OfflineCmsAssetTable.createTable().addListener(this);
    }

    @Override
    protected void onDetach()
    {
        OfflineCmsAssetTable.createTable().removeListener(this);
    }

    @Override
    public void onChanged(final Table table, final int rowIndex, final int rowCount)
    {
        // The changed row range is ignored, and any change to the table refreshes the whole
        // container on the main thread.
        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                requestRefresh();
            }
        });
    }

    @Override
    protected void load(final BaseComponent component, final Bindable bindable, final RenderCallback callback)
    {
        Logger.debug(tag, "Beginning offline request for assets");

        runAsync(new Runnable()
        {
            @Override
            public void run()
            {
                // The table is read on the main thread, and rendering is then dispatched again
                // through runOnMainThread.
                final OfflineCmsAssetTable table = OfflineCmsAssetTable.createTable();
                final List<? extends Bindable> assets = table.getAssets(groupName);

                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        OfflineGroupContainer.this.renderAssets(component, bindable, assets, callback);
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

    @Override
    public String toString()
    {
    // The group suffix appears only when a group is set; for example, a group "news" gives the tag
    // followed by " @ group news".
    return tag + (groupName != null ? (" @ group " + groupName) : "");
    }
}
