package com.evrinor.videa.module.core.events.implicit;

import android.content.Context;
import android.os.Bundle;

import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.tracking.BundleHandler;
import com.evrinor.videa.module.core.tracking.analytics.AnalyticsProvider;
import com.evrinor.videa.module.core.tracking.analytics.impl.AnalyticsEvent;
import com.google.gson.JsonObject;

/**
 * An {@link ImplicitEvent} is a {@link AnalyticsEvent} that is handled through {@link BundleHandler#handle(Context, DataBinder, Bundle)}
 * when an event of its configured type is emitted, without referencing the specific "invoker". Implicit events have a required "type" value.
 */
public abstract class ImplicitEvent extends AnalyticsEvent implements BundleHandler
{
	/**
	 * The {@link String} value identifying the {@link Bundle} "event" that should trigger this event to be handled.
	 */
	private final String eventType;

	/**
	 * The sole constructor for an ImplicitEvent based on the provided {@link AnalyticsProvider} and {@link JsonObject} configuration.
	 *
	 * @param provider    the {@link AnalyticsProvider} used track this event when bound
	 * @param eventConfig the {@link JsonObject} that defines this event
	 *
	 * @throws InvalidConfigurationException if there are any errors parsing the provided {@link JsonObject} configuration or no type is defined
	 * @see AnalyticsEvent#AnalyticsEvent(AnalyticsProvider, JsonObject)
	 */
	protected ImplicitEvent(AnalyticsProvider provider, JsonObject eventConfig) throws InvalidConfigurationException
	{
		super(provider, eventConfig);

		// A null type is rejected here, so getEventName never returns null for any constructed
		// implicit event.
		String eventType = this.getEventType();
		if(eventType == null)
		{
			throw new InvalidConfigurationException("Implicit events must have a valid type");
		}

		this.eventType = eventType;
	}

	/**
	 * The name reported for tracking is always the configured type, in place of whatever name the
	 * parent would otherwise report.
	 */
	@Override
	public final String getEventName()
	{
		// we always return our type as our event name
		return this.eventType;
	}

	/**
	 * Every emitted event of the matching type is tracked and eventArgs is not read here;
	 * subclasses that filter override this and call super only on a match.
	 */
	@Override
	public void handle(Context context, DataBinder binder, Bundle eventArgs)
	{
		// we just route directly through to the underlying analytics mechanism as our "action"
		this.track(context, binder);
	}
}
