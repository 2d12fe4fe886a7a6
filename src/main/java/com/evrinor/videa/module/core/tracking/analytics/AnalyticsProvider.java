package com.evrinor.videa.module.core.tracking.analytics;

import android.app.Application;
import android.text.TextUtils;
import android.util.Pair;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.config.JsonBackedConfig;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.listeners.ScreenEventProvider;
import com.evrinor.videa.module.core.tracking.BundleHandler;
import com.evrinor.videa.module.core.tracking.ComponentHandler;
import com.evrinor.videa.module.core.tracking.ScreenConfig;
import com.evrinor.videa.module.core.tracking.analytics.impl.ScreenViewTracker;
import com.evrinor.videa.module.core.events.implicit.BooleanImplicitEvent;
import com.evrinor.videa.module.core.events.implicit.FlagImplicitEvent;
import com.evrinor.videa.module.core.events.implicit.ImplicitEvent;
import com.evrinor.videa.module.core.events.implicit.IntImplicitEvent;
import com.evrinor.videa.module.core.events.implicit.PlainImplicitEvent;
import com.evrinor.videa.module.core.events.implicit.PositionRangeImplicitEvent;
import com.evrinor.videa.module.core.events.implicit.ToggleImplicitEvent;
import com.evrinor.videa.module.core.events.standard.StandardEvent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link com.evrinor.videa.module.core.listeners.EventProvider} that uses the
 * Google Analytics library for tracking. This class is responsible for parsing and handling the
 * implicit events, screen views and action events, which are sent through a {@link Tracker}
 * created from the configured <code>trackingId</code> and shared between all instances.
 *
 * <p>Supported implicit event types: <code>ChromecastConnect</code>,
 * <code>ChromecastDisconnect</code>, <code>AuthenticationSignInSuccess</code>,
 * <code>AuthenticationSignInFailure</code>, <code>ParentalControlsSuccess</code>,
 * <code>ParentalControlsFailure</code>, <code>VideoPlayerProgress</code>,
 * <code>VideoPlayerPlay</code>, <code>VideoPlayerStop</code>, <code>VideoPlayerPause</code>,
 * <code>VideoPlayerResume</code> and <code>Search</code>.</p>
 */
public final class AnalyticsProvider extends ScreenEventProvider
{
	/** Internal identifiers for the supported implicit event types. */
	private static final int SearchEvent = 0;
	/**
	 * These values only route the second switch in createImplicitEvent. They must stay distinct
	 * and must never be -1, which marks an unrecognised type.
	 */
	private static final int ChromecastConnectEvent = 1;
	private static final int ChromecastDisconnectEvent = 2;
	private static final int AuthenticationSignInSuccess = 3;
	private static final int AuthenticationSignInFailure = 4;
	private static final int ParentalControlsSuccess = 5;
	private static final int ParentalControlsFailure = 6;
	private static final int VideoPlayerProgress = 7;
	private static final int VideoPlayerPlay = 8;
	private static final int VideoPlayerPause = 9;
	private static final int VideoPlayerResume = 10;
	private static final int VideoPlayerStop = 11;
	
	/** The Google Analytics tracking ID used to create the {@link Tracker}. */
	private final String trackingId;
	/** Reference to the lock used to ensure safety for multi-threaded calls. */
	private static final Object lock = new Object();
	/** Reference to the {@link Tracker} instance shared by all instances of this provider. */
	private static Tracker tracker = null;
	
	// - Public Constructor
	// ==============================================================================================
	
	/**
	 * Public constructor for this class.
	 *
	 * @param application The {@link Application} instance that is holding all states in place.
	 * @param config The {@link JsonObject} that was loaded from the config file.
	 *
	 * @throws InvalidConfigurationException If an error was encountered while attempting to parse
	 * the relevant JSON data into a provider.
	 */
	public AnalyticsProvider(final Application application, final JsonObject config)
		throws InvalidConfigurationException
	{
		super(application, config);
		
		try
		{
			// A missing key makes getAsString throw, and an empty string fails the check below.
			// Both are rethrown as InvalidConfigurationException.
			this.trackingId = config.get("trackingId").getAsString();
			
			if(TextUtils.isEmpty(this.trackingId))
			{
				throw new IllegalArgumentException("trackingId is null or empty");
			}
		}
		catch(RuntimeException e)
		{
			throw new InvalidConfigurationException(e);
		}
	}
	
	// - Public Methods
	// ==============================================================================================
	
	@Override protected ScreenConfig createScreen(final JsonObject config)
		throws InvalidConfigurationException
	{
		return parseScreenView(config);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean onInitialize(final Application application)
	{
		// The lock and tracker are static. Only the first instance to initialize creates the
		// tracker, using its own trackingId; later instances reuse it even if their trackingId
		// differs.
		synchronized(lock)
		{
			if(tracker == null)
			{
				tracker = GoogleAnalytics.getInstance(application).newTracker(this.trackingId);
				
				tracker.isInitialized();
			}
			
			// The loaded state follows the shared tracker on every call, including when another
			// instance created it.
			setLoaded(tracker.isInitialized());
		}
		
		return isLoaded();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onDestroy(final Application application)
	{
		synchronized(lock)
		{
			// This clears the tracker for every instance, not just this one. getTracker returns
			// null until some instance initializes again.
			tracker = null;
		}
	}
	
	/**
	 * Creates the screen view definition for the passed in config.
	 * 
	 * @param config The config that defines the screen view that is currently being built up.
	 *
	 * @return The {@link ScreenViewTracker} that represents the screen view object.
	 *
	 * @throws InvalidConfigurationException If an error was encountered while attempting to parse
	 * the relevant JSON data into a screen view.
	 */
	protected final ScreenViewTracker parseScreenView(final JsonObject config)
		throws InvalidConfigurationException
	{
		return new ScreenViewTracker(this, config);
	}
	
	@Override protected final ComponentHandler createActionEvent(final JsonObject config)
		throws InvalidConfigurationException
	{
		return new StandardEvent(this, config);
	}
	
	/**
	 * Utility method to parse the building blocks of the event tracking system on the device. This
	 * only supports the generic system events.
	 * 
	 * @param config The config that defines the event binding information.
	 * 
	 * @return The {@link BundleHandler} that represents the implicit event.
	 * 
	 * @throws InvalidConfigurationException If an error was encountered while attempting to parse
	 * the relevant JSON data into an event, or if the event type is not supported.
	 */
	@Override protected final BundleHandler createImplicitEvent(final JsonObject config) throws InvalidConfigurationException
	{
		try
		{
			final String eventType = config.get("eventType").getAsString();
			int eventId;
			
			// Mapping is done in two steps: name to constant, then constant to event class. Any
			// unknown or misspelled name gets -1, which falls through to the default below.
			// Matching is case-sensitive.
			switch(eventType)
			{
				case "ChromecastConnect": eventId = ChromecastConnectEvent; break;
				case "ChromecastDisconnect": eventId = ChromecastDisconnectEvent; break;
				case "AuthenticationSignInSuccess": eventId = AuthenticationSignInSuccess; break;
				case "AuthenticationSignInFailure": eventId = AuthenticationSignInFailure; break;
				case "ParentalControlsSuccess": eventId = ParentalControlsSuccess; break;
				case "ParentalControlsFailure": eventId = ParentalControlsFailure; break;
				case "VideoPlayerProgress": eventId = VideoPlayerProgress; break;
				case "VideoPlayerPlay": eventId = VideoPlayerPlay; break;
				case "VideoPlayerStop": eventId = VideoPlayerStop; break;
				case "VideoPlayerPause": eventId = VideoPlayerPause; break;
				case "VideoPlayerResume": eventId = VideoPlayerResume; break;
				case "Search": eventId = SearchEvent; break;
				default: eventId = -1; break;
			}
			
			ImplicitEvent event;
			
			switch(eventId)
			{
				case ChromecastConnectEvent:
				case ChromecastDisconnectEvent:
					// Each paired type shares one class, and the flag is true only for the first
					// name in the pair. For example, ChromecastConnect passes true and
					// ChromecastDisconnect passes false. The two pairs below follow the same
					// pattern.
					event = new BooleanImplicitEvent(this, config, (eventId == ChromecastConnectEvent));
					break;
				case AuthenticationSignInSuccess:
				case AuthenticationSignInFailure:
					event = new ToggleImplicitEvent(this, config, (eventId == AuthenticationSignInSuccess));
					break;
				case ParentalControlsSuccess:
				case ParentalControlsFailure:
					event = new FlagImplicitEvent(this, config, (eventId == ParentalControlsSuccess));
					break;
				case VideoPlayerProgress:
					event = new PositionRangeImplicitEvent(this, config);
					break;
				case VideoPlayerPlay:
					// These ints are independent of the VideoPlayer constants above; for example,
					// Stop passes 4 while its constant is 11.
					event = new IntImplicitEvent(this, config, 0);
					break;
				case VideoPlayerPause:
					event = new IntImplicitEvent(this, config, 1);
					break;
				case VideoPlayerResume:
					event = new IntImplicitEvent(this, config, 2);
					break;
				case VideoPlayerStop:
					event = new IntImplicitEvent(this, config, 4);
					break;
				case SearchEvent:
					event = new PlainImplicitEvent(this, config);
					break;
				default:
					// The message carries the raw eventType string so the unsupported value is
					// visible in the error.
					throw new InvalidConfigurationException("Analytics system event type \"" + eventType + "\" is not supported by this provider.");
			}
			
			return event;
		}
		catch(RuntimeException e)
		{
			// This covers a missing "eventType" key and any runtime failure from the event
			// constructors.
			throw new InvalidConfigurationException(e);
		}
	}
	
	/**
	 * Gets the shared {@link Tracker} used by this provider.
	 * 
	 * @return The {@link Tracker}, or <code>null</code> if not initialized.
	 */
	public final Tracker getTracker()
	{
		// This is read without taking the lock. It returns null before the first onInitialize and
		// after any onDestroy.
		return tracker;
	}
	
	// - Nested Classes
	// ==============================================================================================
	
	/**
	 * Represents a custom definition table that can be used to embed custom properties into event tracker
	 * objects.
	 */
	public static final class CustomDefinitions extends JsonBackedConfig<JsonArray>
	{
		/** The set of definitions that were parsed from the config source. */
		private final List<CustomEntry> entries;
		
		/**
		 * This method will attempt to parse the passed in config data if a "custom" key exists.
		 * 
		 * @param config The {@link JsonObject} to parse.
		 * 
		 * @return The parsed custom definition, or <code>null</code> if there is none.
		 * 
		 * @throws InvalidConfigurationException If an error occurred during parsing.
		 */
		public static CustomDefinitions parse(final JsonObject config) throws InvalidConfigurationException
		{
			final JsonArray raw = JsonUtils.getArray(config, "custom");
			
			// No "custom" array means no definitions object at all, so callers must null-check
			// before iterating.
			return (raw != null) ? new CustomDefinitions(raw) : null;
		}
		
		private CustomDefinitions(final JsonArray array) throws InvalidConfigurationException
		{
			super(array);
			
			// The list is presized to the array length, since every accepted element adds exactly
			// one entry.
			this.entries = new ArrayList<>(array.size());
			
			try
			{
				for(final JsonElement element : array)
				{
					// Every element must be a JSON object. The first bad element aborts the whole
					// parse, so no partial list is ever kept.
					if(element instanceof JsonObject)
					{
						final JsonObject obj = element.getAsJsonObject();
						final String type = obj.get("type").getAsString();
						final CustomEntry def;
						
						// Type names match case-sensitively; only "Dimension" and "Metric" are
						// accepted.
						switch(type)
						{
							case "Dimension": def = new DimensionDefinition(obj); break;
							case "Metric": def = new MetricDefinition(obj); break;
							default: throw new InvalidConfigurationException("Unrecognized custom type \"" + type + "\"");
						}
						
						this.entries.add(def);
					}
					else
					{
						throw new InvalidConfigurationException("Invalid custom elements class: " + element.getClass().getSimpleName());
					}
				}
			}
			catch(RuntimeException e)
			{
				// This catches a missing "type", "key" or "value" and a non-numeric key, all of
				// which throw while building an entry.
				throw new InvalidConfigurationException(e);
			}
		}
		
		public final List<CustomEntry> getEntries()
		{
			// The internal list is returned directly, so callers share it with this object.
			return this.entries;
		}
		
		/**
		 * Represents a custom definition entry as found within the definition provided.
		 */
		public abstract class CustomEntry extends Pair<Integer, String>
		{
			/**
			 * Constructs a custom definition based on the provided config file contents.
			 * 
			 * @param config The {@link JsonObject} that will be used to parse information from.
			 */
			protected CustomEntry(final JsonObject config)
			{
				// "key" must convert to an int and "value" to a string. A missing field throws
				// here, during CustomDefinitions construction, and is wrapped there.
				super(config.get("key").getAsInt(), config.get("value").getAsString());
			}
			
			/**
			 * Gets the custom key index stored in {@link #first}.
			 * 
			 * @return The key as an {@link Integer}.
			 */
			protected final Integer getKey()
			{
				return this.first;
			}
			
			/**
			 * Applies the custom definition with the key defined in {@link #first} to the screen
			 * view specified.
			 * 
			 * @param builder The screen view builder object to set values onto.
			 * @param binder The {@link DataBinder} to resolve expressions against.
			 *
			 * @return A {@link String} version of the custom definition that was applied.
			 */
			public final String applyToScreenView(final HitBuilders.ScreenViewBuilder builder, final DataBinder binder)
			{
				// Empty values skip the binder, the same as resolveValue. The result shows the raw
				// and resolved value; for example, key 2 with "abc" resolving to "def" gives "2"
				// :: Value: "abc" -> "def".
				final String value = (TextUtils.isEmpty(this.second)) ? this.second : binder.resolve(this.second);
				
				setOnScreenView(builder, value);
				
				return "\"" + this.first + "\" :: Value: \"" + this.second + "\" -> \"" + value + "\"";
			}
			
			/**
			 * Applies the custom definition with the key defined in {@link #first} to the event
			 * specified.
			 * 
			 * @param builder The event builder object to set values onto.
			 * @param binder The {@link DataBinder} to resolve expressions against.
			 *
			 * @return A {@link String} version of the custom definition that was applied.
			 */
			public final String applyToEvent(final HitBuilders.EventBuilder builder, final DataBinder binder)
			{
				// Same rule as for screen views, applied to an event builder.
				final String value = (TextUtils.isEmpty(this.second)) ? this.second : binder.resolve(this.second);
				
				setOnEvent(builder, value);
				
				return "\"" + this.first + "\" :: Value: \"" + this.second + "\" -> \"" + value + "\"";
			}
			
			/**
			 * Protected method that sets up the final value being applied to a screen view event if
			 * it obeys the main custom type rules.
			 * 
			 * @param builder The builder to apply values to.
			 * @param value The string result that was resolved.
			 */
			protected abstract void setOnScreenView(final HitBuilders.ScreenViewBuilder builder, final String value);
			
			/**
			 * Protected method that sets up the final value being applied to an event if it obeys the
			 * main custom type rules.
			 * 
			 * @param builder The builder to apply values to.
			 * @param value The string result that was resolved.
			 */
			protected abstract void setOnEvent(final HitBuilders.EventBuilder builder, final String value);
		}
		
		/**
		 * Represents a custom metric.
		 */
		private final class MetricDefinition extends CustomEntry
		{
			private MetricDefinition(final JsonObject config)
			{
				super(config);
			}
			
			/**
			 * {@inheritDoc}
			 */
			@Override
			protected final void setOnScreenView(final HitBuilders.ScreenViewBuilder builder, final String value)
			{
				try
				{
					// An empty or null value is sent down the same path as an unparsable number.
					// The metric is skipped and logged, and the hit is still sent without it.
					if(TextUtils.isEmpty(value))
					{
						throw new NumberFormatException("Value cannot be empty for a metric.");
					}
					
					// "1.5" gives 1.5f; "abc" throws NumberFormatException and is logged below.
					builder.setCustomMetric(getKey(), Float.parseFloat(value));
				}
				catch(NumberFormatException e)
				{
					// Entries are inner classes, so they log with the tag of the CustomDefinitions
					// that created them.
					Logger.error(CustomDefinitions.this.tag, "Failed to set custom metric for screen view", e);
				}
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected final void setOnEvent(final HitBuilders.EventBuilder builder, final String value)
			{
				try
				{
					if(TextUtils.isEmpty(value))
					{
						throw new NumberFormatException("Value cannot be empty for a metric.");
					}
					
					builder.setCustomMetric(getKey(), Float.parseFloat(value));
				}
				catch(NumberFormatException e)
				{
					Logger.error(CustomDefinitions.this.tag, "Failed to set custom metric for event", e);
				}
			}
		}
		
		/**
		 * Represents a custom dimension.
		 */
		private final class DimensionDefinition extends CustomEntry
		{
			private DimensionDefinition(final JsonObject config)
			{
				super(config);
			}
			
			/**
			 * {@inheritDoc}
			 */
			@Override
			protected final void setOnScreenView(final HitBuilders.ScreenViewBuilder builder, final String value)
			{
				// Dimensions are not validated; an empty or null value is passed to the builder
				// as-is.
				builder.setCustomDimension(getKey(), value);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected final void setOnEvent(final HitBuilders.EventBuilder builder, final String value)
			{
				builder.setCustomDimension(getKey(), value);
			}
		}
	}
}
