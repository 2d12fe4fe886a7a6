/*
 * Combines one image child and one label child, created from the "icon" and "label" objects of its
 * JSON definition, into a centred vertical LinearLayout. Most lifecycle, search and selection
 * calls run the base behaviour first and then forward to the icon and then the label. onUpdate
 * takes the link url from the first navigation listener that has a screen id. setSelected and
 * setStyle feed applyStyle, which tints both children with the style's selected colour, but only
 * once a style has been supplied.
 */
package com.evrinor.videa.module.core.components.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.actions.Action;
import com.evrinor.videa.module.core.components.actions.NavigationAction;
import com.evrinor.videa.module.core.components.event.EventActionPairs.EventActionPair;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.navigation.bottom.BottomNavigationConfig;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.Set;

public final class IconLabelComponent extends BaseComponent
{
        // attributes
    private String linkUrl = null;
    /**
     * Both children are assigned in the constructor, so they are non-null on any instance that
     * finished constructing.
     */
    @NonNull private final ImageComponent icon;
    @NonNull private final LabelComponent label;
    private LinearLayout container;
    /**
     * Stays null until setStyle is called; while it is null, applyStyle changes nothing.
     */
    private BottomNavigationConfig.Style style;
    private boolean selected;

    /**
     * Constructor that takes a definition representation and may populate any fields it deems valid and/or
     * required from it.
     *
     * @param definition The json definition of the component
     * @param parentComponent the parent component that defines this component's behaviour
     * @throws InvalidConfigurationException if a child component defined by this object
     * cannot be instantiated
     */
    public IconLabelComponent(@NonNull final JsonObject definition, @Nullable final BaseComponent parentComponent) throws InvalidConfigurationException
    {
        super(definition, parentComponent);

        // The ClassCastException catch must come before the RuntimeException catch because it is a
        // subclass. A missing "icon" or "label" key makes get return null and fails on
        // getAsJsonObject, so it surfaces as the generic wrapped case.
        try
        {
            this.icon = (ImageComponent) DelegateManager.getInstance().createComponent(definition.get("icon").getAsJsonObject(), this);
            this.label = (LabelComponent) DelegateManager.getInstance().createComponent(definition.get("label").getAsJsonObject(), this);
        }
        catch (final ClassCastException cce)
        {
            throw new InvalidConfigurationException("Was expecting an Image and a Label component; found something else!", cce);
        }
        catch (final RuntimeException re)
        {
            throw new InvalidConfigurationException(re);
        }
    }

    @Override
    public final void onUpdate()
    {
        super.onUpdate();

        // Listeners are checked in order and the first NavigationAction with a non-null screen id
        // wins. If none matches, linkUrl keeps whatever value it had before and is not reset to
        // null.
        for (EventActionPair e : getListeners())
        {
            if (e.getAction() instanceof NavigationAction)
            {
                String url = ((NavigationAction)e.getAction()).getScreenId();
                if (url != null)
                {
                    this.linkUrl = url;
                    break;
                }
            }
        }
    }

    @Override
    protected final boolean isFilledFromStyle()
    {
        return true;
    }

    @Override
    protected final BaseComponent findComponentNode(final String elementId, final LinkedList<BaseComponent> scanChildQueue, final Set<BaseComponent> visitedSet)
    {
        final BaseComponent superResult = super.findComponentNode(elementId, scanChildQueue, visitedSet);

        // Only when the base search finds nothing are both children queued, skipping any already
        // visited. The method then returns null so the caller goes on to work through the queue.
        if (superResult == null)
        {
            if (!visitedSet.contains(this.icon))
            {
                scanChildQueue.add(this.icon);
            }

            if (!visitedSet.contains(this.label))
            {
                scanChildQueue.add(this.label);
            }

            return null;
        }

        return superResult;
    }

    @NonNull
    @Override
    public <T extends Action> Set<Pair<BaseComponent, T>> collectComponents(final Class<T> actionClass, final Set<Pair<BaseComponent, T>> collection)
    {
        // All three calls fill the same set, so the result of super can be ignored and the
        // caller's set is returned.
        super.collectComponents(actionClass, collection);

        this.icon.collectComponents(actionClass, collection);
        this.label.collectComponents(actionClass, collection);

        return collection;
    }

    @Override
    public final <T extends Action> Pair<BaseComponent, T> findFirstComponent(final Class<T> actionClass)
    {
        Pair<BaseComponent, T> result = super.findFirstComponent(actionClass);

        // Order of precedence: a match on this component first, then the icon, then the label.
        if (result == null)
        {
            result = this.icon.findFirstComponent(actionClass);

            if (result == null)
            {
                result = this.label.findFirstComponent(actionClass);
            }
        }

        return result;
    }

    @Override
    public final void applySelection(final boolean beHighlighted)
    {
        super.applySelection(beHighlighted);
        this.icon.applySelection(beHighlighted);
        this.label.applySelection(beHighlighted);
    }

    @Override
    protected final void onStateChanged(final boolean visible)
    {
        super.onStateChanged(visible);
        // The children are told that this component is the parent whose state changed.
        this.icon.onParentStateChanged(this, visible);
        this.label.onParentStateChanged(this, visible);
    }

    @Override
    public final void onParentStateChanged(@NonNull final BaseComponent child, boolean isShown)
    {
        // Unlike onStateChanged, this passes on the component it received rather than itself.
        super.onParentStateChanged(child, isShown);
        this.icon.onParentStateChanged(child, isShown);
        this.label.onParentStateChanged(child, isShown);
    }

    @Override
    protected final void buildView(@NonNull final Context context, @NonNull final ContentStateLayout contentStateLayout, @NonNull final Bindable data)
    {
        this.container = new LinearLayout(context);
        this.container.setGravity(Gravity.CENTER);
        this.container.setOrientation(LinearLayout.VERTICAL);
        // Each child view gets its own width and height, resolved from that child's size settings
        // against the context.
        this.container.addView(this.icon.createView(context, data, new LinearLayout.LayoutParams(this.icon.getSize().getWidth(context), this.icon.getSize().getHeight(context))));
        this.container.addView(this.label.createView(context, data, new LinearLayout.LayoutParams(this.label.getSize().getWidth(context), this.label.getSize().getHeight(context))));

        // This runs after the children's views exist, because ImageComponent.setColorFilter has no
        // effect until its view has been built.
        applyStyle();
        contentStateLayout.setContentView(this.container);
    }

    public final void setStyle(BottomNavigationConfig.Style style)
    {
        this.style = style;
    }

    private void applyStyle()
    {
        if(this.style !=null)
        {
            if(this.selected)
            {
                this.icon.setColorFilter(new PorterDuffColorFilter(this.style.getSelectedColor(), PorterDuff.Mode.MULTIPLY));
                this.label.setTextColor(this.style.getSelectedColor());
            }
            else
            {
                // Passing null to both children drops the tint that the selected branch applied.
                this.icon.setColorFilter(null);
                this.label.setTextColor(null);
            }
        }
    }


    @Override
    public final void onDestroy(@NonNull final Context context)
    {
        super.onDestroy(context);

        this.container = null;
        this.icon.onDestroy(context);
        this.label.onDestroy(context);
    }

    @Nullable
    public final String getLinkUrl()
    {
        return linkUrl;
    }

    /**
     * Returns true only when the state actually flips. For example, with selected false,
     * setSelected(true) logs, restyles and returns true, and a second setSelected(true) returns
     * false and does nothing.
     */
    public final boolean setSelected(boolean selected)
    {
        boolean triggerUpdate = false;
        if (this.selected != selected) {
            Logger.debug(this.tag, "Selected state changed: " + this.selected + " -> " + selected);
            this.selected = selected;
            triggerUpdate = true;
            applyStyle();
        }
        return triggerUpdate;
    }
}
