package com.evrinor.videa.module.core.tracking;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.listeners.EventProvider;
import com.google.gson.JsonObject;

/**
 * This is a base class for {@link EventProvider} defined event configuration classes. This class
 * parses the event ID and event type from the JSON source, leaving the remaining attributes to
 * subclasses.
 */
public abstract class EventConfig<T extends EventProvider> extends ProviderConfig<T>
{
	/** The value of the "id" field in the JSON context, providing a unique ID for the event. */
	private final String eventId;
	/** The value of the "eventType" field in the JSON context, providing a readable event type
	 * identifier. */
	private final String eventType;
	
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
	protected EventConfig(final T parent, final JsonObject data)
		throws InvalidConfigurationException
	{
		super(parent, data);
		
		// A missing "id" makes get return null, so getAsString throws. That failure, and a
		// non-primitive value, are rethrown as InvalidConfigurationException, so callers only
		// handle that one type.
		try
		{
			this.eventId = data.get("id").getAsString();
			// eventType is read through JsonUtils.getString rather than a direct get like id, and
			// is not checked for emptiness here.
			this.eventType = JsonUtils.getString(data, "eventType");
		}
		catch(RuntimeException e)
		{
			throw new InvalidConfigurationException(e);
		}
	}
	
	// - Methods
	// ==============================================================================================
	
	/**
	 * Gets the event ID.
	 * 
	 * @return The {@link String}.
	 */
	protected final String getEventId()
	{
		return this.eventId;
	}
	
	/**
	 * Gets the event type.
	 * 
	 * @return The {@link String}.
	 */
	protected final String getEventType()
	{
		return this.eventType;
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
		
		// Only the two fields parsed in this class are listed; subclasses override this to show
		// their own.
		base.append("[")
			.append("EventId: ").append(this.eventId).append("\n")
			.append("EventType: ").append(this.eventType).append("\n")
			.append("]");
		
		return base.toString();
	}
}
