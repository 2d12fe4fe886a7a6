package com.evrinor.videa.module.core.tracking.analytics.impl;

import android.content.Context;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.tracking.ScreenConfig;
import com.evrinor.videa.module.core.tracking.analytics.AnalyticsProvider;
import com.evrinor.videa.module.core.tracking.analytics.AnalyticsProvider.CustomDefinitions;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

/**
 * Concrete implementation of the base {@link ScreenConfig} definition. This config specifies a
 * screen view that is sent through an {@link AnalyticsProvider}, applying the custom definitions
 * from the optional <code>custom</code> array to each screen view.
 */
public final class ScreenViewTracker extends ScreenConfig<AnalyticsProvider>
{
	/** The parsed "custom" definitions for this screen, or <code>null</code> if not defined.
	 */
	private final AnalyticsProvider.CustomDefinitions customs;
	
	// - Constructor
	// ==============================================================================================
	
	/**
	 * Constructor.
	 *
	 * @param parent The parent {@link AnalyticsProvider} this config is bound to.
	 * @param data The JSON context to parse from.
	 *
	 * @throws InvalidConfigurationException If the config data could not be parsed.
	 */
	public ScreenViewTracker(final AnalyticsProvider parent, final JsonObject data)
		throws InvalidConfigurationException
	{
		// The base constructor requires screenId and screenName, and custom definitions are parsed
		// only if it succeeds.
		super(parent, data);
		
		this.customs = CustomDefinitions.parse(data);
	}
	
	// - Public Methods
	// ==============================================================================================
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void handle(final Context context, final DataBinder binder)
	{
		// The name is resolved on every call, so the same config reports the current data for each
		// screen.
		final String screenName = resolveScreenName(binder);
		
		final StringBuilder str = new StringBuilder();
		
		str.append("handleScreenView: [").append("\n")
			.append("\t").append("ScreenId: \"").append(getScreenId()).append("\"\n")
			.append("\t").append("ScreenName: \"").append(getScreenName()).append("\" -> \"").append(screenName).append("\"\n");
		
		// The screen name is not set on the builder; it reaches the hit through
		// tracker.setScreenName below.
		final HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		
		if(this.customs != null)
		{
			for(final CustomDefinitions.CustomEntry def : this.customs.getEntries())
			{
				str.append("\t").append(def.applyToScreenView(builder, binder)).append("\n");
			}
		}
		
		Logger.debug(tag, str.append("]").toString());
		
		// This requires an initialized provider; a null tracker makes the synchronized statement
		// throw NullPointerException.
		final Tracker tracker = getParent().getTracker();
		
		// This uses the same lock as AnalyticsEvent.track. The name stays set on the shared
		// tracker until the next event clears it or another screen view replaces it.
		synchronized(tracker)
		{
			tracker.setScreenName(screenName);
			tracker.send(builder.build());
		}
	}
}
