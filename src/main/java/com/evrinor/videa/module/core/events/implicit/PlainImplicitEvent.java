package com.evrinor.videa.module.core.events.implicit;

import com.evrinor.videa.module.core.tracking.analytics.AnalyticsProvider;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * A very basic {@link ImplicitEvent} that performs no special "filtering" in order to determine if the event
 * should be posted to the backing {@link AnalyticsProvider} or not.
 */
public final class PlainImplicitEvent extends ImplicitEvent
{
	/**
	 * The sole constructor for a PlainImplicitEvent based on the provided {@link AnalyticsProvider} and {@link JsonObject} configuration.
	 *
	 * @param provider    the {@link AnalyticsProvider} used track this event when bound
	 * @param eventConfig the {@link JsonObject} that defines this event
	 *
	 * @throws InvalidConfigurationException if there are any errors parsing the provided {@link JsonObject} configuration
	 */
	public PlainImplicitEvent(AnalyticsProvider provider, JsonObject eventConfig)
			throws InvalidConfigurationException
	{
		// No filtering is added: the inherited handle tracks every emitted event of the configured
		// type, and construction only enforces the parent's rule that a type is present.
		super(provider, eventConfig);
	}
}
