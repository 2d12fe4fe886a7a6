/*
 * Builds, from one JSON object, the Cast companion library configuration, a CastTheme of colours
 * and label styles, and a custom-data object. All parsing happens eagerly in the constructors. A
 * RuntimeException raised by a missing or malformed field is rethrown as
 * InvalidConfigurationException, so no half-built config is ever returned. The getters only hand
 * back the values built here. CastTheme can only be created by this class, from the same JSON.
 */
package com.evrinor.videa.module.core.chromecast;

import android.content.Context;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.components.widgets.LabelComponent;
import com.evrinor.videa.module.core.config.JsonBackedConfig;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * The {@link JsonBackedConfig} implementation for apps with a Google Cast / Chromecast component enabled and the
 * parsed data from the configuration file.
 */
public final class VideaCastConfig extends JsonBackedConfig<JsonObject>
{
	/**
	 * The {@link CastConfiguration} of this {@link VideaCastConfig}.
	 */
	private final CastConfiguration castConfiguration;
	/**
	 * The {@link CastTheme} of this {@link VideaCastConfig}.
	 */
	private final CastTheme theme;
	/**
	 * Custom data JsonObject of this {@link VideaCastConfig} which can be used to define custom values and properties
	 */
	private final JsonObject customData;

	public VideaCastConfig(Context context, JsonObject config) throws InvalidConfigurationException
	{
		super(config);

		try
		{
			// A missing "appId" makes get return null, so getAsString throws a
			// NullPointerException; the catch below turns it into an
			// InvalidConfigurationException.
			CastConfiguration.Builder builder = new CastConfiguration.Builder(config.get("appId").getAsString())
					.enableLockScreen().enableAutoReconnect()
					.enableWifiReconnection().enableNotification().enableCaptionManagement()
					.setCastControllerImmersive(true).setLaunchOptions(false, Locale.getDefault())
					.setNextPrevVisibilityPolicy(2)
					.addNotificationAction(5, false).
							addNotificationAction(1, true)
					.addNotificationAction(4, true)
					.setForwardStep(10).setCustomNotificationService(
							VideaCastNotificationService.class).setTargetActivity(
							VideaCastControllerActivity.class)
					.setMediaRouteDialogFactory(new DialogFactory());

			// we enable the debug logging of the CastCompanionLibrary when the flag is set
			if (CoreConfig.analyticsEnabled)
			{
				builder.enableDebug();
			}

			// build runs only after the optional enableDebug call, so the built configuration
			// includes that setting.
			this.castConfiguration = builder.build();

			// The theme is built after the cast configuration, so a bad "appId" is reported before
			// any theme field is read.
			this.theme = new CastTheme(context, config);

			this.customData = JsonUtils.getObject(config, "customData");
		}
		catch(RuntimeException e)
		{
			throw new InvalidConfigurationException(e);
		}
	}

	public final CastConfiguration getCastConfiguration()
	{
		return this.castConfiguration;
	}

	public final CastTheme getTheme()
	{
		return this.theme;
	}

	public final JsonObject getCustomData()
	{
		return this.customData;
	}

	// CAST THEME

	public static final class CastTheme
	{
		private final int accentColor;
		private final int secondaryColor;
		private final int foregroundColor;
		private final int backgroundColor;
		private final LabelComponent.LabelStyle titleStyle;
		private final LabelComponent.LabelStyle receiverStyle;

		private CastTheme(Context context, JsonObject config) throws InvalidConfigurationException
		{
			try
			{
				// A "theme" member that is not a JSON object makes Gson throw ClassCastException,
				// which is caught below and rethrown.
				JsonObject theme = config.getAsJsonObject("theme");

				// Each colour is read from the "value" field of its own sub-object under "theme",
				// passing null as the default.
				this.accentColor = JsonUtils.getColorOrDefault(JsonUtils.getObject(theme,
								"accentColor"), "value",
						(Integer) null);
				this.secondaryColor = JsonUtils.getColorOrDefault(JsonUtils.getObject(theme,
								"secondaryColor"), "value", (Integer) null);
				this.foregroundColor = JsonUtils.getColorOrDefault(JsonUtils.getObject(theme,
								"foregroundColor"), "value", (Integer) null);
				this.backgroundColor = JsonUtils.getColorOrDefault(JsonUtils.getObject(theme,
								"backgroundColor"), "value",
						(Integer) null);
				// Unlike the colours, the title and receiver styles are read from the top-level
				// config, not from "theme". Each is an empty anonymous subclass of LabelStyle.
				this.titleStyle = new LabelComponent.LabelStyle(config.getAsJsonObject("title"))
				{
				};
				this.receiverStyle = new LabelComponent.LabelStyle(config.getAsJsonObject(
						"receiver"))
				{
				};
			}
			catch(RuntimeException e)
			{
				throw new InvalidConfigurationException(e);
			}
		}

		public final int getAccentColor()
		{
			return this.accentColor;
		}

		public final int getBackgroundColor()
		{
			return this.backgroundColor;
		}

		public final LabelComponent.LabelStyle getTitleStyle()
		{
			return this.titleStyle;
		}

		public final LabelComponent.LabelStyle getReceiverStyle()
		{
			return this.receiverStyle;
		}
	}
}
