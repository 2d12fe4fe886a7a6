package com.evrinor.videa.module.core.events.standard;

import android.content.Context;

import com.evrinor.videa.module.core.components.actions.EventAction;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.tracking.ComponentHandler;
import com.evrinor.videa.module.core.tracking.analytics.AnalyticsProvider;
import com.evrinor.videa.module.core.tracking.analytics.impl.AnalyticsEvent;
import com.google.gson.JsonObject;

/**
 * A "standard" {@link AnalyticsEvent} that acts as a {@link ComponentHandler}: when it is bound, the event is tracked.
 */
public final class StandardEvent extends AnalyticsEvent implements ComponentHandler
{
	/**
	 * The sole constructor for a StandardEvent based on the provided {@link AnalyticsProvider} and {@link JsonObject} configuration.
	 *
	 * @param provider    the {@link AnalyticsProvider} used track this event when bound
	 * @param eventConfig the {@link JsonObject} that defines this event
	 *
	 * @throws InvalidConfigurationException if there are any errors parsing the provided {@link JsonObject} configuration
	 * @see AnalyticsEvent#AnalyticsEvent(AnalyticsProvider, JsonObject)
	 */
	public StandardEvent(AnalyticsProvider provider, JsonObject eventConfig) throws InvalidConfigurationException
	{
		// as this class routes directly through to analytics tracking, we don't do anything except pass along our parameters
		super(provider, eventConfig);
	}

	@Override
	public final String getComponentId()
	{
		// The configured event id doubles as the component id, so two events configured with the
		// same id also share a component id.
		return this.getEventId();
	}

	/**
	 * Every bind tracks the event once, and the EventAction argument is never consulted, so
	 * repeated binds produce repeated tracking calls.
	 */
	@Override
	public final void bind(Context context, DataBinder binder, EventAction event)
	{
		// we just route directly through to the underlying analytics mechanism as our "action"
		this.track(context, binder);
	}
}
