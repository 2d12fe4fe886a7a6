/*
 * Parses the navigation part of the app configuration. The static create factory reads a type
 * string, maps it through NavigationType.fromName and builds the matching drawer, bottom or
 * television subclass, each of which must chain to the protected constructor here. That
 * constructor reads the top bar's logo URL, background drawable and menu icon color once and keeps
 * them in final fields. A runtime failure in either the constructor or the factory is rethrown as
 * InvalidConfigurationException.
 */
package com.evrinor.videa.module.core.config.navigation;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.background.Background;
import com.evrinor.videa.module.core.background.BackgroundFactory;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.config.JsonBackedConfig;
import com.evrinor.videa.module.core.config.navigation.bottom.BottomNavigationConfig;
import com.evrinor.videa.module.core.config.navigation.drawer.DrawerMenuConfig;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.Set;

public abstract class NavigationProvider extends JsonBackedConfig<JsonObject>
{
	/**
	 * Defines the possible NavigationType options.
	 */
	public enum NavigationType
	{
		DRAWER("Drawer", "Drawer"),
		BOTTOM("Bottom", "Bottom"),
		/**
		 * The lookup string for TELEVISION is "Top", so a config that names "Television" does not
		 * match and falls back to DRAWER.
		 */
		TELEVISION("Top", "Top")
		;

		private final String name;
		private final String title;

		NavigationType(final String n, final String t)
		{
			name = n;
			title = t;
		}

		@NonNull
        public static NavigationType fromName(@NonNull final String name)
		{
			// Compares case-insensitively against the name field only, so "bottom" and "BOTTOM"
			// both give BOTTOM; the title field plays no part.
			for(NavigationType navigationType : NavigationType.values())
			{
				if(name.equalsIgnoreCase(navigationType.name))
				{
					return navigationType;
				}
			}
			// Any unmatched string falls back to DRAWER instead of failing, so the result is never
			// null.
			return DRAWER;
  		}
	}

	/**
	 * Protected constructor; used by derived classes.
	 *
	 */
	protected NavigationProvider(@NonNull final Context context, @NonNull final JsonObject configJson)
			throws InvalidConfigurationException
	{
		super(configJson);

		try
		{
			final JsonObject topBar = configJson.getAsJsonObject("topBar");

			final JsonObject logo = JsonUtils.getObject(topBar, "logo");
			logoUrl = JsonUtils.getString(logo, "url");

			final JsonObject background = JsonUtils.getObject(topBar, "backgroundColor");
			final Background backgroundObject = BackgroundFactory.fromJson(background);
			// Falls back to a solid color from the colorPrimary resource when the factory yields
			// no background for this JSON.
			backgroundDrawable = backgroundObject != null ? backgroundObject.getDrawable() : new ColorDrawable(context.getResources().getColor(AppResources.Colors.colorPrimary));

			final JsonObject menuIcon = JsonUtils.getObject(topBar, "menuIcon");
			final JsonObject menuIconColor = JsonUtils.getObject(menuIcon, "color");
			// The color is read from the "value" key of topBar.menuIcon.color and defaults to the
			// colorAccent resource.
			this.menuIconColor = JsonUtils.getColorOrDefault(menuIconColor, "value", context.getResources().getColor(AppResources.Colors.colorAccent));
		}
		catch(RuntimeException re)
		{
			// Wraps runtime errors from missing or wrongly typed JSON, so callers deal with one
			// configuration exception type.
			throw new InvalidConfigurationException(re);
		}
	}

	// PUBLIC NavigationProvider METHODS -----------------------------------------------------------

	@NonNull
	public String getLogoUrl()
	{
		return logoUrl;
	}

	/**
	 * Returns a cached top bar background drawable for the navigation
	 */
	public Drawable getBackgroundDrawable()
	{
		return backgroundDrawable;
	}

	// PUBLIC STATIC FACTORY ---------------------------------------------------

	/**
	 * Factory utility to create the NavigationProvider object
	 * @param configJson source to build the NavigationProvider from
	 * @return the NavigationProvider if valid JsonObject or null
	 * @throws InvalidConfigurationException if the type cannot be determined or the configuration is invalid
	 */
	public static NavigationProvider create(@NonNull final Context context, final JsonObject configJson) throws InvalidConfigurationException
	{
		// A null config yields null rather than an exception, so callers must check the result for
		// null.
		if(configJson == null)
		{
			return null;
		}

		try
		{
			final JsonObject methodJson = JsonUtils.getObject(configJson, "mainMenu");
			final JsonObject navJsonObject = JsonUtils.getObject(configJson, "navigationType");

			String typeAsString;

			// mainMenu.type takes precedence, and navigationType.name is read only when mainMenu
			// is absent; for example {"navigationType":{"name":"Bottom"}} builds a
			// BottomNavigationConfig.
			if(methodJson != null)
			{
				// If mainMenu has no "type" key, get returns null and this call throws; the catch
				// below wraps that error.
				typeAsString = methodJson.get("type").getAsString();
			}
			else if(navJsonObject != null)
			{
				typeAsString = navJsonObject.get("name").getAsString();
			}
			else
			{
				throw new InvalidConfigurationException("Could not determine type field from navigation definition");
			}

			final NavigationType navType = NavigationType.fromName(typeAsString);
			switch(navType)
			{
				case DRAWER:
					return new DrawerMenuConfig(context, configJson);
				case BOTTOM:
					return new BottomNavigationConfig(context, configJson);
				case TELEVISION:
					return new TelevisionNavigation(context, configJson);
			}

			// fromName never returns null and every current constant has a case, so this line runs
			// only if a constant is added without a matching case.
			throw new IllegalStateException("Unknown NavigationProvider type: "+typeAsString);
		}
		catch(RuntimeException re)
		{
			throw new InvalidConfigurationException(re);
		}
	}

	// PUBLIC ABSTRACT METHODS ---------------------------------------------------------------------

	@NonNull
	public abstract NavigationProvider.NavigationType getType();

	@NonNull
	public abstract Set<BaseComponent> getComponents();

	// PRIVATE STORAGE -----------------------------------------------------------------------------
	private final String logoUrl;
	private final Drawable backgroundDrawable;
	private final int menuIconColor;
}
