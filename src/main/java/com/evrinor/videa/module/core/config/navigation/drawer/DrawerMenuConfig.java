/*
 * Parses the drawer part of the navigation JSON into its raw section objects, an optional
 * secondary menu object, and the menu's logo URL, background image URL and background drawable,
 * all fixed at construction. Sections and the secondary menu stay as JSON until createComponents
 * or createSecondaryComponent is called, and each call asks DelegateManager again. getComponents
 * builds both once and caches the result. A caller such as the drawer view can call the two
 * factory methods directly to get its own instances.
 */
package com.evrinor.videa.module.core.config.navigation.drawer;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.background.Background;
import com.evrinor.videa.module.core.background.BackgroundFactory;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.config.navigation.NavigationProvider;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DrawerMenuConfig extends NavigationProvider {
    /**
     * Guards the one-time build of cachedComponents in getComponents.
     */
    private final Object lock = new Object();

    private final String logoUrl2;
    private final String backgroundImageUrl;
    private final Drawable backgroundDrawable2;
    /**
     * Each entry is one element of the "section" array, in JSON order, and the list is empty when
     * the array is absent.
     */
    private final List<JsonObject> sections;
    /**
     * When null, createSecondaryComponent returns null without calling DelegateManager.
     */
    private final JsonObject secondaryMenu;

    /**
     * Null until the first getComponents call, then an unmodifiable set holding the main and
     * secondary components.
     */
    private Set<BaseComponent> cachedComponents;

    public DrawerMenuConfig(Context context, JsonObject navigation) throws InvalidConfigurationException {
        super(context, navigation);

        // Any RuntimeException during parsing is rethrown wrapped in
        // InvalidConfigurationException, so callers see one checked failure type. One example is a
        // section entry that is not a JSON object, which makes getAsJsonObject throw.
        try {
            JsonArray arrayJson = JsonUtils.getArray(navigation, "section");

            // Sized to the array length, or 0 when there is no "section" array, so an absent array
            // gives an empty list rather than null.
            this.sections = new ArrayList<>(arrayJson != null ? arrayJson.size() : 0);

            if (arrayJson != null) {
                for (JsonElement element : arrayJson) {
                    this.sections.add(element.getAsJsonObject());
                }
            }

            this.secondaryMenu = JsonUtils.getObject(navigation, "secondaryMenu");

            JsonObject menu = navigation.getAsJsonObject("menu");
            this.logoUrl2 = JsonUtils.getString(JsonUtils.getObject(menu, "logo"), "url");
            this.backgroundImageUrl = JsonUtils.getString(JsonUtils.getObject(menu, "backgroundImage"), "value");
            Background backgroundColor = BackgroundFactory.fromJson(JsonUtils.getObject(menu, "backgroundColor"));
            // The drawable is taken from the parsed background once here and stays null when
            // BackgroundFactory yields no background.
            this.backgroundDrawable2 = backgroundColor != null ? backgroundColor.getDrawable() : null;
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    /**
     * Create a new set of components from the configured sections. Sections that fail to create a component are
     * skipped.
     *
     * @return {@link List}<{@link BaseComponent}> The list of new main component instances
     */
    public final List<BaseComponent> createComponents() {
        List<BaseComponent> components = new ArrayList<>(this.sections.size());

        for (JsonObject section : this.sections) {
            // Only InvalidConfigurationException is caught, so one bad section is logged and
            // skipped while the rest are still built. With three sections and the second failing,
            // two components are returned in their original order.
            try {
                components.add(DelegateManager.getInstance().createComponent(section, null));
            } catch (InvalidConfigurationException e) {
                Logger.warn(this.tag, "Failed to create component for drawer navigation menu", e);
            }
        }

        return components;
    }

    /**
     * Create a new secondary component from the configured secondary menu.
     *
     * @return {@link BaseComponent}|null The new secondary component instance or null if none exists or it failed to
     * be created
     */
    public final BaseComponent createSecondaryComponent() {
        BaseComponent component = null;
        try {
            if (this.secondaryMenu != null) {
                component = DelegateManager.getInstance().createComponent(this.secondaryMenu, null);
            }
        } catch (InvalidConfigurationException e) {
            Logger.warn(this.tag, "Failed to create secondary component for drawer navigation menu", e);
        }
        return component;
    }

    /**
     * Gets background drawable2.
     *
     * @return the background drawable2
     */
    public final Drawable getBackgroundDrawable2() {
        return this.backgroundDrawable2;
    }

    /**
     * Gets background image url.
     *
     * @return the background image url
     */
    public final String getBackgroundImageUrl() {
        return this.backgroundImageUrl;
    }

    /**
     * Gets logo url 2.
     *
     * @return the logo url 2
     */
    public final String getLogoUrl2() {
        return this.logoUrl2;
    }

    @Override
    public final NavigationType getType() {
        return NavigationType.DRAWER;
    }

    @Override
    public final Set<BaseComponent> getComponents() {
        // Checked first without the lock for the common cached case, then again inside it so two
        // threads racing on the first call build the set only once.
        if (this.cachedComponents == null) {
            synchronized (this.lock) {
                if (this.cachedComponents == null) {
                    // A HashSet, so the returned set has no order and collapses components that
                    // are equal.
                    Set<BaseComponent> components = new HashSet<>();

                    components.addAll(this.createComponents());

                    BaseComponent secondaryComponent = this.createSecondaryComponent();

                    if (secondaryComponent != null) {
                        components.add(secondaryComponent);
                    }

                    // Wrapped as unmodifiable so callers cannot change the cached set that later
                    // calls return.
                    this.cachedComponents = Collections.unmodifiableSet(components);
                }
            }
        }

        return this.cachedComponents;
    }
}
