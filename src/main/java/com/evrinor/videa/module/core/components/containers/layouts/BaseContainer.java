/*
 * Defines the shared base for layout containers that turn a list of items, each paired with an
 * optional Bindable, into an Android ViewGroup. A subclass builds the concrete layout in
 * buildLayout, and createView wraps that call and applies the caller's layout params to the
 * result. Subclasses supply an ItemFactory that makes one item per component and config. Each item
 * creates its own child view, and addChildren gives it its own Bindable or falls back to the
 * parent's. The two alignment enums turn configuration strings into Gravity flags that the
 * subclasses combine.
 */
package com.evrinor.videa.module.core.components.containers.layouts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.StringTokenizer;

public abstract class BaseContainer<T extends BaseContainer.BaseItem>{
    /**
     * Built from getClass(), so each concrete container logs under its own subclass tag rather
     * than this base class.
     */
    protected final String tag = Logger.getTag(getClass());
    @NotNull private final JsonObject config;

    protected BaseContainer(@NotNull final JsonObject config){
        this.config = config;
    }

    @NotNull public abstract ItemFactory getFactory();

    protected abstract ViewGroup buildLayout(@NotNull final Context context, @NotNull final Bindable parentContext, @NotNull final List<Pair<T, Bindable>> items, final boolean clipChildren);

    /**
     * Final, so every container goes through the same two steps: the subclass-specific
     * buildLayout, then setLayoutParams with the caller's params. This means buildLayout must not
     * depend on the container's own layout params, because they are only set after it returns.
     */
    @NotNull public final ViewGroup createView(
            @NotNull final Context context,
            @NotNull final Bindable parentContext,
            @NotNull final ViewGroup.LayoutParams layoutParams,
            @NotNull final List<Pair<T, Bindable>> items,
            final boolean clipChildren){
        final ViewGroup container = buildLayout(context, parentContext, items, clipChildren);

        container.setLayoutParams(layoutParams);

        return container;
    }

    /**
     * Adds one child per pair, in list order. A pair whose second element is null inherits
     * parentContext, so items without their own data context bind against the container's context.
     * It returns the same container so buildLayout implementations can return this call directly.
     */
    @NotNull protected final ViewGroup addChildren(
            @NotNull final Context context,
            @NotNull final ViewGroup container,
            @NotNull final Bindable parentContext,
            @NotNull final List<Pair<T, Bindable>> items){
        for(final Pair<T, Bindable> pair : items){
            container.addView(pair.first.createView(context, pair.second != null ? pair.second : parentContext));
        }

        return container;
    }

    /**
     * An inner (non-static) class, so each factory belongs to one container instance and creates
     * items of that container's item type T.
     */
    public abstract class ItemFactory{
        public abstract T createItem(@NotNull final BaseComponent component, @NotNull final JsonObject config);
    }

    /**
     * Holds the component an item wraps. Subclasses decide how layout params are built around it
     * before asking the component for its view.
     */
    public static abstract class BaseItem{
        @NotNull private final BaseComponent component;

        protected BaseItem(@NotNull final BaseComponent component){
            this.component = component;
        }

        @NotNull protected final BaseComponent getComponent(){
            return component;
        }

        public abstract View createView(@NotNull final Context context, @NotNull final Bindable context2);
    }

    @SuppressWarnings("UnusedDeclaration")
    protected enum VerticalAlignment{
        TOP("top", Gravity.TOP),
        CENTER("center", Gravity.CENTER_VERTICAL),
        BOTTOM("bottom", Gravity.BOTTOM);

        @NotNull private final String name;
        private final int gravity;

        VerticalAlignment(@NotNull final String name, final int gravity){
            this.name = name;
            this.gravity = gravity;
        }

        /**
         * Splits the string on '|' or ',' and returns the first token that matches a name,
         * ignoring case; later tokens are ignored. A null string, or one with no matching token,
         * yields defaultAlignment. For example, "right|bottom" gives BOTTOM because "right"
         * matches no vertical name.
         */
        @NotNull public static VerticalAlignment parse(@Nullable final String alignmentString, @NotNull final VerticalAlignment defaultAlignment){
            VerticalAlignment alignment = defaultAlignment;

            if(alignmentString != null){
                final StringTokenizer tokenizer = new StringTokenizer(alignmentString, "|,");

                VerticalAlignment current;

                while(tokenizer.hasMoreTokens()){
                    current = findByName(tokenizer.nextToken());

                    if(current != null){
                        alignment = current;

                        break;
                    }
                }
            }

            return alignment;
        }

        /**
         * Returns null rather than throwing, so that parse can skip tokens meant for the other
         * axis.
         */
        @Nullable private static VerticalAlignment findByName(@NotNull final String token){
            for(final VerticalAlignment value : values()){
                if(token.equalsIgnoreCase(value.name)){
                    return value;
                }
            }

            return null;
        }

        public final int getGravity(){
            return gravity;
        }
    }

    @SuppressLint("RtlHardcoded")
    @SuppressWarnings("UnusedDeclaration")
    protected enum HorizontalAlignment{
        LEFT("left", Gravity.LEFT),
        CENTER("center", Gravity.CENTER_HORIZONTAL),
        RIGHT("right", Gravity.RIGHT);

        @NotNull private final String name;
        private final int gravity;

        HorizontalAlignment(@NotNull final String name, final int gravity){
            this.name = name;
            this.gravity = gravity;
        }

        /**
         * Uses the same first-match rule as the vertical parse. For "bottom|right" it skips
         * "bottom" and returns RIGHT. "center" matches in both enums, so a bare "center" centres
         * on both axes.
         */
        @NotNull public static HorizontalAlignment parse(@Nullable final String alignmentString, @NotNull final HorizontalAlignment defaultAlignment){
            HorizontalAlignment alignment = defaultAlignment;

            if(alignmentString != null){
                final StringTokenizer tokenizer = new StringTokenizer(alignmentString, "|,");

                HorizontalAlignment current;

                while(tokenizer.hasMoreTokens()){
                    current = findByName(tokenizer.nextToken());

                    if(current != null){
                        alignment = current;

                        break;
                    }
                }

            }

            return alignment;
        }

        @Nullable private static HorizontalAlignment findByName(@NotNull final String token){
            for(final HorizontalAlignment value : values()){
                if(token.equalsIgnoreCase(value.name)){
                    return value;
                }
            }

            return null;
        }

        public final int getGravity(){
            return gravity;
        }
    }
}
