/*
 * Builds an abstract container component whose child components come from a ContainerSource,
 * either a configured collection with an item renderer or selector, or a fixed "items" array. The
 * constructor parses the JSON configuration; buildView then starts the first load, with the
 * container as both render callback and refresh listener. The source answers through onSuccess or
 * onError, which fill the layout or show the empty renderer in an error layout. Reloads come
 * through refresh() from dependent-variable changes, a one-shot refresh timer, or callers, and
 * each reload goes through replaceItemRenderer. Subclasses supply the layout work and the list of
 * child components; ContainerStyle adds clipping flags and a background made of a color, an image,
 * or both.
 */
package com.evrinor.videa.module.core.components.containers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.async.Throttler;
import com.evrinor.holder.ValueHolder;
import com.evrinor.videa.module.core.background.Background;
import com.evrinor.videa.module.core.background.BackgroundFactory;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.actions.Action;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource;
import com.evrinor.videa.module.core.components.containers.sources.FieldFilter;
import com.evrinor.videa.module.core.components.containers.sources.IndexRange;
import com.evrinor.videa.module.core.components.containers.sources.JsonComponentFactory;
import com.evrinor.videa.module.core.components.containers.sources.SelectorContainer;
import com.evrinor.videa.module.core.components.statechange.StateChangeListener;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.delegation.ItemRendererFactory;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ItemContainer extends BaseComponent implements ContainerSource.RenderCallback, ContainerSource.Refreshable {
    /**
     * Set when refresh() arrives while getState() is 2; setActive(true) consumes it once and
     * redraws, so any number of deferred refreshes collapse into one.
     */
    private final AtomicBoolean dirtyRender = new AtomicBoolean(false);
    /**
     * Read only in buildView, so setRenderEnabled(false) before the view is built stops the
     * initial load; refresh() does not check it.
     */
    private final AtomicBoolean renderEnabled = new AtomicBoolean(true);

    /**
     * Holds the id returned by the state change manager in buildView; onDestroy takes it with
     * getAndSet(null), so it is unregistered at most once.
     */
    private final ValueHolder<Long> pendingTimerId = new ValueHolder<>(null);

    /**
     * Parsed once from the "scroll" key and passed to the layout in buildView as its integer
     * value.
     */
    private final ScrollingMode scrollingMode;

    /**
     * Asked first in refresh(); when its refresh() returns true the container skips rebuilding its
     * own items.
     */
    private ContainerSource.Refreshable containerListener;

    /**
     * Optional component from "emptyRenderer", shown inside errorLayout by setErrorVisible(true)
     * and destroyed again when hidden or when the container is destroyed.
     */
    private final BaseComponent emptyRenderer;

    /**
     * Created only in buildView and only when the build is deferred; while it is null,
     * setErrorVisible can only log.
     */
    private FrameLayout errorLayout;

    /**
     * True while the empty renderer's view sits in errorLayout; getAndSet keeps that view from
     * being added twice or destroyed twice.
     */
    private final AtomicBoolean errorShown = new AtomicBoolean(false);
    /**
     * Starts true; setAttached(false) makes applyStyle skip bindContent.
     */
    private boolean attachEnabled;

    /**
     * Guarded by synchronized(this) in the methods that swap or load it; null when the JSON has
     * neither "collection" nor "items".
     */
    @Nullable
    private ContainerSource itemCollection;

    /**
     * String entries of "dependentVariables" in order; null when the key is absent, and possibly
     * empty when no entry was a string.
     */
    private final String[] dependentVariables;
    /**
     * Created exactly when dependentVariables is non-null, and rescheduled from handleEvents.
     */
    private final Throttler dependencyWatcher;

    /**
     * Bindable from the last replaceItemRenderer call; refresh() reuses it in preference to
     * getBindable(), and onDestroy clears it.
     */
    @Nullable
    private Bindable itemBindable;

    /**
     * Zero disables the timer; otherwise at least 5000 ms, as set at the end of the constructor.
     */
    private final long refreshIntervalMs;
    /**
     * Created by the constructor for a positive interval, cancelled and nulled by onDestroy, and
     * recreated in onSuccess if it is null.
     */
    private Timer refreshTimer;
    /**
     * The one pending one-shot task; kept so replaceItemRenderer and onDestroy can cancel it
     * before a new schedule.
     */
    private TimerTask refreshTask;

    /**
     * Every RuntimeException thrown while parsing, including the IllegalStateException for a null
     * items array, leaves as an InvalidConfigurationException.
     */
    protected ItemContainer(@NonNull JsonObject containerJSON, @Nullable BaseComponent parent) throws InvalidConfigurationException {
        super(containerJSON, parent);

        long refreshInterval = 0L;

        try {
            JsonArray dependentVariablesArray = JsonUtils.getArray(containerJSON, "dependentVariables");

            if(dependentVariablesArray != null) {
                ArrayList<String> af = new ArrayList<>(dependentVariablesArray.size());

                // Non-string entries are logged and skipped, so ["a", 3, "b"] gives
                // dependentVariables of length 2 and the watcher's arrays match that length.
                for(JsonElement e : dependentVariablesArray) {
                    if(e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                        af.add(e.getAsString());
                    } else {
                        Logger.error(tag, "Could not dependent variable field to string: " + e);
                    }
                }

                dependentVariables = af.toArray(new String[af.size()]);

                dependencyWatcher = new Throttler(
                    new Executor() {
                        @Override
                        public void execute(@NonNull Runnable command) {
                            // the command is run through the container
                            postToMain(command);
                        }
                    },
                    new Runnable() {
                        // Created once per watcher and reused, so every detected change posts the
                        // same runnable, which calls onRefreshTick.
                        private final Runnable refreshRunnable = new Runnable() {
                            @Override
                            public void run() {
                                onRefreshTick();
                            }
                        };

                        private boolean firstRun = true;
                        // Starts all null. Each run resolves every variable against the current
                        // bindable and compares the whole array, not single entries.
                        private final String[] lastValues = new String[dependentVariables.length];

                        @Override
                        public void run() {
                            DataBinder b = new DataBinder.Builder()
                                .withComponent(ItemContainer.this)
                                .withContext(getBindable())
                                .build();

                            String[] newValues = new String[lastValues.length];

                            for(int i = 0; i < lastValues.length; i++) {
                                newValues[i] = b.resolve(dependentVariables[i]);
                            }

                            // The first difference only records the values, so setting up the
                            // watcher does not trigger a refresh. Example: [null,null] then
                            // ["a","b"] is recorded silently; a later ["a","c"] posts a refresh.
                            // If every variable still resolves to null, firstRun stays set until
                            // the values first change.
                            if(!Arrays.equals(lastValues, newValues)) {
                                if(!firstRun) {
                                    Logger.debug(tag, "Dependent variables changed: Old=" + Arrays.toString(lastValues) + "; New=" + Arrays.toString(newValues));

                                    postToMain(refreshRunnable);
                                } else {
                                    firstRun = false;
                                }

                                // Copying in place keeps lastValues final, and the next run
                                // compares against the newest values.
                                System.arraycopy(newValues, 0, lastValues, 0, newValues.length);
                            }
                        }
                    },
                    500, TimeUnit.MILLISECONDS
                );

                // Starts a first run right away, which normally records the baseline values.
                dependencyWatcher.scheduleIfIdle();
            } else {
                dependentVariables = null;
                dependencyWatcher = null;
            }

            // An unknown or missing label gives NONE.
            scrollingMode = ScrollingMode.fromLabel(JsonUtils.getString(containerJSON, "scroll"));

            if(containerJSON.has("emptyRenderer")) {
                emptyRenderer = DelegateManager.getInstance().createComponent(containerJSON.getAsJsonObject("emptyRenderer"), this);
            } else {
                emptyRenderer = null;
            }

            ContainerSource.ComponentFactory factory;

            // When both "collection" and "items" are present, "collection" wins and "items" is
            // ignored.
            if(containerJSON.has("collection")) {
                // we are using an external collection source; an item renderer or an item renderer selector is required
                JsonObject collectionSourceJSON = JsonUtils.getObject(containerJSON, "collection");

                if(collectionSourceJSON != null) {
                    JsonObject itemRenderer = JsonUtils.getObject(containerJSON, "itemRenderer");
                    JsonObject itemRendererSelector = JsonUtils.getObject(containerJSON, "itemRendererSelector");

                    // "itemRenderer" is checked first; "itemRendererSelector" is used only when it
                    // is absent.
                    if(itemRenderer != null) {
                        factory = new JsonComponentFactory(itemRenderer);
                    } else if(itemRendererSelector != null) {
                        factory = new SelectorContainer(itemRendererSelector);
                    } else {
                        throw new InvalidConfigurationException("Missing required keys for collection item renderer: itemRenderer OR itemRendererSelector must be defined");
                    }

                    // Left at 0 when the collection has no "refreshInterval", which disables the
                    // timer below.
                    refreshInterval = JsonUtils.getLongOrDefault(collectionSourceJSON, "refreshInterval", refreshInterval);

                    // now construct the filter and range if they exist
                    FieldFilter filter = null;
                    JsonObject filterJSON = JsonUtils.getObject(collectionSourceJSON, "filter");

                    if(filterJSON != null) {
                        filter = new FieldFilter(filterJSON);
                    }

                    IndexRange range = null;
                    JsonObject rangeJSON = JsonUtils.getObject(collectionSourceJSON, "range");

                    if(rangeJSON != null) {
                        range = new IndexRange(rangeJSON);
                    }

                    // Filter and range stay null when their JSON objects are missing and are
                    // passed on as null.
                    itemCollection = DelegateManager.getInstance().createItemRenderer(factory, collectionSourceJSON, filter, range, this);
                } else {
                    throw new InvalidConfigurationException("Missing required keys for collection: collection must be defined");
                }
            } else if(containerJSON.has("items")) {
                // we're using an array of item renderers, so we'll create an array-based item renderer to handle this
                JsonArray children = JsonUtils.getArray(containerJSON, "items");

                if(children == null) {
                    throw new IllegalStateException("Items array cannot be null");
                }

                // A fixed array of renderer definitions becomes a renderer group; these containers
                // never get a refresh timer, because only a collection sets refreshInterval.
                itemCollection = ItemRendererFactory.createRendererGroup(children, this);
            } else {
                Logger.warn(tag, "No item renderer could inferred for this container");

                // With neither key, itemCollection stays null and rendering is disabled.
                // buildView then treats the container as deferred and never loads anything.
                renderEnabled.set(false);
            }
        } catch(RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }

        // Positive intervals are raised to at least 5000 ms, so 2000 becomes 5000 and 30000 stays
        // 30000. Zero or negative means no Timer and an interval of 0.
        if(refreshInterval > 0) {
            refreshIntervalMs = Math.max(5000, refreshInterval);
            refreshTimer = new Timer();
        } else {
            refreshIntervalMs = 0;
            refreshTimer = null;
        }

        attachEnabled = true;

        // register our variable container
        setProperty("count", new PropertySupplier() {
            @Override
            public Object getValue() {
                List<BaseComponent> children = nextInstanceId();
                return children != null ? children.size() : 0;
            }
        });
    }

    /**
     * Passing null removes the listener, so refresh() falls through to rebuilding the items.
     */
    public final void setListener(@Nullable ContainerSource.Refreshable listener) {
        containerListener = listener;
    }

    public final void setRenderEnabled(boolean enabled) {
        renderEnabled.set(enabled);
    }

    public final synchronized ContainerSource getItemCollection() {
        return itemCollection;
    }

    /**
     * Updates super first, then every child and the empty renderer, and only then consumes the
     * dirty flag. A deactivation never consumes it, and the redraw runs once however many
     * refreshes were deferred.
     */
    @Override
    public void setActive(boolean newState) {
        super.setActive(newState);

        List<BaseComponent> children = nextInstanceId();

        if(children != null) {
            for(BaseComponent c : children) {
                c.setActive(newState);
            }
        }

        if(emptyRenderer != null) {
            emptyRenderer.setActive(newState);
        }

        if(newState && dirtyRender.getAndSet(false)) {
            Logger.debug(tag, "Moving into active state with dirty render flag; consuming flag and requesting a redraw");

            refresh();
        }
    }

    /**
     * Children receive this container as the parent, while onParentStateChanged forwards the
     * original parent unchanged.
     */
    @Override
    protected void onStateChanged(boolean isTop) {
        super.onStateChanged(isTop);

        List<BaseComponent> children = nextInstanceId();

        if(children != null) {
            for(BaseComponent c : children) {
                c.onParentStateChanged(this, isTop);
            }
        }
    }

    @Override
    public void onParentStateChanged(@NonNull BaseComponent parent, boolean isParentTop) {
        super.onParentStateChanged(parent, isParentTop);

        List<BaseComponent> children = nextInstanceId();

        if(children != null) {
            for(BaseComponent c : children) {
                c.onParentStateChanged(parent, isParentTop);
            }
        }
    }

    protected abstract void onRenderLayout(@NonNull Context context, @NonNull ContentStateLayout targetLayout, @Nullable Bindable forBindable);

    /**
     * Final so every subclass goes through the same order: subclass layout first, then the initial
     * state, error view, scrolling, variable binding, and finally the load.
     */
    @Override
    protected final void buildView(@NonNull Context context, @NonNull ContentStateLayout targetContainer, @Nullable Bindable forBindable) {
        onRenderLayout(context, targetContainer, forBindable);

        boolean deferred;

        synchronized(this) {
            // A missing collection counts as deferred, so a container configured with neither key
            // stays in state 1.
            deferred = itemCollection == null || itemCollection.isDeferred();
        }

        // state 1 while deferred, otherwise state 0
        targetContainer.setState(deferred ? 1 : 0);

        if(deferred) {
            // register an error layout
            FrameLayout errorLayout = new FrameLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            );

            params.gravity = Gravity.CENTER;

            errorLayout.setLayoutParams(params);
            errorLayout.setVisibility(View.GONE);

            this.errorLayout = errorLayout;

            targetContainer.setErrorView(errorLayout);
        }

        targetContainer.setScrollingBehaviour(scrollingMode.getValue());

        if(dependentVariables != null && dependentVariables.length > 0) {
            // The returned id is kept so onDestroy can unbind it; an empty variable list skips the
            // binding.
            pendingTimerId.set(ConfigManager.getInstance().getStateChangeManager().bind(this, dependentVariables));
        }

        synchronized(this) {
            // The refresh listener is registered before load so a refresh raised during loading
            // reaches this container.
            if(renderEnabled.get() && itemCollection != null) {
                // listen for refreshes and start loading the collection
                itemCollection.setRefreshListener(this);
                itemCollection.load(this, this);
            }
        }
    }

    /**
     * Each batch of state events reschedules the dependency watcher, which then compares the
     * resolved values again.
     */
    @Override
    protected void handleEvents(@NonNull List<Pair<StateChangeListener.StateType, Object[]>> data) {
        super.handleEvents(data);

        if(dependencyWatcher != null) {
            // ensure that our watcher is active
            dependencyWatcher.scheduleIfIdle();
        }
    }

    /**
     * Called by onSuccess before it checks the result, so old children are gone even when the new
     * list is empty.
     */
    protected abstract void clearLayout(@NonNull ContentStateLayout targetContainer);

    /**
     * Called last in a non-empty onSuccess, after the children were activated and focus was
     * synced; an exception here moves the container to the error state.
     */
    protected abstract void populateLayout(@NonNull ContentStateLayout targetContainer, @Nullable Bindable forBindable, @NonNull List<Pair<BaseComponent, Bindable>> childItems) throws InvalidConfigurationException;

    @Override
    protected void applyStyle(@NonNull View target, @Nullable ComponentStyle style) {
        super.applyStyle(target, style);

        if(style instanceof ContainerStyle && target instanceof ContentStateLayout) {
            ContainerStyle containerStyle = (ContainerStyle) style;
            ContentStateLayout layout = (ContentStateLayout) target;

            // setAttached(false) skips only bindContent; the clip flags below are always
            // applied.
            if(attachEnabled) {
                layout.bindContent(this, containerStyle);
            }

            layout.setClipToPadding(containerStyle.isClipToPadding());
            layout.setClipChildren(containerStyle.isClipChildren());
        }
    }

    /**
     * Showing builds the empty renderer's view at full size inside errorLayout at most once;
     * hiding destroys that renderer and empties the layout, so the next show builds a fresh view.
     * Without an empty renderer, hiding does nothing and showing only logs a warning.
     */
    private void setErrorVisible(boolean visible) {
        if(emptyRenderer != null) {
            if(errorLayout != null) {
                errorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

                if(visible) {
                    if(!errorShown.getAndSet(true)) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        );

                        View componentView = emptyRenderer.createView(errorLayout.getContext(), getBindable(), params);

                        errorLayout.addView(componentView);
                    } else {
                        Logger.warn(tag, "Error component is already visible");
                    }
                } else {
                    if(errorShown.getAndSet(false)) {
                        emptyRenderer.onDestroy(errorLayout.getContext());

                        errorLayout.removeAllViews();
                    }
                }
            } else {
                Logger.error(tag, "Could not set error component visibility; the error container is null!");
            }
        } else if(visible) {
            Logger.warn(tag, "Error view requested in a container that has no error component defined");
        }
    }

    @Override
    protected final boolean isFilledFromStyle() {
        return false;
    }

    /**
     * Takes apart what buildView and onSuccess set up: collection loading, the shown empty
     * renderer, the timer and its task, and the state-change binding.
     */
    @Override
    public void onDestroy(@NonNull Context context) {
        super.onDestroy(context);

        if(itemCollection != null) {
            itemCollection.clearRefreshListener();
            itemCollection.cancel();
        }

        // The flag is reset first, so a later setErrorVisible(false) cannot destroy the empty
        // renderer a second time.
        if(errorShown.getAndSet(false) && emptyRenderer != null) {
            emptyRenderer.onDestroy(context);
        }

        // Cancels the pending refresh task and stops the timer's thread.
        if(refreshTimer != null) {
            if(refreshTask != null) {
                refreshTask.cancel();
                refreshTask = null;
            }

            refreshTimer.cancel();
            refreshTimer = null;
        }

        // getAndSet(null) makes a second onDestroy skip the unbind.
        Long pendingTimer = pendingTimerId.getAndSet(null);

        if(pendingTimer != null) {
            ConfigManager.getInstance().getStateChangeManager().unbind(pendingTimer);
        }

        itemBindable = null;

        errorLayout = null;
    }

    /**
     * Entry point used by the dependency watcher; it only forwards to refresh().
     */
    public void onRefreshTick() {
        refresh();
    }

    /**
     * The branches are tried in order: no view, deferral while inactive, the external listener,
     * then a full reload. It returns false when there is no view, or when there is neither a
     * listener that handled it nor a collection.
     */
    @Override
    public final synchronized boolean refresh() {
        boolean refreshed = false;

        if(!isCreated()) {
            Logger.warn(
                    tag,
                    "Received a dirty renderer callback while the component has not view"
            );

            return refreshed;
        }

        // With shouldRefreshWhileInactive() overridden to false, this branch is never taken and
        // the reload runs even while getState() is 2.
        if(shouldRefreshWhileInactive() && getState() == 2) {
            Logger.debug(
                    tag,
                    "Received a dirty renderer callback while inactive; waiting until we become active to redraw"
            );

            dirtyRender.set(true);
            refreshed = true;
        } else if(containerListener != null && containerListener.refresh()) {
            refreshed = true;
        } else if(itemCollection != null) {
            // rebuild the container's views from scratch
            itemCollection.clearRefreshListener();
            itemCollection.cancel();

            // Reloads the same collection with the bindable from the last replacement, or the
            // component's own bindable if none was given.
            replaceItemRenderer(itemCollection, itemBindable != null ? itemBindable : getBindable());

            refreshed = true;
        }

        return refreshed;
    }

    /**
     * When the search from this node finds nothing, unvisited children are appended to
     * foundComponents and null is returned. The caller's loop then visits them, which gives a
     * breadth-first walk over the tree.
     */
    @Nullable
    @Override
    protected BaseComponent findComponentNode(@NonNull String identifier, @NonNull LinkedList<BaseComponent> foundComponents, @NonNull Set<BaseComponent> visited) {
        BaseComponent rootSearch = super.findComponentNode(identifier, foundComponents, visited);

        if(rootSearch == null) {
            // we couldn't find the component as a child of ourselves; queue our unvisited subcomponents for the search
            List<BaseComponent> children = nextInstanceId();

            if(children != null) {
                for(BaseComponent c : children) {
                    if(!visited.contains(c)) {
                        foundComponents.add(c);
                    }
                }
            }

            return null;
        } else {
            return rootSearch;
        }
    }

    /**
     * Every traversal here uses this list: activation, state propagation, searches, action
     * collection and the "count" property. A null result is treated as no children.
     */
    protected abstract List<BaseComponent> nextInstanceId();

    public final void setAttached(boolean attach) {
        attachEnabled = attach;
    }

    /**
     * Subclasses return false to skip the deferral and reload even while getState() is 2.
     */
    protected boolean shouldRefreshWhileInactive() {
        return true;
    }

    /**
     * Swaps the collection and bindable under the lock, then sets the layout to state 1 and starts
     * loading with newBindable. Without a content view the swap still happens but nothing loads.
     */
    public final void replaceItemRenderer(@NonNull ContainerSource collectionSource, @Nullable Bindable newBindable) {
        synchronized(this) {
            itemBindable = newBindable;

            // The pending timer task is cancelled, so only the task scheduled by the next
            // onSuccess stays active.
            if(refreshTimer != null && refreshTask != null) {
                refreshTask.cancel();
                refreshTask = null;
            }

            // Only a different instance is detached and cancelled; the same instance is kept and
            // reloaded below.
            if(itemCollection != null && itemCollection != collectionSource) {
                itemCollection.clearRefreshListener();
                itemCollection.cancel();
            }

            itemCollection = collectionSource;
        }

        ContentStateLayout container = (ContentStateLayout) getContentView();

        if(container != null) {
            container.setState(1);

            synchronized(this) {
                if(itemCollection != null) {
                    if(itemCollection.isDeferred()) {
                        container.setState(1);
                    }

                    itemCollection.setRefreshListener(this);
                    // Unlike buildView, loading passes the stored bindable, which may be null.
                    itemCollection.loadWithBindable(this, itemBindable, this);
                } else {
                    Logger.warn(tag, "No item renderer is defined for this container; the container may be empty");
                }
            }
        } else {
            Logger.error(tag, "Failed to replace item renderer: the target container view is null!");
        }
    }

    @Override
    protected BaseComponent.ComponentStyle createStyle(@NonNull JsonObject allStyles) throws InvalidConfigurationException {
        return new ContainerStyle(allStyles);
    }

    /**
     * Runs on each completed load. It clears the layout and, for a non-empty result, activates the
     * children, syncs focus, hides the error view and fills the layout. It then schedules the next
     * timer refresh and reports the count. Any exception, including a destroyed layout, is logged
     * and sent to onError.
     */
    @Override
    public final void onSuccess(@NonNull List<Pair<BaseComponent, Bindable>> bindings) {
        try {
            synchronized(this) {
                if(itemCollection != null) {
                    String message = "Rendering of " + itemCollection.toString() + " completed with " + bindings.size() + " items.";

                    // Deferred loads log at debug level, others only at verbose.
                    if(itemCollection.isDeferred()) {
                        Logger.debug(tag, message);
                    } else {
                        Logger.verbose(tag, message);
                    }
                }
            }

            ContentStateLayout container = (ContentStateLayout) getContentView();

            if(container != null) {
                // clear out the layout before all else
                clearLayout(container);

                // now check to see if we have items in the array; if not, treat this as an error and fail over to the
                // error layout
                if(bindings.size() == 0) {
                    onError(new Exception("No items could be rendered"));
                } else {
                    container.setState(0);

                    for(Pair<BaseComponent, Bindable> p : bindings) {
                        p.first.refreshActive();
                    }

                    // go ahead and sync focus state now
                    BaseComponent activeChild = getFocusedChild();

                    // Every new child is told that the focused child is on top, so focus state
                    // matches the state before the reload.
                    if(activeChild != null) {
                        for(Pair<BaseComponent, Bindable> p : bindings) {
                            p.first.onParentStateChanged(activeChild, true);
                        }
                    }

                    setErrorVisible(false);

                    populateLayout(container, getBindable(), bindings);
                }

                // whether we succeeded to complete rendering or not, we'll start a new timer
                if(refreshIntervalMs > 0) {
                    // A container built again after onDestroy starts a new timer thread.
                    if(refreshTimer == null) {
                        refreshTimer = new Timer();
                    }
                    // The assignment keeps the task so replaceItemRenderer and onDestroy can
                    // cancel it.
                    refreshTimer.schedule(refreshTask = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's own thread, so refresh() is posted to
                            // the main thread instead of being called here.
                            postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.debug(tag, "Container refresh timer hit; marking container's renderer as dirty");
                                    refresh();
                                }
                            });
                        }
                    }, refreshIntervalMs);
                }

                notifyStateChange("count", bindings.size());
            } else {
                throw new NullPointerException("Layout has been destroyed");
            }
        } catch(Exception e) {
            Logger.warn(tag, "Failed to properly render components", e);

            onError(e);
        }
    }

    /**
     * Sets the layout to state 2 when a view exists and shows the empty renderer; the error itself
     * is not used.
     */
    @Override
    public final void onError(Throwable error) {
        ContentStateLayout container = (ContentStateLayout) getContentView();

        if(container != null) {
            container.setState(2);
        }

        setErrorVisible(true);
    }

    @Nullable
    @Override
    public <T extends Action> Set<Pair<BaseComponent, T>> collectComponents(@NonNull Class<T> actionType, @NonNull Set<Pair<BaseComponent, T>> components) {
        super.collectComponents(actionType, components);

        List<BaseComponent> children = nextInstanceId();

        if(children != null) {
            for(BaseComponent c : children) {
                c.collectComponents(actionType, components);
            }
        }

        return components;
    }

    /**
     * Gets the first component, this container or one of its children, that encapsulates the specified action type.
     *
     * @param actionType The action class
     * @see #collectComponents(Class, Set)
     */
    @CallSuper
    @Nullable
    @Override
    public <T extends Action> Pair<BaseComponent, T> findFirstComponent(@NonNull Class<T> actionType) {
        Pair<BaseComponent,T> foundPair = super.findFirstComponent(actionType);

        // The container is checked before its children, and children are checked in list order, so
        // a match on the container wins over any child.
        if(foundPair == null) {
            List<BaseComponent> children = nextInstanceId();

            if(children != null) {
                for(BaseComponent c : children) {
                    foundPair = c.findFirstComponent(actionType);

                    if(foundPair != null) {
                        // we've found a component that encapsulates the specified action type; bail before we search any more
                        break;
                    }
                }
            }
        }

        return foundPair;
    }

    /**
     * Maps the "scroll" label to the integer given to setScrollingBehaviour.
     */
    protected enum ScrollingMode {
        HORIZONTAL("horizontal", 1),
        VERTICAL("vertical", 2),
        NONE("none", 0);

        private final String label;

        final int value;

        ScrollingMode(String label, int value) {
            this.label = label;
            this.value = value;
        }

        /**
         * Matching is exact and case-sensitive: "vertical" gives VERTICAL (2), while "Vertical",
         * an unknown label or null gives NONE (0).
         */
        public static ScrollingMode fromLabel(@Nullable String label) {
            if(label != null) {
                for(ScrollingMode m : values()) {
                    if(m.label.equals(label)) {
                        return m;
                    }
                }
            }

            // default to no scrolling
            return NONE;
        }

        public final int getValue() {
            return value;
        }
    }

    /**
     * Style parsed from the container's style JSON. It adds two clipping flags, both true by
     * default, and a background color and image that applyBackground combines.
     */
    public static class ContainerStyle extends ComponentStyle {
        private static final String logTag = Logger.getTag(ContainerStyle.class);

        private final String backgroundImage;

        private final Drawable backgroundColor;

        private final boolean clipToPadding;
        private final boolean clipChildren;

        protected ContainerStyle(@NonNull JsonObject json) throws InvalidConfigurationException {
            super(json);

            clipToPadding = JsonUtils.getBooleanOrDefault(json, "clipToPadding", true);
            clipChildren = JsonUtils.getBooleanOrDefault(json, "clipChildren", true);

            try {
                // The image is a string under "value" inside the "backgroundImage" object. It is
                // resolved through the DataBinder only when applyBackground runs, so it may depend
                // on bound data.
                backgroundImage = JsonUtils.getString(JsonUtils.getObject(json, "backgroundImage"), "value");
                Background b = BackgroundFactory.fromJson(JsonUtils.getObject(json, "backgroundColor"));

                // The color is turned into a Drawable once here and shared by every
                // applyBackground call.
                backgroundColor = b != null ? b.getDrawable() : null;
            } catch(RuntimeException e) {
                throw new InvalidConfigurationException("Failed to parse container style", e);
            }
        }

        public final boolean isClipToPadding() {
            return clipToPadding;
        }

        public boolean isClipChildren() {
            return clipChildren;
        }

        /**
         * With an image and a color, the color is applied at once and replaced by a layered
         * drawable when the bitmap arrives. With only an image, nothing is applied until the
         * bitmap loads. With no resolved image, the color is applied, and it may be null.
         */
        public final void applyBackground(final @NonNull Context context, final @NonNull DrawableSink target, final @NonNull DataBinder binder) {
            String resolved = null;

            if(backgroundImage != null) {
                resolved = binder.resolve(backgroundImage);
            }

            // A backgroundImage that resolves to null falls through to the color-only branch.
            if(resolved != null && backgroundColor != null) {
                Logger.verbose(logTag, "Background contains an image and a color to draw: [" + resolved + ", " + backgroundColor + "]");

                // set the background color now
                target.applyDrawable(backgroundColor);

                // resolved is assigned twice, so it is copied into a final local before the
                // anonymous error listener can use it.
                final String capturedValue = resolved;
                com.evrinor.videa.module.core.helpers.ImageLoader.loadBitmap(
                    context,
                    resolved,
                    new com.evrinor.videa.module.core.helpers.ImageLoader.BitmapCallback() {
                        @Override
                        public void onBitmapReady(@NonNull Bitmap bitmap, @Nullable com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                            // LayerDrawable draws its first layer at the bottom, so the color
                            // stays visible behind the bitmap.
                            target.applyDrawable(new LayerDrawable(new Drawable[]{backgroundColor, new BitmapDrawable(bitmap)}));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // we failed to load the image; log it and keep the color
                            Logger.warn(logTag, "Failed to load image for layered screen background (" + capturedValue + "); only color will be used", error);
                        }
                    }
                );
            } else if(resolved != null) {
                Logger.verbose(logTag, "Background contains an image to draw: [" + resolved + "]");

                final String capturedValue = resolved;
                com.evrinor.videa.module.core.helpers.ImageLoader.loadBitmap(
                    context,
                    resolved,
                    new com.evrinor.videa.module.core.helpers.ImageLoader.BitmapCallback() {
                        @Override
                        public void onBitmapReady(@NonNull Bitmap bitmap, @Nullable com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                                target.applyDrawable(new BitmapDrawable(bitmap));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // we failed to load the image; log it and proceed
                            Logger.warn(logTag, "Failed to load image for screen background (" + capturedValue + "); color will be system dependent", error);
                        }
                    }
                );
            } else {
                Logger.verbose(logTag, "Background contains a color to draw: [" + backgroundColor + "]");

                target.applyDrawable(backgroundColor);
            }
        }

        /**
         * Receives each background chosen by applyBackground, possibly more than once for a single
         * call when an image loads later, and possibly null.
         */
        public interface DrawableSink {
            void applyDrawable(@Nullable Drawable background);
        }
    }
}
