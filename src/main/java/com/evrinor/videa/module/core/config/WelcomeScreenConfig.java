package com.evrinor.videa.module.core.config;

import android.content.Context;
import android.text.TextUtils;

import com.evrinor.videa.module.core.components.actions.NavigationAction;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.helpers.Prefs;
import com.google.gson.JsonObject;

/**
 * Information that defines a screen which should be presented to the user
 * as a welcome screen.
 */
public final class WelcomeScreenConfig extends JsonBackedConfig<JsonObject> {
    //DATA

	private final String screenId;
	private final String persistKey;
	private final String uiConfigId;
	private final NavigationAction screenItem;

    //METHODS

	/**
	 * Creates a new WelcomeScreenConfig based on data found in the passed-in JSON.
	 * @param json The JSON to initialize this WelcomeScreenConfig from.
	 * @throws InvalidConfigurationException If there is a problem creating this object from the JSON.
	 */
    @SuppressWarnings("ConstantConditions")
	WelcomeScreenConfig(UIConfig uIConfig, JsonObject json) throws InvalidConfigurationException {
		super(json);
		// The UIConfig is still being constructed, but its id is assigned before this object is
		// created.
		this.uiConfigId = uIConfig.getId();
        try {
            // A missing persistKey or screenId throws a runtime exception, which is wrapped as
            // InvalidConfigurationException. An empty persistKey is rejected explicitly.
            this.persistKey = json.get("persistKey").getAsString();
			if(TextUtils.isEmpty(this.persistKey)) {
				throw new InvalidConfigurationException("persistKey cannot be empty");
			}
            this.screenId = json.get("screenId").getAsString();

        } catch(RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }

		// Outside the try, so runtime failures from NavigationAction.create are not wrapped.
		this.screenItem = NavigationAction.create(this.uiConfigId, this.screenId, null);
    }

	/**
	 * Gets the UIConfig ID that uses this WelcomeScreenConfig
	 * @return The UIConfigId for this welcome screen.
	 */
	public final String getUiConfigId() {
		return this.uiConfigId;
	}

	/**
	 * @return The identifier of the screen which should be shown
	 *         as the welcome screen when appropriate.
	 */
	public final String getScreenId() {
        return this.screenId;
    }

	/**
	 * @return Gets the key to be used to keep track of whether the screen should be shown or not.
	 */
	public final String getPersistKey() { return this.persistKey; }

	/**
	 * A method call for the welcome screen to dismiss itself or to find out if the state of the welcome screen is at greeting or dismissal.
	 * @param context An application context for settings
	 * @param dismiss If we want to switch the state to dismissed or not
	 * @return Whether the state value is dismissed or not.
	 */
	public final boolean restoreState(Context context, boolean dismiss) {
		// Dismissing writes through Prefs.replaceBoolean under the persist key. Otherwise the
		// stored flag is read.
		if (dismiss) {
			return Prefs.<Boolean>replaceBoolean(context, getPersistKey(), false, true);
		} else {
			// A key that was never written reads as true.
			return Prefs.getBoolean(context, getPersistKey(), true);
		}
	}

	@Override
	public final String toString() {
		return "UIConfig: " + this.uiConfigId + ", ScreenId: " + this.screenId + ", Persist Key: " + this.persistKey;
	}
}
