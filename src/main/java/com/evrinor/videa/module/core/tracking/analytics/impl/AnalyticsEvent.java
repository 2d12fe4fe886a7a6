package com.evrinor.videa.module.core.tracking.analytics.impl;

import android.content.Context;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.tracking.EventConfig;
import com.evrinor.videa.module.core.tracking.analytics.AnalyticsProvider;
import com.evrinor.videa.module.core.tracking.analytics.AnalyticsProvider.CustomDefinitions;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

/**
 * Base implementation for events that send a Google Analytics tracking event through an
 * {@link AnalyticsProvider}. This class parses the <code>action</code>, <code>category</code>,
 * <code>label</code>, <code>value</code> and optional <code>custom</code> attributes, stores them
 * until execution and then sends the resolved data using the parent provider's tracker.
 */
public abstract class AnalyticsEvent extends EventConfig<AnalyticsProvider>
{
	/** The raw value of the "action" attribute for this event. */
	private final String action;
	/** The raw value of the "category" attribute for this event. */
	private final String category;
	/** The raw value of the "label" attribute for this event. */
	private final String label;
	/** The raw value of the "value" attribute for this event. */
	private final String value;
	/** The parsed "custom" definitions for this event, or <code>null</code> if not defined.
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
	protected AnalyticsEvent(final AnalyticsProvider parent, final JsonObject data)
		throws InvalidConfigurationException
	{
		// The id and eventType are parsed first; if either fails, the remaining attributes are
		// never read.
		super(parent, data);
		
		// These four attributes are stored raw and resolved against a binder only when track runs.
		this.action = JsonUtils.getString(data, "action");
		this.category = JsonUtils.getString(data, "category");
		this.label = JsonUtils.getString(data, "label");
		this.value = JsonUtils.getString(data, "value");
		// This is null when the config has no "custom" array. A malformed array fails construction
		// with InvalidConfigurationException.
		this.customs = CustomDefinitions.parse(data);
	}
	
	/**
	 * Gets the action event.
	 * 
	 * @return The {@link String}.
	 */
	public final String getAction()
	{
		return this.action;
	}
	
	/**
	 * Resolves the action attribute within a given context and binder.
	 * 
	 * @param binder The {@link DataBinder} to get data from.
	 * 
	 * @return The resolved {@link String}.
	 */
	public final String resolveAction(final DataBinder binder)
	{
		return resolveValue(binder, this.action);
	}
	
	/**
	 * Gets the category event.
	 *
	 * @return The {@link String}.
	 */
	public final String getCategory()
	{
		return this.category;
	}

	/**
	 * Resolves the category attribute within a given context and binder.
	 * 
	 * @param binder The {@link DataBinder} to get data from.
	 * 
	 * @return The resolved {@link String}.
	 */
	public final String resolveCategory(final DataBinder binder)
	{
		return resolveValue(binder, this.category);
	}

	/**
	 * Gets the label event.
	 *
	 * @return The {@link String}.
	 */
	public final String getLabel()
	{
		return this.label;
	}

	/**
	 * Resolves the label attribute within a given context and binder.
	 * 
	 * @param binder The {@link DataBinder} to get data from.
	 * 
	 * @return The resolved {@link String}.
	 */
	public final String resolveLabel(final DataBinder binder)
	{
		return resolveValue(binder, this.label);
	}

	/**
	 * Gets the value value.
	 *
	 * @return The {@link String}.
	 */
	public final String getValue()
	{
		return this.value;
	}

	/**
	 * Resolves the value attribute within a given context and binder. It will automatically
	 * parse the value into a long, defaulting to <code>0</code> if an error occurred.
	 * 
	 * @param binder The {@link DataBinder} to get data from.
	 * 
	 * @return The resolved value as a <code>long</code>.
	 */
	public final long parseValue(final DataBinder binder)
	{
		try
		{
			// Long.parseLong throws NumberFormatException on null, so a missing or empty value
			// yields 0. So do "1.5" and anything outside the long range.
			return Long.parseLong(resolveValue(binder, this.value));
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}
	
	/**
	 * Resolves the event information and outputs the tracking event.
	 * 
	 * @param context The {@link Context} to perform the action within.
	 * @param binder The {@link DataBinder} providing model data.
	 */
	protected final void track(final Context context, final DataBinder binder)
	{
		final String action = resolveAction(binder),
			category = resolveCategory(binder),
			label = resolveLabel(binder);
		final Long count = parseValue(binder);
		
		final StringBuilder str = new StringBuilder();
		
		str.append("handleEvent: [").append("\n")
			.append("\t").append("EventId: \"").append(getEventId()).append("\"\n")
			.append("\t").append("EventType: \"").append(getEventType()).append("\"\n")
			.append("\t").append("Action: \"").append(getAction()).append("\" -> \"").append(action).append("\"\n")
			.append("\t").append("Category: \"").append(getCategory()).append("\" -> \"").append(category).append("\"\n")
			.append("\t").append("Label: \"").append(getLabel()).append("\" -> \"").append(label).append("\"\n")
			.append("\t").append("Value: \"").append(getValue()).append("\" -> ").append(count).append("\n");

		// The builder is created before custom entries are applied, so each entry can add its
		// dimension or metric to it.
		final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().
			setAction(action).setCategory(category).setLabel(label).setValue(count);
		
		if(this.customs != null)
		{
			for(final CustomDefinitions.CustomEntry def : this.customs.getEntries())
			{
				// Each entry sets its value on the builder and adds a summary line to the debug
				// log.
				str.append("\t").append(def.applyToEvent(builder, binder)).append("\n");
			}
		}
		
		Logger.debug(tag, str.append("]").toString());
		
		// This must run after onInitialize and before onDestroy; with a null tracker the
		// synchronized statement throws NullPointerException.
		final Tracker tracker = getParent().getTracker();
		
		// The tracker is shared across all events and screen views. Locking it keeps setting the
		// screen name and sending as one step. The name is cleared so this event is not tagged
		// with the screen name left by the last screen view.
		synchronized(tracker)
		{
			tracker.setScreenName(null);
			tracker.send(builder.build());
		}
	}
	
	/**
	 * Returns the string representation of the parsed values in this config.
	 * 
	 * @return The {@link String}.
	 */
	@Override
	public final String toString()
	{
		// Custom definitions are not included in this output.
		final StringBuilder base = new StringBuilder();
		
		base.append("[")
			.append("EventId: ").append(getEventId()).append("\n")
			.append("EventType: ").append(getEventType()).append("\n")
			.append("Action: ").append(this.action).append("\n")
			.append("Category: ").append(this.category).append("\n")
			.append("Label: ").append(this.label).append("\n")
			.append("Value: ").append(this.value).append("\n")
			.append("]");
		
		return base.toString();
	}
}
