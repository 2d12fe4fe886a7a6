/*
 * Base for sources that produce a container's child components, each paired with a bindable.
 * Callers start with load or loadWithBindable, which clear the cancelled flag and hand off to the
 * subclass's load; the subclass reports through RenderCallback. runAsync and runOnMainThread let
 * subclasses move work between a background thread and the main thread. A Refreshable set through
 * setRefreshListener receives requestRefresh calls. Setting it calls onAttach, and replacing or
 * clearing it calls onDetach, so subclasses can subscribe to their own change feeds.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import android.util.Pair;

import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ContainerSource
{
    protected final String tag = Logger.getTag(this.getClass());

    private final BaseComponent parent;
    /**
     * Written by cancel and loadWithBindable and read through isCancelled; AtomicBoolean makes a
     * write on one thread visible to reads on another.
     */
    private final AtomicBoolean cancelled;
    private Refreshable refreshListener;

    protected ContainerSource(BaseComponent parent)
    {
        this.parent = parent;
        this.cancelled = new AtomicBoolean(false);
    }

    protected final BaseComponent getParent()
    {
        return this.parent;
    }

    protected final BaseComponent createComponent(JsonObject json) throws InvalidConfigurationException
    {
        // Components are built with the parent given at construction, not the parent passed to
        // load.
        return DelegateManager.getInstance().createComponent(json, this.parent);
    }

    public final void load(BaseComponent parent, RenderCallback callback)
    {
        // Loads with the parent's own bindable.
        loadWithBindable(parent, parent.getBindable(), callback);
    }

    public final void loadWithBindable(BaseComponent parent, Bindable bindable, RenderCallback callback)
    {
        // Resetting the flag first means a cancel made before this call no longer reports as
        // cancelled during the new load.
        this.cancelled.set(false);
        load(parent, bindable, callback);
    }

    protected abstract void load(BaseComponent parent, Bindable bindable, RenderCallback callback);

    public void cancel()
    {
        this.cancelled.set(true);
    }

    public final boolean isCancelled()
    {
        return this.cancelled.get();
    }

    protected final void runOnMainThread(Runnable runnable)
    {
        UiThread.postToMain(runnable);
    }

    protected final void runAsync(Runnable runnable)
    {
        UiThread.runInBackground(runnable);
    }

    public abstract boolean isDeferred();

    public final void setRefreshListener(Refreshable listener)
    {
        // detach any prior listeners
        if(this.refreshListener != null)
        {
            // The old subscription is dropped before the new one is made, so the onAttach and
            // onDetach calls stay paired.
            onDetach();
        }

        // assign the new listener.
        this.refreshListener = listener;
        onAttach();
    }

    public final void clearRefreshListener()
    {
        // detach the listener
        if(this.refreshListener != null)
        {
            // Does nothing when no listener is set, so onDetach is not called twice in a row.
            onDetach();
            this.refreshListener = null;
        }
    }

    protected abstract void onAttach();

    protected abstract void onDetach();

    protected final void requestRefresh()
    {
        // With no listener the refresh request is dropped; the boolean that refresh returns is
        // ignored.
        if(this.refreshListener != null)
        {
            this.refreshListener.refresh();
        }
    }

    public abstract ContainerSource copy() throws InvalidConfigurationException;

    public interface RenderCallback
    {
        void onError(Throwable error);

        /**
         * Receives the built components with their bindables; it may throw when the receiver fails
         * to render them.
         */
        void onSuccess(List<Pair<BaseComponent, Bindable>> items) throws InvalidConfigurationException;
    }

    public interface Refreshable
    {
        boolean refresh();
    }

    public interface ConfigurableFactory extends ComponentFactory
    {
        JsonObject getConfig();
    }

    public interface ComponentFactory
    {
        /**
         * Builds one component for the given parent and bindable.
         */
        BaseComponent create(BaseComponent parent, Bindable bindable) throws InvalidConfigurationException;
    }
}
