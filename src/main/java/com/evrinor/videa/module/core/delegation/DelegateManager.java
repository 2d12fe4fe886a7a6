/*
 * Keeps one shared registry that maps configuration type strings, or bindable types, to the
 * factories that build components, layouts, selectors, actions, providers and player intents,
 * alongside ordered lists of hooks and activity lifecycle callbacks. Every add method first calls
 * checkNotLocked, so all registration has to happen before lock(). The constructor preloads
 * built-in factories, and because the first factory registered for a type keeps it, those
 * built-ins take precedence. Most create methods read a type from a JsonObject, look up its
 * factory and delegate, turning bad or unknown types into exceptions. runInitializers feeds
 * permission hooks into the explanation registry that getUnsatisfiedExplanations reads.
 */
package com.evrinor.videa.module.core.delegation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Pair;

import com.evrinor.support.JsonUtils;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.actions.Action;
import com.evrinor.videa.module.core.components.containers.layouts.BaseContainer;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource;
import com.evrinor.videa.module.core.components.containers.sources.FieldFilter;
import com.evrinor.videa.module.core.components.containers.sources.IndexRange;
import com.evrinor.videa.module.core.components.containers.selector.AbstractSelector;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.BindableTypeDeserializer;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.exceptions.PermissionsNotAvailableException;
import com.evrinor.videa.module.core.exceptions.UnsupportedTypeException;
import com.evrinor.videa.module.core.filter.Filter;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.evrinor.videa.module.core.identity.favourites.FavouritesProvider;
import com.evrinor.videa.module.core.identity.sync.AbstractDataChannelSync;
import com.evrinor.videa.module.core.identity.watchhistory.WatchHistoryProvider;
import com.evrinor.videa.module.core.initialization2.InitializationTask;
import com.evrinor.videa.module.core.listeners.ScreenEventProvider;
import com.evrinor.videa.module.core.notifications.MasterNotificationToggle;
import com.evrinor.videa.module.core.offlinedownloads.BaseOfflineProvider;
import com.evrinor.videa.module.core.permissions.Explanation;
import com.evrinor.videa.module.core.permissions.Permission;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of the generators, hooks and lifecycle callbacks used to build the module's configured objects.
 */

public final class DelegateManager implements Application.ActivityLifecycleCallbacks
{
    /**
     * Set by lock() and never cleared; while true, every add method throws IllegalStateException,
     * whereas the run, create and lifecycle methods do not check it.
     */
    private boolean locked = false;
    /**
     * Activity events are forwarded to these in the order they were added, which the LinkedList
     * preserves.
     */
    private final List<Application.ActivityLifecycleCallbacks> lifecycleCallbacks = new LinkedList<>();
    /**
     * Its first entry is the permission-registration hook that the constructor adds, since nothing
     * else can register before the constructor finishes.
     */
    private final List<AppStartupHook> initializers = new LinkedList<>();
    /**
     * runStartupTasks wraps each listener in a Runnable that calls onModuleCreate, and
     * runTeardownTasks wraps the same listeners to call onModuleStart.
     */
    private final List<ModuleLifecycleListener> startupTasks = new LinkedList<>();
    /**
     * Exposed only as a read-only view through getTeardownTasks.
     */
    private final List<ModuleInitializer> teardownTasks = new LinkedList<>();
    /**
     * runShutdownListeners calls initialize on each entry in insertion order.
     */
    private final List<AppInitializer> shutdownListeners = new LinkedList<>();
    /**
     * Filled by addModuleListener and exposed as a read-only view by getModuleListeners.
     */
    private final List<ApplicationServiceFactory> moduleListeners = new LinkedList<>();
    
    /**
     * Returned as is by getIntentGenerator; it starts as a DefaultIntentGenerator.
     */
    private IntentGenerator intentGenerator = new DefaultIntentGenerator();
    private boolean initialized = false;
    
    /**
     * Receives permissions and their explanations from every PermissionRegistrationHook when
     * runInitializers runs, and answers getUnsatisfiedExplanations queries.
     */
    private final PermissionExplanationRegistry explanationRegistry = new PermissionExplanationRegistry();
    
    // Holds the lazily created singleton instance
    private static final class InstanceHolder
    {
        /**
         * Class initialization runs once even if several threads call getInstance for the first
         * time together, so only one DelegateManager is ever built.
         */
        private static final DelegateManager INSTANCE = new DelegateManager();
    }

    /**
     * Every caller gets the same instance, so all registrations and lookups share one set of maps
     * and lists.
     */
    public static DelegateManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Private, so the holder's instance is the only one; it registers built-ins while locked is
     * still false, so the checkNotLocked calls inside the add methods pass.
     */
    private DelegateManager()
    {
        // do built-in setup to account for the prepackaged modules.
        
        final DefaultComponentFactory baseComponentFactory = new DefaultComponentFactory();
        // The same DefaultComponentFactory instance goes into the component, layout and selector
        // maps, each keyed by the types it reports through that role's method.
        addComponentGenerator(baseComponentFactory);
        addLayoutGenerator(baseComponentFactory);
        addSelectorGenerator(baseComponentFactory);
        
        // Registered here, before any module can add its own, these built-ins keep every type they
        // claim, because each add method skips types already present.
        addActionGenerator(new DefaultActionFactory());
        addAnalyticsGenerator(new DefaultAnalyticsProviderFactory());
        addAuthenticationGenerator(new DefaultAuthenticationProviderFactory());
        addBindingGenerator(new BindableTypeDeserializer());
        addCmsGenerator(new DefaultCmsProviderFactory());
        addFavouritesGenerator(new FavouritesProviderFactory());
        addItemRendererGenerator(new ItemRendererFactory());
        addProfileGenerator(new DefaultIdentityProviderFactory());
        addPlayerIntentGenerator(new VideoPlayerIntentFactory());
        addWatchHistoryGenerator(new DefaultWatchHistoryProviderFactory());
        
        // Registered first, so its permissions are registered before those of any hook added
        // later.
        addPostInitializer(new StoragePermissionDelegate());
        
        // Added as the first initializer; it reads postInitializers only when start runs, so hooks
        // added through addPostInitializer after the constructor are still included if added
        // before runInitializers.
        addInitializer(new AppStartupHook()
        {
            @Override
            public final void start(Application application)
            {
                // Each hook receives the same explanationRegistry, so every registered permission
                // ends up in the one place getUnsatisfiedExplanations reads.
                for(PermissionRegistrationHook hook : postInitializers)
                {
                    hook.registerPermissions(application, explanationRegistry);
                }
            }
        });
    }
    
    /**
     * One-way: nothing resets the flag, so after this call no further factories, hooks or
     * callbacks can be registered for the life of the process.
     */
    public final void lock()
    {
        this.locked = true;
    }
    
    /**
     * Guard called at the top of every add method; the message assumes lock() is called once
     * static setup is done.
     */
    private void checkNotLocked()
    {
        if(locked)
        {
            throw new IllegalStateException("Attempted to modify state of the DelegateManager after static initialization has completed.");
        }
    }

    /**
     * Callbacks receive every activity event that reaches this manager's own
     * ActivityLifecycleCallbacks methods.
     */
    public final void addLifecycleCallbacks(final Application.ActivityLifecycleCallbacks callbacks)
    {
        checkNotLocked();
        lifecycleCallbacks.add(callbacks);
    }
    
    public final void addModuleListener(final ApplicationServiceFactory factory)
    {
        checkNotLocked();
        moduleListeners.add(factory);
    }
    
    /**
     * Hooks run in the order added, after the built-in permission hook.
     */
    public final void addInitializer(final AppStartupHook hook)
    {
        checkNotLocked();
        initializers.add(hook);
    }
    
    /**
     * Declared below the constructor but, as an instance field initializer, assigned before the
     * constructor body runs, so the addPostInitializer call there finds a list.
     */
    private final List<PermissionRegistrationHook> postInitializers = new LinkedList<>();
    
    /**
     * Hooks are not called here; they run when the built-in initializer starts during
     * runInitializers, so one added after that call is never run.
     */
    public final void addPostInitializer(final PermissionRegistrationHook hook)
    {
        checkNotLocked();
        postInitializers.add(hook);
    }
    
    /**
     * Maps each action type string to the first factory that claimed it.
     */
    private final Map<String, ActionFactory> actionGenerators = new ArrayMap<>();
    /**
     * Registers the factory for each type it reports that no earlier factory claimed; duplicates
     * are skipped silently, not replaced. For example, if type x is already mapped and a factory
     * reports x and y, only y maps to it and x stays with the earlier factory. An empty set
     * registers nothing.
     */
    public final void addActionGenerator(final ActionFactory factory)
    {
        checkNotLocked();
        final Set<String> types = factory.getActionTypes();

        for(String type : types)
        {
            if(!actionGenerators.containsKey(type))
            {
                actionGenerators.put(type, factory);
            }
        }
    }
    
    private final Map<String, AuthenticationProviderFactory> authenticationGenerators = new ArrayMap<>();
    /**
     * Same first-wins registration as addActionGenerator, keyed by getAuthenticationTypes;
     * createAuthenticationProvider reads this map.
     */
    public final void addAuthenticationGenerator(final AuthenticationProviderFactory factory)
    {
        checkNotLocked();
        final Set<String> types = factory.getAuthenticationTypes();
        for(String type : types)
        {
            if(!authenticationGenerators.containsKey(type))
            {
                authenticationGenerators.put(type, factory);
            }
        }
    }
    
    /**
     * Keyed by Bindable.BindableType rather than by string; the constructor fills it from
     * BindableTypeDeserializer and getBindableParser reads it.
     */
    private final Map<Bindable.BindableType, BindableParser> bindingGenerators = new ArrayMap<>();
    /**
     * First-wins like the other add methods, keyed by bindableTypes.
     */
    public final void addBindingGenerator(final BindableParser parser)
    {
        checkNotLocked();
        final Set<Bindable.BindableType> types = parser.bindableTypes();
        for(Bindable.BindableType type : types)
        {
            if(!bindingGenerators.containsKey(type))
            {
                bindingGenerators.put(type, parser);
            }
        }
    }
    
    private final Map<String, CmsProviderFactory> cmsGenerators = new ArrayMap<>();
    /**
     * First-wins, keyed by supportedTypes; createCmsProvider reads this map.
     */
    public final void addCmsGenerator(final CmsProviderFactory factory)
    {
        checkNotLocked();
        final Set<String> types = factory.supportedTypes();
        for(String type : types)
        {
            if(!cmsGenerators.containsKey(type))
            {
                cmsGenerators.put(type, factory);
            }
        }
    }
    
    private final Map<String, ComponentFactory> componentGenerators = new ArrayMap<>();
    /**
     * First-wins, keyed by componentTypes; createComponent looks non-empty types up here.
     */
    public final void addComponentGenerator(final ComponentFactory factory)
    {
        checkNotLocked();
        final Set<String> types = factory.componentTypes();
        for(String type : types)
        {
            if(!componentGenerators.containsKey(type))
            {
                componentGenerators.put(type, factory);
            }
        }
    }
    
    private final Map<String, FavouritesProviderGenerator> favouritesGenerators = new ArrayMap<>();
    /**
     * First-wins, keyed by getSupportedTypes; createFavouritesProvider reads this map.
     */
    public final void addFavouritesGenerator(final FavouritesProviderGenerator factory)
    {
        checkNotLocked();
        final Set<String> types = factory.getSupportedTypes();
        for(String type : types)
        {
            if(!favouritesGenerators.containsKey(type))
            {
                favouritesGenerators.put(type, factory);
            }
        }
    }
    
    private final Map<String, ItemRendererGenerator> itemRendererGenerators = new ArrayMap<>();
    /**
     * First-wins, keyed by getSupportedTypes; createItemRenderer reads this map.
     */
    public final void addItemRendererGenerator(final ItemRendererGenerator factory)
    {
        checkNotLocked();
        final Set<String> types = factory.getSupportedTypes();
        for(String type : types)
        {
            if(!itemRendererGenerators.containsKey(type))
            {
                itemRendererGenerators.put(type, factory);
            }
        }
    }
    
    private final Map<String, LayoutGenerator> layoutGenerators = new ArrayMap<>();
    /**
     * First-wins, keyed by getSupportedTypes; createLayout reads this map.
     */
    public final void addLayoutGenerator(final LayoutGenerator factory)
    {
        checkNotLocked();
        final Set<String> types = factory.getSupportedTypes();
        for(String type : types)
        {
            if(!layoutGenerators.containsKey(type))
            {
                layoutGenerators.put(type, factory);
            }
        }
    }
    
    private final Map<String, NotificationProviderGenerator> notificationGenerators = new ArrayMap<>();
    /**
     * The constructor registers no notification generator, so createNotificationProvider only
     * finds types added through this method.
     */
    public final void addNotificationGenerator(final NotificationProviderGenerator factory)
    {
        checkNotLocked();
        final Set<String> types = factory.getSupportedTypes();
        for(String type : types)
        {
            if(!notificationGenerators.containsKey(type))
            {
                notificationGenerators.put(type, factory);
            }
        }
    }
    
    private final Map<String, OfflineProviderGenerator> offlineGenerators = new ArrayMap<>();
    /**
     * The constructor registers no offline generator, so createOfflineProvider only finds types
     * added through this method.
     */
    public final void addOfflineGenerator(final OfflineProviderGenerator factory)
    {
        checkNotLocked();
        final Set<String> types = factory.getSupportedTypes();
        for(String type : types)
        {
            if(!offlineGenerators.containsKey(type))
            {
                offlineGenerators.put(type, factory);
            }
        }
    }
    
    private final Map<String, ContainerFactory> selectorGenerators = new ArrayMap<>();
    /**
     * First-wins, keyed by getContainerTypes; createSelector reads this map.
     */
    public final void addSelectorGenerator(final ContainerFactory factory)
    {
        checkNotLocked();
        final Set<String> types = factory.getContainerTypes();
        for(String type : types)
        {
            if(!selectorGenerators.containsKey(type))
            {
                selectorGenerators.put(type, factory);
            }
        }
    }

    private final Map<String, IdentityProviderFactory> profileGenerators = new ArrayMap<>();
    /**
     * First-wins, keyed by getIdentityTypes; createProfileProvider reads this map.
     */
    public final void addProfileGenerator(final IdentityProviderFactory factory)
    {
        checkNotLocked();
        final Set<String> types = factory.getIdentityTypes();
        for(String type : types)
        {
            if(!profileGenerators.containsKey(type))
            {
                profileGenerators.put(type, factory);
            }
        }
    }

    private final Map<String, PlaybackIntentFactory> playerIntentGenerators = new ArrayMap<>();
    /**
     * First-wins, keyed by getPlaybackTypes; createVideoPlayerIntent reads this map.
     */
    public final void addPlayerIntentGenerator(final PlaybackIntentFactory factory)
    {
        checkNotLocked();
        final Set<String> types = factory.getPlaybackTypes();
        for(String type : types)
        {
            if(!playerIntentGenerators.containsKey(type))
            {
                playerIntentGenerators.put(type, factory);
            }
        }
    }
    
    private final Map<String, WatchHistoryProviderFactory> watchHistoryGenerators = new ArrayMap<>();
    /**
     * First-wins, keyed by getWatchHistoryTypes; createWatchHistoryProvider reads this map.
     */
    public final void addWatchHistoryGenerator(final WatchHistoryProviderFactory factory)
    {
        checkNotLocked();
        final Set<String> types = factory.getWatchHistoryTypes();
        for(String type : types)
        {
            if(!watchHistoryGenerators.containsKey(type))
            {
                watchHistoryGenerators.put(type, factory);
            }
        }
    }
    
    private final Map<String, AnalyticsProviderFactory> analyticsGenerators = new ArrayMap<>();
    /**
     * First-wins, keyed by getAnalyticsTypes; createAnalyticsProvider reads this map.
     */
    public final void addAnalyticsGenerator(final AnalyticsProviderFactory factory)
    {
        checkNotLocked();
        final Set<String> types = factory.getAnalyticsTypes();
        for(String type : types)
        {
            if(!analyticsGenerators.containsKey(type))
            {
                analyticsGenerators.put(type, factory);
            }
        }
    }

    /**
     * Forwards the event to every registered callback in registration order; the six event methods
     * below do the same for their own event. An exception from one callback stops delivery to
     * those after it.
     */
    @Override
    public final void onActivityCreated(final Activity activity, final Bundle savedInstanceState)
    {
        for(Application.ActivityLifecycleCallbacks c : lifecycleCallbacks)
        {
            c.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public final void onActivityStarted(final Activity activity)
    {
        for(Application.ActivityLifecycleCallbacks c : lifecycleCallbacks)
        {
            c.onActivityStarted(activity);
        }
    }

    @Override
    public final void onActivityResumed(final Activity activity)
    {
        for(Application.ActivityLifecycleCallbacks c : lifecycleCallbacks)
        {
            c.onActivityResumed(activity);
        }
    }

    @Override
    public final void onActivityPaused(final Activity activity)
    {
        for(Application.ActivityLifecycleCallbacks c : lifecycleCallbacks)
        {
            c.onActivityPaused(activity);
        }
    }

    @Override
    public final void onActivityStopped(final Activity activity)
    {
        for(Application.ActivityLifecycleCallbacks c : lifecycleCallbacks)
        {
            c.onActivityStopped(activity);
        }
    }

    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle outState)
    {
        for(Application.ActivityLifecycleCallbacks c : lifecycleCallbacks)
        {
            c.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public final void onActivityDestroyed(final Activity activity)
    {
        for(Application.ActivityLifecycleCallbacks c : lifecycleCallbacks)
        {
            c.onActivityDestroyed(activity);
        }
    }
    
    /**
     * Starts each hook with the application on the calling thread, in insertion order, so the
     * built-in permission hook runs before any added through addInitializer.
     */
    public final void runInitializers(final Application application)
    {
        for(AppStartupHook i : initializers)
        {
            i.start(application);
        }
    }
    
    /**
     * Returns a read-only view rather than a copy, so listeners added later appear in it and
     * callers cannot change the list.
     */
    public final List<ApplicationServiceFactory> getModuleListeners()
    {
        return Collections.unmodifiableList(moduleListeners);
    }
    
    /**
     * Calls initialize on each AppInitializer in shutdownListeners, in insertion order, on the
     * calling thread.
     */
    public final void runShutdownListeners(final Application application)
    {
        for(AppInitializer i : shutdownListeners)
        {
            i.initialize(application);
        }
    }
    
    /**
     * Wraps each listener in startupTasks in a Runnable that calls onModuleCreate with the same
     * application and error listener, then hands the array to UiThread.runAllAndWait, whose
     * InterruptedException propagates to the caller.
     */
    public final void runStartupTasks(final Application application, final InitializationTask.ErrorListener errorListener) throws InterruptedException
    {
        // Sized from the list before iterating; with an empty list the array is empty and no
        // Runnable is built.
        final Runnable[] tasks = new Runnable[startupTasks.size()];
        Iterator<ModuleLifecycleListener> taskIterator = this.startupTasks.iterator();
        
        // Both conditions keep the index inside the array and the iterator from running past the
        // end of the list.
        for(int index = 0; index < tasks.length && taskIterator.hasNext(); index++)
        {
            // A fresh final local on each pass, so every Runnable calls its own listener rather
            // than whichever one the loop reached last.
            final ModuleLifecycleListener task = taskIterator.next();
            tasks[index] = new Runnable()
            {
                @Override
                public void run()
                {
                    task.onModuleCreate(application, errorListener);
                }
            };
        }
        
        UiThread.runAllAndWait(tasks);
    }
    
    /**
     * Builds its Runnables exactly as runStartupTasks does, over the same startupTasks list, but
     * each one calls onModuleStart instead of onModuleCreate.
     */
    public final void runTeardownTasks(final Application application, final InitializationTask.ErrorListener errorListener) throws InterruptedException
    {
        final Runnable[] tasks = new Runnable[startupTasks.size()];
        Iterator<ModuleLifecycleListener> taskIterator = this.startupTasks.iterator();

        for(int index = 0; index < tasks.length && taskIterator.hasNext(); index++)
        {
            final ModuleLifecycleListener task = taskIterator.next();
            tasks[index] = new Runnable()
            {
                @Override
                public void run()
                {
                    task.onModuleStart(application, errorListener);
                }
            };
        }

        UiThread.runAllAndWait(tasks);
    }
    
    /**
     * Read-only view that reflects later changes to teardownTasks.
     */
    public final List<ModuleInitializer> getTeardownTasks()
    {
        return Collections.unmodifiableList(teardownTasks);
    }
    
    public final IntentGenerator getIntentGenerator()
    {
        return intentGenerator;
    }
    
    /**
     * A null or empty type builds a stack container through DefaultComponentFactory; any other
     * type is looked up in componentGenerators. For type x with no registered factory, get returns
     * null, the call throws NullPointerException, and that is rethrown as UnsupportedTypeException
     * naming x; a NullPointerException raised inside the factory takes the same path.
     */
    public final BaseComponent createComponent(final JsonObject componentDefinition, final BaseComponent parent) throws InvalidConfigurationException
    {
        // Declared outside the try so the catch can name it in the message; it is still null there
        // if JsonUtils.getString throws.
        String type = null;
        
        try
        {
            type = JsonUtils.getString(componentDefinition, "type");
            return TextUtils.isEmpty(type) ? DefaultComponentFactory.createStackContainer(componentDefinition, parent) : this.componentGenerators.get(type).createComponent(type, componentDefinition, parent);
        }
        catch(NullPointerException e)
        {
            throw new UnsupportedTypeException("Could not locate a component generator that supports the provided component type: " + type, e);
        }
    }
    
    /**
     * Reads the type from the nested layout object, not the top level, yet passes the whole
     * jsonObject to the generator.
     */
    public final BaseContainer createLayout(final JsonObject jsonObject) throws InvalidConfigurationException
    {
        try
        {
            // A missing layout object or type member leaves a null on which the next call throws,
            // and that RuntimeException is caught by the outer handler.
            final String type = jsonObject.getAsJsonObject("layout").get("type").getAsString();
            
            if(TextUtils.isEmpty(type))
            {
                throw new InvalidConfigurationException("No type could be found in the provided layout definition");
            }
            
            try
            {
                // A NullPointerException here means either no generator is registered for the type
                // or one was thrown inside it; both become UnsupportedTypeException.
                return this.layoutGenerators.get(type).createLayout(type, jsonObject);
            }
            catch(NullPointerException e)
            {
                throw new UnsupportedTypeException("Could not locate a layout generator that supports the provided layout type: " + type, e);
            }
        }
        catch(RuntimeException e)
        {
            // Wraps any RuntimeException from the block, including failures raised inside the
            // generator, keeping it as the cause.
            throw new InvalidConfigurationException("Could not determine layout type", e);
        }
    }
    
    /**
     * Same pattern as createLayout, but the type is the top-level type member and the parent
     * component is passed through to the factory from selectorGenerators.
     */
    public final AbstractSelector createSelector(final JsonObject jsonObject, final BaseComponent parent) throws InvalidConfigurationException
    {
        try
        {
            final String type = jsonObject.get("type").getAsString();
            
            if(TextUtils.isEmpty(type))
            {
                throw new InvalidConfigurationException("No type could be found in the provided selector definition");
            }
            
            try
            {
                return this.selectorGenerators.get(type).createContainer(type, jsonObject, parent);
            }
            catch(NullPointerException e)
            {
                throw new UnsupportedTypeException("Could not locate a selector generator that supports the provided selector type: " + type, e);
            }
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException("Could not determine selector type", e);
        }
    }
        
    /**
     * Same pattern as createSelector, over actionGenerators, with no parent passed on.
     */
    public final Action createAction(final JsonObject jsonObject) throws InvalidConfigurationException
    {
        try
        {
            final String type = jsonObject.get("type").getAsString();
            
            if(TextUtils.isEmpty(type))
            {
                throw new InvalidConfigurationException("No type could be found in the provided action definition");
            }
            
            try
            {
                return this.actionGenerators.get(type).createAction(type, jsonObject);
            }
            catch(NullPointerException e)
            {
                throw new UnsupportedTypeException("Could not locate an action generator that supports the provided action type: " + type, e);
            }
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException("Could not determine action type", e);
        }
    }
    
    /**
     * Same pattern, passing the application and the whole definition to the factory in
     * authenticationGenerators.
     */
    public final AuthenticationProvider createAuthenticationProvider(final Application application, final JsonObject jsonObject) throws InvalidConfigurationException
    {
        try
        {
            final String type = jsonObject.get("type").getAsString();
            
            if(TextUtils.isEmpty(type))
            {
                throw new InvalidConfigurationException("No type could be found in the provided authentication provider definition");
            }
            
            try
            {
                return this.authenticationGenerators.get(type).createAuthenticationProvider(application, type, jsonObject);
            }
            catch(NullPointerException e)
            {
                throw new UnsupportedTypeException("Could not locate an authentication provider generator that supports the provided authentication provider type: " + type, e);
            }
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException("Could not determine authentication provider type", e);
        }
    }
    
    /**
     * Same pattern over notificationGenerators, passing the application through.
     */
    public final MasterNotificationToggle createNotificationProvider(final Application application, final JsonObject jsonObject) throws InvalidConfigurationException
    {
        try
        {
            final String type = jsonObject.get("type").getAsString();
            
            if(TextUtils.isEmpty(type))
            {
                throw new InvalidConfigurationException("No type could be found in the provided notification provider definition");
            }
            
            try
            {
                return this.notificationGenerators.get(type).createNotificationProvider(application, type, jsonObject);
            }
            catch(NullPointerException e)
            {
                throw new UnsupportedTypeException("Could not locate an notification provider generator that supports the provided type: " + type, e);
            }
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException("Could not determine notification provider type", e);
        }
    }
    
    /**
     * Same lookup pattern over itemRendererGenerators; the component factory, global filter, index
     * range and parent are forwarded unchanged.
     */
    public final ContainerSource createItemRenderer(final ContainerSource.ComponentFactory factory, final JsonObject jsonObject, final FieldFilter globalFilter, final IndexRange indexRange, final BaseComponent parent) throws InvalidConfigurationException
    {
        try
        {
            final String type = jsonObject.get("type").getAsString();
            
            if(TextUtils.isEmpty(type))
            {
                // Thrown before the inner try, so the outer handler catches it and reports it as
                // InvalidConfigurationException rather than as an unsupported type.
                throw new NullPointerException("No type could be found in the provided item renderer definition");
            }
            
            try
            {
                return this.itemRendererGenerators.get(type).createItemRenderer(type, factory, jsonObject, globalFilter, indexRange, parent);
            }
            catch(NullPointerException e)
            {
                throw new UnsupportedTypeException("Could not locate an item renderer generator that supports the provided item renderer type: " + type, e);
            }
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException("Could not determine item renderer type", e);
        }
    }

    /**
     * Unlike the other create methods, the type comes from the provider member, read through
     * JsonUtils.getString.
     */
    public final AbstractDataChannelSync createProfileProvider(final Application application, final JsonObject jsonObject) throws InvalidConfigurationException
    {
        try
        {
            final String type = JsonUtils.getString(jsonObject, "provider");

            if(TextUtils.isEmpty(type))
            {
                throw new InvalidConfigurationException("Could not determine provider type for defined user profile");
            }

            try
            {
                return this.profileGenerators.get(type).createIdentityProvider(application, type, jsonObject);
            }
            catch(NullPointerException e)
            {
                throw new UnsupportedTypeException("Could not locate a user profile provider generator that supports the provided type: " + type, e);
            }
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException("Could not extract type from user profile provider", e);
        }
    }

    /**
     * Takes the player type directly instead of reading it from JSON; null or empty is rejected
     * before the lookup in playerIntentGenerators.
     */
    public final Intent createVideoPlayerIntent(final String videoPlayerType, final Context context, final VideoDataFetchFactory.PlayableAssetInfo info) throws InvalidConfigurationException
    {
        try
        {
            if(TextUtils.isEmpty(videoPlayerType))
            {
                throw new InvalidConfigurationException("Must provide a valid video player type");
            }

            try
            {
                return this.playerIntentGenerators.get(videoPlayerType).createPlaybackIntent(videoPlayerType, context, info);
            }
            catch(NullPointerException e)
            {
                throw new UnsupportedTypeException("Could not locate a video player intent generator that supports the provided type: " + videoPlayerType, e);
            }
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException("Could not determine video player type", e);
        }
    }
    
    public final WatchHistoryProvider createWatchHistoryProvider(Application application, JsonObject history) throws InvalidConfigurationException
    {
        try
        {
            // JsonUtils.getStringOrDefault is given "Local" as the fallback for the provider
            // member, so that string is the key looked up when the member is absent.
            final String type = JsonUtils.getStringOrDefault(history, "provider", "Local");
    
            if(TextUtils.isEmpty(type))
            {
                // As in createItemRenderer, this is thrown before the inner try, reaches the outer
                // handler and is reported as InvalidConfigurationException.
                throw new NullPointerException("Missing type field (provider)");
            }
            
            try
            {
                return this.watchHistoryGenerators.get(type).createWatchHistoryProvider(application, type, history);
            }
            catch(NullPointerException e)
            {
                throw new UnsupportedTypeException("Could not locate a watch history provider generator that supports the provided watch history provider type: " + type, e);
            }
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException("Could not extract type from watch history provider", e);
        }
    }
    
    /**
     * Checks the lookup result for null instead of catching NullPointerException, so a
     * NullPointerException from inside the factory is not reported as a missing generator; it is
     * wrapped by the outer handler like any RuntimeException.
     */
    public final ScreenEventProvider createAnalyticsProvider(Application application, JsonObject analytics) throws InvalidConfigurationException
    {
        try
        {
            String type = analytics.get("type").getAsString();
            
            if(TextUtils.isEmpty(type))
            {
                throw new InvalidConfigurationException("Could not determine type of analytics provider from configuration");
            }
            
            final AnalyticsProviderFactory p = this.analyticsGenerators.get(type);
            
            if(p == null)
            {
                throw new InvalidConfigurationException("Could not find an analytics provider generator that supports the provided type: " + type);
            }
            
            return p.createAnalyticsProvider(application, type, analytics);
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException("Could not extract type from analytics provider definition", e);
        }
    }
    
    /**
     * Returns null when no parser was registered for the type, so callers must check the result.
     */
    public final BindableParser getBindableParser(final Bindable.BindableType type)
    {
        return bindingGenerators.get(type);
    }
    
    /**
     * Same explicit null check as createAnalyticsProvider; the given AuthenticationProvider is
     * forwarded to the factory alongside the configuration.
     */
    public final AbstractCmsSource createCmsProvider(Application application, JsonObject cms, AuthenticationProvider provider) throws InvalidConfigurationException
    {
        try
        {
            String type = cms.get("type").getAsString();
            
            if(TextUtils.isEmpty(type))
            {
                throw new InvalidConfigurationException("Could not determine type of cms provider from provided configuration");
            }
            
            final CmsProviderFactory p = this.cmsGenerators.get(type);
            
            if(p == null)
            {
                throw new InvalidConfigurationException("Could not find a cms provider generator that supports the provided type: " + type);
            }
            
            return p.createCmsProvider(application, type, cms, provider);
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException("Could not extract type from cms provider definition", e);
        }
    }
    
    /**
     * Same explicit null check as createAnalyticsProvider, over favouritesGenerators.
     */
    public final FavouritesProvider createFavouritesProvider(Application application, JsonObject favouritesConfiguration) throws InvalidConfigurationException
    {
        try
        {
            String type = favouritesConfiguration.get("type").getAsString();
            
            if(TextUtils.isEmpty(type))
            {
                throw new InvalidConfigurationException("Could not determine type of favourites provider from provided configuration");
            }
            
            final FavouritesProviderGenerator p = this.favouritesGenerators.get(type);
            
            if(p == null)
            {
                throw new InvalidConfigurationException("Could not find a favourites provider generator that supports the provided type: " + type);
            }
            
            return p.createFavouritesProvider(application, type, favouritesConfiguration);
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException("Could not extract type from favourites provider definition", e);
        }
    }
    
    /**
     * Declares no checked exceptions yet can throw InvalidConfigurationException: the inner
     * handlers sort the failure and the outer catch rethrows the result through sneakyThrow
     * unchanged.
     */
    public BaseOfflineProvider createOfflineProvider(Context context, JsonObject offlineConfiguration)
    {
        try
        {
            try
            {
                String type = offlineConfiguration.get("type").getAsString();
                
                if(TextUtils.isEmpty(type))
                {
                    throw new InvalidConfigurationException("Could not determine type of offline provider from provided configuration");
                }
                
                final OfflineProviderGenerator p = this.offlineGenerators.get(type);
                
                if(p == null)
                {
                    throw new InvalidConfigurationException("Could not find an offline provider generator that supports the provided type: " + type);
                }
                
                return p.createOfflineProvider(context, type, offlineConfiguration);
            }
            catch(PermissionsNotAvailableException e)
            {
                // Rethrown unchanged so callers see a permissions failure as such rather than as a
                // configuration error; its handler precedes the RuntimeException one, so it is
                // matched first.
                throw e;
            }
            catch(RuntimeException e)
            {
                // Any other RuntimeException, including one from inside the generator, is wrapped
                // with its cause kept.
                throw new InvalidConfigurationException("Could not extract type from offline provider definition", e);
            }
        }
        catch(Throwable t)
        {
            // checked exceptions leave this method undeclared
            throw DelegateManager.<RuntimeException>sneakyThrow(t);
        }
    }
    
    /**
     * Reflects what the permission hooks registered when runInitializers ran; the filter is passed
     * straight to the registry.
     */
    public final List<Pair<Explanation, Set<Permission>>> getUnsatisfiedExplanations(Filter<Permission> permissionFilter)
    {
        return this.explanationRegistry.getUnsatisfiedExplanations(permissionFilter);
    }
    
    /**
     * Erasure makes the cast to T a no-op, so the original throwable, checked or not, is thrown as
     * is while the compiler only sees T, here inferred as RuntimeException.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T
    {
        // Always throws; the RuntimeException return type only lets callers write throw
        // sneakyThrow(t) so the compiler treats the call site as ending the method.
        throw (T) throwable;
    }
}
