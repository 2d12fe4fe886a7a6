package com.evrinor.videa.module.core.components.containers.screens;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.components.BaseComponent.ComponentStyle;
import com.evrinor.videa.module.core.components.containers.ItemContainer.ContainerStyle;
import com.evrinor.videa.module.core.components.containers.StackContainer;
import com.evrinor.videa.module.core.config.navigation.NavigationStyle;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * <p>An implementation for an app screen.</p>
 */
public final class Screen extends StackContainer implements NavigationStyle.StyleProvider
{
    /*
     *  INNER CLASSES
     */

    /**
     * Internal descriptor that accounts for the screen's navigation config.
     */
    private static final class ScreenDescriptor extends ContainerStyle
    {
        private final NavigationStyle navigation;

        private ScreenDescriptor(final JsonObject json) throws InvalidConfigurationException
        {
            super(json);

            // Navigation is optional. Without it, resolveNavigation returns null.
            final JsonObject navigationJson = JsonUtils.getObject(json, "navigation");

            if(navigationJson != null)
            {
                this.navigation = new NavigationStyle(navigationJson);
            }
            else
            {
                this.navigation = null;
            }
        }

        public NavigationStyle resolveNavigation(final Bindable parentBindable)
        {
            // A new binding is made on each call against the given bindable, and the stored style
            // is left unchanged.
            return (this.navigation != null) ? this.navigation.withBindable(parentBindable)
                                             : null;
        }
    }

    /**
     * Listener type for handling entire screen events within an App.
     *
     * @see #setExitListener(ExitListener)
     */
    public interface ExitListener {
        /**
         * Called when a refresh tick event has occurred.
         */
        void onExit();
    }

    /**
     * Listener for triggering layout events within the Screen.
     */
    public interface LayoutListener
    {
        /**
         * Called when the layout size has changed.
         *
         * @param w The new width, in pixels.
         * @param h The new height, in pixels.
         * @param oldw The previous width, in pixels.
         * @param oldh The previous height, in pixels.
         */
        void onLayoutChanged(int w, int h, int oldw, int oldh);
    }

    /*
     *  FIELDS
     */

    /** The ID of this screen component */
    private final String id;

    /** The name of this screen component */
    private final String name;

    /** The currently defined exit listener */
    private ExitListener exitListener;

    /** The layout listeners */
    private final Set<LayoutListener> layoutListeners;
    
    /*
     *  CONSTRUCTOR
     */

    public Screen(final JsonObject json) throws InvalidConfigurationException
    {
        // A screen has no parent component.
        super(json, null);

        this.layoutListeners = new HashSet<>();

        try
        {
            // A missing id or name becomes a null lookup, which is wrapped as an
            // InvalidConfigurationException.
            this.id = json.get("id").getAsString();
            this.name = json.get("name").getAsString();
        }
        catch(final RuntimeException e)
        {
            throw new InvalidConfigurationException("Failed to generated screen", e);
        }
    }

    /*
     *  BUSINESS METHODS
     */

    /**
     * Returns the unique ID associated with this Screen.
     * @return The unique ID associated with this Screen.
     */
    public final String getId()
    {
        return this.id;
    }

    /**
     * Returns the name associated with this Screen.
     * @return The name associated with this Screen.
     */
    public final String getName()
    {
        return this.name;
    }

    /**
     * Sets the currently defined exit listener for this screen.
     * @param exitListener The currently defined exit listener for this screen
     */
    public final void setExitListener(final ExitListener exitListener) {
        this.exitListener = exitListener;
    }

    /**
     * Clears the currently defined exit listener for this screen.
     */
    public final void clearExitListener() {
        this.exitListener = null;
    }

    @Override
    @NonNull
    protected final ComponentStyle createStyle(@NonNull final JsonObject json) throws InvalidConfigurationException
    {
        return new ScreenDescriptor(json);
    }

    /*
     *  COMPONENT METHODS
     */

    public final void show(@NonNull final Context context, @NonNull final ContainerStyle.DrawableSink drawableWrapper, final Bindable parentBindable)
    {
        setAttached(false);
        
        // The active style is preferred, then the default style. If neither exists, no background
        // is applied.
        ContainerStyle containerStyle = (ContainerStyle)getActiveStyle();
        if(containerStyle == null) {
            containerStyle = (ContainerStyle)getDefaultStyle();
        }

        if(containerStyle != null)
        {
            // The background binds against both the screen and the parent bindable.
            containerStyle.applyBackground(context, drawableWrapper, new DataBinder.Builder().withComponent(this).withContext(parentBindable).build());
        }
    }

    /*
     *  NAVIGATION STYLE PROVIDER INTERFACE
     */

    @Override
    public final NavigationStyle getNavigationStyle()
    {
        // Navigation always comes from the default style, never from the active style, and is
        // bound to this screen's bindable.
        final ComponentStyle styleDescriptor = getDefaultStyle();
        return (styleDescriptor instanceof ScreenDescriptor)
            ? ((ScreenDescriptor)styleDescriptor).resolveNavigation(getBindable())
            : null;
    }

    /*
     * COMPONENT OVERRIDE METHODS
     */

    @Override
    public final void onRefreshTick() {
        // Reading the field once keeps a concurrent clearExitListener from nulling it between the
        // check and the call. onExit fires on every refresh tick.
        final ExitListener exitListener = this.exitListener;
        if(exitListener != null) {
            exitListener.onExit();
        }
    }

    /**
     * Adds a layout listener to this view.
     */
    public final void addLayoutListener(final LayoutListener listener)
    {
        // The set is locked because additions and size notifications may happen on different
        // threads. Duplicates are ignored, and notification order is unspecified.
        synchronized(this.layoutListeners)
        {
            this.layoutListeners.add(listener);
        }
    }

    @Override
    protected final void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        synchronized(this.layoutListeners)
        {
            for(final LayoutListener listener : this.layoutListeners)
            {
                // Listeners run while the lock is held. A listener that adds another listener from
                // here throws ConcurrentModificationException on the same thread.
                listener.onLayoutChanged(w, h, oldw, oldh);
            }
        }
    }
}
