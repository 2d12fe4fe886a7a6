package com.evrinor.videa.module.core.config;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.ads.VideoAdsProvider;
import com.evrinor.videa.module.core.ads.VideoAdsProviderFactory;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.actions.NavigationAction;
import com.evrinor.videa.module.core.components.containers.screens.Screen;
import com.evrinor.videa.module.core.config.navigation.NavigationProvider;
import com.evrinor.videa.module.core.config.navigation.TelevisionNavigation;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.evrinor.videa.module.core.listeners.CompositeEventProvider;
import com.evrinor.videa.module.core.screen.ScreenConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.HashMap;

/**
 * A convenience class for accessing relevant fields of the JSON data describing the current
 * application.
 */
public final class UIConfig implements AuthenticationProvider.AuthenticationListener {
	//STATIC DATA

	private static final String TAG = Logger.getTag(UIConfig.class);

	/**
	 * Only getInstance assigns this, and always with a blank config. getDummyInstance returns the
	 * same object.
	 */
	private static UIConfig instance;

	//AUTHENTICATION ACTIONS

	static final AuthenticationProvider.AuthenticationListener.AuthenticationAction.ActionFilter AUTH_ACTIONS = new AuthenticationProvider.AuthenticationListener.AuthenticationAction.ActionFilter()
			.setAction(AuthenticationProvider.AuthenticationListener.AuthenticationAction.LOGIN)
			.setAction(AuthenticationProvider.AuthenticationListener.AuthenticationAction.LOGOUT);

	//DATA

	private final Application application;

	/** The unique identifier for this UIConfig. */
	private final String configId;
	/** The user-readable name for this UIConfig. */
	private final String name;

	/** The icon for this UIConfig. */
	private final String icon;

	private final String defaultScreenId;
	private final NavigationProvider navigationConfig;
	private final TelevisionNavigation tvNavigationConfig;
	private final Integer primaryColor;
	private final Integer accentColor;
	private final String startScreenId;
	private final CompositeEventProvider analyticsTracker;
	private final VideoAdsProvider videoAdsProvider;
	private WelcomeScreenConfig welcomeScreen;
	private final ScreenConfig searchConfig;

	/**
	 * Screens from the config JSON which can be constructed on demand.
	 * <p>
	 *     The purpose of this structure is to keep an accessable skeleton of
	 *     each screen as defined in the JSON config while saving memory by only
	 *     instantiating the current screen and associated navigation components
	 *     on demand.
	 * </p>
	 */
	private final HashMap<String, JsonObject> screensById = new HashMap<>();

	//METHODS

	/**
	 * Creates a blank UIConfig with all nulled values.
	 */
	@SuppressWarnings({"FieldCanBeLocal", "RedundantSuppression"})
	private UIConfig(Application app) {
        // configId is empty rather than null, so getId and equals never meet a null id. Every
        // other field is null, so the getters return null and the color getters fall back to their
        // defaults.
        this.application = app;
        configId = "";
		name = null;
		icon = null;
		defaultScreenId = null;
		startScreenId = null;
		videoAdsProvider = null;
		analyticsTracker = null;
		searchConfig = null;
		this.navigationConfig = null;
		this.tvNavigationConfig = null;
		this.primaryColor = null;
		this.accentColor = null;
	}

	/**
	 * Creates a UIConfig from its JSON definition.
	 *
	 * @param application The Application instance
	 * @param project The JSON definition of this UIConfig
	 * @throws InvalidConfigurationException Thrown if the JSON definition cannot be used to create the UIConfig.
	 */
	@SuppressWarnings("ConstantConditions")
	UIConfig(Application application, JsonObject project)
		throws InvalidConfigurationException, InterruptedException
	{
		this.application = application;

		try {
			// A missing id throws NullPointerException, which the catch below wraps as
			// InvalidConfigurationException.
			this.configId = project.get("id").getAsString();
			this.name = JsonUtils.getString(project, "name");
			this.icon = JsonUtils.getString(project, "icon");
			this.defaultScreenId = JsonUtils.getString(project, "defaultScreenId");
			String startScreenId = null;
			// A missing screen array yields null and fails here, and that failure is wrapped too.
			for (JsonElement screenJson : project.getAsJsonArray("screen")) {
				String screenId = screenJson.getAsJsonObject().get("id").getAsString();
				// A duplicate id replaces the earlier JSON. The start screen is still the first id
				// in the array.
				screensById.put(screenId, screenJson.getAsJsonObject());
				// The first screen in the array becomes the start screen. An empty array leaves it
				// null.
				startScreenId = startScreenId == null ? screenId : startScreenId;
			}
			this.startScreenId = startScreenId;

			JsonObject theme = JsonUtils.getObject(project, "theme");
			if (theme != null) {
				JsonObject colors = JsonUtils.getObject(theme, "colors");
				// A missing color stays null so the getters fall back to the theme default.
				this.primaryColor = JsonUtils.getColorOrDefault(JsonUtils.getObject(colors, "primarySpot"), "value", (Integer)null);
				this.accentColor = JsonUtils.getColorOrDefault(JsonUtils.getObject(colors, "accent"), "value", (Integer)null);
			} else {
				this.primaryColor = null;
				this.accentColor = null;
			}

			this.navigationConfig = NavigationProvider.create(application, JsonUtils.getObject(project, "navigation"));
			// The tvNavigation provider must be a TelevisionNavigation. Otherwise the
			// ClassCastException is wrapped below.
			this.tvNavigationConfig = (TelevisionNavigation)NavigationProvider.create(application, JsonUtils.getObject(project, "tvNavigation"));

			JsonObject videoAdsObject = JsonUtils.getObject(project, "videoAdsProvider");
			if (videoAdsObject == null) {
				Logger.debug(TAG, "No video ads defined for UIConfig " + this.configId);
				this.videoAdsProvider = null;
			} else {
				this.videoAdsProvider = VideoAdsProviderFactory.create(videoAdsObject);
				Logger.debug(TAG, "Attempting to video ads provider...");
				// The ads provider loads synchronously during construction. InterruptedException
				// is not a RuntimeException, so it propagates unwrapped.
				boolean initResult = this.videoAdsProvider.load(application);
				if (!initResult) {
					throw new IllegalStateException("Video ads provider reported a failure during initialization");
				}
				Logger.debug(TAG, "Video ads provider initialized.");
			}

			JsonArray analyticsArray = JsonUtils.getArray(project, "analytics");
			if (analyticsArray == null) {
				Logger.debug(TAG, "No analytics defined for UIConfig " + this.configId);
				this.analyticsTracker = null;
			} else {
				this.analyticsTracker = new CompositeEventProvider(application, analyticsArray);
			}

			JsonObject searchObject = JsonUtils.getObject(project, "search");
			if (searchObject != null) {
				this.searchConfig = new ScreenConfig(searchObject);
			} else {
				Logger.debug(TAG, "No search defined for UIConfig " + this.configId);
				this.searchConfig = null;
			}

			JsonObject welcomeScreenObject = JsonUtils.getObject(project, "welcomeScreen");
			if (welcomeScreenObject != null) {
				// Receives this before construction finishes. It reads only getId, and configId is
				// already assigned.
				this.welcomeScreen = new WelcomeScreenConfig(this, welcomeScreenObject);
			} else {
				this.welcomeScreen = null;
			}
		} catch(RuntimeException e) {
			// Only runtime failures are wrapped. Checked exceptions pass through as declared.
			throw new InvalidConfigurationException("Failed to initialize UIConfig", e);
		}
	}

	/**
	 * Returns the {@link NavigationProvider} for this UIConfig which should be used to navigate through the content.
	 * @return The {@link NavigationProvider} for this UIConfig which should be used to navigate through the content.
	 */
	@SuppressLint("SwitchIntDef")
	public final NavigationProvider getNavigation() {
		// On television the tv navigation is returned, which is null when the JSON has no
		// tvNavigation.
		return DeviceFormHelper.isTelevision() ? getTvNavigation() : getPhoneNavigation();
	}

	/**
	 * Returns the phone {@link NavigationProvider} for this UIConfig which should be used to navigate through the content.
	 * @return The {@link NavigationProvider} for this UIConfig which should be used to navigate through the content.
	 */
	public final NavigationProvider getPhoneNavigation() {
		return this.navigationConfig;
	}

	/**
	 * Returns the television {@link NavigationProvider} for this UIConfig which should be used to navigate through the content.
	 * @return The television {@link NavigationProvider} for this UIConfig which should be used to navigate through the content.
	 */
	public final TelevisionNavigation getTvNavigation() {
		return this.tvNavigationConfig;
	}

	/**
	 * Retrieves the primary color of this UIConfig.
	 * <p>
     *     This method may return its default value if one was not specified in the JSON for this UIConfig. If not provided
     *     in the JSON configuration, this value may be extracted from the navigation background on some device forms.
     * </p>
	 * @param defaultColor The default color to be used if not specified within this JSON configuration.
	 * @return The primary color provided in the JSON configuration for this UIConfig or the default value if it is not specified.
	 */
	public final int getPrimaryColor(int defaultColor) {
		if(this.primaryColor != null) {
			return this.primaryColor;

		} else if (this.navigationConfig != null) {
			// A navigation background is used only for the listed device forms, and only when it
			// is a plain ColorDrawable. Anything else falls through to the default.
			switch (DeviceFormHelper.getDeviceForm()) {
				case 0:
				case 1:
				case 4:
				case 5: {
					Drawable navBackground = navigationConfig.getBackgroundDrawable();
					if (navBackground instanceof ColorDrawable) {
						return ((ColorDrawable) navBackground).getColor();
					}
					break;
				} default: {
					break;
				}
			}
		}

		return defaultColor;
	}

	/**
	 * Retrieves the primary color of this UIConfig.
	 * <p>
     *     This method may return its default value if one was not specified in the JSON for this UIConfig. If not provided
     *     in the JSON configuration, this value may be extracted from the navigation background on some device forms.
     * </p>
	 * @param context The context used for extracting the default color from the theme.
	 * @return The primary color provided in the JSON configuration for this UIConfig or the default value if it is not specified.
	 */
	public final int getPrimaryColor(Context context) {
	    // Uses the deprecated, theme-less getColor, so the color resource is resolved without a
	    // theme.
	    int defaultColor = context.getResources().getColor(AppResources.color.colorPrimary);
		return getPrimaryColor(defaultColor);
	}

	/**
	 * Retrieves the accent color provided in the JSON configuration for this UIConfig.
	 * @param defaultColor The default color to be used if not specified within this JSON configuration.
	 * @return The accent color provided in the JSON configuration for this UIConfig or the default value if it is not specified.
	 */
	public final int getAccentColor(int defaultColor) {
		return this.accentColor != null ? this.accentColor : defaultColor;
	}

	/**
	 * Retrieves the accent color provided in the JSON configuration for this UIConfig.
	 * @param context The context used for extracting the default color from the theme.
	 * @return The accent color provided in the JSON configuration for this UIConfig or the default value if it is not specified.
	 */
	public final int getAccentColor(Context context) {
	    int defaultColor = context.getResources().getColor(AppResources.color.colorAccent);
		return getAccentColor(defaultColor);
	}

	/*
	 * The colours of single roles. The JSON configuration names only the primary and accent
	 * colours, so each role takes one of them.
	 */

	/** Progress spinners: the accent color. */
	public final int getProgressColor(Context context) {
		return getAccentColor(context);
	}

	/** The progress bar component: the accent color. */
	public final int getProgressBarColor(Context context) {
		return getAccentColor(context);
	}

	/** Selected and focused items: the accent color. */
	public final int getHighlightColor(Context context) {
		return getAccentColor(context);
	}

	/** Player controls and cast dialogs: the accent color. */
	public final int getThemeColor(Context context) {
		return getAccentColor(context);
	}

	/** The progress and the text of the loading dialog: the accent color. */
	public final int getLoadingImageResource(Context context) {
		return getAccentColor(context);
	}

	/** The progress of the loader dialog: the accent color. */
	public final int getLoaderStyle(Context context) {
		return getAccentColor(context);
	}

	/** Bars such as the tab bar: the primary color. */
	public final int getColor(Context context) {
		return getPrimaryColor(context);
	}

	/** Backgrounds a navigation style leaves unset: the primary color. */
	public final int getBackgroundColor(Context context) {
		return getPrimaryColor(context);
	}

	/** Items a style leaves uncolored: the primary color. */
	public final int getDefaultColor(Context context) {
		return getPrimaryColor(context);
	}

	/** Text over the primary color: white, or black when the primary color is bright. */
	public final int getTextColor(Context context) {
		return Utils.isBright(getPrimaryColor(context), 0.6f) ? Color.BLACK : Color.WHITE;
	}

	/**
	 * Gets the configuration members for this config.
	 * @return Configuration for video ads.
	 */
	public final VideoAdsProvider getVideoAdsProvider() {
		return this.videoAdsProvider;
	}

	/**
	 * Gets the configuration members for this config.
	 * @return Configuration for analytics tracking.
	 */
	public final CompositeEventProvider getAnalyticsTracker() {
		return this.analyticsTracker;
	}

	/**
	 * Gets the {@link ScreenConfig} which defines the search for this UIConfig.
	 * @return The {@link com.evrinor.videa.module.core.screen.ScreenConfig} which defines the search for this UIConfig.
	 */
	public final ScreenConfig getSearchConfig() {
		return this.searchConfig;
	}

	/**
	 * Returns the {@link Screen} id that should be started first.
	 * @return The {@link Screen} id that should be started first.
	 */
	public final String getStartScreenId() {
		return this.startScreenId;
	}

	/**
	 * Gets the unique identifier for this UIConfig.
	 * @return The unique identifier for this UIConfig.
	 */
	public String getId() {
		return this.configId;
	}

	/**
	 * Gets the title for the current UIConfig.
	 * @return The title for the current UIConfig.
	 */
	public String getName() {
		return this.name;
	}

	/**
     * @return The id of the default screen for this UIConfig, or null if none is specified.
     */
    public final String getDefaultScreenId() {
        return defaultScreenId;
    }

	/**
	 * Given a Screen ID value, this method finds a Screen that corresponds to the ID value.
	 * @param screenId a ScreenID value used to identify a Screen.
	 * @return a Screen model that has the same ID as the input, if one exits.
	 */
	public final Screen getScreen(String screenId) {
		// A null screenId throws here, unlike getScreenName, which returns null.
		screenId = screenId.intern();
		if (screensById.containsKey(screenId)) {
			try {
				// Builds a new Screen from the stored JSON on every call. A construction failure
				// is logged and returns null, so callers cannot tell it apart from an unknown id.
				return new Screen(screensById.get(screenId));
			} catch (Exception e) {
				Logger.error(TAG, "Failed to create screen", e);
			}
		}
		return null;
	}

	/**
	 * Provides the screen name metadata for the specified screen iff the
	 * screen id was referenced in this UIConfiguration.
	 * <p>
	 *     The passed screen id must exactly match that which is referenced
	 *     in the JSON config for a screen name to be returned.
	 * </p>
	 * @param screenId The id of the screen for which the name metadata is being retrieved.
	 * @return The name defined for the specified screen, or null if the id didn't match.
	 */
	public String getScreenName(String screenId) {
		if (screenId == null) { return null; }
		screenId = screenId.intern();
		if (screensById.containsKey(screenId)) {
			try {
				// A screen without a name throws inside the try, so the method returns null.
				return screensById.get(screenId).get("name").getAsString();
			} catch (Exception e) {
				Logger.error(TAG, "Failed to extract screen name from screen json", e);
			}
		}
		return null;
	}

	/**
	 * Checks to see if the screen with the given ID is a screen that is used in the navigation components of this UIConfig.
	 * @param screenId The id of the screen to verify
	 * @param isDefaultScreen If the default screen should also count as a home screen
	 * @param isWelcomeScreen If the welcome screen should also count as a home screen
	 * @return True if the screen ID is the target of a navigation action or one of the counted screens, false otherwise.
	 */
	public final boolean isHomeScreen(String screenId, boolean isDefaultScreen, boolean isWelcomeScreen) {
		if (screenId == null) {
			return false;
		}

		if (navigationConfig != null) {
			// Only the phone navigation is searched, even on television.
			for (BaseComponent component : navigationConfig.getComponents()) {
				for (Pair<BaseComponent, NavigationAction> pair : component.collectComponents(NavigationAction.class)) {
					if (screenId.equals(pair.second.getScreenId())) {
						return true;
					}
				}
			}
		}

		// welcomeScreen's screenId comes from getAsString and is never null, so calling equals on
		// it is sound.
		return (isDefaultScreen && screenId.equals(defaultScreenId)) || (isWelcomeScreen && welcomeScreen != null && welcomeScreen.getScreenId().equals(screenId));
	}

	/**
	 * Retrieves the {@link WelcomeScreenConfig} or this UIConfig.
	 * @return The {@link com.evrinor.videa.module.core.config.WelcomeScreenConfig} or null if there isn't one defined.
	 */
	public final WelcomeScreenConfig getWelcomeScreen() {
		return this.welcomeScreen;
	}

	@Override
	public final void onAction(AuthenticationProvider.AuthenticationListener.AuthenticationAction action) {
		// send a login event to all the analytics providers
		if (this.analyticsTracker != null) {
			// Only LOGIN produces an analytics event. LOGOUT and any other action are ignored.
			switch (action) {
				case LOGIN:
					this.analyticsTracker.onAuthenticationSignIn(application, null, true);
					break;
				case LOGOUT:
				default:
					break;
			}
		}
	}

	@Override
	public final boolean equals(Object object) {
		// Equality uses id, name and icon only. Configs with different screens or colors compare
		// equal.
		boolean returnValue = true;

		if (object instanceof UIConfig) {
			UIConfig that = (UIConfig) object;

			boolean iconsEqual = ((this.icon == null && that.icon == null) || (this.icon != null && that.icon != null && this.icon.equals(that.icon)));
			boolean namesEqual = ((this.name == null && that.name == null) || (this.name != null && that.name != null && this.name.equals(that.name)));

			//Just note, you can't have a UIConfig without an ID.
			if (!that.configId.equals(this.configId) || !namesEqual || !iconsEqual) {
				returnValue = false;
			}

		} else {
			returnValue = false;
		}
		return returnValue;
	}

	@Override
	public final int hashCode() {
		// Uses the same fields as equals: id, name and icon.
		int result = configId.hashCode();
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (icon != null ? icon.hashCode() : 0);
		return result;
	}

	/**
	 * Shuts down all of the services that have been created in this class.
	 * @param application The application they are shut down in.
	 */
	public final void shutdownServices(Application application) {
		// Services are shut down separately from construction, analytics first and then video ads.
		// Either may be absent.
		if (this.analyticsTracker != null) {
			this.analyticsTracker.shutdown(application);
		}

		if (this.videoAdsProvider != null) {
			this.videoAdsProvider.shutdown(application);
		}
	}

    /**
     * Synchronized so concurrent first calls create one blank config.
     */
    public static synchronized UIConfig getInstance(Application context) {
        if (instance == null) {
            instance = new UIConfig(context);
        }
        return instance;
    }

	public static UIConfig getDummyInstance() {
		// Reads the instance without locking. Throws until getInstance has been called once.
		if(instance == null) throw new IllegalStateException(
				"No dummy UIConfig is available; did you forget to call initDummyImpl() in your application object?"
		);
		return instance;
	}

	//=========================================================================
	// Comparators
	//=========================================================================

	/**
	 * A comparator to compare the names of two UIConfig objects
	 */
	public static class NameComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			// A non-UIConfig argument throws ClassCastException from the cast. Nulls pass the cast
			// and are rejected in compareByName.
			return compareByName((UIConfig)obj1, (UIConfig)obj2);
		}
		public int compareByName(UIConfig elem1, UIConfig elem2) {
			if (elem1 == null || elem2 == null) {
				throw new ClassCastException("Comparator gave us invalid objects to compare.");
			} else {
				// A null name sorts as an empty string, ahead of every non-empty name.
				String name1 = (elem1.name != null) ? elem1.name : "";
				String name2 = (elem2.name != null) ? elem2.name : "";
				return name1.compareTo(name2);
			}
		}
	}
}
