package com.evrinor.videa.module.core.tracking;

import android.content.Context;

import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.listeners.EventProvider;
import com.google.gson.JsonObject;

/**
 * This is a base class for all screen view {@link EventProvider} defined configuration class.
 * It provides the core functionality for parsing and resolving screen values.
 */
public abstract class ScreenConfig<T extends EventProvider> extends ProviderConfig<T>
{
	/** The value of the "screenId" field in the JSON context, providing a unique ID for the
	 * screen. */
	private final String screenId;
	/** The value of the "screenName" field in the JSON context, providing a readable screen type
	 * identifier. */
	private final String screenName;
	
	// - Constructor
	// ==============================================================================================
	
	/**
	 * Constructor for the base implementation, applying values directly from the JSON source.
	 * 
	 * @param parent The parent {@link EventProvider} this config is bound to.
	 * @param data The JSON context to parse from.
	 * 
	 * @throws InvalidConfigurationException If a formatting exception occurs while attempting to
	 * parse the passed in data object.
	 */
	protected ScreenConfig(final T parent, final JsonObject data)
		throws InvalidConfigurationException
	{
		super(parent, data);
		
		// Both screenId and screenName are required. A missing key throws inside getAsString and
		// is rethrown as InvalidConfigurationException, so no half-built config is returned.
		try
		{
			this.screenId = data.get("screenId").getAsString();
			this.screenName = data.get("screenName").getAsString();
		}
		catch(RuntimeException e)
		{
			throw new InvalidConfigurationException(e);
		}
	}
	
	// - Public Methods
	// ==============================================================================================
	
	/**
	 * Gets the screen ID.
	 * 
	 * @return The {@link String}.
	 */
	public final String getScreenId()
	{
		return this.screenId;
	}
	
	/**
	 * Gets the screen value (raw).
	 * 
	 * @return The {@link String}.
	 */
	public final String getScreenName()
	{
		// This is the stored name before binder resolution; use resolveScreenName for the value
		// actually sent.
		return this.screenName;
	}
	
	/**
	 * Resolves the name attribute within a given context and binder.
	 *
	 * @param binder The {@link DataBinder} to get data from.
	 *
	 * @return The resolved {@link String}.
	 */
	public final String resolveScreenName(final DataBinder binder)
	{
		// Resolution runs on every call with the given binder, so one config can yield a different
		// name per screen's data. The stored raw name is never changed.
		return resolveValue(binder, this.screenName);
	}
	
	/**
	 * Returns the string representation of the parsed values in this config.
	 * 
	 * @return The {@link String}.
	 */
	@Override
	public String toString()
	{
		final StringBuilder base = new StringBuilder();
		
		// This shows the raw screen name, not a resolved one, since no binder is available here.
		base.append("[")
			.append("ScreenId: ").append(this.screenId).append("\n")
			.append("ScreenName: ").append(this.screenName).append("\n")
			.append("]");
		
		return base.toString();
	}
	
	/**
	 * Pushes the screen view for this screen.
	 * 
	 * @param context The software {@link Context} available to the app.
	 * @param binder The {@link DataBinder} that is providing access to data for the screen view.
	 */
	public abstract void handle(final Context context, final DataBinder binder);
}
