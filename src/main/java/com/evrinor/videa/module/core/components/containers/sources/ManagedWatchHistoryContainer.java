/*
 * Supplies a remote asset container whose UIDs come from the watch history provider, optionally
 * narrowed by a group expression. It keeps the assets in the order of the history. Between
 * onAttach and onDetach it is registered as a history listener. Any clear, save or delete then
 * posts requestRefresh to the main thread, so the displayed list is loaded again. copy rebuilds an
 * equivalent instance from the already resolved link, limiter and group instead of re-reading
 * config.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource.ComponentFactory;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.watchhistory.WatchHistoryProvider;
import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class ManagedWatchHistoryContainer extends RemoteAssetContainer implements WatchHistoryProvider.ManagedWatchHistoryListener{
    private final WatchHistoryProvider wh;
    private final String group;

    public ManagedWatchHistoryContainer(@NotNull final WatchHistoryProvider wh, @NotNull final ComponentFactory factory, @NotNull final JsonObject config, @NotNull final FieldFilter listFilter, @Nullable final IndexRange limiter, @Nullable final BaseComponent parent) throws InvalidConfigurationException{
        super(factory, config, listFilter, limiter, parent);

        this.wh = wh;

        try{
            // A missing "group" is allowed to produce null, which resolveUids treats as no group.
            // Any exception from reading it becomes InvalidConfigurationException.
            this.group = JsonUtils.getString(config, "group");
        }catch(RuntimeException e){
            throw new InvalidConfigurationException(e);
        }
    }

    /**
     * Used only by copy. Passing the link directly avoids the superclass constructor that reads
     * "link" from config.
     */
    private ManagedWatchHistoryContainer(@NotNull final WatchHistoryProvider wh, @NotNull final ComponentFactory factory, @NotNull final JsonObject config, @NotNull final FieldFilter listFilter, @Nullable final BaseComponent parent, @NotNull final String link, @Nullable final IndexRange limiter, @Nullable final String group) throws InvalidConfigurationException{
        super(factory, config, listFilter, parent, link, limiter);

        this.wh = wh;
        this.group = group;
    }

    @NotNull @Override public final ContainerSource copy() throws InvalidConfigurationException{
        return new ManagedWatchHistoryContainer(wh, getItemBinder(), getConfig(), getListFilter(), getParent(), getLink(), getLimiter(), group);
    }

    @NotNull @Override protected final List<String> resolveUids(@NotNull final DataBinder binder){
        // The group is a binding expression resolved against the current component and context on
        // each load, so one configured group can point to different history groups. A null group
        // is passed through as null.
        return wh.listUids(group != null ? binder.resolve(group) : null, true);
    }

    @Override protected final boolean isOrdered(){
        // assets follow the order of the watch history UIDs
        return true;
    }

    /**
     * Registration is paired with onDetach. A container that is never detached stays subscribed to
     * the provider and keeps getting refresh requests.
     */
    @Override protected final void onAttach(){
        wh.addListener(this);
    }

    @Override protected final void onDetach(){
        wh.removeListener(this);
    }

    /**
     * Refreshes are posted through runOnMainThread instead of running on the thread that sent the
     * notification.
     */
    @Override public final void onHistoryCleared(){
        runOnMainThread(new Runnable(){
            @Override public void run(){
                requestRefresh();
            }
        });
    }

    @Override public final void onEntrySaved(@NotNull final WatchHistoryProvider.WatchHistoryEntry entry){
        runOnMainThread(new Runnable(){
            @Override public void run(){
                requestRefresh();
            }
        });
    }

    @Override public final void onEntryDeleted(@NotNull final String uid){
        runOnMainThread(new Runnable(){
            @Override public void run(){
                requestRefresh();
            }
        });
    }

    /**
     * Combines the class log tag, the link template and the raw group expression.
     */
    @Override public final String toString(){
        return tag + " @ " + getLink() + " / " + group;
    }
}
