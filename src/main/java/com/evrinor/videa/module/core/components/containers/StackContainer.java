/*
 * Lays out a list of child components using a layout calculator that DelegateManager creates from
 * this container's JSON. populateLayout wraps each child in an item from the calculator's factory
 * and keeps the children in a list. It then installs the view the calculator builds as the content
 * of the ContentStateLayout. clearLayout and onDestroy both destroy the kept children and empty
 * the list, and clearLayout also empties the content view. Size changes of the base view are
 * forwarded to onSizeChanged, which does nothing here.
 */
package com.evrinor.videa.module.core.components.containers;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.layouts.BaseContainer;
import com.evrinor.videa.module.core.components.viewgroups.BoundsTrackingLayout;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StackContainer extends ItemContainer
{
    /**
     * Built once from the same JSON given to super; it supplies both the item factory and the view
     * builder that populateLayout uses.
     */
    private final BaseContainer layoutCalculator;

    /**
     * Children from the latest populateLayout call; null until the first populate, emptied but
     * kept by clearChildren.
     */
    private List<BaseComponent> components;

    public StackContainer(JsonObject json, BaseComponent parent) throws InvalidConfigurationException
    {
        super(json, parent);

        layoutCalculator = DelegateManager.getInstance().createLayout(json);
    }

    /**
     * Only hooks up size-change forwarding; the content view itself is installed later by
     * populateLayout.
     */
    @Override protected void onRenderLayout(Context context, ContentStateLayout baseView, Bindable ignored)
    {
        baseView.setOnSizeChangedListener(new BoundsTrackingLayout.OnSizeChangedListener()
        {
            @Override
            public void onSizeChanged2(int w, int h, int oldw, int oldh)
            {
                // Passes the new and old width and height straight through, so overriding
                // onSizeChanged is enough to react to resizing.
                StackContainer.this.onSizeChanged(w, h, oldw, oldh);
            }
        });
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // By default, do nothing.
    }

    @Override public void setActive(boolean active)
    {
        super.setActive(active);

        // The null check skips the activated-state update when there is no content view yet.
        final ContentStateLayout baseView = (ContentStateLayout)getContentView();

        if(baseView != null)
        {
            baseView.setActivated(active);
        }
    }

    @Override public void onDestroy(Context context)
    {
        super.onDestroy(context);
        // clearChildren tolerates a null list, so destroying a container that was never populated
        // is harmless.
        clearChildren(context);
    }

    @Override protected List<BaseComponent> nextInstanceId()
    {
        // Returns the live list, so a later clearChildren also empties what the caller received.
        return components;
    }

    @Override
    protected void populateLayout(final ContentStateLayout baseView,
                                  final Bindable bindable,
                                  final List<Pair<BaseComponent, Bindable>> components)
    {
        // Replaces the previous list instead of appending to it; destroying earlier children is
        // left to clearChildren.
        this.components = new LinkedList<BaseComponent>();
        final BaseContainer.ItemFactory layoutItemFactory = layoutCalculator.getFactory();
        // Items are added in the same order as the components, so item i and child i always belong
        // together.
        final ArrayList<Pair<BaseContainer.BaseItem, Bindable>> items = new ArrayList<Pair<BaseContainer.BaseItem, Bindable>>(components.size());

        for(Pair<BaseComponent, Bindable> data : components)
        {
            // Each layout item is built from the child and the child's own JSON, then paired with
            // the bindable that came with that child.
            items.add(new Pair<BaseContainer.BaseItem, Bindable>(layoutItemFactory.createItem(data.first, data.first.getJson()), data.second));
            this.components.add(data.first);
        }

        // If there is no active style, children are clipped by default (true is passed to
        // createView).
        final ContainerStyle style = (ContainerStyle)getActiveStyle();

        // The calculator's view fills the base view on both axes, so the items are laid out
        // against the full container size.
        final View contentView = layoutCalculator.createView(
                baseView.getContext(),
                bindable,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ),
                items,
                (style !=null) ? style.isClipChildren() : true
        );

        baseView.setContentView(contentView);
    }

    @Override protected void clearLayout(ContentStateLayout baseView)
    {
        final View contentView = baseView.getContentView();

        // Only a ViewGroup can be emptied; any other content view is left in place before the
        // children are destroyed.
        if(contentView instanceof ViewGroup)
        {
            ((ViewGroup)contentView).removeAllViews();
        }

        clearChildren(baseView.getContext());
    }

    private void clearChildren(Context context)
    {
        // Each child is destroyed in list order, then the list is cleared but the same list object
        // is kept.
        if(components != null)
        {
            for(BaseComponent component : components)
            {
                component.onDestroy(context);
            }
            components.clear();
        }
    }
}
