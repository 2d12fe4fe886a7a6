package com.evrinor.videa.module.core.events.implicit;

import android.content.Context;
import android.os.Bundle;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.tracking.analytics.AnalyticsProvider;
import com.google.gson.JsonObject;

/**
 * An {@link ImplicitEvent} type that filters out the event if its configured percentage does not fall within the emitted percentage range.
 */
public final class PositionRangeImplicitEvent extends ImplicitEvent
{
	/**
	 * The internal {@link Float} value compared to the playback percentage range to determine if the event should trigger.
	 */
	private final float percentage;

	/**
	 * The sole constructor for a PositionRangeImplicitEvent based on the provided {@link AnalyticsProvider} and {@link JsonObject} configuration.
	 *
	 * @param provider    the {@link AnalyticsProvider} used track this event when bound
	 * @param eventConfig the {@link JsonObject} that defines this event, including its "percentage"
	 *
	 * @throws InvalidConfigurationException if there are any errors parsing the provided {@link JsonObject} configuration
	 */
	public PositionRangeImplicitEvent(AnalyticsProvider provider, JsonObject eventConfig) throws InvalidConfigurationException
	{
		super(provider, eventConfig);

		// we pull our configured percentage from the incoming configuration so that the range "filter" may be enforced
		try
		{
			// A missing "percentage" key makes get return null, and a non-numeric value fails in
			// getAsFloat; both throw RuntimeExceptions that the catch below reports as
			// configuration errors.
			float percentage = eventConfig.get("percentage").getAsFloat();

			// we ensure that the percentage is within the normal range
			if(percentage < 0f || percentage > 1f)
			{
				// Out-of-range values are clamped rather than rejected, for example 1.5 becomes 1
				// and -0.2 becomes 0.
				float clippedValue = Math.min(1f, Math.max(0f, percentage));
				Logger.warn(this.tag, "percentage value is beyond the expected range of [0, 1]; limiting value: [" +
						percentage + " -> " + clippedValue + "]");
				percentage = clippedValue;
			}

			this.percentage = percentage;
		}
		catch(RuntimeException e)
		{
			throw new InvalidConfigurationException(e);
		}
	}

	/**
	 * @inheritDoc
	 * <p>
	 * The provided {@link Bundle} must contain the {@link Float} values for the keys "VideoPlayer.Progress.PositionPercentageRange.Lower" and
	 * "VideoPlayer.Progress.PositionPercentageRange.Upper" in order to be handled by this implicit event. If the configured percentage for this
	 * implicit event is above the lower and at most the upper value then it will be handled normally. If the values are not present in the bundle
	 * the callback will not be executed and an error will be logged.
	 *
	 * @param context   the {@link Context} to use
	 * @param binder    the {@link DataBinder} to determine values from
	 * @param eventArgs the {@link Bundle} to extract argument values from
	 */
	@Override
	public final void handle(Context context, DataBinder binder, Bundle eventArgs)
	{
		// Both keys are checked up front because Bundle.getFloat returns 0 for a missing key,
		// which would otherwise be treated as a real bound.
		if(eventArgs == null || !eventArgs.containsKey("VideoPlayer.Progress.PositionPercentageRange.Lower") || !eventArgs.containsKey("VideoPlayer.Progress.PositionPercentageRange.Upper"))
		{
			Logger.error(this.tag, "Empty bundle or \"VideoPlayer.Progress.PositionPercentageRange.Lower\" or \"VideoPlayer.Progress.PositionPercentageRange.Upper\" keys were not found!");
			return;
		}

		// we only route through to the standard implicit event logic if the configured value (for this instance) falls between the emitted lower and upper value
		synchronized(this)
		{
			// For a configured 0.25, the range (0.2, 0.25] tracks while (0.25, 0.3] does not, so
			// consecutive ranges that share endpoints fire the event at most once.
			float lowerPercentage = eventArgs.getFloat("VideoPlayer.Progress.PositionPercentageRange.Lower");
			float upperPercentage = eventArgs.getFloat("VideoPlayer.Progress.PositionPercentageRange.Upper");

			// the lower bound is exclusive and the upper bound inclusive
			if(this.percentage > lowerPercentage && this.percentage <= upperPercentage)
			{
				// we just route directly through to our parent's handler
				super.handle(context, binder, eventArgs);
			}
		}
	}
}
