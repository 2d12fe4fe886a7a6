package com.evrinor.videa.module.core.events.implicit;

import com.evrinor.videa.module.core.tracking.analytics.AnalyticsProvider;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * An {@link ImplicitEvent} type that is configured with a boolean value.
 */
public final class BooleanImplicitEvent extends ImplicitEvent
{
	/**
	 * The boolean value this event was configured with.
	 */
	private final boolean flag;

	/**
	 * The sole constructor for a BooleanImplicitEvent based on the provided {@link AnalyticsProvider} and {@link JsonObject} configuration.
	 *
	 * @param provider    the {@link AnalyticsProvider} used track this event when bound
	 * @param eventConfig the {@link JsonObject} that defines this event
	 * @param flag        the boolean value to configure this event with
	 *
	 * @throws InvalidConfigurationException if there are any errors parsing the provided {@link JsonObject} configuration
	 */
	public BooleanImplicitEvent(AnalyticsProvider provider, JsonObject eventConfig, boolean flag) throws InvalidConfigurationException
	{
		// The parent constructor throws when no event type is configured, so the flag is only
		// stored for events that have a type.
		super(provider, eventConfig);

		// The flag is stored here, but handling is inherited from ImplicitEvent, which tracks
		// every matching event whatever this value is.
		this.flag = flag;
	}
}
