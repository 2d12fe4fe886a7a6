/*
 * Television variant of the navigation config. On top of the shared top bar settings, it keeps the
 * optional "item" object and turns it, through DelegateManager, into at most one component.
 * getComponents builds that set once under a lock and returns the same unmodifiable set
 * afterwards, while createItemComponent builds a new component on every call.
 */
package com.evrinor.videa.module.core.config.navigation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class TelevisionNavigation extends NavigationProvider {
	private final Object lock = new Object();
	private final JsonObject itemJson;

	private Set<BaseComponent> componentsCache;

	public TelevisionNavigation(@NonNull final Context context, @NonNull final JsonObject configJson)
			throws InvalidConfigurationException {
		super(context, configJson);

		this.itemJson = JsonUtils.getObject(configJson, "item");
	}

	// PUBLIC NAVIGATION METHODS -------------------------------------------------------

	@Override
	@NonNull
	public NavigationType getType() {
		return NavigationType.TELEVISION;
	}

	/**
	 * Returns all the components under this navigation method
	 * @return unmodifiable/immutable Set of all components associated with this module
	 * declaration
	 */
	@Override
	@NonNull
	public Set<BaseComponent> getComponents() {
		// lazily create the component set on first access
		if (componentsCache == null) {
			synchronized (lock) {
				// Checked again inside the lock so that two threads passing the first check build
				// the set only once.
				if (componentsCache == null) {
					final Set<BaseComponent> components = new HashSet<>();

					final BaseComponent tvNavigationBar = createItemComponent();
					if(tvNavigationBar != null)
					{
						components.add(tvNavigationBar);
					}

					// A missing or failed item leaves an empty set cached, and later calls return
					// it without trying again.
					componentsCache = Collections.unmodifiableSet(components);
				}
			}
		}

		return componentsCache;
	}

	@Nullable
	public BaseComponent createItemComponent() {
		try {
			return itemJson != null ? DelegateManager.getInstance().createComponent(itemJson, null) : null;
		} catch (final InvalidConfigurationException ice) {
			// Logs the failure and returns null, so getComponents still caches a set, possibly an
			// empty one.
			Logger.warn(tag, "Failed to create component for navigation", ice);
			return null;
		}
	}
}
