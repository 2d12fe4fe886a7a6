/*
 * Keeps favourites as UID and group records in the shared FavouritesTable and exposes each group
 * as a refreshable container. The constructor requires the "provider" and "link" config values.
 * bindProvider, called from the base load, resolves the CMS source named by "provider", and
 * createGroupItem refuses to build containers until that has succeeded. The factory from
 * getFavouriteFactory writes to the store and then fires the base class's add, remove or refresh
 * notifications. Each LocalFavouritesContainer listens only while attached and reloads its UIDs
 * from getGroupFavourites whenever any notification arrives.
 */
package com.evrinor.videa.module.core.identity.favourites;

import android.app.Application;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource;
import com.evrinor.videa.module.core.components.containers.sources.FieldFilter;
import com.evrinor.videa.module.core.components.containers.sources.IndexRange;
import com.evrinor.videa.module.core.components.containers.sources.RemoteAssetContainer;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.store.favourites.FavouritesTable;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A local favourites system used for a user to map asset UIDs to groups.
 * <p/>
 * The UIDs map through to a specific CMS provider and as such must have one assigned via a
 * "provider" config value. A "link" config value is also required; "collectionPath" is optional.
 */
public final class LocalFavouritesProvider extends FavouritesProvider {
    /**
     * Name used to look up the CMS source in ConfigManager during bindProvider.
     */
    private final String providerType;
    private final String link;
    private final String collectionPath;

    /**
     * Obtained from FavouritesTable.getInstance(), and every read and write in this class goes
     * through it.
     */
    private final FavouritesTable store = FavouritesTable.getInstance();
    /**
     * Stays null until bindProvider finds a match, and containers cannot be created while it is
     * null.
     */
    private AbstractCmsSource cmsProvider;

    @Override
    public ContainerSource createItem(final ContainerSource.ComponentFactory context, final JsonObject config, final FieldFilter filter, final IndexRange limiter, final BaseComponent parent) throws InvalidConfigurationException {
        // Delegates so that the cmsProvider check in createGroupItem also guards this entry point.
        return createGroupItem(context, config, filter, limiter, parent);
    }

    public LocalFavouritesProvider(@NonNull final JsonObject config) throws InvalidConfigurationException {
        super(config);

        String providerType = JsonUtils.getString(config, "provider");
        // TextUtils.isEmpty treats null and "" alike, so a missing or blank value is rejected.
        if(TextUtils.isEmpty(providerType)) {
            throw new InvalidConfigurationException("provider must not be empty");
        }
        this.providerType = providerType;

        String link = JsonUtils.getString(config, "link");
        if(TextUtils.isEmpty(link)) {
            throw new InvalidConfigurationException("link cannot be empty");
        }
        this.link = link;
        this.collectionPath = JsonUtils.getString(config, "collectionPath");
    }

    @Override
    protected boolean bindProvider(@NonNull Application context) {
        // A null result is logged and returns false, which the base load records as not loaded.
        AbstractCmsSource provider = ConfigManager.getInstance().getCmsProvider(providerType);
        if(provider == null) {
            Logger.error(tag, "Could not find matching CMSProvider for type: " + providerType);

        } else {
            cmsProvider = provider;
            return true;
        }

        return false;
    }

    @Override
    public FavouriteFactory<LocalFavourite> getFavouriteFactory() {
        // A new factory is returned on each call. It holds no state of its own and reads and
        // writes only through store.
        return new FavouriteFactory<LocalFavourite>() {
            @Override
            public LocalFavourite create(@NonNull final CMSAsset asset, @Nullable final String group, final boolean notify) {
                return createFavourite(asset, group, notify);
            }

            @Override
            public boolean remove(@NonNull final CMSAsset asset, @Nullable final String group, final boolean notify) {
                // The temporary favourite only carries the UID. Removal is by UID, so the group
                // argument does not limit what is removed.
                return removeFavourite(newFavourite(asset, group), notify);
            }

            @Override
            public boolean isFavourite(@NonNull final CMSAsset asset) {
                // The asset name serves as the UID. An empty name is answered with false instead
                // of throwing, unlike create and remove.
                String uid = asset.getName();
                if(TextUtils.isEmpty(uid)) {
                    Logger.error(tag, "Failed to check favourite; uid is empty");
                    return false;

                } else {
                    return isFavouriteUid(uid);
                }
            }

            private boolean isFavouriteUid(final String uid) {
                return store.hasId(uid);
            }

            private LocalFavourite newFavourite(final CMSAsset asset, final String group) {
                return new LocalFavourite(asset, group);
            }

            private LocalFavourite createFavourite(final CMSAsset asset, final String group, final boolean notify) {
                final LocalFavourite f = newFavourite(asset, group);
                // Returns null for a duplicate UID or a failed save, so callers must null-check
                // the result.
                return addFavourite(f, notify) ? f : null;
            }

            private boolean addFavourite(final LocalFavourite favourite, final boolean notify) {
                // Duplicates are detected by UID alone, so an asset already saved in one group
                // cannot be added to another through this factory.
                if(isFavouriteUid(favourite.getUid())) {
                    Logger.error(tag, "The provided favourite already exists in this provider: " + favourite);
                    return false;

                } else if(store.save(favourite)) {
                    // Listeners are told only after the save succeeds, so a refreshing container
                    // already sees the new row.
                    if(notify) {
                        notifyAdded(favourite);
                    }

                    return true;

                } else {
                    return false;
                }
            }

            private boolean removeFavourite(final LocalFavourite favourite, final boolean notify) {
                // The stored record is read before deletion so the notification carries its real
                // group. If no record was found, listeners get a general refresh instead.
                LocalFavourite oldFavourite = store.getFavourite(favourite.getUid());

                if(store.removeById(favourite.getUid())) {
                    if(notify) {
                        if(oldFavourite != null) {
                            notifyRemoved(oldFavourite);
                        } else {
                            notifyRefreshed();
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    @Override
    public long getTotalCount() {
        return store.countAll();
    }

    @Override
    public long getGroupCount(String group) {
        return store.count(group);
    }

    /**
     * @param group The group to get favourites for.
     * @return All favourites stored in the given group.
     */
    @NonNull
    public Collection<LocalFavourite> getGroupFavourites(@Nullable final String group) {
        // Passes the group through unchanged, including null, to the store.
        return store.getIdsInGroup(group);
    }

    /**
     * Creates a container listing the favourites of the group named by the "group" config value.
     */
    public LocalFavouritesContainer createGroupItem(final ContainerSource.ComponentFactory context, final JsonObject config, final FieldFilter filter, final IndexRange limiter, final BaseComponent parent) throws InvalidConfigurationException {

        //  Make sure we have a provider to pull details from
        if(cmsProvider == null) {
            // Throws until bindProvider has found a CMS source.
            throw new InvalidConfigurationException("Must have a valid CMSProvider assigned to this favourites provider");
        }

        return new LocalFavouritesContainer(this, context, config, filter, limiter, parent);
    }

    /**
     * A container listing the UIDs of the favourites in a given group.
     */
    static final class LocalFavouritesContainer extends RemoteAssetContainer implements FavouritesSubscriber {
        private final LocalFavouritesProvider provider2;
        private final String group;

        private LocalFavouritesContainer(final LocalFavouritesProvider provider, final ContainerSource.ComponentFactory context, final JsonObject config, final FieldFilter filter, final IndexRange limiter, final BaseComponent parent) throws InvalidConfigurationException {
            super(context, config, filter, limiter, parent);
            this.provider2 = provider;

            try {
                // A missing or wrongly typed "group" surfaces as InvalidConfigurationException.
                this.group = JsonUtils.getString(config, "group");
            } catch(RuntimeException e) {
                throw new InvalidConfigurationException(e);
            }
        }

        public LocalFavouritesProvider getProvider2() {
            return provider2;
        }

        @Override
        public ContainerSource copy() throws InvalidConfigurationException {
            // Builds a fresh container from the same provider and config, so the group is read
            // again from that config.
            return new LocalFavouritesContainer(getProvider2(), getItemBinder(), getConfig(), getListFilter(), getLimiter(), getParent());
        }

        @Override
        protected void onAttach() {
            // Attaching registers the container for updates, and detaching at onDetach removes it,
            // so the provider's listener set holds only attached containers.
            getProvider2().addListener(this);
        }

        @Override
        protected void onDetach() {
            getProvider2().removeListener(this);
        }

        @Override
        protected boolean isOrdered() {
            return false;
        }

        @NonNull
        @Override
        protected List<String> resolveUids(@NonNull final DataBinder binder) {
            // The UIDs come from the local store in the order it returns them, and the binder is
            // not consulted.
            Collection<LocalFavourite> favourites = getProvider2().getGroupFavourites(group);
            List<String> output = new ArrayList<>(favourites.size());

            for(LocalFavourite favourite : favourites) {
                output.add(favourite.getUid());
            }

            return output;
        }

        @Override
        public void onRefresh() {
            // All three callbacks ignore their argument and reload the whole group.
            requestRefresh();
        }

        @Override
        public void onFavouriteAdded(@NonNull final Favourite favourite) {
            requestRefresh();
        }

        @Override
        public void onFavouriteRemoved(@NonNull final Favourite favourite) {
            requestRefresh();
        }
    }

    /**
     * A structure for marking a favourite item.
     */
    public static final class LocalFavourite implements Favourite {
        private final String uid;
        private final String group;

        /**
         * Creates a new favourite
         *
         * @param uid The asset UID. Must not be null or empty.
         */
        public LocalFavourite(@NonNull final String uid, @Nullable final String group) {
            // The asset constructor delegates here, so an asset with an empty name makes the
            // factory's create and remove throw IllegalArgumentException.
            if(TextUtils.isEmpty(uid)) {
                throw new IllegalArgumentException("UID is empty");
            }
            this.uid = uid;
            this.group = group;
        }

        /**
         * Creates a new LocalFavourite based off an CMSAsset.
         *
         * @param asset The asset. Must not be null or have an empty UID.
         */
        public LocalFavourite(@NonNull final CMSAsset asset, @Nullable final String group) {
            this(asset.getName(), group);
        }

        /**
         * Reads the fields in the same order writeToParcel writes them, and skips the empty-UID
         * check.
         */
        private LocalFavourite(final Parcel in) {
            uid = in.readString();
            group = in.readString();
        }

        public String getUid() {
            return uid;
        }

        public String getGroup() {
            return group;
        }

        @Override
        public String toString() {
            return "UID=" + uid + ", Group=" + group;
        }

        @Override
        public int describeContents() {
            // 0 because the parcel carries only two strings and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            out.writeString(uid);
            out.writeString(group);
        }

        /**
         * Parcelable generator implementation
         */
        public static final Creator<LocalFavourite> CREATOR = new Creator<LocalFavourite>() {
            // Android uses this generator to rebuild a LocalFavourite from a parcel through the
            // private constructor.
            public LocalFavourite createFromParcel(final Parcel in) {
                return new LocalFavourite(in);
            }

            public LocalFavourite[] newArray(final int size) {
                return new LocalFavourite[size];
            }
        };
    }
}
