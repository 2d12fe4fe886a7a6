package com.evrinor.videa.module.core.components.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrinor.support.AndroidUtils;
import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.AppResources.Strings;
import com.evrinor.videa.module.core.cache.media.OfflineCmsAssetTable;
import com.evrinor.videa.module.core.cache.media.OfflineImageTable;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.models.contents.NotPlayableException;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.sources.AuthSyncHandler;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.network.BytesRequest;
import com.evrinor.videa.module.core.network.RequestFactory;
import com.evrinor.videa.module.core.network.RequestQueueHolder;
import com.evrinor.videa.module.core.offlinedownloads.BaseOfflineProvider;
import com.evrinor.videa.module.core.offlinedownloads.OfflineItem;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The visitor class that is responsible for implementing all actions available to the application.
 *
 * Concrete implementations can optionally maintain a cache of challenge actions that have been used in order to skip
 * past previously-successful challenges.  This is enabled by passing "true" to the constructor.
 */

public abstract class ActionVisitor
{
    /**
     * The cache map below is a WeakHashMap. An entry vanishes once its ChallengeAction key is no
     * longer strongly reachable elsewhere, so a cached pass lasts only as long as that action
     * object. Lookups use ChallengeAction's equals and hashCode.
     */
    private static final String logTag = Logger.getTag(ActionVisitor.class);

    /** Indicates whether this Visitor is active and should react to visit() calls or not **/
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    /** Indicates if the visitor should cache challenges and attempt to short circuit fulfilled ones **/
    private final boolean cacheEnabled;
    /** The challenge cache, if caching is enabled (simple boolean tracking for pass-fail) **/
    private final Map<ChallengeAction, Boolean> challengeCache;

    /**
     * @param cacheChallenges If enabled, challenges will be cached by the visitor and short-circuited
     *                        when successfully met.
     */
    protected ActionVisitor( final boolean cacheChallenges )
    {
        cacheEnabled = cacheChallenges;
        // Initial capacity is 0 when caching is off, because only handleChallenge writes to the
        // map and it does so only when caching is enabled.
        challengeCache = new WeakHashMap<ChallengeAction, Boolean>(cacheChallenges ? 16 : 0);
    }

    /**
     * Indicates whether or not the visitor should execute {@link #visit(Context, BaseComponent, EventAction, ValueCallback)}
     * calls.
     *
     * @param enabled True if the visitor can execute actions.  False otherwise.
     */
    public final void setEnabled( final boolean enabled )
    {
        // Nothing in this class checks the flag itself. It only takes effect where a concrete
        // visitor reads getEnabled(). AtomicBoolean lets any thread flip it.
        this.enabled.set(enabled);
    }

    /**
     * Gets whether or not the visitor should be executing {@link #visit(Context, BaseComponent, EventAction, ValueCallback)}
     * calls.
     *
     * @return True if active (can execute actions), false otherwise.
     */
    protected final boolean getEnabled()
    {
        return this.enabled.get();
    }

    /**
     * Saves the provided asset using the given offline store action and the given callback.
     *
     * @param saveAction The configuration for the save operation.
     * @param context The component which reacted to the save operation.
     * @param callback Receives a true value if the asset was queued for downloading from the offline provider.
     */

    synchronized public static void saveAsset( final OfflineStoreAction saveAction, final BaseComponent context, final CMSAsset asset, final ValueCallback<Boolean> callback )
    {

        // The three offline helpers are static synchronized, so they share the ActionVisitor.class
        // lock. The rollback call from saveOfflineItem into removeOfflineAsset re-enters that lock
        // on the same thread. info is final and set only inside the try; every other path there
        // throws and the catch returns, so it is definitely assigned below.
        final VideoDataFetchFactory.PlayableAssetInfo info;
        // The asset name is the offline uid used by the catalog, the database and the image table.
        // The asset must be non-null, since this line runs before any check.
        final String uid = asset.getName();
        BaseOfflineProvider provider = ConfigManager.getInstance().getOfflineProvider();


        // Playback info is built before the uid and provider checks. A missing playback action is
        // therefore reported the same way as those failures: it is logged, the callback gets
        // false, and nothing is queued.
        try
        {
            //get the base playback action
            final PlaybackAction playbackAction = saveAction.getPlaybackInfo();

            if(playbackAction != null)
            {
                //build the playable asset info item
                info = playbackAction.buildPlayableAssetInfo(context, asset);
            }
            else
            {
                throw new IllegalStateException("Save action does not have an attached PlaybackAction.");
            }

            if(uid == null)
            {
                throw new IllegalStateException("Asset with null UID is requesting to be saved!");
            }

            if(provider == null)
            {
                throw new IllegalStateException("Attempt to save an asset with no offline provider defined!");
            }
        }
        catch (IllegalStateException e)
        {
            Logger.warn(logTag, "Failed to extract playback information from action or asset", e);
            if (callback != null)
            {
                callback.onReceiveValue(false);
            }
            return;
        }

        //at this point, information is gathered and ready - kick off the download procedure

        ValueCallback<Boolean> offlineStoreResultCallback = new ValueCallback<Boolean>()
        {
            @Override
            public void onReceiveValue(final Boolean result)
            {
                // The caller hears the save result before any image download starts. A null result
                // is passed on unchanged, but it counts as failure below.
                if (callback != null)
                {
                    callback.onReceiveValue(result);
                }
                // True also covers an item that was already in the catalog, so saving an existing
                // asset again downloads its images again.
                if (result != null && result)
                {
                    //only fetch the relevant images once the item has been queued
                    AbstractCmsSource source = asset.getProvider();
                    // Image requests carry the auth headers of the asset source's sync handler.
                    // With no source or no handler the headers are null.
                    AuthSyncHandler syncHandler = (source != null ? source.getSyncHandler() : null);
                    ArrayList<String> drmSchemeAssetUrls = saveAction.resolveImages(context, asset);

                    //iterate through each image url, downloading each image
                    if (drmSchemeAssetUrls.size() > 0)
                    {
                        // There is one independent request per URL. A failed or empty image is
                        // logged and skipped without affecting the others or the result already
                        // reported.
                        for (final String url : drmSchemeAssetUrls)
                        {
                            Logger.debug(logTag, "Starting request to download image for uid \"" + uid + "\": " + url);

                            RequestQueueHolder.enqueue(false, RequestFactory.createBytesRequest(url, (syncHandler != null ? syncHandler.getAuthHeaders() : null), new Response.Listener<BytesRequest.BytesResponse>()
                            {
                                @Override
                                public void onResponse(final BytesRequest.BytesResponse response)
                                {
                                    byte[] imageData = response.getData();
                                    // Only non-empty bodies are stored, keyed by both uid and URL.
                                    if (imageData.length > 0)
                                    {
                                        Logger.warn(logTag, "Image downloaded for uid \"" + uid + "\" (Length: " + imageData.length + "): " + url);
                                        OfflineImageTable.createTable().save(uid, url, imageData);
                                    }
                                    else
                                    {
                                        Logger.error(logTag, "Empty Image buffer is empty for " + url + "for uid \"" + uid + "\"");
                                    }
                                }
                            }, new Response.ErrorListener()
                            {
                                @Override
                                public void onErrorResponse(VolleyError error)
                                {
                                    Logger.warn(logTag, "Failed to download image for uid \"" + uid + "\": " + url, error);
                                }
                            }));
                        }
                    }
                }
                else
                {
                    //result was false - don't bother
                    Logger.warn(logTag, "Did not add offline item to queue; not downloading images.");
                }
            }
        };

        //the result of the save operation is first passed on to the initial callback and then used to download the images
        saveOfflineItem(provider, asset, info, uid, saveAction.resolveGroup(context, asset), offlineStoreResultCallback);

    }

    /**
     * Saves the provided asset to the database if the offline provider queued it successfully.
     *
     * @param provider The offline provider used.
     * @param asset The CMS asset to be saved.
     * @param info The information about the playable asset to be saved.
     * @param uid The uid of the asset.
     * @param group The group to associate with the save operation.
     * @param callback Receives a true value if the asset was queued for downloading from the offline provider.
     */

    synchronized public static void saveOfflineItem( final BaseOfflineProvider provider, final CMSAsset asset, final VideoDataFetchFactory.PlayableAssetInfo info, final String uid, final String group, final ValueCallback<Boolean> callback )
    {
        //queue the relevant assets for download by the offline provider

        //check if the item already exists in the Catalog
        OfflineItem catalogItem = provider.getCatalog().getItem(uid);

        // An existing catalog entry for this uid short-circuits to true without touching the
        // database. A repeated save therefore neither adds a second catalog item nor writes
        // another database row.
        if(catalogItem == null)
        {
            try
            {
                //add the item to the catalog's download queue
                final Future<OfflineItem> itemFuture = provider.getCatalog().enqueue(asset, info);
                // This blocks until the catalog finishes adding, while the ActionVisitor.class
                // lock is held, so other saves and removals wait as well.
                final OfflineItem item = itemFuture.get();
                if(item == null)
                {
                    // A null item is turned into an exception so it shares the catch below with
                    // execution and interrupt failures. Nothing has been written to the database
                    // at that point.
                    throw new NullPointerException("Item could not be added download queue!");
                }
            }
            catch (ExecutionException|InterruptedException|NullPointerException e)
            {
                Logger.warn(logTag, "Failed to get item addition result from the offline provider's catalog", e);
                if (callback != null)
                {
                    callback.onReceiveValue(false);
                }
                return;
            }

            //offline stores are restricted to the current configuration

            boolean databaseSaveSuccess = OfflineCmsAssetTable.createTable().save(ConfigManager.getInstance().getCurrentConfig().getId(), uid, asset, group);

            // The row is keyed by the current configuration's identifier plus the uid, so it is
            // visible only under that configuration. On failure, the catalog entry just added is
            // rolled back through removeOfflineAsset with no callback. That call re-resolves the
            // provider and uid itself and also attempts the database delete.
            if(!databaseSaveSuccess)
            {
                //remove the item from the catalog, as the database save was not successful
                removeOfflineAsset(asset, null);

                //on failure
                Logger.error(logTag, "Item could not be saved to database");
                if (callback != null)
                {
                    callback.onReceiveValue(false);
                }
            }
            else if (callback != null)
            {
                //handle success
                callback.onReceiveValue(true);
            }
        }
        else
        {
            //item already exists in the catalog - there is no further action necessary
            Logger.warn(logTag, "This item already exists in our catalog.");
            // Reported as success so that callers, including the image step in saveAsset, treat an
            // existing item like a freshly queued one.
            if (callback != null)
            {
                callback.onReceiveValue(true);
            }
        }
    }

    /**
     * Remove the provided asset from offline storage.
     *
     * @param asset The CMS asset to be removed.
     * @param callback Receives a true value if the removal was attempted, false if the asset or provider was unusable.
     */

    synchronized public static void removeOfflineAsset( final CMSAsset asset, final ValueCallback<Boolean> callback )
    {
        BaseOfflineProvider provider = ConfigManager.getInstance().getOfflineProvider();
        // uid starts as null only so it is definitely assigned after the try. Every path that
        // leaves it null returns from the catch.
        String uid = null;

        try
        {
            // The asset must be non-null. Only the IllegalStateExceptions thrown below are caught
            // here.
            uid = asset.getName();

            if(uid == null)
            {
                throw new IllegalStateException("Asset with null UID is requesting to be saved!");
            }

            if(provider == null)
            {
                throw new IllegalStateException("Attempt to save an asset with no offline provider defined!");
            }
        }
        catch (IllegalStateException e)
        {
            Logger.warn(logTag, "Error while attempting to remove an asset from offline storage", e);
            if (callback != null)
            {
                callback.onReceiveValue(false);
            }
            return;
        }

        // The database and catalog removals are attempted independently. A failure in one is only
        // logged and does not stop the other.
        if(!OfflineCmsAssetTable.createTable().removeUidForConfig(ConfigManager.getInstance().getCurrentConfig().getId(), uid))
        {
            //on failure
            Logger.error(logTag, "Item could not be deleted from database");
        }

        if(!provider.getCatalog().removeItem(uid))
        {
            Logger.error(logTag, "Item could not be deleted from offline storage");
        }

        // True means the removal was attempted, not that both parts succeeded. The offline undo
        // snackbar shows success on this value.
        if (callback != null)
        {
            callback.onReceiveValue(true);
        }

    }

    /**
     * Clears the challenge cache (in the background) so that cached challenges are run again.
     */
    public final void clearCache()
    {
        // This delegates to a background clear, so returning does not mean the cache is already
        // empty.
        clearCache(false);
    }

    /**
     * Clears the challenge cache so that cached challenges are run again.
     *
     * @param blockingClear True to clear on the calling thread, false to clear in the background.
     */
    public final void clearCache( final boolean blockingClear )
    {
        // With caching off the map is never filled, so there is nothing to clear.
        if(this.cacheEnabled)
        {
            if (blockingClear)
            {
                // handleChallenge holds this same lock while it waits for a challenge result, so a
                // blocking clear can wait until an outstanding challenge finishes.
                synchronized (this.challengeCache)
                {
                    //clear the cache immediately
                    this.challengeCache.clear();
                }
            }
            else
            {
                //enqueue a non-blocking call in the background
                UiThread.runInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Re-enters with blocking set to true on the background thread, where
                        // waiting for the cache lock does not hold up the original caller.
                        clearCache(true);
                    }
                });
            }
        }
    }

    /**
     * Runs the given challenge action through the visitor, caching its result when caching is enabled.
     * A challenge that has previously succeeded is short-circuited by executing its fallback action.
     */

    final protected void handleChallenge( final Context context, final BaseComponent component, final ChallengeAction challenge, final ValueCallback<Boolean> callback )
    {
        // With caching off, the challenge runs every time and its result is never recorded.
        if (!this.cacheEnabled)
        {
            this.visit(context, component, challenge, callback);
        }
        else
        {
            // The lock is held until this challenge reports a result. Challenges through one
            // visitor therefore run one at a time, and a second caller sees the first caller's
            // cached outcome.
            synchronized (this.challengeCache)
            {
                //check whether the challenge is already cached
                final CountDownLatch isComplete = new CountDownLatch(1);
                // An absent entry and a cached false both fall through to running the challenge
                // again. Only a cached true short-circuits.
                Boolean cached = this.challengeCache.get(challenge);

                if (cached != null && cached)
                {
                    //challenge has already been met; skip it and run its fallback action
                    Action fallbackAction = null;
                    boolean fallbackFailed = false;
                    try
                    {
                        // A configuration error is only logged and leaves fallbackAction null, so
                        // no fallback runs.
                        fallbackAction = challenge.getFallbackAction();
                    }
                    catch (InvalidConfigurationException e)
                    {
                        Logger.warn(logTag, "Failed to short-circuit the challenge action", e);
                        fallbackFailed = true;
                    }

                    if (fallbackAction != null)
                    {
                        final Action action = fallbackAction;

                        // The fallback receives the original callback, so the caller gets the
                        // fallback's own result rather than a cached true. It is posted to the
                        // background, and this method returns and releases the lock right away.
                        UiThread.runInBackground(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //execute the fallback in the background since the challenge is skipped
                                action.execute(ActionVisitor.this, context, component, callback);
                            }
                        });
                    }
                    else if (callback != null)
                    {
                        //no fallback to run: a missing one keeps the cached success, as the
                        //challenge dialog reports it; one that failed to load reports failure
                        callback.onReceiveValue(!fallbackFailed);
                    }
                }
                else
                {
                    // The wrapping callback records the outcome before forwarding it. The waiting
                    // thread still holds the lock when the put runs, unless that wait was
                    // interrupted.
                    this.visit(context, component, challenge, new ValueCallback<Boolean>()
                    {
                        @Override
                        public void onReceiveValue(final Boolean newResult)
                        {
                            //cache the result (a null result is stored as a failure), then pass it on
                            if (newResult == null)
                            {
                                ActionVisitor.this.challengeCache.put(challenge, false);
                            }
                            else
                            {
                                ActionVisitor.this.challengeCache.put(challenge, newResult);
                            }

                            // The latch is counted down before forwarding, so the waiting thread
                            // is released even if the caller's callback throws.
                            isComplete.countDown();
                            if (callback != null)
                            {
                                callback.onReceiveValue(newResult);
                            }
                        }
                    });
                    //wait for the challenge result before releasing the cache
                    try
                    {
                        // If visit delivered its result synchronously, the latch is already at
                        // zero and this returns at once. Otherwise this thread blocks until the
                        // callback fires on another thread.
                        isComplete.await();
                    }
                    catch (InterruptedException e)
                    {
                        // On interrupt the lock is released early. The result, when it arrives, is
                        // still written to the cache, now without the lock held.
                        Logger.warn(logTag, "Interrupted while waiting for challenge response; cached results may not be accurate", e);
                    }
                }
            }
        }
    }

    /**
     * Provides the concrete implementation access to invoke the proper method on the visitor when
     * an event action is being enacted.
     *
     * @param context The context that is associated with the event that fired this action.
     * @param component The component that is associated with the event that fired this action.
     * @param action The action to execute.
     * @param callback Receives the result of the action.
     */

    abstract protected void visit( final Context context, final BaseComponent component, final EventAction action, final ValueCallback<Boolean> callback );

    /**
     * Provides the concrete implementation access to invoke the proper method on the visitor when
     * an offline storage action is being enacted.
     *
     * @param context The context that is associated with the event that fired this action.
     * @param component The component that is associated with the event that fired this action.
     * @param action The action to execute.
     * @param callback Receives a true value if the asset was queued for downloading from the offline provider (if applicable).
     */

    abstract protected void visit(  final Context context, final BaseComponent component, final OfflineStoreAction action, final ValueCallback<Boolean> callback );

    /**
     * Provides the concrete implementation access to invoke the proper method on the visitor when
     * a playback action is being enacted.
     *
     * @param context The context that is associated with the event that fired this action.
     * @param component The component that is associated with the event that fired this action.
     * @param action The action to execute.
     * @param callback Receives the result of the action.
     */

    abstract protected void visit(  final Context context, final BaseComponent component, final PlaybackAction action, final ValueCallback<Boolean> callback );

    /**
     * Provides the concrete implementation access to invoke the proper method on the visitor when
     * a navigation action is being enacted.
     *
     * @param context The context that is associated with the event that fired this action.
     * @param component The component that is associated with the event that fired this action.
     * @param action The action to execute.
     * @param callback Receives the result of the action.
     */

    abstract protected void visit(  final Context context, final BaseComponent component, final NavigationAction action, final ValueCallback<Boolean> callback );

    /**
     * Provides the concrete implementation access to invoke the proper method on the visitor when
     * a link action is being enacted.
     *
     * @param context The context that is associated with the event that fired this action.
     * @param component The component that is associated with the event that fired this action.
     * @param action The action to execute.
     * @param callback Receives the result of the action.
     */

    abstract protected void visit( final Context context, final BaseComponent component, final LinkAction action, final ValueCallback<Boolean> callback  );

    /**
     * Provides the concrete implementation access to invoke the proper method on the visitor when
     * an authentication action is being enacted.
     *
     * @param context The context that is associated with the event that fired this action.
     * @param component The component that is associated with the event that fired this action.
     * @param action The action to execute.
     * @param callback Receives the result of the action.
     */

    abstract protected void visit( final Context context, final BaseComponent component, final AuthenticationAction action, final ValueCallback<Boolean> callback  );

    /**
     * Provides the concrete implementation access to invoke the proper method on the visitor when
     * a challenge action is being enacted.
     *
     * @param context The context that is associated with the event that fired this action.
     * @param component The component that is associated with the event that fired this action.
     * @param action The action to execute.
     * @param callback Receives a true value if the challenge was successfully met.
     */

    abstract protected void visit( final Context context, final BaseComponent component, final ChallengeAction action, final ValueCallback<Boolean> callback  );

    /**
     * Provides the concrete implementation access to invoke the proper method on the visitor when
     * a favourite action is being enacted.
     *
     * @param context The context that is associated with the event that fired this action.
     * @param component The component that is associated with the event that fired this action.
     * @param action The action to execute.
     * @param callback Receives the result of the action.
     */

    abstract protected void visit( final Context context, final BaseComponent component, final FavouriteAction action, final ValueCallback<Boolean> callback  );

    /**
     * Provides the concrete implementation access to invoke the proper method on the visitor when
     * a no-op action is being enacted.
     *
     * @param context The context that is associated with the event that fired this action.
     * @param component The component that is associated with the event that fired this action.
     * @param action The action to execute.
     * @param callback Receives the result of the action.
     */

    abstract protected void visit( final Context context, final BaseComponent component, final NoOpAction action, final ValueCallback<Boolean> callback  );

    /**
     * Provides the concrete implementation access to invoke the proper method on the visitor when
     * a boolean store action is being enacted.
     *
     * @param context The context that is associated with the event that fired this action.
     * @param component The component that is associated with the event that fired this action.
     * @param action The action to execute.
     * @param callback Receives the result of the action.
     */

    abstract protected void visit( final Context context, final BaseComponent component, final BooleanStoreAction action, final ValueCallback<Boolean> callback  );

    /**
     * Provides the concrete implementation access to invoke the proper method on the visitor when
     * a UID store action is being enacted.
     *
     * @param context The context that is associated with the event that fired this action.
     * @param component The component that is associated with the event that fired this action.
     * @param action The action to execute.
     * @param callback Receives the result of the action.
     */

    abstract protected void visit( final Context context, final BaseComponent component, final UidStorageAction action, final ValueCallback<Boolean> callback  );

    /**
     * Snackbar helper functions for various actions
     */

    protected static class ActionSnackbars
    {
        /**
         * Each Context overload below resolves the hosting Activity and only logs an error when
         * there is none. The Activity overload does the actual work.
         */
        private static final String TAG = Logger.getTag(ActionSnackbars.class);

        public static void showPermissionsSnackbar( final Context context )
        {
            Activity activity = UiUtils.getActivity(context);

            if(activity == null)
            {
                Logger.error(TAG, "Could not infer activity from context; permissions snackbar not shown.");
            }
            else
            {
                showPermissionsSnackbar(activity);
            }
        }

        public static void showPermissionsSnackbar( final Activity activity )
        {
            // The action label is the settings string, upper-cased with the default locale.
            UiUtils.makeSnackbar(activity, Strings.action_error_general_permissions, 0)
                    .setAction(activity.getResources().getString(Strings.settings).toUpperCase(), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //open setting for this app
                    try
                    {
                        // The intent is built from the clicked view's context but started from the
                        // captured activity.
                        Intent settingsIntent = AndroidUtils.createAppSettingsIntent(v.getContext());

                        if (settingsIntent == null)
                        {
                            // A null intent becomes a RuntimeException so it shares the fallback
                            // below with startActivity failures such as ActivityNotFoundException.
                            // Both end in a general error toast instead of a crash.
                            throw new RuntimeException("Could not determine settings intent");
                        }

                        activity.startActivity(settingsIntent);
                    }
                    catch (RuntimeException e)
                    {
                        Logger.warn(TAG, "Failed to resolve snackbar action to go to settings", e);
                        Toast.makeText(activity, Strings.action_error_general, Toast.LENGTH_LONG).show();
                    }
                }
            }).show();
        }

        public static void showGeneralErrorSnackbar( final Activity activity )
        {
            UiUtils.makeSnackbar(activity, Strings.action_error_general, 0).show();
        }

        public static void setViewEnabled( final View view, final boolean enabled )
        {
            // Posted to the main thread so callers may toggle views from any thread. The change
            // applies later, not before this method returns.
            UiThread.postToMain(new Runnable()
            {
                @Override
                public void run()
                {
                    view.setEnabled(enabled);

                    // Image views fade only their drawable, on a 0 to 255 scale, so the disabled
                    // level stays close to the 0.25 used for other views (63 / 255 ≈ 0.247).
                    if(view instanceof ImageView)
                    {
                        ImageView imageView = (ImageView) view;
                        imageView.setImageAlpha(enabled ? 255 : 63);        //63 is roughly 25 percent opacity in the alpha channel
                    }
                    else
                    {
                        view.setAlpha(enabled ? 1f : 0.25f);
                    }
                }
            });
        }

        /**
         * Show a snackbar after a boolean has been saved with the provided path.
         *
         * @param visitor The action visitor that initiated this action.
         * @param context The context to use.
         * @param path The path of the boolean.
         * @param group The (optional) group of the boolean.
         * @param value The value the boolean was saved as.
         * @param saveSuccess Whether or not the storage was reported as successful
         */
        public static void showBooleanSaveSnackbar( final ActionVisitor visitor, final Context context, final String path, final String group, final boolean value, final boolean saveSuccess )
        {
            Activity activity = UiUtils.getActivity(context);

            if(activity == null)
            {
                Logger.error(TAG, "Could not infer activity from context; boolean save snackbar not shown.");
            }
            else
            {
                showBooleanSaveSnackbar(visitor, activity, path, group, value, saveSuccess);
            }
        }

        /**
         * Show a snackbar after a boolean has been saved with the provided path.
         *
         * @param visitor The action visitor that initiated this action.
         * @param activity The activity to show the snackbar in.
         * @param path The path of the boolean.
         * @param group The (optional) group of the boolean.
         * @param value The value the boolean was saved as.
         * @param saveSuccess Whether or not the storage was reported as successful
         */
        public static void showBooleanSaveSnackbar( final ActionVisitor visitor, final Activity activity, final String path, final String group, final boolean value, final boolean saveSuccess )
        {
            if(saveSuccess)
            {
                // Undo writes the opposite of value to the same path and group through the same
                // visitor, with no component. A null undo result is shown as failure.
                UiUtils.makeSnackbar(activity, Strings.boolean_item_saved, 0)
                        .setAction(activity.getResources().getString(Strings.undo).toUpperCase(), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        //perform a boolean save action with the opposing boolean value
                        BooleanStoreAction.create(path, group, !value).execute(visitor, activity, null, new ValueCallback<Boolean>()
                        {
                            @Override
                            public void onReceiveValue( final Boolean success )
                            {
                                ActionSnackbars.showBooleanRevertSnackbar(activity, success != null ? success : false);
                            }
                        });
                    }
                }).show();
            }
            else
            {
                showGeneralErrorSnackbar(activity);
            }
        }

        public static void showBooleanRevertSnackbar( final Activity activity, final boolean success )
        {
            if(success)
            {
                UiUtils.makeSnackbar(activity, Strings.boolean_item_reverted, 0).show();
            }
            else
            {
                showGeneralErrorSnackbar(activity);
            }
        }

        /**
         * Show a snackbar after an asset has been added to a UID store.
         *
         * @param visitor The action visitor that initiated this action.
         * @param context The context to use.
         * @param asset The asset associated with this action, if available.
         * @param uid The uid that was added.
         * @param uidStoreIdentifier The uid store identifier.
         * @param saveSuccess Whether or not the storage was reported as successful.
         */

        public static void showUidStoreSnackbar( final ActionVisitor visitor, final Context context, final BaseComponent asset, final String uid, final String uidStoreIdentifier, final boolean saveSuccess )
        {
            Activity activity = UiUtils.getActivity(context);

            if(activity == null)
            {
                Logger.error(TAG, "Could not infer activity from context; uid store snackbar not shown.");
            }
            else
            {
                showUidStoreSnackbar(visitor, activity, asset, uid, uidStoreIdentifier, saveSuccess);
            }
        }

        /**
         * Show a snackbar after an asset has been added to a UID store.
         *
         * @param visitor The action visitor that initiated this action.
         * @param activity The activity to show the snackbar in.
         * @param asset The asset associated with this action, if available.
         * @param uid The uid that was added.
         * @param uidStoreIdentifier The uid store identifier.
         * @param saveSuccess Whether or not the storage was reported as successful.
         */

        public static void showUidStoreSnackbar( final ActionVisitor visitor, final Activity activity, final BaseComponent asset, final String uid, final String uidStoreIdentifier, final boolean saveSuccess )
        {
            if (saveSuccess)
            {
                // Undo runs a "RemoveUID" storage action for the same uid and store against the
                // same asset component. A null result is shown as failure.
                UiUtils.makeSnackbar(activity, Strings.uid_item_saved, 0)
                        .setAction(activity.getResources().getString(Strings.undo).toUpperCase(), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        //remove the uid from the store again
                        UidStorageAction.create("RemoveUID", uid, uidStoreIdentifier).execute(visitor, activity, asset, new ValueCallback<Boolean>()
                        {
                            @Override
                            public void onReceiveValue(final Boolean success)
                            {
                                ActionSnackbars.showUidRevertResultSnackbar(activity, (success != null ? success : false));
                            }
                        });
                    }
                }).show();
            }
            else
            {
                showGeneralErrorSnackbar(activity);
            }
        }

        public static void showUidRevertSnackbar( final Context context, final boolean success )
        {
            Activity activity = UiUtils.getActivity(context);

            if(activity == null)
            {
                Logger.error(TAG, "Could not infer activity from context; uid reversion snackbar not shown.");
            }
            else
            {
                showUidRevertResultSnackbar(activity, success);
            }
        }

        public static void showUidRevertResultSnackbar( final Activity activity, final boolean success )
        {
            if(success)
            {
                UiUtils.makeSnackbar(activity, Strings.uid_item_removed, 0).show();
            }
            else
            {
                showGeneralErrorSnackbar(activity);
            }
        }

        /**
         * Show a snackbar after an asset has been stored as a favourite.
         *
         * @param visitor The action visitor that initiated this action.
         * @param context The context to use.
         * @param asset The asset associated with this action, if available.
         * @param uidStoreIdentifier The uid store identifier.
         * @param saveSuccess Whether or not the storage was reported as successful.
         */

        public static void showFavouriteStoreSnackbar( final ActionVisitor visitor, final Context context, final BaseComponent asset, final String uidStoreIdentifier, final boolean saveSuccess )
        {
            Activity activity = UiUtils.getActivity(context);

            if(activity == null)
            {
                Logger.error(TAG, "Could not infer activity from context; favourite store snackbar not shown.");
            }
            else
            {
                showFavouriteStoreSnackbar(visitor, activity, asset, uidStoreIdentifier, saveSuccess);
            }
        }

        /**
         * Show a snackbar after an asset has been stored as a favourite.
         *
         * @param visitor The action visitor that initiated this action.
         * @param activity The activity to show the snackbar in.
         * @param asset The asset associated with this action, if available.
         * @param uidStoreIdentifier The uid store identifier.
         * @param saveSuccess Whether or not the storage was reported as successful.
         */

        public static void showFavouriteStoreSnackbar( final ActionVisitor visitor, final Activity activity, final BaseComponent asset, final String uidStoreIdentifier, final boolean saveSuccess )
        {
            if(saveSuccess)
            {
                // Undo runs a "RemoveFavorite" action on the same store and component. A null
                // result is shown as failure.
                UiUtils.makeSnackbar(activity, Strings.favourite_item_saved, 0)
                        .setAction(activity.getResources().getString(Strings.undo).toUpperCase(), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        //remove the asset from the favourites again
                        FavouriteAction.create("RemoveFavorite", uidStoreIdentifier).execute(visitor, activity, asset, new ValueCallback<Boolean>()
                        {
                            @Override
                            public void onReceiveValue(final Boolean success)
                            {
                                ActionSnackbars.showFavouriteRevertResultSnackbar(activity, (success != null ? success : false));
                            }
                        });
                    }
                }).show();
            }
            else
            {
                showGeneralErrorSnackbar(activity);
            }
        }

        public static void showFavouriteRevertSnackbar( final Context context, final boolean success )
        {
            final Activity activity = UiUtils.getActivity(context);

            if(activity == null)
            {
                Logger.error(TAG, "Could not infer activity from context; favourite reversion snackbar not shown.");
            }
            else
            {
                showFavouriteRevertResultSnackbar(activity, success);
            }
        }

        public static void showFavouriteRevertResultSnackbar( final Activity activity, final boolean success )
        {
            if(success)
            {
                UiUtils.makeSnackbar(activity, Strings.favourite_item_removed, 0).show();
            }
            else
            {
                showGeneralErrorSnackbar(activity);
            }
        }

        /**
         * Show a snackbar after the offline provider has queued an asset.
         *
         * @param context The context to use.
         * @param asset The asset associated with this action.
         * @param addedToCatalog Whether or not the offline provider reported the asset as queued successfully.
         */
        public static void showOfflineAddSnackbar( final Context context, final CMSAsset asset, final Boolean addedToCatalog )
        {
            final Activity activity = UiUtils.getActivity(context);

            if(activity == null)
            {
                Logger.error(TAG, "Could not infer activity from context; offline asset addition snackbar not shown.");
            }
            else
            {
                showOfflineAddSnackbar(activity, asset, addedToCatalog);
            }
        }

        public static void showOfflineAddSnackbar( final Activity activity, final CMSAsset asset, final Boolean addedToCatalog )
        {
            // A null addedToCatalog counts as failure and gives the general error snackbar.
            if(addedToCatalog != null && addedToCatalog)
            {
                UiUtils.makeSnackbar(activity, Strings.offline_downloads_added_to_queue, 0)
                        .setAction(activity.getResources().getString(Strings.undo).toUpperCase(), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Undo removes the asset from both offline stores. The revert snackbar
                        // shows success whenever the removal was attempted, even if one store
                        // failed to delete.
                        removeOfflineAsset(asset, new ValueCallback<Boolean>()
                        {
                            @Override
                            public void onReceiveValue( final Boolean success )
                            {
                                ActionSnackbars.showOfflineRevertSnackbar(activity, success);
                            }
                        });
                    }
                }).show();
            }
            else
            {
                showGeneralErrorSnackbar(activity);
            }
        }

        public static void showOfflineRevertSnackbar( final Context context, final Boolean addedToCatalog )
        {
            Activity activity = UiUtils.getActivity(context);

            if(activity == null)
            {
                Logger.error(TAG, "Could not infer activity from context; offline asset reversion snackbar not shown.");
            }
            else
            {
                showOfflineRevertSnackbar(activity, addedToCatalog);
            }
        }

        public static void showOfflineRevertSnackbar( final Activity activity, final Boolean addedToCatalog )
        {
            // Null is treated as failure, as in the add snackbar.
            if(addedToCatalog != null && addedToCatalog)
            {
                UiUtils.makeSnackbar(activity, Strings.offline_downloads_removed_from_library, 0).show();
            }
            else
            {
                showGeneralErrorSnackbar(activity);
            }
        }

    }
}
