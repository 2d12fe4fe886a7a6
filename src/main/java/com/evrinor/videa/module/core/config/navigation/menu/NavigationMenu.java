/*
 * Holds a priority-sorted list of menu items and works out which ones are visible by evaluating
 * each item's visibility expression. Evaluation runs through a Throttler: once at construction,
 * and again on each state change passed to onStateChanged. The callback supplies the component and
 * bindable to evaluate against, and it is told on the main thread when the visible list is
 * replaced. release() clears the callback and drops the state-change subscription.
 */
package com.evrinor.videa.module.core.config.navigation.menu;

import android.util.Pair;
import android.util.SparseArray;

import com.evrinor.support.Logger;
import com.evrinor.async.Throttler;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.statechange.StateChangeListener;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class NavigationMenu implements StateChangeListener
{
    private static final String TAG = Logger.getTag(NavigationMenu.class);
    
    public interface Callback
    {
        /**
         * Called on the evaluation thread while the menu's lock is held; it supplies the pair
         * passed to every expression, and returning null evaluates with nulls.
         */
        public Pair<BaseComponent, Bindable> captureConditions(final NavigationMenu navigationMenu);
        /**
         * Posted to the main thread after visibleItems has been replaced.
         */
        public void onVisibilityResolved(final NavigationMenu navigationMenu);
    }

    /**
     * Subscription id from bindExpressions; getAndSet in release() lets only one caller unbind it.
     */
    private final AtomicReference<Long> subscription = new AtomicReference<>(null);
    private final Object lock = new Object();
    private final Throttler visibilityTask;
    private final List<NavigationItem> items;

    private Callback callback;
    /**
     * Replaced wholesale with a new read-only list rather than changed in place, so a list
     * returned earlier is never altered.
     */
    private List<NavigationItem> visibleItems;
    
    public NavigationMenu(final List<NavigationItem> items, final Callback callback)
    {
        // Copied before sorting, so the caller's list keeps its order.
        final List<NavigationItem> sorted = new ArrayList<>(items);
        Collections.sort(sorted);
        this.items = Collections.unmodifiableList(sorted);
        this.callback = callback;

        // Expressions are bound for state changes only when a callback is given.
        if(this.callback != null)
        {
            final Collection<ConditionalExpression> expr = new ArrayList<>(items.size());

            for(final NavigationItem item : items)
            {
                expr.add(item.getVisibility());
            }

            this.subscription.set(ConfigManager.getInstance().getStateChangeManager().bindExpressions(this, expr));
        }

        // Until the first evaluation finishes, every item counts as visible, in priority order.
        this.visibleItems = this.items;
        // With no items, the task only logs, and visibleItems stays the empty list.
        this.visibilityTask = new Throttler(
            items.isEmpty() ?
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Logger.verbose(TAG, "Request visibility valuations for an empty navigation menu set");
                    }
                } :
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        /*
                         * just for thread safety, we'll check for a callback and cache it
                         * before processing.
                         */
                    	
                        final Pair<BaseComponent, Bindable> conditions;

                        synchronized(lock)
                        {
                            // Read under the lock, so release() cannot clear the callback between
                            // the null check and the call.
                            conditions = NavigationMenu.this.callback != null ? NavigationMenu.this.callback.captureConditions(NavigationMenu.this) : null;
                        }

                        Logger.verbose(TAG, "Request to calculate visibility valuations for menu items...");

                        final SparseArray<NavigationItem> matches = new SparseArray<>(NavigationMenu.this.items.size());
                        final Collection<Runnable> tasks = new ArrayList<>(NavigationMenu.this.items.size());

                        // One task per item, all run together by runAllAndWait; a matching item is
                        // stored in the shared SparseArray under its lock, keyed by the item's
                        // position.
                        for(int i = 0; i < NavigationMenu.this.items.size(); ++i)
                        {
                            final NavigationItem item = NavigationMenu.this.items.get(i);
                            final int index = i;

                            tasks.add(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    try
                                    {
                                        if(item.getVisibility().evaluate(conditions != null ? conditions.first : null, conditions != null ? conditions.second : null))
                                        {
                                            synchronized(matches)
                                            {
                                                matches.put(index, item);
                                            }
                                        }
                                    }
                                    catch(ConditionalBindingParserException e)
                                    {
                                        // A failing expression leaves its item hidden without
                                        // stopping the other items.
                                        Logger.error(TAG, "Could not calculate visibility for menu item: " + item + " :: " + e.getMessage());
                                    }
                                }
                            });
                        }

                        try
                        {
                            UiThread.runAllAndWait(tasks);
                        }
                        catch(InterruptedException e)
                        {
                            Logger.warn(TAG, "Interrupted while waiting for visibility valuations to complete", e);
                            // On interrupt, the menu shows no items and the callback is not told.
                            NavigationMenu.this.visibleItems = Collections.unmodifiableList(Collections.<NavigationItem>emptyList());

                            return;
                        }

                        Logger.verbose(TAG, "Found " + matches.size() + " visible menu items.");

                        final List<NavigationItem> newVisibleItems = new ArrayList<>(matches.size());

                        // SparseArray keys iterate in ascending order, so priority order survives:
                        // if items 0 and 2 of three match, the list is [item 0, item 2].
                        for(int i = 0; i < matches.size(); ++i)
                        {
                            newVisibleItems.add(matches.get(matches.keyAt(i)));
                        }

                        NavigationMenu.this.visibleItems = Collections.unmodifiableList(newVisibleItems);

                        synchronized(lock)
                        {
                            // Copied to a local so the posted runnable does not read the field,
                            // which release() may clear before the runnable runs.
                            final Callback resolvedCallback = NavigationMenu.this.callback;

                            if(resolvedCallback != null)
                            {
                                UiThread.postToMain(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        resolvedCallback.onVisibilityResolved(NavigationMenu.this);
                                    }
                                });
                            }
                        }

                        Logger.verbose(TAG, "Done visibility valuations for menu items.");
                    }
                }, 500, TimeUnit.MILLISECONDS);

        // Requests the first evaluation as soon as the menu is built.
        this.visibilityTask.scheduleIfIdle();
    }

    public final void release()
    {
        synchronized(this.lock)
        {
            this.callback = null;
        }

        final Long s = this.subscription.getAndSet(null);

        if(s != null)
        {
            ConfigManager.getInstance().getStateChangeManager().unbind(s);
        }
    }

    public final boolean hasVisibleItems()
    {
        return !this.visibleItems.isEmpty();
    }

    public final List<NavigationItem> getVisibleItems()
    {
        return this.visibleItems;
    }

    @Override
    public final void onStateChanged(final StateType type, final Object[] values)
    {
        // Each state change asks the throttler for a new evaluation; the type and values
        // themselves are not used here.
        this.visibilityTask.scheduleIfIdle();
    }
}
