package com.evrinor.videa.module.core.events.implicit;

import com.evrinor.videa.module.core.tracking.analytics.AnalyticsProvider;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * An {@link ImplicitEvent} type that is configured with an integer value.
 */
public final class IntImplicitEvent extends ImplicitEvent
{
	/**
	 * The {@link Integer} value this event was configured with.
	 */
	private final int value;

	/**
	 * The sole constructor for an IntImplicitEvent based on the provided {@link AnalyticsProvider} and {@link JsonObject} configuration.
	 *
	 * @param provider    the {@link AnalyticsProvider} used track this event when bound
	 * @param eventConfig the {@link JsonObject} that defines this event
	 * @param value       the integer value to configure this event with
	 *
	 * @throws InvalidConfigurationException if there are any errors parsing the provided {@link JsonObject} configuration
	 */
	public IntImplicitEvent(AnalyticsProvider provider, JsonObject eventConfig, int value) throws InvalidConfigurationException
	{
		// The parent constructor throws when no event type is configured, so the value is only
		// stored for events that have a type.
		super(provider, eventConfig);

		// The value is stored here, but handling is inherited from ImplicitEvent, which tracks
		// every matching event whatever this value is.
		this.value = value;
	}
}
