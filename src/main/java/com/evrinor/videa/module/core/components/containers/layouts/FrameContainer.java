/*
 * Lays out items stacked on top of each other in a FrameLayout, positioning each one with a
 * gravity read from its own config. The factory creates a FrameItem per component. buildLayout
 * creates the frame and hands the children to the shared addChildren step. Each FrameItem sizes
 * its view from the component's ComponentSize and places it using the combined vertical and
 * horizontal gravity.
 */
package com.evrinor.videa.module.core.components.containers.layouts;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.BaseComponent.ComponentSize;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class FrameContainer extends BaseContainer<FrameContainer.FrameItem>{
    public FrameContainer(@NotNull final JsonObject config){
        super(config);
    }

    @NotNull @Override public final ItemFactory getFactory(){
        return new ItemFactory(){
            @Override public FrameItem createItem(@NotNull final BaseComponent component, @NotNull final JsonObject config){
                return newFrameItem(component, config);
            }

            public FrameItem newFrameItem(@NotNull final BaseComponent component, @NotNull final JsonObject config){
                return new FrameItem(component, config);
            }
        };
    }

    @Override protected final ViewGroup buildLayout(
            @NotNull final Context context,
            @NotNull final Bindable parentContext,
            @NotNull final List<Pair<FrameItem, Bindable>> items,
            final boolean clipToPadding){
        final FrameLayout layout = new FrameLayout(context);

        // The flag is passed to setClipChildren even though the parameter is named clipToPadding;
        // it controls whether children may draw outside their bounds.
        layout.setClipChildren(clipToPadding);

        return addChildren(context, layout, parentContext, items);
    }

    protected final class FrameItem extends BaseItem{
        private final int verticalGravity;
        private final int horizontalGravity;

        protected FrameItem(@NotNull final BaseComponent component, @NotNull final JsonObject config){
            super(component);

            // A single "gravity" string feeds both axes. Each parse picks only the tokens it
            // recognises, so "bottom|center" gives BOTTOM vertically and CENTER_HORIZONTAL
            // horizontally. When the string is absent, the item falls back to TOP|LEFT.
            final String alignment = JsonUtils.getString(config, "gravity");

            this.verticalGravity = VerticalAlignment.parse(alignment, VerticalAlignment.TOP).getGravity();
            this.horizontalGravity = HorizontalAlignment.parse(alignment, HorizontalAlignment.LEFT).getGravity();
        }

        @Override public final View createView(@NotNull final Context context, @NotNull final Bindable context2){
            final ComponentSize size = getComponent().getSize();
            // Width and height come from the component's own size and are resolved against the
            // context, so the frame itself never stretches the child.
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.getWidth(context), size.getHeight(context));

            layoutParams.gravity = horizontalGravity | verticalGravity;

            return getComponent().createView(context, context2, layoutParams);
        }
    }
}
