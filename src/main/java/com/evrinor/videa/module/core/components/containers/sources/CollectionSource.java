/*
 * Lists components for the uids that UidTable holds under a path and an optional group, both
 * resolved through the DataBinder when loading. The "path" value supplies the path before its
 * first dot and a default group after it; an explicit "group" value overrides that default. While
 * a refresh listener is attached, the source listens to UidTable and turns each change into a
 * refresh on the main thread. The result is reported as unordered.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.cache.Table;
import com.evrinor.videa.module.core.store.uids.UidTable;
import com.google.gson.JsonObject;

import java.util.List;

public final class CollectionSource extends RemoteAssetContainer implements Table.Listener
{
    private final String path;
    private final String group;

    public CollectionSource(ComponentFactory itemBinder, JsonObject json, FieldFilter listFilter, IndexRange limiter, BaseComponent parent) throws InvalidConfigurationException
    {
        super(itemBinder, json, listFilter, limiter, parent);

        try
        {
            // Splits on a literal dot: "news.sports" gives path "news" and group "sports", "news"
            // gives group null unless "group" is set, and "a.b.c" uses only "a" and "b".
            String[] comps = json.get("path").getAsString().split("\\.");
            this.path = comps[0];

            // an explicit group wins over the one given in the path
            this.group = JsonUtils.getStringOrDefault(json, "group", (comps.length > 1) ? comps[1] : null);
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    /**
     * Used by copy to rebuild a source from an already parsed path and group, without reading
     * "path" again, while keeping the original parent and link.
     */
    private CollectionSource(ComponentFactory itemBinder,
                             JsonObject json,
                             FieldFilter listFilter,
                             BaseComponent originalParent,
                             String originalLinkSource,
                             IndexRange limiter,
                             String path,
                             String group) throws InvalidConfigurationException
    {
        super(itemBinder, json, listFilter, originalParent, originalLinkSource, limiter);

        this.path = path;
        this.group = group;
    }

    @Override
    public final ContainerSource copy() throws InvalidConfigurationException
    {
        return new CollectionSource(getItemBinder(), getConfig(), getListFilter(), getParent(), getLink(), getLimiter(), this.path, this.group);
    }

    @Override
    protected final List<String> resolveUids(DataBinder binder)
    {
        // Path and group both go through the binder, so they can hold bindings; a null group is
        // passed on as null.
        return UidTable.getInstance().getUids(binder.resolve(this.path), (this.group != null) ? binder.resolve(this.group) : null);
    }

    @Override
    protected final boolean isOrdered()
    {
        return false;
    }

    @Override protected final void onAttach()
    {
        UidTable.getInstance().addListener(this);
    }

    @Override protected final void onDetach()
    {
        UidTable.getInstance().removeListener(this);
    }

    @Override
    public final void onChanged(Table table, int fromIndex, int toIndex)
    {
        // The changed range is ignored; any change triggers a full refresh, posted to the main
        // thread.
        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                requestRefresh();
            }
        });
    }

    @Override public final String toString()
    {
        // Describes the source by its link, path and group for log output.
        return this.tag + " @ " + getLink() + " / " + this.path + " / " + this.group;
    }
}
