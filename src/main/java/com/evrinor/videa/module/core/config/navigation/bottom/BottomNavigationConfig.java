/*
 * Reads a bottom navigation definition from JSON. The "tabs" array is kept as raw objects, and the
 * "style" object is parsed once into a Style holding a background drawable and a selected colour.
 * Tab components are built only on request, through the delegate manager, and each is given the
 * shared Style. Tabs that do not yield an IconLabelComponent are logged and dropped. getComponents
 * builds that list once and caches it as a read-only set.
 */
package com.evrinor.videa.module.core.config.navigation.bottom;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.background.Background;
import com.evrinor.videa.module.core.background.BackgroundFactory;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.widgets.IconLabelComponent;
import com.evrinor.videa.module.core.components.widgets.LabelComponent;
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

public final class BottomNavigationConfig extends NavigationProvider {

	/**
	 * Raw tab definitions in array order; an absent "tabs" array leaves this empty rather than
	 * null.
	 */
	private final List<JsonObject> tabs;
	private final Style style;
	private final Object componentsLock = new Object();
	private Set<BaseComponent> components;

	public BottomNavigationConfig(final Context context, final JsonObject o) throws InvalidConfigurationException {
		super(context, o);

		// Any runtime failure while reading is rethrown as InvalidConfigurationException, for
		// example a missing "style" key (get returns null) or a tab that is not a JSON object.
		try {
			final JsonArray t = JsonUtils.getArray(o, "tabs");

			this.tabs = new ArrayList<>(t != null ? t.size() : 0);

			if (t != null) {
				for (final JsonElement elem : t) {
					this.tabs.add(elem.getAsJsonObject());
				}
			}

			this.style = new Style(o.get("style").getAsJsonObject());
		} catch (RuntimeException e) {
			throw new InvalidConfigurationException(e);
		}
	}

	@Override
	public final NavigationType getType() {
		return NavigationType.BOTTOM;
	}

	/**
	 * Builds fresh components on every call, so callers that need one stable set should use
	 * getComponents. The result can be shorter than tabs: with three tabs where the second does
	 * not produce an IconLabelComponent, two components come back.
	 */
	public final List<IconLabelComponent> createComponents() {
		final List<IconLabelComponent> comps = new ArrayList<>(this.tabs.size());

		for (final JsonObject o : this.tabs) {
			try {
				final BaseComponent comp;
				if ((comp = DelegateManager.getInstance().createComponent(o, null)) instanceof IconLabelComponent) {
					final IconLabelComponent icon = (IconLabelComponent) comp;
					icon.setStyle(this.style);
					comps.add(icon);
				} else {
					throw new InvalidConfigurationException("Tabs contains a component that is not of type " + Logger.getTag(IconLabelComponent.class));
				}
			} catch (InvalidConfigurationException e) {
				Logger.warn(tag, "Failed to create component for bottom navigation menu", e);
			}
		}

		return comps;
	}

	public final Style getStyle() {
		return this.style;
	}

	@Override
	public final Set<BaseComponent> getComponents() {
		// Double-checked lock: the outer check skips locking once the set is built, and the inner
		// one stops a thread that waited on the lock from building it again. A HashSet is used, so
		// tab order is not kept.
		if (this.components == null) {
			synchronized (this.componentsLock) {
				if (this.components == null) {
					final Set<BaseComponent> components = new HashSet<>();
					components.addAll(this.createComponents());

					this.components = Collections.unmodifiableSet(components);
				}
			}
		}

		return this.components;
	}

	public static final class Style extends LabelComponent.LabelStyle {
		private final Drawable background;
		private final int selectedColor;

		/**
		 * Both "backgroundColor" (resolved through BackgroundFactory) and "selectedColor" with a
		 * "value" colour are required; if either is missing, the constructor throws.
		 */
		private Style(final JsonObject o) throws InvalidConfigurationException {
			super(o);
			final JsonObject ss = JsonUtils.getObject(o, "backgroundColor");
			final Background b = BackgroundFactory.fromJson(ss);

			if (b == null) {
				throw new InvalidConfigurationException("Could not find valid background definition");
			}

			this.background = b.getDrawable();

			final JsonObject color = JsonUtils.getObject(o, "selectedColor");
			final Integer value = JsonUtils.getColorOrDefault(color, "value", (Integer)null);

			if (value == null) {
				throw new InvalidConfigurationException("Could not find valid selected color");
			}

			this.selectedColor = value;
		}

		public final Drawable getHintColor() {
			return this.background;
		}

		public final int getSelectedColor() {
			return this.selectedColor;
		}
	}
}
