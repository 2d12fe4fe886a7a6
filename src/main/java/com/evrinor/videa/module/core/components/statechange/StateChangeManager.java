/*
 * Gathers change events from authentication, offline downloads, watch history, CMS sync handlers,
 * the user-profile channel, favourites, three local tables, the session and two broadcasts, and
 * turns each into dispatchStateChange with a StateType and metadata. Components call bind with
 * string expressions. Each expression is tested against every StateType by matchesExpression, and
 * the component is added to the listener set of each matching type and given a key for unbind.
 * Dispatch posts one pooled DispatchTask per listener to a background thread. register wires the
 * sources once, unregister undoes it, and pendingBindings is the lock for both binding
 * collections. BindingFactory separately chains Binding objects that forward component focus
 * callbacks.
 */
package com.evrinor.videa.module.core.components.statechange;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.cache.Table;
import com.evrinor.videa.module.core.store.booleans.BooleanTable;
import com.evrinor.videa.module.core.cache.media.OfflineCmsAssetTable;
import com.evrinor.videa.module.core.store.uids.UidTable;
import com.evrinor.videa.module.core.cms.sources.SyncHandlerRegistry;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.BaseComponent.ComponentStateListener;
import com.evrinor.videa.module.core.components.statechange.StateChangeListener.StateType;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.LocalStorageBindable;
import com.evrinor.videa.module.core.databinding.SessionBindable;
import com.evrinor.videa.module.core.databinding.SystemBindable;
import com.evrinor.videa.module.core.databinding.UserProfileBindable;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalExpression;
import com.evrinor.videa.module.core.channel.DataChannel;
import com.evrinor.videa.module.core.channel.DataChannel.DataChannelListener;
import com.evrinor.videa.module.core.channel.DataChannelImpl;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.evrinor.videa.module.core.identity.favourites.FavouritesProvider;
import com.evrinor.videa.module.core.identity.sync.AbstractDataChannelSync;
import com.evrinor.videa.module.core.identity.watchhistory.WatchHistoryProvider;
import com.evrinor.videa.module.core.offlinedownloads.BaseOfflineProvider;
import com.evrinor.videa.module.core.offlinedownloads.listeners.StatusListener;
import com.evrinor.videa.module.core.offlinedownloads.listeners.StatusListenerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

/**
 * The five implemented interfaces are served by this class's own methods; table, download,
 * broadcast and profile events arrive through the listener fields further down.
 */
public final class StateChangeManager implements SyncHandlerRegistry.SyncListener,
                                                 SessionBindable.SessionListener,
                                                 AuthenticationProvider.AuthenticationListener,
                                                 FavouritesProvider.FavouritesListener,
                                                 WatchHistoryProvider.WatchHistoryListener
{
    private static final String TAG = Logger.getTag(StateChangeManager.class);

    //=================================================================================================================
    // Construction
    //=================================================================================================================

        @SuppressLint("UseSparseArrays")
        public StateChangeManager()
        {
            // One empty set is added per StateType in ordinal order, so
            // bindingsByType.get(type.ordinal()) is that type's listener set; the list's size
            // never changes after this.
            pendingBindings = new HashMap<>();
            bindingsByType = new ArrayList<>(StateType.values().length);

            for (int i = 0; i < StateType.values().length; ++i)
            {
                bindingsByType.add(new HashSet<StateChangeListener>());
            }
        }

    //=================================================================================================================
    // Data Registration
    //=================================================================================================================

        private final AtomicBoolean initialized = new AtomicBoolean(false);
        /**
         * Starts one above Long.MIN_VALUE because bind returns MIN_VALUE for "nothing bound" and
         * unbind rejects it. It only advances under the pendingBindings lock and is not reset by
         * unregister.
         */
        @SuppressWarnings("CanBeFinal")
        private long nextKey = Long.MIN_VALUE + 1;

        public synchronized void register(Application application)
        {
            // getAndSet lets only the first call do the wiring; a repeat call while registered
            // just logs. A provider that ConfigManager returns as null is skipped here, and
            // unregister performs the same null checks.
            if (!initialized.getAndSet(true))
            {
                final AuthenticationProvider authProvider = ConfigManager.getInstance().getAuthenticationProvider();
                if (authProvider != null)
                {
                    authProvider.addListener(this, new AuthenticationAction.ActionFilter(true));
                }

                final BaseOfflineProvider offlineProvider = ConfigManager.getInstance().getOfflineProvider();
                if (offlineProvider != null)
                {
                    offlineProvider.addListener(downloadListener);
                }

                final WatchHistoryProvider watchHistoryProvider = ConfigManager.getInstance().getWatchHistoryProvider();
                if (watchHistoryProvider != null)
                {
                    watchHistoryProvider.addListener(this);                    
                }
                
                for (SyncHandlerRegistry handler : ConfigManager.getInstance().getCmsAuthProviders())
                {
                    handler.addListener(this);
                }
                
                final AbstractDataChannelSync userProfileSync = ConfigManager.getInstance().getUserProfileProvider();
                if (userProfileSync != null)
                {
                    // Profile events reach profileListener, which only dispatches USER_PROFILE
                    // when the channel detaches.
                    DataChannelImpl.attachWhenReady(userProfileSync, profileListener);
                }

                FavouritesProvider favouritesProvider = ConfigManager.getInstance().getFavouritesProvider();
                if(favouritesProvider!= null)
                {
                    favouritesProvider.addListener(this);
                }
                
                BooleanTable.getInstance().addListener(booleanTableListener);
                
                UidTable.getInstance().addListener(uidTableListener);

                OfflineCmsAssetTable.createTable().addListener(offlineTableListener);
                
                SessionBindable.getInstance().addListener(this);

                // The connectivity receiver goes on the application itself and the network-time
                // receiver on the local broadcast manager; unregister must be given the same
                // application to remove both.
                application.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

                LocalBroadcastManager.getInstance(application).registerReceiver(localReceiver, new IntentFilter(NetworkTimeHelper.ACTION_NETWORK_TIME_CHANGED));
            }
            else
            {
                Logger.error(TAG, "Attempt to initialize the StateChangeManager more than once!");
            }
        }

            public synchronized void unregister(Application application)
            {
                // Unregistering before register, or twice, only logs a warning.
                if (!this.initialized.get())
                {
                    Logger.warn(TAG, "Attempt to release the StateChangeManager when it has not been initialized.");
                }
                else
                {
                    synchronized (this.pendingBindings)
                    {
                        // Bindings are dropped first under the lock, so keys handed out earlier
                        // stop working and unbind returns false for them.
                        this.pendingBindings.clear();
                        for (HashSet<StateChangeListener> set : this.bindingsByType)
                        {
                            set.clear();
                        }
                    }

                    AuthenticationProvider authProvider = ConfigManager.getInstance().getAuthenticationProvider();
                    if (authProvider != null)
                    {
                        authProvider.removeListener(this);
                    }

                    final BaseOfflineProvider offlineProvider = ConfigManager.getInstance().getOfflineProvider();
                    if (offlineProvider != null)
                    {
                        offlineProvider.removeListener(downloadListener);
                    }

                    final WatchHistoryProvider watchHistoryProvider = ConfigManager.getInstance().getWatchHistoryProvider();
                    if (watchHistoryProvider != null)
                    {
                        watchHistoryProvider.removeListener(this);
                    }
                    
                    for (SyncHandlerRegistry handler : ConfigManager.getInstance().getCmsAuthProviders())
                    {
                        handler.removeListener(this);
                    }
                    
                    final AbstractDataChannelSync userProfileSync = ConfigManager.getInstance().getUserProfileProvider();
                    if (userProfileSync != null)
                    {                        
                        userProfileSync.removeListener(profileListener);
                    }

                    FavouritesProvider favouritesProvider = ConfigManager.getInstance().getFavouritesProvider();
                    if(favouritesProvider!= null)
                    {
                        favouritesProvider.removeListener(this);
                    }
                    
                    BooleanTable.getInstance().removeListener(this.booleanTableListener);
                    
                    UidTable.getInstance().removeListener(this.uidTableListener);

                    OfflineCmsAssetTable.createTable().removeListener(offlineTableListener);
                    
                    SessionBindable.getInstance().removeListener(this);

                    application.unregisterReceiver(this.connectivityReceiver);

                    LocalBroadcastManager.getInstance(application).unregisterReceiver(localReceiver);

                    // Cleared last so that register can wire everything again.
                    initialized.set(false);
                }
            }

    //=================================================================================================================
    // Listeners
    //=================================================================================================================

        @Override
        public final void onAction(AuthenticationAction action)
        {
            // Each callback maps to one StateType and passes its event object as metadata.
            this.dispatchStateChange(StateType.AUTHENTICATION, action);
        }

        @Override
        public final void onChanged(SessionBindable.ValueProvider provider)
        {
            this.dispatchStateChange(StateType.SESSION, provider);
        }

        @Override
        public final void onHistoryCleared()
        {
            // No metadata arguments yields an empty array, not null.
            this.dispatchStateChange(StateType.WATCH_HISTORY);
        }

        @Override
        public final void onEntrySaved(WatchHistoryProvider.WatchHistoryEntry entry)
        {
            this.dispatchStateChange(StateType.WATCH_HISTORY, entry);
        }

        @Override
        public final void onEntryDeleted(String key)
        {
            this.dispatchStateChange(StateType.WATCH_HISTORY, key);
        }

        @Override
        public final void onFavouriteAdded(FavouritesProvider.Favourite favourite)
        {
            // Metadata is [favourite, true] for an addition and [favourite, false] for a removal,
            // so listeners can tell the two apart.
            this.dispatchStateChange(StateType.FAVOURITES, favourite, true);
        }

        @Override
        public final void onFavouriteRemoved(FavouritesProvider.Favourite favourite)
        {
            this.dispatchStateChange(StateType.FAVOURITES, favourite, false);
        }

        @Override
        public final void onRefresh()
        {
            // A refresh carries no favourite, so metadata is empty.
            this.dispatchStateChange(StateType.FAVOURITES);
        }

        /**
         * Metadata is [sender, startRow, endRow], with the two rows boxed as Integer; the boolean
         * and uid listeners below follow the same shape.
         */
        private final Table.Listener offlineTableListener = new Table.Listener()
        {
            @Override
            public void onChanged(Table sender, int startRow, int endRow)
            {
                StateChangeManager.this.dispatchStateChange(StateType.OFFLINE_TABLE, sender, startRow, endRow);
            }
        };

        private final Table.Listener booleanTableListener = new Table.Listener()
        {
            @Override
            public void onChanged(Table sender, int startRow, int endRow)
            {
                StateChangeManager.this.dispatchStateChange(StateType.BOOLEAN_TABLE, sender, startRow, endRow);
            }
        };
        
        private final Table.Listener uidTableListener = new Table.Listener()
        {
            @Override
            public void onChanged(Table sender, int startRow, int endRow)
            {
                StateChangeManager.this.dispatchStateChange(StateType.UID_TABLE, sender, startRow, endRow);
            }
        };

        /**
         * Adds, removals and updates all map to OFFLINE_PROVIDER_DOWNLOAD with only the id as
         * metadata, so the metadata alone does not say which of the three happened.
         */
        private final StatusListener downloadListener = new StatusListenerAdapter()
        {
            @Override
            public void onItemRemoved(String id)
            {
                StateChangeManager.this.dispatchStateChange(StateType.OFFLINE_PROVIDER_DOWNLOAD, id);
            }

            @Override
            public void onItemAdded(String id)
            {
                StateChangeManager.this.dispatchStateChange(StateType.OFFLINE_PROVIDER_DOWNLOAD, id);
            }

            @Override
            public void onItemUpdated(String id)
            {
                StateChangeManager.this.dispatchStateChange(StateType.OFFLINE_PROVIDER_DOWNLOAD, id);
            }
        };
        
        private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                // Hops to a background thread before dispatching. The intent's action string is
                // the metadata, which is how SYSTEM listeners tell connectivity changes from
                // network-time changes.
                UiThread.runInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        StateChangeManager.this.dispatchStateChange(
                            StateType.SYSTEM, intent.getAction()
                        );
                    }
                });
            }
        };
        
        private final BroadcastReceiver localReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                UiThread.runInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        StateChangeManager.this.dispatchStateChange(
                            StateType.SYSTEM, intent.getAction()
                        );
                    }
                });
            }
        };

        /**
         * onAttached dispatches nothing; only detaching the profile channel raises USER_PROFILE.
         */
        private final DataChannelListener profileListener = new DataChannelListener()
        {
            @Override
            public final void onAttached(DataChannel channel)
            {
            }

            @Override
            public final void onDetached(DataChannel channel)
            {
                StateChangeManager.this.dispatchStateChange(StateType.USER_PROFILE, channel);
            }
        };

    //=================================================================================================================
    // Registration
    //=================================================================================================================

        private final Map<Long, Pair<StateChangeListener, boolean[]>> pendingBindings;
        /**
         * Holds one listener set per StateType, indexed by ordinal. pendingBindings maps each key
         * to its component and mask so that unbind knows which sets to leave. pendingBindings also
         * serves as the lock for both collections.
         */
        private final ArrayList<HashSet<StateChangeListener>> bindingsByType;

        /**
         * Walks the type's live set under the lock and only queues tasks, so onStateChanged runs
         * later on background threads rather than on the caller's thread. All tasks for one event
         * share the same metadata array.
         */
        private void dispatchStateChange(StateType stateChanged, Object... metadata)
        {
            Logger.debug(TAG, "Received conditional visibility change event: " + stateChanged);

            synchronized (this.pendingBindings)
            {
                // The sets are HashSets, so a component bound to one type through several keys is
                // listed, and called, once per event.
                for (StateChangeListener listener : this.bindingsByType.get(stateChanged.ordinal()))
                {
                    DispatchTask.obtain().prepare(listener, stateChanged, metadata);
                }
            }
        }

        public final long bindExpressions(StateChangeListener component, Collection<ConditionalExpression> expressions)
        {
            // Copies the collection into an array and uses the ConditionalExpression path.
            return this.bind(component, expressions.toArray(new ConditionalExpression[expressions.size()]));
        }

        public final long bind(StateChangeListener component, ConditionalExpression... expressions)
        {
            String[] metadata = new String[expressions.length];
            ConditionalExpression expression;
            for (int i = 0; i < expressions.length; ++i)
            {
                expression = expressions[i];
                // A null expression leaves a null slot, which the String overload skips.
                if (expression != null) { metadata[i] = expression.getExpression(); }
            }

            return this.bind(component, metadata);
        }

        public final long bindStrings(StateChangeListener component, Collection<String> metadata)
        {
            // Copies the collection into an array and uses the String overload.
            return this.bind(component, metadata.toArray(new String[metadata.size()]));
        }

        /**
         * Tests every non-null expression against every StateType, and one expression may match
         * several types. An offline token matches both OFFLINE_TABLE and
         * OFFLINE_PROVIDER_DOWNLOAD, because the two share one test.
         */
        public final long bind(StateChangeListener component, String... expressions)
        {
            StateType.StateMask mask = new StateType.StateMask();
            // A list: the type sets compare by content, so a set of them would keep only one of
            // two equal (for example empty) type sets.
            Collection<HashSet<StateChangeListener>> targets = new ArrayList<>();

            for (String expression : expressions)
            {
                if (expression == null)
                {
                    continue;
                }

                for (StateType type : StateType.values())
                {
                    if (matchesExpression(type, expression))
                    {
                        mask.include(type);
                        targets.add(this.bindingsByType.get(type.ordinal()));
                    }
                }
            }

            // Only return a valid key if the mask is nonzero.

            long key;
            // If every expression is null or none matches, the count is 0, nothing is stored and
            // Long.MIN_VALUE comes back.
            if (mask.countSet() > 0)
            {
                synchronized (this.pendingBindings)
                {
                    // Keys are issued in increasing order from Long.MIN_VALUE + 1.
                    key = this.nextKey++;

                    // Stores the mask's own flag array, which unbind later reads.
                    this.pendingBindings.put(key, new Pair<>(component, mask.getFlags()));

                    // Register against each relevant listener manager.

                    for (Set<StateChangeListener> set : targets)
                    {
                        // targets can hold one set twice when two expressions match the same type;
                        // the second add then changes nothing.
                        set.add(component);
                    }
                }
            }
            else
            {
                key = Long.MIN_VALUE;
            }

            return key;
        }

        /**
         * Unbinds an expression listener from the aggregate. Unbinding
         * an invalid key will guarantee a false return.
         * @param key a key returned by bind
         * @return success
         */
        public final boolean unbind(long key)
        {
            // The reserved key is rejected without taking the lock.
            if (key == Long.MIN_VALUE)
            {
                return false;
            }
            else
            {
                synchronized (this.pendingBindings)
                {
                    // Removing the entry makes a second unbind of the same key return false.
                    Pair<StateChangeListener, boolean[]> metadata = this.pendingBindings.remove(key);
                    if (metadata == null)
                    {
                        return false;
                    }
                    else
                    {
                        for (StateType type : StateType.values())
                        {
                            // The stored flags come from a StateMask and are never null, so
                            // isActiveIn takes the per-slot path here.
                            if (type.isActiveIn(metadata.second))
                            {
                                this.bindingsByType.get(type.ordinal()).remove(metadata.first);
                            }
                        }

                        return true;
                    }
                }
            }
        }

        /**
         * Maps each StateType to a token check from the binding classes. OFFLINE_CMS has no check
         * and never matches. Every current constant has a case, so the default branch only logs
         * for a constant added later without one.
         */
        private boolean matchesExpression(StateType type, String expression)
        {
            boolean matches = false;

            switch (type)
            {
                case AUTHENTICATION:
                    matches = SessionBindable.needsAuthentication(expression);
                    break;

                case USER_PROFILE:
                    matches = UserProfileBindable.isUserProfileToken(expression);
                    break;

                case SESSION:
                    matches = SessionBindable.isSessionToken(expression);
                    break;

                case WATCH_HISTORY:
                    matches = SessionBindable.isWatchHistoryToken(expression);
                    break;

                case SYSTEM:
                    matches = SystemBindable.isSystemToken(expression);
                    break;

                case BOOLEAN_TABLE:
                    matches = LocalStorageBindable.isBooleanToken(expression);
                    break;
                
                case UID_TABLE:
                    matches = LocalStorageBindable.isUidToken(expression);
                    break;

                case OFFLINE_TABLE:
                // The shared test means one offline token subscribes to both local offline-table
                // changes and download status events.
                case OFFLINE_PROVIDER_DOWNLOAD:
                    matches = LocalStorageBindable.isOfflineToken(expression);
                    break;

                case OFFLINE_CMS_DOWNLOAD:
                    // Unlike the other checks, this one goes through the LocalStorageBindable
                    // instance.
                    matches = LocalStorageBindable.getInstance().isCmsToken(expression);
                    break;

                case FAVOURITES:
                    matches = SessionBindable.isFavoritesToken(expression);
                    break;

                case OFFLINE_CMS:
                    break;

                default:
                    Logger.warn(TAG, "Unhandled state change event " + type + " for expression [" + expression + "]");
                    break;
            }

            return matches;
        }

    //=================================================================================================================
    // Dispatching
    //=================================================================================================================

        private static final class DispatchTask implements Runnable
        {
            /**
             * Recycles tasks through a lock-free queue: obtain polls, and run offers the task back
             * when it has finished. The pool grows to the largest number of tasks pending at once
             * and never shrinks.
             */
            private static final Queue<DispatchTask> pool = new ConcurrentLinkedQueue<>();

            //=============================================================================================================
            // Data
            //=============================================================================================================

                private StateChangeListener component = null;
                private StateType type = null;
                private Object[] args = null;

            //=============================================================================================================
            // Registration
            //=============================================================================================================

                private void prepare(StateChangeListener listener, StateType type, Object... args)
                {
                    this.component = listener;
                    this.type = type;
                    this.args = args;

                    // Schedules itself right after filling its fields. A task re-enters the pool
                    // only at the end of run, so it is not handed out again while still queued.
                    UiThread.runInBackground(this);
                }

                @Override
                public final void run()
                {
                    this.component.onStateChanged(type, this.args);

                    // Clearing the fields means a pooled task keeps no reference to a listener or
                    // its metadata.
                    this.component = null;
                    this.type = null;
                    this.args = null;
                    DispatchTask.pool.offer(DispatchTask.this);
                }

            //=============================================================================================================
            // Utilities
            //=============================================================================================================

                private static DispatchTask obtain()
                {
                    DispatchTask task = pool.poll();

                    // An empty pool yields a new task.
                    return (task == null ? new DispatchTask() : task);
                }
        }

    //=================================================================================================================
    // Utility
    //=================================================================================================================

        public static final class BindingFactory
        {
            public static Binding create(BaseComponent component, ComponentStateListener listener, Collection<ConditionalExpression> expressions)
            {
                // Copies the collection into an array and uses the ConditionalExpression overload.
                return BindingFactory.create(component, listener, expressions.toArray(new ConditionalExpression[expressions.size()]));
            }

            public static Binding create(BaseComponent component, ComponentStateListener listener, ConditionalExpression... expressions)
            {
                String[] metadata = new String[expressions.length];
                ConditionalExpression expression;
                for (int i = 0; i < expressions.length; ++i)
                {
                    expression = expressions[i];
                    if (expression != null) { metadata[i] = expression.getExpression(); }
                }

                // Null expressions stay null in metadata and are skipped by the String overload.
                return BindingFactory.create(component, listener, metadata);
            }

            /**
             * Parses each non-null expression, passing the previous result in as the head. The
             * result is the newest link of a chain joined by parent references, or null if no
             * token resolved to a component.
             */
            public static Binding create(BaseComponent component, ComponentStateListener listener, String... expressions)
            {
                Binding binding = null;
                for (String expression : expressions)
                {
                    if (expression != null)
                    {
                        binding = Binding.BindingParser.parse(binding, component, listener, expression);
                    }
                }

                return binding;
            }

            public static void release(Binding binding)
            {
                // create can return null; passing that here throws NullPointerException, so check
                // the result before releasing it.
                binding.release();
            }

            //=============================================================================================================
            // Binding Object
            //=============================================================================================================

                public static final class Binding
                {
                    /**
                     * Points to the link created before this one; release follows it.
                     */
                    private final Binding parent;
                    private final BaseComponent component;
                    private final ComponentStateListener listener;
                    /**
                     * These three flags come from the token alone and decide which of the
                     * observer's callbacks reach listener.
                     */
                    private final boolean watchesValue;
                    private final boolean watchesChildren;
                    private final boolean watchesRelation;
                    private final ComponentStateListener observer;

                    private Binding(BaseComponent component, ComponentStateListener listener, String expression, Binding head)
                    {
                        this.parent = head;
                        this.component = component;
                        this.listener = listener;
                        this.watchesValue = DataBinder.ComponentStateBindable.isFocusedToken(expression);
                        this.watchesChildren = DataBinder.ComponentStateBindable.isChildFocusedToken(expression);
                        this.watchesRelation = DataBinder.ComponentStateBindable.isParentFocusedToken(expression);

                        // For example, a token that is only a child-focused token sets
                        // watchesChildren alone, so the observer forwards onChildStateChanged and
                        // drops the other two callbacks.
                        if (this.watchesValue || this.watchesChildren || this.watchesRelation)
                        {
                            // Attach an observer to the component since it appears
                            // our expression has to watch it somehow.

                            this.component.addStateListener(this.observer = new ComponentStateListener()
                            {
                                @Override
                                public final void onStateChanged(BaseComponent component, boolean droppedList)
                                {
                                    if (Binding.this.watchesValue)
                                    {
                                        Binding.this.listener.onStateChanged(component, droppedList);
                                    }
                                }

                                @Override
                                public final void onChildStateChanged(BaseComponent component, BaseComponent child, boolean added)
                                {
                                    if (Binding.this.watchesChildren)
                                    {
                                        Binding.this.listener.onChildStateChanged(component, child, added);
                                    }
                                }

                                @Override
                                public final void onFocusedChildChanged(BaseComponent component, BaseComponent node, boolean parent)
                                {
                                    if (Binding.this.watchesRelation)
                                    {
                                        Binding.this.listener.onFocusedChildChanged(component, node, parent);
                                    }
                                }
                            });
                        }
                        else
                        {
                            // A link that watches nothing attaches no observer but still sits in
                            // the chain.
                            this.observer = null;
                        }
                    }

                    /**
                     * Removes this link's observer from its target, then recurses into the parent,
                     * so releasing the newest link frees the whole chain; recursion depth equals
                     * chain length.
                     */
                    private void release()
                    {
                        if (this.observer != null)
                        {
                            this.component.removeStateListener(this.observer);
                        }

                        if (this.parent != null)
                        {
                            this.parent.release();
                        }
                    }

                    private static final class BindingParser
                    {
                        private static Binding parse(Binding binding, BaseComponent component, ComponentStateListener listener, String expression)
                        {
                            // A Pattern class is completely immutable, so it can be stored as a constant by the ComponentStateBindable and reused here.

                            Matcher matcher = DataBinder.ComponentStateBindable.COMPONENT_PATTERN.matcher(expression);

                            // Each component token found in the expression is resolved relative to
                            // the given component, so one expression with two tokens can add two
                            // links.
                            while (matcher.find())
                            {
                                String token = matcher.group();
                                BaseComponent target = DataBinder.ComponentStateBindable.resolveParent(component, token);

                                // A token that resolves to no component adds no link.
                                if (target != null)
                                {
                                    // The new link's parent is the current head, so the last token
                                    // found becomes the new head.
                                    binding = new Binding(target, listener, token, binding);
                                }
                            }

                            return binding;
                        }
                    }
                }
        }
}
