/*
 * Arranges items into a grid built from nested LinearLayouts. The outer layout holds aisles, and
 * each aisle holds up to span items side by side. The constructor reads either "columns" or "rows"
 * to choose the outer orientation and the span. buildLayout then takes the size and default style
 * of the first item and applies them to every aisle and cell. GridItem children must be created
 * through the three-argument createView so that the shared cell params are applied.
 */
package com.evrinor.videa.module.core.components.containers.layouts;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.BaseComponent.ComponentSize;
import com.evrinor.videa.module.core.components.BaseComponent.ComponentStyle;
import com.evrinor.videa.module.core.components.BaseComponent.SizeMode;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class GridContainer extends BaseContainer<GridContainer.GridItem>{
    /**
     * The outer orientation. With VERTICAL, aisles are rows stacked downward, so span counts
     * columns; with HORIZONTAL, aisles are columns laid left to right, so span counts rows.
     */
    private final int orientation;
    private final int span;

    public GridContainer(@NotNull final JsonObject config) throws InvalidConfigurationException{
        super(config);

        // "columns" takes precedence when both keys are present. Values below 1 are raised to 1,
        // and any conversion failure is rethrown as InvalidConfigurationException. With neither
        // key, the grid is a single vertical column of one item per aisle.
        try{
            if(config.has("columns")){
                orientation = LinearLayout.VERTICAL;
                span = Math.max(1, JsonUtils.getIntOrDefault(config, "columns", 1));
            }else if(config.has("rows")){
                orientation = LinearLayout.HORIZONTAL;
                span = Math.max(1, JsonUtils.getIntOrDefault(config, "rows", 1));
            }else{
                orientation = LinearLayout.VERTICAL;
                span = 1;
            }
        }catch(RuntimeException e){
            throw new InvalidConfigurationException(e);
        }
    }

    @NotNull @Override public final ItemFactory getFactory(){
        return new ItemFactory(){
            @Override public GridItem createItem(@NotNull final BaseComponent component, @NotNull final JsonObject config){
                return newGridItem(component, config);
            }

            public GridItem newGridItem(@NotNull final BaseComponent component, @NotNull final JsonObject config){
                return new GridItem(component);
            }
        };
    }

    @Override protected final ViewGroup buildLayout(
            @NotNull final Context context,
            @NotNull final Bindable parentContext,
            @NotNull final List<Pair<GridItem, Bindable>> items,
            final boolean clipToPadding){
        final LinearLayout layout = new LinearLayout(context);

        layout.setClipChildren(clipToPadding);

        layout.setOrientation(orientation);

        // An empty item list returns the bare outer layout with no aisles.
        if(items.size() != 0){
            // Only the first item is measured and styled. Every cell and aisle reuses its size and
            // margins, which assumes the items are uniform; this is why dynamic styles trigger the
            // warning below.
            final ComponentSize size = items.get(0).first.getComponent().getSize();
            final BaseComponent firstComponent = items.get(0).first.getComponent();

            if(firstComponent.hasDynamicStyles()){
                Logger.warn(tag, "Nested components appear to have dynamic styles; styles may not be applied correctly in this layout.");
            }

            @Nullable final ComponentStyle style = firstComponent.getDefaultStyle();

            final int[] margin = new int[]{0, 0, 0, 0};

            if(style != null){
                final float[] styleMargin = style.getMargin();

                for(int i = 0; i < styleMargin.length; i++){
                    margin[i] = Utils.dpToPx(context, styleMargin[i]);
                }
            }

            // Margins are added only on an axis whose size mode is EXPLICIT: indices 0 and 2 go to
            // width, and 1 and 3 to height. For example, an explicit width of 100px with side
            // margins of 8px gives aisles 116px wide.
            final int width = size.getWidth(context) + (size.getWidthMode() != SizeMode.EXPLICIT ? 0 : margin[0] + margin[2]);
            final int height = size.getHeight(context) + (size.getHeightMode() != SizeMode.EXPLICIT ? 0 : margin[1] + margin[3]);

            final LinearLayout.LayoutParams childParams;

            if(orientation == LinearLayout.VERTICAL){
                // When span is above 1, the cell size along the aisle is 0 and weight is 1, so the
                // cells share the aisle equally. With span 1, the cell keeps the component's own
                // size.
                childParams = new LinearLayout.LayoutParams(span > 1 ? 0 : size.getWidth(context), size.getHeight(context));
            }else{
                childParams = new LinearLayout.LayoutParams(size.getWidth(context), span > 1 ? 0 : size.getHeight(context));
            }

            childParams.weight = span > 1 ? 1f : 0f;

            // The index steps by span, starting a new aisle each time. For example, 5 items with 2
            // columns give aisles at i=0, 2 and 4, and the last aisle holds item 4 plus one Space.
            for(int i = 0; i < items.size(); i += span){
                final LinearLayout aisleLayout = new LinearLayout(context);

                aisleLayout.setClipChildren(clipToPadding);

                // Each aisle runs across the outer orientation, so its cells line up perpendicular
                // to the stacking direction.
                switch(orientation){
                    case LinearLayout.VERTICAL:
                        aisleLayout.setOrientation(LinearLayout.HORIZONTAL);
                        break;

                    case LinearLayout.HORIZONTAL:
                        aisleLayout.setOrientation(LinearLayout.VERTICAL);
                        break;

                    default:
                        throw new RuntimeException("Unhandled orientation: " + orientation);
                }

                for(int j = 0; j < span; j++){
                    // fill the aisle with up to span items
                    final int targetIndex = i + j;

                    if(targetIndex < items.size()){
                        final Pair<GridItem, Bindable> pair = items.get(targetIndex);

                        aisleLayout.addView(pair.first.createView(context, pair.second != null ? pair.second : parentContext, childParams));
                    }else{
                        // out of items; pad the aisle with a space
                        aisleLayout.addView(new Space(context), childParams);
                    }
                }

                // The aisle gets the first item's size plus any explicit margins, computed once
                // above.
                layout.addView(aisleLayout, width, height);
            }
        }

        return layout;
    }

    protected final class GridItem extends BaseItem{
        protected GridItem(@NotNull final BaseComponent component){
            super(component);
        }

        @SuppressWarnings("UnusedDeclaration")
        @Override @Deprecated public final View createView(@NotNull final Context context, @NotNull final Bindable context2){
            // Always throws; the grid path calls the overload below, which takes the shared cell
            // params.
            throw new RuntimeException("You should use onCreateView(Context, Bindable, LinearLayout.LayoutParams) instead due to how layout params are applied to these layouts");
        }

        public final View createView(@NotNull final Context context, @NotNull final Bindable context2, final LinearLayout.LayoutParams layoutParams){
            return getComponent().createView(context, context2, layoutParams);
        }
    }
}
