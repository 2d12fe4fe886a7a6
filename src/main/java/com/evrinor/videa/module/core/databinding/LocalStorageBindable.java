/*
 * Resolves "app.local.*" tokens against on-device stores: the UID table, the boolean table, the
 * offline download catalog and the CMS source of an asset. bindValue picks a handler from HANDLERS
 * by the token's prefix, and each handler parses the rest of the path with DataBinder.splitPath; a
 * "[]" in the token asks for a count instead of a per-item answer. Handlers that test one asset
 * need the bound context to be a CMSAsset, which withContext attaches by creating a new instance
 * while the shared instance keeps a null context. Parceling writes only the type marker, and the
 * creator always returns the shared instance.
 */
package com.evrinor.videa.module.core.databinding;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.evrinor.support.Logger;
import com.evrinor.trie.PrefixIndex;
import com.evrinor.videa.module.core.cache.media.OfflineCmsAssetTable;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.sources.SyncHandlerRegistry;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.offlinedownloads.BaseOfflineProvider;
import com.evrinor.videa.module.core.offlinedownloads.OfflineItem;
import com.evrinor.videa.module.core.offlinedownloads.OfflineProvider;
import com.evrinor.videa.module.core.store.booleans.BooleanTable;
import com.evrinor.videa.module.core.store.uids.UidTable;

import java.io.OutputStream;
import java.util.Arrays;

public final class LocalStorageBindable implements Bindable
{
    private static final String TAG = Logger.getTag(LocalStorageBindable.class);

    /**
     * Computes the text for one token from the context passed in, which may be null. Returning
     * null means no value.
     */
    private interface TokenHandler
    {
        public abstract String handle(String token, Bindable context);
    }

    /**
     * Keyed by path prefix. bindValue hands each token to the handler that PrefixIndex.find
     * returns for it.
     */
    private static final PrefixIndex<TokenHandler> HANDLERS;

    /**
     * Restores a LocalStorageBindable from a Parcel. It is assigned at the end of the static block
     * below.
     */
    public static final Parcelable.Creator<LocalStorageBindable> CREATOR;

    static
    {
        HANDLERS = new PrefixIndex<>();

        // Handles lookups in the UID table
        HANDLERS.add("app.local.uid", new TokenHandler()
        {
            @Override
            public final String handle(String token, Bindable context)
            {
                // "app.local.uid.favs.main" gives primaryKey "favs" and groupKey "main"; with only
                // one segment, groupKey is null. Any exception in this handler, including one from
                // a token shorter than the prefix, ends in "false".
                try
                {
                    //the keys are the two first entries.
                    final String primaryKey;
                    final String groupKey;
                    String[] fieldParts = DataBinder.splitPath("app.local.uid", token).second;

                    primaryKey = fieldParts[0];

                    groupKey = (fieldParts.length > 1 ? fieldParts[1] : null);

                    // The check reads the original token, because splitPath has already removed
                    // the brackets from the parts. "app.local.uid.favs[]" counts the UIDs under
                    // "favs" with a null group and returns the number as text.
                    if(token.contains("[]"))
                    {
                        final UidTable uidTable = UidTable.getInstance();

                        return Long.toString(uidTable.countUids(primaryKey, groupKey));
                    }
                    else if(!(context instanceof CMSAsset))
                    {
                        Logger.error(TAG, "Attempt to determine if an asset exists " +
                                "within the local UID database without a CMSAsset as context.");
                        return Boolean.toString(false);
                    }
                    else
                    {
                        // The asset's name serves as its id, and hasUid checks it under
                        // primaryKey.
                        final String assetId = ((CMSAsset)context).getName();
                        if(assetId == null)
                        {
                            Logger.error(TAG, "The provided CMSAsset context does not have a unique identifier.");
                            return Boolean.toString(false);
                        }
                        else
                        {
                            final UidTable uidTable = UidTable.getInstance();
                            final boolean hasUid = uidTable.hasUid(primaryKey, assetId);
                            return Boolean.toString(hasUid);
                        }
                    }
                }
                catch(Exception e)
                {
                    Logger.warn(TAG, "Could not determine uid database status for literal: " + token, e);
                    return Boolean.toString(false);
                }
            }
        });

        // The whole path after the prefix, dots kept, is the key: "app.local.boolean.intro.seen"
        // reads key "intro.seen", and "app.local.boolean.intro.seen[]" returns count for that key
        // as text. Failures return null here, not "false" as in the UID handler.
        HANDLERS.add("app.local.boolean", new TokenHandler()
        {
            @Override
            public final String handle(String token, Bindable context)
            {
                try
                {
                    if (token.contains("[]"))
                    {
                        final BooleanTable booleanTable = BooleanTable.getInstance();

                        return Long.toString(booleanTable.count(DataBinder.splitPath("app.local.boolean", token).first));
                    }
                    else
                    {
                        return Boolean.toString(BooleanTable
                                .getInstance()
                                .isTrue(DataBinder.splitPath("app.local.boolean", token)
                                .first));
                    }
                }
                catch(Exception e)
                {
                    Logger.warn(TAG, "Could not determine boolean database status for literal: " + token, e);
                    return null;
                }
            }
        });

        HANDLERS.add("app.local.offline", new TokenHandler()
        {
            @Override
            public final String handle(String token, Bindable context)
            {
                // This handler requires a valid offline provider
                final BaseOfflineProvider offlineProvider = ConfigManager.getInstance().getOfflineProvider();
                // This check comes before anything else, so without an offline provider even the
                // count form returns null.
                if(offlineProvider == null)
                {
                    Logger.error(TAG, "Offline provider is not available");
                    return null;
                }

                try
                {
                    // A "[]" anywhere returns the total row count of the offline asset table; the
                    // path after the prefix is not used in that case.
                    if (token.contains("[]"))
                    {
                        final OfflineCmsAssetTable offlineTable = OfflineCmsAssetTable.createTable();

                        return Long.toString(offlineTable.countAll());
                    }
                    else if (!(context instanceof CMSAsset))
                    {
                        Logger.error(TAG, "Attempt to determine if an asset exists " +
                                "within the offline database without a CMSAsset as context.");
                        return Boolean.toString(false);
                    }
                    else
                    {
                        final String assetId = ((CMSAsset)context).getName();
                        if(assetId == null)
                        {
                            Logger.error(TAG, "The provided CMSAsset context does not have a unique identifier.");
                            return Boolean.toString(false);
                        }
                        else
                        {
                            // Split out our fields from the main asset (in this case they will be the key to get state)
                            final String[] fieldParts = DataBinder.splitPath("app.local.offline", token).second;

                            // Grab the offline item associated with this asset
                            final OfflineProvider offlineCatalog = offlineProvider.getCatalog();
                            final OfflineItem item = offlineCatalog.getItem(assetId);
                            // state is null whenever item is null. Each case below tests item
                            // before touching state, and the short-circuiting && and || keep state
                            // from being dereferenced in that case.
                            final OfflineItem.State state = (item != null ? offlineCatalog.getState(item) : null);

                            // Handle the requested offline state
                            switch(fieldParts[0])
                            {
                                case "downloaded":
                                {
                                    // The asset is in the offline table and its item is downloaded
                                    final OfflineCmsAssetTable offlineTable = OfflineCmsAssetTable.createTable();
                                    return Boolean.toString(offlineTable.containsUid(assetId) && item != null && state.isDownloaded());
                                }
                                case "notdownloaded":
                                {
                                    // The asset is missing from the offline table, has no item, or is neither
                                    // downloaded nor downloading
                                    final OfflineCmsAssetTable offlineTable = OfflineCmsAssetTable.createTable();
                                    // Because && binds tighter than ||, an item that is
                                    // downloading or already downloaded gives false here.
                                    return Boolean.toString(!offlineTable.containsUid(assetId) || item == null ||
                                            !state.isDownloaded() && !state.isDownloading());
                                }
                                case "downloading":
                                {
                                    // means that the item is downloading in the current offline catalog
                                    final OfflineCmsAssetTable offlineTable = OfflineCmsAssetTable.createTable();
                                    return Boolean.toString(offlineTable.containsUid(assetId) && item != null &&
                                            state.isDownloading());
                                }
                                default:
                                {
                                    throw new IllegalArgumentException("Could not determine how to handle offline " +
                                            "state: " + Arrays.toString(fieldParts));
                                }
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    Logger.warn(TAG, "Could not determine offline database status for literal: " + token, e);
                    return null;
                }
            }
        });

        // Handles offline availability through the CMS provider of the asset
        HANDLERS.add("app.local.cms", new TokenHandler()
        {
            @Override
            public String handle(String token, Bindable context)
            {
                // The context check comes before the try, so a context that is not a CMSAsset
                // returns "false" without reaching the null-returning catch.
                if(!(context instanceof CMSAsset))
                {
                    // We can only reference a CMSAsset reference at the moment
                    Logger.error(TAG, "Attempt to determine if an asset is available offline " +
                            "via a CMSProvider without a CMSAsset as context.");
                    return Boolean.toString(false);
                }

                // Make sure the asset is valid
                try
                {
                    final String assetId = ((CMSAsset)context).getName();
                    if (assetId == null)
                    {
                        Logger.error(TAG, "The provided CMSAsset context does not have a unique identifier.");
                        return Boolean.toString(false);
                    } else
                    {
                        final AbstractCmsSource cmsProvider = ((CMSAsset) context).getProvider();
                        // Only sources that implement SyncHandlerRegistry can answer; any other
                        // source, or a null one, gives "false".
                        if (!(cmsProvider instanceof SyncHandlerRegistry))
                        {
                            Logger.error(TAG, "Could not retrieve an OfflineCMSProvider from the provided CMSAsset (was it created by one?)");
                            return Boolean.toString(false);
                        } else
                        {
                            final SyncHandlerRegistry offlineProvider = (SyncHandlerRegistry) cmsProvider;
                            final String[] fieldParts = DataBinder.splitPath("app.local.cms", token).second;
                            // Only "downloaded" is understood, and it is answered by isSupported
                            // for the asset's name. Every other path word is logged and, like an
                            // unsupported asset, falls through to "false".
                            switch (fieldParts[0])
                            {
                                case "downloaded":
                                {
                                    if (offlineProvider.isSupported(assetId))
                                    {
                                        return Boolean.toString(true);
                                    }
                                    break;
                                }
                                default:
                                {
                                    Logger.error(TAG, "Did not know how to handle path value: " + fieldParts[0]);
                                    break;
                                }
                            }
                            return Boolean.toString(false);
                        }
                    }
                }
                catch(Exception e)
                {
                    Logger.warn(TAG, "Could not determine boolean database status for literal: " + token, e);
                    return null;
                }
            }
        });

        // Any parceled LocalStorageBindable comes back as the shared instance without a context,
        // matching writeToParcel, which writes only the marker int.
        CREATOR = new BindableParcelCreator()
        {
            @Override
            protected Bindable createBindable(BindableType type, Parcel in)
            {
                return create(type, in);
            }

            @Override
            public Object[] newArray(int i)
            {
                return createArray(i);
            }

            public final LocalStorageBindable[] createArray(int size)
            {
                return new LocalStorageBindable[size];
            }

            protected final LocalStorageBindable create(BindableType type, Parcel in)
            {
                return LocalStorageBindable.getInstance();
            }
        };
    }
    //End static block.

    // Holds the shared instance without a bindable context
    private static final class InstanceHolder
    {
        private static final LocalStorageBindable INSTANCE = new LocalStorageBindable();
    }

    /**
     * The shared instance has a null context and is never changed, since withContext returns new
     * instances for non-null contexts.
     */
    public static LocalStorageBindable getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private final Bindable context;

    private LocalStorageBindable()
    {
        this(null);
    }

    private LocalStorageBindable(Bindable context)
    {
        this.context = context;
    }

    /**
     * A null context returns this unchanged, so the shared instance stays shared. Any other
     * context gives a fresh instance and leaves the receiver untouched.
     */
    public final LocalStorageBindable withContext(Bindable context)
    {
        return (context != null ? new LocalStorageBindable(context) : this);
    }

    @Override
    public final String bindValue(String inToken)
    {
        // When no handler matches, the method returns null, which DataBinder then treats as an
        // unresolved value.
        final TokenHandler handler = HANDLERS.find(inToken);
        if(handler != null)
        {
            return handler.handle(inToken, context);
        }
        else
        {
            Logger.error(TAG, "Could not determine how to handle the provided token: " + inToken);
        }

        return null;
    }

    @Override
    public final void dump(OutputStream out)
    {
        // Nothing is written to out; the only effect is a warning when a bound context would be
        // dropped.
        if(context != null)
        {
            Logger.warn(TAG, "Serializing a LocalStorageBindable will cause its bindable context to be lost!");
        }
    }

    @Override
    public final BindableType getType()
    {
        return BindableType.LOCAL_STORAGE;
    }

    @Override
    public final int describeContents()
    {
        // Returns the type's marker, the same int that writeToParcel writes.
        return getType().getMarker();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags)
    {
        if(context != null)
        {
            Logger.warn(TAG, "Parceling a LocalStorageBindable will cause its bindable context to be lost!");
        }

        out.writeInt(describeContents());
    }

    /**
     * Always splits using the length of the boolean prefix and returns null as the second element:
     * "{app.local.boolean.intro.seen}" gives ("intro.seen", null). A token shorter than that
     * prefix makes splitPath throw, which yields (null, null).
     */
    public final Pair<String, String> extractPath(final String inToken)
    {
        try
        {
            return new Pair<>(DataBinder.splitPath("app.local.boolean",
                    DataBinder.stripBraces(inToken)).first, null);
        }
        catch(Exception e)
        {
            Logger.warn(TAG, "Failed to extract path and group from provided token: " + inToken, e);
        }

        return new Pair<>(null, null);
    }

    /**
     * @return true if path fragment represents a boolean token
     */
    public static boolean isBooleanToken(final String path)
    {
        return (path.contains("app.local.boolean"));
    }

    /**
     * These checks look for the prefix anywhere in the text, not only at its start, so "{screen.x}
     * {app.local.uid.a}" counts as a UID token.
     */
    public static boolean isUidToken(final String path)
    {
        return (path.contains("app.local.uid"));
    }

    public static boolean isOfflineToken(final String path)
    {
        return (path.contains("app.local.offline"));
    }

    public final boolean isCmsToken(final String path)
    {
        return (path.contains("app.local.cms"));
    }
}
