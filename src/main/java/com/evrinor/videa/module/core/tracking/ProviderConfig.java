package com.evrinor.videa.module.core.tracking;

import android.text.TextUtils;

import com.evrinor.videa.module.core.config.JsonBackedConfig;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.listeners.EventProvider;
import com.google.gson.JsonObject;

/**
 * Base implementation for all event configuration definition classes defined within an
 * {@link EventProvider}. This class gives access to the parent {@link EventProvider} instance as
 * well as {@link DataBinder} resolution.
 */
public abstract class ProviderConfig<T extends EventProvider> extends JsonBackedConfig<JsonObject>
{
	/** The {@link EventProvider} that this config is bound to. */
	private final T parent;
	
	// - Constructor
	// ==============================================================================================
	
	/**
	 * Protected constructor for subclasses.
	 * 
	 * @param parent The parent {@link EventProvider} this config is bound to.
	 * @param data The {@link JsonObject} this class will be backed by.
	 */
	protected ProviderConfig(final T parent, final JsonObject data)
	{
		// The same JSON object is handed to JsonBackedConfig and is then read again by subclass
		// constructors to parse their own fields.
		super(data);
		this.parent = parent;
	}
	
	// - Protected Methods
	// ==============================================================================================
	
	/**
	 * Gets the parent {@link EventProvider} the config is bound to.
	 * 
	 * @return The {@link EventProvider}.
	 */
	protected final T getParent()
	{
		return this.parent;
	}
	
	/**
	 * Utility method to resolve the passed in raw value string into a resulting state based on the
	 * passed in data binder.
	 * 
	 * @param binder The binder to attempt to resolve data against.
	 * @param rawString The raw string to resolve.
	 * 
	 * @return The resulting resolved string, or the raw string if it is empty.
	 */
	protected static String resolveValue(final DataBinder binder, final String rawString)
	{
		// Null or empty strings are returned without calling the binder, so the binder may be null
		// in that case. A null raw string comes back as null.
		return (TextUtils.isEmpty(rawString)) ? rawString : binder.resolve(rawString);
	}
}
