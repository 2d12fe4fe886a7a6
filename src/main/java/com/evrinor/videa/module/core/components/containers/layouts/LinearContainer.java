/*
 * Lays out items in a single LinearLayout row or column. The container reads its orientation once
 * from config. Its factory passes that orientation to every LinearItem so that the item's layout
 * params match the layout built in buildLayout. Each item reads a weight and an alignment for the
 * cross axis. When the component fills its parent along the main axis, the item turns that into a
 * zero-size weighted param.
 */
package com.evrinor.videa.module.core.components.containers.layouts;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.BaseComponent.ComponentSize;
import com.evrinor.videa.module.core.components.BaseComponent.SizeMode;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class LinearContainer extends BaseContainer<LinearContainer.LinearItem>{
    private final Orientation orientation;

    public LinearContainer(@NotNull final JsonObject config){
        super(config);

        // A missing or unrecognised "orientation" value falls back to VERTICAL through fromName.
        this.orientation = Orientation.fromName(JsonUtils.getString(config, "orientation"));
    }

    public final int getOrientationValue(){
        return orientation.getValue();
    }

    @NotNull @Override public final ItemFactory getFactory(){
        return new ItemFactory(){
            @Override public LinearItem createItem(@NotNull final BaseComponent component, @NotNull final JsonObject config){
                return newLinearItem(component, config);
            }

            public LinearItem newLinearItem(@NotNull final BaseComponent component, @NotNull final JsonObject config){
                // The item is given the container's orientation rather than reading its own. This
                // keeps each item's weighted axis in line with the LinearLayout that buildLayout
                // creates with the same value.
                return new LinearItem(component, config, LinearContainer.this.getOrientationValue());
            }
        };
    }

    @Override protected final ViewGroup buildLayout(
            @NotNull final Context context,
            @NotNull final Bindable parentContext,
            @NotNull final List<Pair<LinearItem, Bindable>> items,
            final boolean clipToPadding){
        final LinearLayout layout = new LinearLayout(context);

        layout.setClipChildren(clipToPadding);

        layout.setOrientation(getOrientationValue());

        return addChildren(context, layout, parentContext, items);
    }

    protected enum Orientation{
        HORIZONTAL("horizontal", LinearLayout.HORIZONTAL),
        VERTICAL("vertical", LinearLayout.VERTICAL);

        @NotNull private final String name;
        private final int value;

        Orientation(@NotNull final String name, final int value){
            this.name = name;
            this.value = value;
        }

        @NotNull public static Orientation fromName(@Nullable final String name){
            for(final Orientation o : values()){
                // The comparison is written as o.name.equalsIgnoreCase(name) so that a null name
                // simply fails to match instead of throwing.
                if(o.name.equalsIgnoreCase(name)){
                    return o;
                }
            }

            return VERTICAL;
        }

        public int getValue(){
            return value;
        }
    }

    protected static final class LinearItem extends BaseItem{
        private final int orientation;
        /**
         * Read with a default of 1. It only takes effect on the FILL_PARENT branches of
         * createView.
         */
        private final int weight;
        private final int verticalGravity;
        private final int horizontalGravity;

        protected LinearItem(@NotNull final BaseComponent component, @NotNull final JsonObject config, final int orientation){
            super(component);

            this.orientation = orientation;
            this.weight = JsonUtils.getIntOrDefault(config, "weight", 1);

            final String alignment = JsonUtils.getString(config, "alignment");

            // Alignment is parsed only for the cross axis; the main axis stays at TOP or LEFT. In
            // a horizontal layout, "bottom" aligns the item vertically, while "right" matches
            // nothing and leaves TOP.
            if(this.orientation == LinearLayout.HORIZONTAL){
                this.verticalGravity = VerticalAlignment.parse(alignment, VerticalAlignment.TOP).getGravity();
                this.horizontalGravity = HorizontalAlignment.LEFT.getGravity();
            }else{
                this.verticalGravity = VerticalAlignment.TOP.getGravity();
                this.horizontalGravity = HorizontalAlignment.parse(alignment, HorizontalAlignment.LEFT).getGravity();
            }
        }

        @Override public final View createView(@NotNull final Context context, @NotNull final Bindable context2){
            final ComponentSize size = getComponent().getSize();
            final LinearLayout.LayoutParams layoutParams;

            // Every value other than HORIZONTAL, in practice VERTICAL, takes the default branch.
            switch(orientation){
                case LinearLayout.HORIZONTAL:
                    // A FILL_PARENT width becomes width 0 with the item's weight, so items share
                    // the leftover space. For example, weights 1 and 2 split it one third to two
                    // thirds. Any other width mode keeps the component's resolved size.
                    if(size.getWidthMode() == SizeMode.FILL_PARENT){
                        layoutParams = new LinearLayout.LayoutParams(0, size.getHeight(context));
                        layoutParams.weight = weight;
                    }else{
                        layoutParams = new LinearLayout.LayoutParams(size.getWidth(context), size.getHeight(context));
                    }
                    break;

                default:
                    if(size.getHeightMode() == SizeMode.FILL_PARENT){
                        layoutParams = new LinearLayout.LayoutParams(size.getWidth(context), 0);
                        layoutParams.weight = weight;
                    }else{
                        layoutParams = new LinearLayout.LayoutParams(size.getWidth(context), size.getHeight(context));
                    }
            }

            layoutParams.gravity = verticalGravity | horizontalGravity;

            return getComponent().createView(context, context2, layoutParams);
        }
    }
}
