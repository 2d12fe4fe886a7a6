package com.evrinor.videa.module.core.identity.favourites;

import android.app.Application;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource;
import com.evrinor.videa.module.core.components.containers.sources.FieldFilter;
import com.evrinor.videa.module.core.components.containers.sources.IndexRange;
import com.evrinor.videa.module.core.config.LoadableConfig;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * An object able to provide favourite media items.
 *
 * @param <T> The type of favourites container this provider supports, this will also restrict
 *            the component factory that can return favourite content.
 */
public abstract class FavouritesProvider<T extends ContainerSource & FavouritesProvider.FavouritesSubscriber> extends LoadableConfig<JsonObject> {

    public interface Favourite extends Parcelable {}

    /**
     * An interface able to store and create favourites
     */
    public interface FavouriteFactory<T extends Favourite> {
        public T create(@NonNull final CMSAsset asset, @Nullable final String group, final boolean notify);
        public boolean remove(@NonNull final CMSAsset asset, @Nullable final String group, final boolean notify);
        public boolean isFavourite(@NonNull final CMSAsset asset);
    }

    private final Set<FavouritesListener> listeners = new HashSet<>();

    public FavouritesProvider(@NonNull final JsonObject config) {
        super(config);
    }

    @Override
    public final boolean load(@NonNull final Application context) {
        setLoaded(bindProvider(context));
        return isLoaded();
    }

    protected abstract boolean bindProvider(@NonNull final Application context);

    /**
     * @return An object able to provide favourite fields and react to updates.
     */
    public abstract FavouriteFactory<? extends Favourite> getFavouriteFactory();

    /**
     * @return The total count of all favourites within this provider.
     */
    public abstract long getTotalCount();

    /**
     * @param group The name of the group.
     * @return The total count of all favourites within this named group.
     */
    public abstract long getGroupCount(@Nullable final String group);

    /**
     * Adds a given listener to this provider.
     *
     * @param listener The listener to add.
     */
    public final void addListener(@NonNull final FavouritesListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a given listener from this provider.
     *
     * @param listener The listener to remove.
     * @return Whether the listener is removed.
     */
    public final boolean removeListener(@Nullable final FavouritesListener listener) {
        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }

    /**
     * Notifies all registered listeners of a list refresh request.
     */
    protected final void notifyRefreshed() {
        UiThread.runInBackground(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (final FavouritesListener listener : listeners) {
                        UiThread.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRefresh();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Notifies all registered listeners of a new favourite being added.
     *
     * @param favourite The favourite. Must not be null.
     */
    protected final void notifyAdded(@NonNull final Favourite favourite) {
        UiThread.runInBackground(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (final FavouritesListener listener : listeners) {
                        UiThread.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFavouriteAdded(favourite);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Notifies all registered listeners of a removed favourite.
     *
     * @param favourite The favourite. Must not be null.
     */
    protected final void notifyRemoved(@NonNull final Favourite favourite) {
        UiThread.runInBackground(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (final FavouritesListener listener : listeners) {
                        UiThread.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFavouriteRemoved(favourite);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * An interface for listener to a favourite providers' updates.
     */
    public interface FavouritesListener {

        /**
         * Callback On UI Thread.
         *
         * Notifies all listeners that the favourites list has been updated.
         */
        public void onRefresh();

        /**
         * Callback On UI Thread.
         *
         * Notifies all listeners that a favourite has been added.
         */
        public void onFavouriteAdded(@NonNull final Favourite favourite);

        /**
         * Callback On UI Thread.
         *
         * Notifies all listeners that a favourite has been removed.
         */
        public void onFavouriteRemoved(@NonNull final Favourite favourite);
    }

    /**
     * A marker interface appended to a Container type to denote a dependency upon this
     * provider.
     */
    public interface FavouritesSubscriber extends FavouritesListener {}

    /**
     * @param context The factory able to build components in the provider.
     * @param config  The JSON representation of this component.
     * @param filter  The filter to apply to any assets within the container.
     * @param limiter The limiter to apply to any assets within the container.
     * @param parent  The parent {@link BaseComponent}, if one exists.
     * @return A favourites container built from the given config.
     * @throws InvalidConfigurationException on error.
     */
    public abstract T createItem(@NonNull final ContainerSource.ComponentFactory context, @NonNull final JsonObject config, @Nullable final FieldFilter filter, @Nullable final IndexRange limiter, @Nullable final BaseComponent parent) throws InvalidConfigurationException;
}
