/*
 * Holds the app-wide configuration as a lazily created singleton. It turns a root JSON config into
 * UIConfig objects, optional providers (user profile, notifications, version rules, favourites,
 * watch history, authentication, CMS sources, Chromecast) and custom entities, and then tracks
 * which UIConfig is current. initialize hands the parsing to background tasks; each task records
 * failures in a shared LoadResult and counts down a CountDownLatch, and initialize waits on those
 * latches before it runs update actions, loads analytics, registers the state change manager and
 * selects a config. The fields those tasks write are read later by the getters and by shutdown,
 * which releases everything and resets to a dummy config so that initialize can run again. Data
 * channels and their waiting listeners form a separate registry guarded by the channel map's own
 * lock.
 */
package com.evrinor.videa.module.core.config;

import android.app.Application;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Pair;
import android.util.SparseArray;
import android.webkit.ValueCallback;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.holder.ValueHolder;
import com.evrinor.videa.module.core.channel.DataChannel;
import com.evrinor.videa.module.core.channel.DataChannelImpl;
import com.evrinor.videa.module.core.chromecast.CastManagerHelper;
import com.evrinor.videa.module.core.chromecast.VideaCastConfig;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.sources.SyncHandlerRegistry;
import com.evrinor.videa.module.core.components.actions.Action;
import com.evrinor.videa.module.core.components.actions.ActionVisitor;
import com.evrinor.videa.module.core.components.actions.DefaultActionHandler;
import com.evrinor.videa.module.core.components.statechange.StateChangeManager;
import com.evrinor.videa.module.core.config.state.UpdateConfig;
import com.evrinor.videa.module.core.databinding.SessionBindable;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.delegation.ModuleInitializer;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.exceptions.PermissionsNotAvailableException;
import com.evrinor.videa.module.core.helpers.Prefs;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.evrinor.videa.module.core.identity.favourites.FavouritesProvider;
import com.evrinor.videa.module.core.identity.sync.AbstractDataChannelSync;
import com.evrinor.videa.module.core.identity.watchhistory.PlayableAssetRegistry;
import com.evrinor.videa.module.core.identity.watchhistory.WatchHistoryProvider;
import com.evrinor.videa.module.core.initialization2.InitializationTask;
import com.evrinor.videa.module.core.initialization2.InitializationTask.LoadResult;
import com.evrinor.videa.module.core.listeners.CompositeEventProvider;
import com.evrinor.videa.module.core.notifications.MasterNotificationToggle;
import com.evrinor.videa.module.core.offlinedownloads.BaseOfflineProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("MagicConstant")
public final class ConfigManager
{
    
    // - Static Properties
    
    private static final String TAG = Logger.getTag(ConfigManager.class);
    
    
    
    // - Static Nested Classes
    
    private static final class InstanceHolder
    {
        /**
         * Holder idiom: the JVM creates INSTANCE the first time InstanceHolder is touched, which
         * happens only inside getInstance. Construction is therefore lazy, and class
         * initialization guarantees it happens once even with concurrent callers.
         */
        private static final ConfigManager INSTANCE = new ConfigManager();
    }
    
    
    
    // - Static Methods
    
    public static ConfigManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }
    
    
    
    // - Nested Classes
    
    public static final class SwapResult
    {
        /**
         * Outcome code set by setCurrentConfig and selectUiConfig: 0 when the config was swapped
         * in, 1 when it was already current, 2 when selectUiConfig found no config for the id.
         */
        private final int status;
        /**
         * The config that is current after the call. For status 2 this is the unchanged current
         * config, not the requested one.
         */
        private final UIConfig uiConfig;
        
        private SwapResult(int status, UIConfig uiConfig)
        {
            this.status = status;
            this.uiConfig = uiConfig;
        }
        
        public final int getStatus()
        {
            return this.status;
        }
    }
    
    /**
     * Receives the newly selected config. notifyStateListeners posts the call to the main thread
     * after the swap, so it can run after setCurrentConfig has already returned.
     */
    public interface ConfigChangeListener
    {
        void onConfigChanged(UIConfig config);
    }
    
    
    
    // - Properties
    
    private final AtomicBoolean resetRequested = new AtomicBoolean(false);
    /**
     * Becomes true only as the last step of a successful initialize and false again in shutdown.
     * initialize returns early while it is set, and setCurrentConfig uses it to skip removing the
     * auth listener from the dummy config during startup.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set from outside through setOfflineMode. initialize reads it to choose an offline config id
     * and to tolerate authentication load failures, so it must be set before initialize is called
     * to have any effect there.
     */
    private final AtomicBoolean offlineMode = new AtomicBoolean(false);
    /**
     * Parsed configs keyed by UIConfig.getId(). They are copied in only after the parse,
     * update-action and cast steps succeed, so the map stays empty when initialize throws before
     * that point.
     */
    private final ArrayMap<String, UIConfig> uiConfigs = new ArrayMap<>();
    /**
     * Starts as, and is reset to, the dummy instance, so getCurrentConfig returns that before
     * initialization and after shutdown rather than an unset field.
     */
    private UIConfig currentConfig = UIConfig.getDummyInstance();
    /**
     * Iterated on the main thread under its own lock by notifyStateListeners, and emptied by
     * shutdown.
     */
    private final Set<ConfigChangeListener> stateListeners = new HashSet<>();
    private final StateChangeManager stateChangeManager = new StateChangeManager();
    /**
     * CMS sources keyed by their getType() value; a later source with the same type replaces an
     * earlier one.
     */
    private final Map<String, AbstractCmsSource> cmsProviders = new HashMap<>();
    /**
     * The subset of cmsProviders that also implement SyncHandlerRegistry, stored under the same
     * keys.
     */
    private final Map<String, SyncHandlerRegistry> cmsAuthProviders = new HashMap<>();
    /**
     * Guarded by synchronizing on this map itself rather than on the ConfigManager; the same lock
     * also covers pendingChannelListeners.
     */
    private final Map<Class<? extends DataChannel>, DataChannel> dataChannels = new ArrayMap<>();
    /**
     * Listeners that subscribed before their channel class was registered. They are held weakly,
     * so a queued listener is not kept reachable by this map alone.
     */
    private final Map<Class<? extends DataChannel>, List<WeakReference<DataChannel.DataChannelListener>>>
            pendingChannelListeners = new ArrayMap<>();
    /**
     * This field and the provider fields below are assigned from background tasks in initProviders
     * and parseCustomEntities. initialize reads them only after awaiting the matching latches, and
     * CountDownLatch makes writes done before countDown visible to the thread that returns from
     * await.
     */
    private AbstractDataChannelSync userProfileProvider;
    private WatchHistoryProvider watchHistoryProvider;
    private FavouritesProvider favouritesProvider;
    private AuthenticationProvider authenticationProvider;
    private BaseOfflineProvider offlineProvider;
    /**
     * Root-level fallbacks from the offlineMode object, used only when no offline provider exists.
     */
    private String offlineConfigId;
    private String offlineAlert;
    private UpdateConfig versionConfig;
    private MasterNotificationToggle notificationProvider;
    /**
     * Update actions grouped by version; TreeMap iteration runs the versions in ascending order.
     * Only versions newer than the stored one are put here.
     */
    private TreeMap<Integer, List<Action>> updateActions;
    /**
     * Non-null only when the root config has a chromecast object that parsed; initialize uses it
     * to decide whether to start the cast manager.
     */
    private VideaCastConfig chromecastConfig;
    
    
    // - Accessors
    
    public final boolean isInitialized()
    {
        return initialized.get();
    }
    
    
    // - Utility
    
    /**
     * Shuts the ConfigManager down, clearing any cached references it may have created
     *
     * @param application The application that is presently being used. Useful for cleaning up any Config-based
     *                    services we might have started.
     */
    public final synchronized void shutdown(Application application)
    {
        // Clean up all binding maps
        SessionBindable.getInstance().clear();
        PlayableAssetRegistry.getInstance().clear();
        
        // Clear our our state change manager.
        stateChangeManager.unregister(application);
        
        // Clean up our CMS Providers.
        for (AbstractCmsSource cmsProvider : cmsProviders.values())
        {
            // Each source receives the application so it can release what it started; the maps are
            // cleared only after every source has been shut down.
            cmsProvider.shutdown(application);
        }
        cmsProviders.clear();
        cmsAuthProviders.clear();
        
        // Clean up any custom deletion logic
        List<ModuleInitializer> tasks = DelegateManager.getInstance().getTeardownTasks();
        // The same list from getTeardownTasks that parseCustomEntities passes custom config to;
        // here each task's onModuleInit is invoked with the application.
        for (ModuleInitializer task : tasks)
        {
            task.onModuleInit(application);
        }
        
        // Clear data channels and pending channel listeners
        synchronized(dataChannels)
        {
            // Both maps are cleared under the channel lock. A concurrent registerDataChannel or
            // subscribeChannelListener therefore sees either the old registry or the empty one,
            // never a half-cleared one.
            dataChannels.clear();
            pendingChannelListeners.clear();
        }
        userProfileProvider = null;
        
        // Shutdown all config services
        for (UIConfig uiConfig : uiConfigs.values())
        {
            // Each UIConfig stops its own services before the map is emptied, because the configs
            // are not reachable from here afterwards.
            uiConfig.shutdownServices(application);
        }
        uiConfigs.clear();
        stateListeners.clear();
        chromecastConfig = null;
        versionConfig = null;
        
        // Shut down all additional providers
        if (favouritesProvider != null)
        {
            favouritesProvider.shutdown(application);
            favouritesProvider = null;
        }
        
        // Stop the notifications provider.
        if (notificationProvider != null)
        {
            notificationProvider.shutdown(application);
            notificationProvider = null;
        }
        
        // Release any update actions.
        if (updateActions != null)
        {
            updateActions.clear();
            updateActions = null;
        }
        
        // Shutdown the authentication provider if present.
        if (authenticationProvider != null)
        {
            authenticationProvider.shutdown(application);
            authenticationProvider = null;
        }
        
        // Shutdown the watch history provider if present.
        if (watchHistoryProvider != null)
        {
            // initialize registers cast callbacks only when the cast manager is initialized, so
            // they are removed under the same condition before the provider shuts down.
            if (CastManagerHelper.isInitialized())
            {
                watchHistoryProvider.unregisterCastCallbacks(CastManagerHelper.getCastManager());
            }
            watchHistoryProvider.shutdown(application);
            watchHistoryProvider = null;
        }
        
        // Shutdown our offline provider if present
        if (offlineProvider != null)
        {
            offlineProvider.shutdown(application);
            offlineProvider = null;
        }
        
        // Reset states
        offlineMode.set(false);
        offlineConfigId = null;
        offlineAlert = null;
        // With initialized false again, a later initialize call runs in full instead of returning
        // early.
        initialized.set(false);
        
        // Set a dummy config
        currentConfig = UIConfig.getDummyInstance();
    }
    
    /**
     * Sets a one-shot flag for consumeReset. Repeated requests before a consume collapse into one:
     * two requestReset calls followed by two consumeReset calls return true, then false.
     */
    public final void requestReset()
    {
        Logger.warn(TAG, "Reset flag has been set");
        resetRequested.set(true);
    }
    
    public final boolean consumeReset()
    {
        // getAndSet reads and clears in one atomic step, so when several threads call consumeReset
        // only one of them gets true for a given request.
        boolean doReset = resetRequested.getAndSet(false);
        if (doReset) Logger.warn(TAG, "Reset flag has been consumed");
        return doReset;
    }
    
    public final void setOfflineMode(boolean doOfflineMode)
    {
        offlineMode.set(doOfflineMode);
    }
    
    public final boolean isOfflineMode()
    {
        return offlineMode.get();
    }
    
    /**
     * Runs the whole startup sequence while holding this object's monitor, so getCurrentConfig,
     * selectUiConfig, setCurrentConfig and shutdown block until it returns or throws. Any failure
     * surfaces as InvalidConfigurationException and leaves initialized false; fields already
     * assigned by background tasks stay in place until shutdown.
     */
    public final synchronized void initialize(
            final Application application, final JsonObject config, final LoadResult loadResult)
            throws InvalidConfigurationException, InterruptedException
    {
        // Double check our state first to ensure we're in a valid context to perform initialization
        if (initialized.get())
        {
            Logger.warn(TAG, "Attempt to initialize the ConfigManager more than once!");
            return;
        }
        
        // Cache our offline mode variables if present.
        JsonObject offlineModeObj = JsonUtils.getObject(config, "offlineMode");
        
        // Without an offlineMode object both fields keep their previous values, which are null
        // after construction or shutdown.
        if (offlineModeObj != null)
        {
            offlineConfigId = JsonUtils.getString(offlineModeObj, "offlineConfigId");
            offlineAlert = JsonUtils.getString(offlineModeObj, "offlineAlert");
        }
        
        // Create a sparse array of UIConfigs and concurrently process them
        final SparseArray<UIConfig> tempConfigs = new SparseArray<>();
        // The three parse phases start background work and return at once. Their latches are
        // awaited together below, so UI configs, custom entities and providers are processed in
        // parallel.
        CountDownLatch uiConfigLatch = parseUiConfigs(application, config, tempConfigs, loadResult);
        
        // Create custom entities that the developer may specify by the name of Custom
        CountDownLatch customEntitiesLatch = parseCustomEntities(application, config, loadResult);
        
        // Parse all the optional dependencies concurrently to speed up the process
        CountDownLatch providersLatch = initProviders(application, config, loadResult);
        
        // Wait for all concurrent processes to finish
        uiConfigLatch.await();
        customEntitiesLatch.await();
        providersLatch.await();
        
        // Check if any errors occurred from the process. If so fail fast.
        if (loadResult.hasErrors())
        {
            // Checked before tempConfigs is inspected. A UIConfig that fails to parse leaves a
            // null slot at its index, and every failure path in the parse tasks adds to loadResult
            // before filling that slot.
            throw new InvalidConfigurationException("An error occurred while attempting to parse the config; " +
                    "check logs for error");
        }
        
        // Now we need to check what actually made it out of the process as some portions may have failed
        
        // At the moment we need to check that at least one UIConfig was translated
        if (tempConfigs.size() == 0)
        {
            throw new InvalidConfigurationException("Failed to parse any UIConfigs");
        }
        
        // Now that all our providers have been loaded, Ensure we have any configured update actions running.
        if(updateActions != null && !updateActions.isEmpty())
        {
            // Get the default action visitor and disable it while running update actions.
            final ActionVisitor visitor = DefaultActionHandler.getInstance();
            // The visitor stays disabled while update actions run and is re-enabled after the
            // loop, including when a version fails and the loop breaks.
            visitor.setEnabled(false);
    
            // Process
            int version = Prefs.getUpdateActionsVersion(application);
            
            // Entries arrive in ascending version order. Example: with stored version 3 and
            // actions for 4 and 5, version 4 runs and all its callbacks are awaited, then 5. If 4
            // fails, the loop stops, 5 does not run and 3 is written back, so both are tried again
            // on the next start.
            for (Map.Entry<Integer, List<Action>> entry : updateActions.entrySet())
            {
                final List<Action> actions = entry.getValue();
                // Skipped entries do not advance the version that is written back.
                if(null == actions || actions.isEmpty()) continue;

                final int updateVersion = entry.getKey();
                Logger.debug(TAG, "Processing " + actions.size() + " update actions for version " + updateVersion +
                        "...");

                // Use a latch sync all the update actions for this version.
                final CountDownLatch actionsLatch = new CountDownLatch(actions.size());

                for (final Action action : actions)
                {
                    // Each action reports completion through this callback, possibly on another
                    // thread. A null or false result counts as failure and is added to loadResult,
                    // which makes startup fail below.
                    action.execute(visitor, application, null, new ValueCallback<Boolean>()
                    {
                        @Override
                        public void onReceiveValue(Boolean success)
                        {
                            if (success == null || !success)
                            {
                                Logger.error(TAG, "Error occurred while running update actions for version " +
                                        updateVersion);
                                loadResult.add(new IllegalStateException("Could not run update actions"));
                            }

                            // Decrement our latch.
                            actionsLatch.countDown();
                        }
                    });
                }

                // Block for this version.
                actionsLatch.await();
        
                // Stopping here keeps the saved version at the last fully successful one, so no
                // later version runs ahead of a failed one.
                if(loadResult.hasErrors()) break;

                Logger.debug(TAG, "Done processing update actions for version " + updateVersion);
                
                // Keep track of the latest run version.
                version = updateVersion;
            }
            
            // Turn our default action visitor back on.
            visitor.setEnabled(true);
            
            // Write our latest update actions version.
            Prefs.setUpdateActionsVersion(application, version);
        }
        
        // Update-action failures are reported only after the visitor has been re-enabled and the
        // version saved.
        if(loadResult.hasErrors())
        {
            throw new InvalidConfigurationException("An error occurred while processing update actions; " +
                    "check logs for error");
        }
        
        // Initialize the CastManager if we need it.
        if (chromecastConfig != null)
        {
            // Cast setup runs on the main thread while this thread waits for it, so the cast
            // manager state is settled before the isInitialized check below.
            UiThread.runOnMainAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    CastManagerHelper.initialize(application);
                }
            });
        }
        
        // Dependent on whether everything initialized as expected, register stuff with CastManager
        if (CastManagerHelper.isInitialized() && watchHistoryProvider != null)
        {
            watchHistoryProvider.registerCastCallbacks(CastManagerHelper.getCastManager());
        }
        
        // Move temp configs to cache now that we know everything loaded properly
        for (int i = 0; i < tempConfigs.size(); ++i)
        {
            // The copy walks the SparseArray in ascending index order, but the map is keyed by id.
            // When two configs share an id, only the one with the later index stays in uiConfigs.
            UIConfig uiConfig = tempConfigs.valueAt(i);
            uiConfigs.put(uiConfig.getId(), uiConfig);
        }
        
        // Initialize our analytics providers.
        if(uiConfigs.size() == 0) throw new InvalidConfigurationException("Failed to translate any UIConfigs");
        
        final int count = uiConfigs.size();
        // Shared failure flag written by the background analytics tasks. It only ever changes from
        // true to false, so one failing config makes the whole startup fail.
        final ValueHolder<Boolean> analyticsResult = new ValueHolder<>(true);
        Logger.debug(TAG, "Initializing analytics providers for " + count + " UIConfigs...");
        // One count per UIConfig; each task counts down after logging whether its tracker loaded,
        // failed or was absent.
        final CountDownLatch analyticsLatch = new CountDownLatch(count);
        
        // Each config's tracker loads in its own background task, so slow trackers load in
        // parallel.
        for (final UIConfig uiConfig : uiConfigs.values())
        {
            // Use a background task to load each config's analytics provider wrapper by getting a reference and
            // calling it's load method.
            UiThread.runInBackground(new Runnable()
            {
                @Override
                public void run()
                {
                    // Grab our analytics provider.
                    CompositeEventProvider analyticsTracker = uiConfig.getAnalyticsTracker();
                    
                    // A config without a tracker is not an error; only a tracker whose load
                    // returns false clears the flag.
                    if(analyticsTracker != null)
                    {
                        if (analyticsTracker.load(application))
                        {
                            Logger.debug(TAG, "Analytics provider wrapper initialized for UIConfig \"" +
                                    uiConfig.getId() + "\".");
                        }
                        else
                        {
                            Logger.error(TAG, "Failed to initialize analytics provider wrapper for UIConfig \"" +
                                    uiConfig.getId() + "\".");
                            
                            // Mark that an error occurred while trying to run analytics
                            analyticsResult.set(false);
                        }
                    }
                    else
                    {
                        Logger.debug(TAG, "No analytics provider wrapper for UIConfig \"" + uiConfig.getId() +
                                "\" found.");
                    }
                    
                    // Done with initialization.
                    analyticsLatch.countDown();
                }
            });
        }
        
        // Wait until all our providers have been initialized
        analyticsLatch.await();
        
        // Confirm we initialized all providers.
        Boolean analyticsLoadResult = analyticsResult.get();
        
        if(analyticsLoadResult == null || !analyticsLoadResult)
        {
            throw new InvalidConfigurationException("Failed to initialize analytics providers!");
        }
        
        Logger.debug(TAG, "Done initializing analytics providers");
        
        // Initialize the state manager
        Logger.debug(TAG, "Initializing state change manager...");
        
        // Registration runs on the main thread, and this thread waits for it to finish before a
        // config is selected.
        UiThread.runOnMainAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                stateChangeManager.register(application);
            }
        });
        
        Logger.debug(TAG, "Done initializing state change manager.");
        
        // Select a UIConfig if applicable
        UIConfig selectedConfig;
        // Online selection uses defaultConfigId, or the config at the lowest parse index when none
        // is given. Offline selection ignores defaultConfigId entirely.
        if(!isOfflineMode())
        {
            // Get the ID of the default UIConfig
            String selectedId = JsonUtils.getString(config, "defaultConfigId");
    
            if (selectedId != null)
            {
                Logger.debug(TAG, "Selecting default config: \"" + selectedId + "\"");
                // An id that matches no parsed config yields null here and fails at the check
                // below; it does not fall back to the first config.
                selectedConfig = uiConfigs.get(selectedId);
            }
            else
            {
                Logger.warn(TAG, "Defaulting to first UIConfig within the array; ideally you should define a " +
                        "default via \"defaultConfigId\"");
                // tempConfigs is keyed by position in the uiConfigs JSON array, so valueAt(0) is
                // the first array entry.
                selectedConfig = tempConfigs.valueAt(0);
            }
        }
        else
        {
            // Since we're in offline mode, attempt to use our offline provider or otherwise default to provided
            // configId if present.
            String offlineId = null;
            
            // The offline provider's id takes priority over the root offlineConfigId even when the
            // provider returns null; in that case the error below is raised.
            if(offlineProvider != null)
            {
                offlineId = offlineProvider.getOfflineConfig();
                
                Logger.debug(TAG, "Using offline config id from offline provider: " + offlineId);
            }
            // Otherwise use the offline config id from the root if one was provided.
            else if(offlineConfigId != null)
            {
                offlineId = offlineConfigId;
                
                Logger.debug(TAG, "Using offline config id from root: " + offlineId);
            }
            
            // If we still don't have an offline id, raise an error.
            if(offlineId == null)
            {
                throw new InvalidConfigurationException("No internet connection and offline provider is null or " +
                        "could not determine an offline config id to use. No valid UIConfig can be selected.");
            }
            
            // Use the offline id to retrieve the UIConfig.
            selectedConfig = uiConfigs.get(offlineId);
        }
        
        if (selectedConfig == null)
        {
            throw new InvalidConfigurationException("Failed to find a UIConfig to select");
        }
        
        // Called while initialized is still false, so setCurrentConfig does not remove the auth
        // listener from the dummy config. It still adds the listener for the selected config and
        // notifies state listeners.
        setCurrentConfig(selectedConfig);
        
        // We're done!
        initialized.set(true);
        
        Logger.debug(TAG, "Initialization complete!");
    }
    
    /**
     * Shares the monitor with initialize and shutdown, so a call made during startup waits until
     * initialize finishes.
     */
    public final synchronized UIConfig getCurrentConfig()
    {
        return currentConfig;
    }
    
    /**
     * Sorts a fresh copy, so the call never reorders uiConfigs; the order comes from
     * UIConfig.NameComparator.
     */
    public final List<UIConfig> getUiConfigsSorted()
    {
        final List<UIConfig> configs = new ArrayList<>(uiConfigs.values());
        Collections.sort(configs, new UIConfig.NameComparator());
        return configs;
    }
    
    /**
     * A read-only view over the live map, not a snapshot: it shows configs added by a later
     * initialize and is empty after shutdown.
     */
    public final Map<String, UIConfig> getUiConfigMap()
    {
        return Collections.unmodifiableMap(uiConfigs);
    }
    
    /**
     * An unknown id leaves the current config in place and returns status 2; a known id goes
     * through setCurrentConfig.
     */
    public final synchronized SwapResult selectUiConfig(String id)
    {
        UIConfig uiConfig = uiConfigs.get(id);
        SwapResult result;
        
        if (uiConfig == null)
        {
            Logger.error(TAG, "Failed to locate UIConfig for the given id: " + id);
            // Status 2: no config with the given id
            result = new SwapResult(2, currentConfig);
        }
        else
        {
            result = setCurrentConfig(uiConfig);
        }
        
        return result;
    }
    
    /**
     * Compares by reference. The same instance returns status 1 and changes nothing. A different
     * instance moves the authentication listener from the old config to the new one, notifies
     * listeners asynchronously and returns status 0.
     */
    public final synchronized SwapResult setCurrentConfig(UIConfig uiConfig)
    {
        SwapResult result;
        
        if (currentConfig != uiConfig)
        {
            // If we have a provider of some sort, we need to notify it.
            AuthenticationProvider authenticationProvider = getInstance().getAuthenticationProvider();
            
            // The old config is unregistered only after initialization. Before that, the current
            // config is the dummy, which this class never passes to addListener.
            if (authenticationProvider != null && initialized.get())
            {
                // Unselect the current config first
                authenticationProvider.removeListener(currentConfig);
            }
            
            // Swap in the new config and select it on the authentication provider
            currentConfig = uiConfig;
            
            if (authenticationProvider != null)
            {
                // Registered with UIConfig.AUTH_ACTIONS whenever a provider exists, including
                // during initialize.
                authenticationProvider.addListener(currentConfig, UIConfig.AUTH_ACTIONS);
            }
            
            // The new config is captured now, while the listeners run later on the main thread.
            notifyStateListeners(uiConfig);
            
            // Status 0: config swapped
            result = new SwapResult(0, uiConfig);
        }
        else
        {
            Logger.warn(TAG, "Attempt to swap to the same config; no action taken.");
            // Status 1: config was already selected
            result = new SwapResult(1, uiConfig);
        }
        
        return result;
    }
    
    public final VideaCastConfig getChromecastConfig()
    {
        return chromecastConfig;
    }
    
    /**
     * Registers the channel under the object's runtime class. Subscribers look channels up by
     * class, so an anonymous class key matches only a caller that holds that exact Class object;
     * the overload that takes an explicit class avoids this.
     */
    public final void registerDataChannel(DataChannel dataChannel)
    {
        //noinspection unchecked
        Class<? extends DataChannel> clazz = (Class<? extends DataChannel>) dataChannel.getClass();
        
        if (clazz.isAnonymousClass())
        {
            Logger.warn(TAG, "The provided DataChannel is an anonymous class; you should use " +
                    "registerDataChannel(Class, DataChannel) instead!");
        }
        
        registerDataChannel(clazz, dataChannel);
    }
    
    /**
     * A class can be registered once. A second registration throws IllegalStateException before
     * the type check, and an object that is not an instance of clazz throws ClassCastException; in
     * both cases the map is left unchanged.
     */
    public final void registerDataChannel(Class<? extends DataChannel> clazz, DataChannel dataChannel)
    {
        synchronized(dataChannels)
        {
            if (dataChannels.containsKey(clazz)) throw new IllegalStateException("You can only have one DataChannel " +
                    "instance per class type.");
            if(!clazz.isInstance(dataChannel)) throw new ClassCastException("Provided class does not match the " +
                    "provided DataChannel object");
            
            // Register with channel map
            dataChannels.put(clazz, dataChannel);
            
            // Look for any pending listeners and attach them as needed
            List<WeakReference<DataChannel.DataChannelListener>> pendingListeners =
                    pendingChannelListeners.get(clazz);
            
            // Queued listeners are attached now in subscription order, and references already
            // cleared by the garbage collector are dropped. The emptied list stays in
            // pendingChannelListeners under the class key.
            if (pendingListeners != null && !pendingListeners.isEmpty())
            {
                for (WeakReference<DataChannel.DataChannelListener> listenerRef : pendingListeners)
                {
                    DataChannel.DataChannelListener listener = listenerRef.get();
                    
                    if (listener != null)
                    {
                        DataChannelImpl.attachWhenReady(dataChannel, listener);
                    }
                }
                
                // Clean up the collection now
                pendingListeners.clear();
            }
        }
    }
    
    /**
     * Returns true when the channel was already registered and the listener was attached at once.
     * Returns false when the listener was queued for a later registerDataChannel of the same
     * class. A queued listener is held only weakly, so the caller must keep its own reference or
     * the listener may be collected and never attached.
     */
    public final boolean subscribeChannelListener(DataChannel.DataChannelListener listener,
                                                  Class<? extends DataChannel> clazz)
    {
        boolean channelExists = false;
        
        synchronized(dataChannels)
        {
            DataChannel channel = dataChannels.get(clazz);
            
            if (channel != null)
            {
                // Channel has been registered, we're good to subscribe
                channelExists = true;
                DataChannelImpl.attachWhenReady(channel, listener);
            }
            else
            {
                // Channel hasn't been registered yet, add to pending watchers list
                List<WeakReference<DataChannel.DataChannelListener>> pendingListeners =
                        pendingChannelListeners.get(clazz);
                
                if (pendingListeners == null)
                {
                    pendingListeners = new LinkedList<>();
                    pendingChannelListeners.put(clazz, pendingListeners);
                }
                
                pendingListeners.add(new WeakReference<>(listener));
            }
        }
        
        return channelExists;
    }
    
    /**
     * Delivery goes through UiThread.postToMain, and each run iterates stateListeners while
     * holding that set's lock.
     */
    private void notifyStateListeners(final UIConfig config)
    {
        UiThread.postToMain(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (stateListeners)
                {
                    for (ConfigChangeListener listener : stateListeners)
                    {
                        listener.onConfigChanged(config);
                    }
                }
            }
        });
    }
    
    /**
     * Looks the source up by the type string from its getType(); returns null for unknown types or
     * after shutdown.
     */
    public final AbstractCmsSource getCmsProvider(String id)
    {
        return cmsProviders.get(id);
    }
    
    /**
     * Live read-only view of the SyncHandlerRegistry sources; it becomes empty when shutdown
     * clears the map.
     */
    public final Collection<SyncHandlerRegistry> getCmsAuthProviders()
    {
        return Collections.unmodifiableCollection(cmsAuthProviders.values());
    }
    
    public final AbstractDataChannelSync getUserProfileProvider()
    {
        return userProfileProvider;
    }
    
    public final WatchHistoryProvider getWatchHistoryProvider()
    {
        return watchHistoryProvider;
    }
    
    public final AuthenticationProvider getAuthenticationProvider()
    {
        return authenticationProvider;
    }
    
    public final BaseOfflineProvider getOfflineProvider()
    {
        return offlineProvider;
    }
    
    /**
     * The offline provider's alert wins whenever a provider exists, even if that alert is null;
     * otherwise the root offlineMode alert is used.
     */
    public final String getOfflineMessage()
    {
        return offlineProvider != null ? offlineProvider.getOfflineAlert() : offlineAlert;
    }
    
    public final StateChangeManager getStateChangeManager()
    {
        return stateChangeManager;
    }
    
    public final UpdateConfig getVersionConfig()
    {
        return versionConfig;
    }
    
    public final FavouritesProvider getFavouritesProvider()
    {
        return favouritesProvider;
    }
    
    /**
     * The map key is taken from the created source, not from the JSON entry, so when two entries
     * produce the same type only one source survives in cmsProviders.
     */
    private static Pair<String, AbstractCmsSource> createCmsProviderEntry(
            Application application, JsonObject config, AuthenticationProvider authenticationProvider)
            throws InvalidConfigurationException
    {
        AbstractCmsSource cmsProvider =
                DelegateManager.getInstance().createCmsProvider(application, config, authenticationProvider);
        return new Pair<>(cmsProvider.getType(), cmsProvider);
    }
    
    /**
     * Missing permissions are logged and turned into a null provider instead of being added to
     * loadResult, so startup continues without an offline provider. Unchecked exceptions from the
     * factory still propagate to the caller.
     */
    private static BaseOfflineProvider createOfflineProvider(Context context, JsonObject config)
    {
        BaseOfflineProvider provider = null;
        
        try
        {
            provider = DelegateManager.getInstance().createOfflineProvider(context, config);
        }
        catch (PermissionsNotAvailableException e)
        {
            Logger.warn(TAG, "Could not create offline provider as we are missing required permissions", e);
        }
        
        return provider;
    }
    
    /**
     * Starts one background task per entry of the uiConfigs array and returns a latch that counts
     * those tasks. A missing or empty array throws at once, before any task starts.
     */
    private CountDownLatch parseUiConfigs(final Application application, final JsonObject config,
                                          final SparseArray<UIConfig> tempConfigs, final LoadResult loadResult)
            throws InvalidConfigurationException
    {
        final JsonArray uiConfigs = config.getAsJsonArray("uiConfigs");
        
        if (uiConfigs == null || uiConfigs.size() == 0) throw new InvalidConfigurationException("At least one UIConfig must be defined");
        
        final CountDownLatch uiConfigLatch = new CountDownLatch(uiConfigs.size());
        
        for (int i = 0; i < uiConfigs.size(); ++i)
        {
            final JsonElement element = uiConfigs.get(i);
            // The loop index is captured so each result lands at its array position, whichever
            // task finishes first.
            final int index = i;
            
            UiThread.runInBackground(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        UIConfig uiConfig = new UIConfig(application, element.getAsJsonObject());
                        
                        // SparseArray is not synchronized, so concurrent puts from the parse tasks
                        // are serialized on the array itself.
                        synchronized (tempConfigs)
                        {
                            tempConfigs.put(index, uiConfig);
                        }
                    }
                    catch (InvalidConfigurationException | InterruptedException e)
                    {
                        Logger.warn(TAG, "Encountered error while attempting to initialize a UIConfig", e);
                        loadResult.add(e);
    
                        synchronized (tempConfigs)
                        {
                            // A null slot marks the failed position; the error added to loadResult
                            // just before is what initialize checks first.
                            tempConfigs.put(index, null);
                        }
                    }
                    catch (RuntimeException | Error e)
                    {
                        // Still record an empty slot for this index before propagating
                        loadResult.add(e);
                        synchronized (tempConfigs)
                        {
                            tempConfigs.put(index, null);
                        }
                        // Unchecked throwables are recorded and their slot is filled before they
                        // are rethrown to the background runner.
                        throw e;
                    }
                    finally
                    {
                        // Counting down in finally makes the latch reach zero on every path;
                        // otherwise initialize would wait forever on uiConfigLatch.
                        uiConfigLatch.countDown();
                    }
                }
            });
        }
        
        return uiConfigLatch;
    }
    
    /**
     * Processes the optional custom object in one background task and returns a latch that opens
     * when the task ends, whether it succeeded or recorded an error.
     */
    private CountDownLatch parseCustomEntities(final Application application, final JsonObject config, final LoadResult
            loadResult)
    {
        final CountDownLatch customEntitiesLatch = new CountDownLatch(1);
        
        UiThread.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final JsonObject customConfig = JsonUtils.getObject(config, "custom");
        
                    if (customConfig != null)
                    {
                        // Create 'offline mode' provider
                        JsonObject offlineConfig = JsonUtils.getObject(customConfig, "offline");
            
                        if (offlineConfig != null)
                        {
                            // The offline provider field is assigned here, and initialize reads it
                            // only after awaiting customEntitiesLatch.
                            offlineProvider = createOfflineProvider(application, offlineConfig);
                
                            if (offlineProvider != null)
                            {
                                Logger.debug(TAG, "Attempting to initialize offline provider...");
                    
                                if (offlineProvider.load(application))
                                {
                                    Logger.debug(TAG, "Offline provider initialized.");
                                }
                                else
                                {
                                    // Thrown as an unchecked exception so the outer catch logs it
                                    // and adds it to loadResult.
                                    throw new IllegalStateException("Offline provider reported a failure during " +
                                            "initialization");
                                }
                            }
                        }
            
                        // Create update actions.
                        JsonArray actionArray = JsonUtils.getArray(customConfig, "updateActions");
            
                        if(actionArray != null && actionArray.size() > 0)
                        {
                            // Versions at or below the stored one are treated as already run on
                            // this install and are filtered out below.
                            int updateActionsVersion = Prefs.getUpdateActionsVersion(application);
                
                            updateActions = new TreeMap<>();

                            for (JsonElement element : actionArray)
                            {
                                // An entry without a version field makes this line throw, and the
                                // outer catch records that as a load error.
                                final int version = element.getAsJsonObject().get("version").getAsInt();
                                
                                // For a repeated version only the first entry is kept. Example:
                                // with stored version 3 and entries 2, 4, 5, 4, the first 4 and 5
                                // are kept, to run in that order.
                                if (version > updateActionsVersion && !updateActions.containsKey(version))
                                {
                                    JsonArray actions =
                                            element.getAsJsonObject().getAsJsonArray("actions");
                                    
                                    // Versions with no actions are not stored, so they are neither
                                    // run nor counted toward the saved version.
                                    if(actions != null && actions.size() > 0)
                                    {
                                        ArrayList<Action> versionActions = new ArrayList<>(actions.size());
                                        
                                        for (JsonElement action : actions)
                                        {
                                            versionActions.add(DelegateManager.getInstance().createAction(action
                                                    .getAsJsonObject()));
                                        }
                                        
                                        updateActions.put(version, versionActions);
                                    }
                                }
                            }

                            // updateActions can end up as an empty map, in which case initialize
                            // skips the update phase.
                            if(updateActions.isEmpty())
                            {
                                Logger.debug(TAG, "No new update actions were found (latest version: " +
                                        updateActionsVersion +
                                        ")");
                            }
                        }
                        
                        // Let the module tasks process the custom config.
                        List<ModuleInitializer> tasks = DelegateManager.getInstance().getTeardownTasks();
                        // This task waits until every module task has returned from
                        // onModuleConfigure, so errors reported during those calls are recorded
                        // before customEntitiesLatch opens.
                        final CountDownLatch latch = new CountDownLatch(tasks.size());
                        
                        for (final ModuleInitializer task : tasks)
                        {
                            UiThread.runInBackground(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    task.onModuleConfigure(application, customConfig,
                                            new InitializationTask.ErrorListener()
                                    {
                                        @Override
                                        public void onError(Throwable throwable)
                                        {
                                            loadResult.add(throwable);
                                        }
                                    });
                                    latch.countDown();
                                }
                            });
                        }
                        
                        // Make sure all tasks have finished
                        try
                        {
                            latch.await();
                        }
                        catch (InterruptedException e)
                        {
                            Logger.error(TAG, "Interrupted while waiting for custom entities to be parsed");
                            // Wrapping the interrupt in a RuntimeException sends it to the catch
                            // below, which records it.
                            throw new RuntimeException(e);
                        }
                    }
                }
                catch (InvalidConfigurationException | RuntimeException e)
                {
                    Logger.warn(TAG, "Failed to process custom entities", e);
                    loadResult.add(e);
                }
                finally
                {
                    // Counted down in finally so initialize is released even when processing
                    // failed.
                    customEntitiesLatch.countDown();
                }
            }
        });
        
        return customEntitiesLatch;
    }
    
    /**
     * Starts seven independent background tasks, one per optional root section, and returns a
     * latch with one count per task. Adding or removing a task means changing that count to match;
     * otherwise initialize either waits forever or continues before every task is done.
     */
    private CountDownLatch initProviders(final Application application, final JsonObject config, final LoadResult loadResult)
    {
        final CountDownLatch allProvidersLatch = new CountDownLatch(7);
        // The favourites provider finds its CMS source when it loads, so it waits until the
        // authentication task below has created the CMS sources.
        final CountDownLatch cmsCreatedLatch = new CountDownLatch(1);
        
        // User Profile
        UiThread.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                // Each task treats a missing section as not configured and leaves its field
                // untouched; only a section that is present but fails to build or load adds an
                // error.
                final JsonObject userConfig = JsonUtils.getObject(config, "user");
                
                if (userConfig != null)
                {
                    try
                    {
                        Logger.debug(TAG, "User profile is configured; creating user profile provider...");
        
                        // Creation errors are added to loadResult and leave the field null.
                        userProfileProvider = DelegateManager.getInstance().createProfileProvider(application, userConfig);
        
                        Logger.debug(TAG, "User profile provider created successfully...");
                    }
                    catch (InvalidConfigurationException e)
                    {
                        Logger.warn(TAG, "Failed to parse UserProfile", e);
                        loadResult.add(e);
                    }
                }
                else
                {
                    Logger.debug(TAG, "No UserProfile defined for this application.");
                }
                
                allProvidersLatch.countDown();
            }
        });
        
        // Notification Provider
        UiThread.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                final JsonObject notificationsConfig = JsonUtils.getObject(config, "notifications");
                
                if(notificationsConfig != null)
                {
                    Logger.debug(TAG, "Notifications are configured for this application.");
                    
                    try
                    {
                        notificationProvider = DelegateManager.getInstance()
                                .createNotificationProvider(application, notificationsConfig);
                        
                        // A load that returns false is turned into an InterruptedException so it
                        // shares the logging and recording path of the catch below.
                        if(!notificationProvider.load(application))
                        {
                            throw new InterruptedException();
                        }
                    }
                    catch (InvalidConfigurationException e)
                    {
                        Logger.warn(TAG, "Failed to create notification provider", e);
                        loadResult.add(e);
                    }
                    catch (InterruptedException e)
                    {
                        Logger.warn(TAG, "Failed to initialize the notification provider", e);
                        loadResult.add(e);
                    }
                }
                else
                {
                    Logger.debug(TAG, "Notifications provider not configured for this app");
                }
                
                allProvidersLatch.countDown();
            }
        });
        
        // Version settings
        UiThread.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                final JsonObject versionConfig = JsonUtils.getObject(config, "version");
    
                if(versionConfig != null)
                {
                    Logger.debug(TAG, "App minimum and current versions are configured for update check.");
        
                    try
                    {
                        // Qualified with ConfigManager.this because the local versionConfig
                        // shadows the field.
                        ConfigManager.this.versionConfig = new UpdateConfig(versionConfig);
                    }
                    catch (InvalidConfigurationException e)
                    {
                        Logger.warn(TAG, "Failed to parse minimum and current app versions for update check.", e);
                        loadResult.add(e);
                    }
                }
                else
                {
                    Logger.debug(TAG, "Version information not provided.");
                }
                
                allProvidersLatch.countDown();
            }
        });
        
        // Favourites
        UiThread.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The config key is spelled "favorites", while the provider names use the
                    // other spelling.
                    final JsonObject favouritesConfig = JsonUtils.getObject(config, "favorites");
                    
                    if (favouritesConfig != null)
                    {
                        Logger.debug(TAG, "Favourites is configured; creating favourites provider...");
                        
                        favouritesProvider =
                                DelegateManager.getInstance().createFavouritesProvider(application, favouritesConfig);
                        
                        Logger.debug(TAG, "Favourites provider created successfully...");
                    }
        
                    // Initialize our favourites provider.
                    if(favouritesProvider != null)
                    {
                        // Blocks until the authentication task has finished creating CMS sources,
                        // whether or not that succeeded. That latch is counted down outside its
                        // try blocks, so this wait always ends.
                        cmsCreatedLatch.await();
                        Logger.debug(TAG, "Attempting to initialize favourites provider...");
                        
                        try
                        {
                            if (favouritesProvider.load(application))
                            {
                                Logger.debug(TAG, "Favourites provider initialized.");
                            }
                            else
                            {
                                throw new IllegalStateException("Favourites provider reported a failure during " +
                                        "initialization");
                            }
                        }
                        catch (IllegalStateException e)
                        {
                            Logger.warn(TAG, "Failed to initialize favourites provider", e);
                            loadResult.add(e);
                        }
                    }
                }
                catch (InvalidConfigurationException | InterruptedException e)
                {
                    Logger.warn(TAG, "Failed to create favourites provider", e);
                    loadResult.add(e);
                }
                
                allProvidersLatch.countDown();
            }
        });
        
        // WatchHistory
        UiThread.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final JsonObject watchHistoryConfig = JsonUtils.getObject(config, "watchHistory");
                    
                    if (watchHistoryConfig != null)
                    {
                        Logger.debug(TAG, "Watch history is configured; creating watch history provider...");
                        
                        watchHistoryProvider =
                                DelegateManager.getInstance().createWatchHistoryProvider(application, watchHistoryConfig);
                        
                        Logger.debug(TAG, "Watch history provider created successfully...");
                    }
        
                    // Initialize our watch history provider.
                    if(null != watchHistoryProvider)
                    {
                        Logger.debug(TAG, "Attempting to initialize watch history provider...");
            
                        try
                        {
                            if (watchHistoryProvider.load(application))
                            {
                                Logger.debug(TAG, "Watch history provider initialized.");
                            }
                            else
                            {
                                throw new IllegalStateException("Watch history provider reported a failure during " +
                                        "initialization");
                            }
                        }
                        catch (IllegalStateException |
                                InterruptedException e)
                        {
                            Logger.warn(TAG, "Failed to initialize watch history provider", e);
                            loadResult.add(e);
                        }
                    }
                }
                catch (InvalidConfigurationException e)
                {
                    Logger.warn(TAG, "Failed to create watch history provider", e);
                    loadResult.add(e);
                }
                
                allProvidersLatch.countDown();
            }
        });
        
        // AUTHENTICATION
        UiThread.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    final JsonObject authConfig = JsonUtils.getObject(config, "authentication");
                    
                    if (authConfig != null)
                    {
                        Logger.debug(TAG, "Authentication is configured; creating authentication provider...");
                        // If this fails, the provider stays null, and the CMS sources below are
                        // still created with null as their authentication provider.
                        authenticationProvider = DelegateManager.getInstance().createAuthenticationProvider(application, authConfig);
                        
                        Logger.debug(TAG, "Authentication provider created successfully.");
                    }
                }
                catch (InvalidConfigurationException e)
                {
                    Logger.warn(TAG, "Failed to create authentication provider", e);
                    loadResult.add(e);
                }
                
                try
                {
                    // CMS providers are created after authentication as they receive the authentication provider.
                    
                    final JsonArray cmsArray = JsonUtils.getArray(config, "cms");
                    if (cmsArray != null)
                    {
                        for (JsonElement element : cmsArray)
                        {
                            Pair<String, AbstractCmsSource> entry = createCmsProviderEntry(application,
                                    element.getAsJsonObject(), authenticationProvider);
                            // Sources are stored by type, and those that also implement
                            // SyncHandlerRegistry are mirrored into cmsAuthProviders.
                            cmsProviders.put(entry.first, entry.second);
                            
                            if (entry.second instanceof SyncHandlerRegistry)
                            {
                                cmsAuthProviders.put(entry.first, (SyncHandlerRegistry) entry.second);
                            }
                        }
                    }
                }
                catch (InvalidConfigurationException | RuntimeException e)
                {
                    // One bad entry ends the loop: entries after it are not created, while earlier
                    // ones stay in the maps.
                    Logger.warn(TAG, "Failed to create cms providers", e);
                    loadResult.add(e);
                }
                
                // Released after CMS creation whether or not it failed, which unblocks the
                // favourites task.
                cmsCreatedLatch.countDown();
                
                // We need to initialize AFTER the auth and auth handlers have been initialized
                if (!loadResult.hasErrors())
                {
                    // Initialize all CMS providers concurrently
                    final CountDownLatch latch = new CountDownLatch(cmsProviders.size());
                    
                    // Initialize all AbstractCMSProvider[s] in the background.
                    for (final AbstractCmsSource source : cmsProviders.values())
                    {
                        // Loading starts only if no error has been recorded so far by any task,
                        // including the other concurrent provider tasks, so whether it runs can
                        // depend on what has already failed elsewhere. Each source loads in its
                        // own task; with three sources the latch starts at three.
                        UiThread.runInBackground(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    source.load(application);
                                }
                                catch (InterruptedException e)
                                {
                                    Logger.warn(TAG, "Interrupted while waiting for CMSProvider to initialize", e);
                                    loadResult.add(e);
                                }
                                finally
                                {
                                    // Counted down in finally so that a source whose load throws
                                    // still releases the wait below.
                                    latch.countDown();
                                }
                            }
                        });
                    }
                    
                    /*
                    Now that we've started our CMS providers initialization, initialize the AUTH provider while
                    they run concurrently
                     */
                    if (authenticationProvider != null)
                    {
                        // The authentication provider loads while the CMS sources are still
                        // loading. In offline mode a load failure is only logged, so it does not
                        // fail startup.
                        Logger.debug(TAG, "Attempting to initialize authentication provider...");
                        
                        try
                        {
                            if (authenticationProvider.load(application))
                            {
                                Logger.debug(TAG, "Authentication provider initialized.");
                            }
                            else
                            {
                                throw new IllegalStateException("Authentication provider reported a failure during " +
                                        "initialization");
                            }
                        }
                        catch (IllegalStateException |
                                InterruptedException e)
                        {
                            // If we're in offline mode, authentication failures are not reported as errors.
                            if (isOfflineMode())
                            {
                                Logger.info(TAG, "Failed to initialize authentication provider; we are in " +
                                        "offline mode so no error being reported", e);
                            }
                            else
                            {
                                Logger.warn(TAG, "Failed to initialize authentication provider", e);
                                loadResult.add(e);
                            }
                        }
                    }
                    
                    // When authentication has just failed, this wait is skipped, and the task
                    // finishes while CMS sources may still be loading in the background.
                    if (!loadResult.hasErrors())
                    {
                        // Wait for our CMS Providers to finish initializing
                        try
                        {
                            latch.await();
                        }
                        catch (InterruptedException e)
                        {
                            Logger.warn(TAG, "Interrupted while waiting for CMSProviders to be initialized", e);
                            loadResult.add(e);
                        }
                    }
                }
                
                allProvidersLatch.countDown();
            }
        });
        
        // Chromecast
        UiThread.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                final JsonObject chromecast = JsonUtils.getObject(config, "chromecast");
                
                if (chromecast != null)
                {
                    Logger.debug(TAG, "Chromecast is configured for this application.");
                    
                    try
                    {
                        chromecastConfig = new VideaCastConfig(application, chromecast);
                    }
                    catch (InvalidConfigurationException e)
                    {
                        Logger.warn(TAG, "Failed to parse required chromecast fields", e);
                        loadResult.add(e);
                    }
                }
                else
                {
                    Logger.debug(TAG, "Config does not specify a chromecast implementation.");
                    // Assigned explicitly, so a missing chromecast section leaves the field null
                    // and initialize skips cast setup.
                    chromecastConfig = null;
                }
                
                allProvidersLatch.countDown();
            }
        });
        
        return allProvidersLatch;
    }
    
}
