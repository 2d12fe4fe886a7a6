/*
 * Resolves system.* binding tokens to strings from device state: network connectivity, device id,
 * network time with optional formatting, OS and API version, device model and time zone offset.
 * Resolvers are registered once in a static PrefixIndex, and bindValue looks one up for each field
 * and passes it the Application held by the singleton. setApplication has to be called before
 * resolvers that need a Context are used; before that they get null. Parceling writes only a type
 * marker, and unparceling returns the same singleton.
 */
package com.evrinor.videa.module.core.databinding;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.support.AndroidUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.trie.PrefixIndex;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * {@link Bindable} implementation used to retrieve values from the static system itself including from the build information,
 * system configuration, and basic hardware information.
 */
public final class SystemBindable implements Bindable {
	
	// Constants
	//================================================================================
	/**
	 * This {@link String} represents the tag used for logging and debugging purposes.
	 */
	private static final String TAG = Logger.getTag(SystemBindable.class);

	// Class Members
	//================================================================================
	private interface SystemResolver
	{
		/**
		 * The token is the full field as bound, which the time resolver parses for its format.
		 */
		String resolve(Application application, String token);
	}

	/**
	 * This {@link PrefixIndex} contains all {@link SystemResolver} instances that have been registered for their respective prefixes.
	 */
	private static final PrefixIndex<SystemResolver> resolvers = new PrefixIndex<>();

	/**
	 * Registered once when the class loads; all lookups share these resolvers.
	 */
	static
	{
		resolvers.add("system.wifi", new SystemResolver() {
			@Override
			public String resolve(Application application, String token)
			{
                // Returns "true" or "false", never null.
                return Boolean.toString(AndroidUtils.isWifiConnected(application));
			}
		});

		resolvers.add("system.cellular", new SystemResolver() {
			@Override
			public String resolve(Application application, String token)
			{
                return Boolean.toString(AndroidUtils.isCellularConnected(application));
			}
		});

		resolvers.add("system.wifiCellular", new SystemResolver() {
			@Override
			public String resolve(Application application, String token)
			{
				// "true" if either network type is up.
				return Boolean.toString(AndroidUtils.isWifiConnected(application)
						|| AndroidUtils.isCellularConnected(application));
			}
		});

		resolvers.add("system.deviceId", new SystemResolver() {
			@Override
			public String resolve(Application application, String token)
			{
				// Developer builds return a fixed id built from the flavor instead of reading the
				// device's id.
				if(CoreConfig.developerBuild)
				{
					String androidId = CoreConfig.flavor + ".android-developer";
					Logger.debug(TAG, "Developer build detected. Using " + androidId + " for system.deviceId");
					return androidId;
				}
				return AndroidUtils.getAndroidId(application);
			}
		});

		resolvers.add("system.currentTime", new SystemResolver() {
			@Override
			public String resolve(Application application, String token)
			{
				// Epoch milliseconds from NetworkTimeHelper, as a plain number string.
				return Long.toString(NetworkTimeHelper.getInstance().getNetworkTime());
			}
		});

		// Handles tokens of the form system.currentTime.<format> or
		// system.currentTime.local.<format>, where the format is wrapped in backticks.
		resolvers.add("system.currentTime.", new SystemResolver() {
			@Override
			public String resolve(Application application, String token)
			{
				String value = null;
				try
				{
					// Everything after "system.currentTime." is split on dots; for example,
					// "local.`HH:mm`" gives ["local", "`HH:mm`"], and a format that itself
					// contains a dot splits into extra portions and is rejected below.
					final String[] portions = token.substring("system.currentTime".length() + 1).split("\\.");
					// Zero portions (for example, a trailing "..") or more than two are logged,
					// and null is returned.
					if(portions.length == 0 || portions.length > 2)
					{
						Logger.error(TAG, "Invalid token found (could not determine how to format time): " + token);
					}
					else
					{
						String time = null;
						final boolean local;
						if(portions.length == 1)
						{
							if(portions[0].equals("local"))
							{
								Logger.warn(TAG, "Incorrect time request; cannot convert UNIX Epoc time to non-utc: " + token);
								// A bare "local" has no format to apply, so raw epoch milliseconds
								// are returned.
								return Long.toString(NetworkTimeHelper.getInstance().getNetworkTime());
							}
							else
							{
								local = false;
								time = portions[0];
							}
						}
						else
						{
							if(portions[0].equals("local"))
							{
								time = portions[1];
								local = true;
							}
							else
							{
								// A two-part token whose first part is not "local" leaves time
								// null, so null is returned.
								Logger.error(TAG, "Invalid locale definition: " + portions[0]);
								local = false;
							}
						}
						
						if(time != null)
						{
							// The format must be at least two characters and wrapped in backticks;
							// "`HH`" passes, and "HH" is rejected.
							if(time.length() < 2
								|| !(time.charAt(0) == '`' && time.charAt(time.length() - 1) == '`'))
							{
								Logger.error(TAG, "Invalid format string: " + time);
							}
							else
							{
								//strip the surrounding backticks to get the Java format string
								time = time.substring(1, time.length() - 1);
								
								//now convert to UTC if they haven't indicated "local"
								final SimpleDateFormat localeFormat = new SimpleDateFormat(time, Locale.getDefault());
								// Without "local" the time is shown in UTC; otherwise the device's
								// default zone is used.
								if(!local)
								{
									localeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
								}
								// An invalid pattern throws IllegalArgumentException from
								// SimpleDateFormat, which is caught below and gives null.
								value = localeFormat.format(NetworkTimeHelper.getInstance().getNetworkTime());
							}
						}
					}
				}
				catch(NullPointerException | IllegalArgumentException | IndexOutOfBoundsException e)
				{
					Logger.warn(TAG, "Failed to format current time", e);
				}
				
				return value;
			}
		});

		resolvers.add("system.info.osVersion", new SystemResolver() {
			@Override
			public String resolve(Application application, String token)
			{
				// RELEASE is the user-visible Android version string, prefixed with "Android ".
				return "Android " + android.os.Build.VERSION.RELEASE;
			}
		});

		resolvers.add("system.info.apiVersion", new SystemResolver() {
			@Override
			public String resolve(Application application, String token)
			{
				// SDK_INT is the numeric API level, for example "API 30".
				return "API " + Integer.toString(android.os.Build.VERSION.SDK_INT);
			}
		});

		resolvers.add("system.info.operatingSystem", new SystemResolver() {
			@Override
			public String resolve(Application application, String token)
			{
				return "Android";
			}
		});

		resolvers.add("system.info.deviceModel", new SystemResolver() {
			@Override
			public String resolve(Application application, String token)
			{
				final String manufacturer = android.os.Build.MANUFACTURER;
				final String model = android.os.Build.MODEL;
				// Avoids repeating the manufacturer when the model name already begins with it;
				// otherwise the capitalised manufacturer is put in front of the raw model.
				return model.startsWith(manufacturer) ? Utils.capitalizeWords(model)
						: Utils.capitalizeWords(manufacturer) + " " + model;
			}
		});

		final SystemResolver timeZoneResolver = new SystemResolver() {
			@Override
			public String resolve(Application application, String token)
			{
				// getRawOffset leaves out daylight saving, so the value is the zone's standard
				// offset.
				final int offsetInMilliSeconds = TimeZone.getDefault().getRawOffset();
				// Milliseconds become whole seconds; for example, -18000000 ms gives "-18000".
				return Long.toString(TimeUnit.SECONDS.convert(offsetInMilliSeconds, TimeUnit.MILLISECONDS));
			}
		};

		// Both keys share one resolver, so they always return the same value.
		resolvers.add("system.timezone", timeZoneResolver);
		resolvers.add("system.timeZoneOffset", timeZoneResolver);
	}

	// Class Methods
	//================================================================================
	/**
	 * This method returns the shared {@link SystemBindable} instance that is to be used for all objects that require access to system information.
	 * <p>
	 * Example field values:
	 * system.cellular ( is cellular network up )
	 * system.wifi ( is wifi network up )
	 * system.info.osVersion
	 */
	public static SystemBindable getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	// Instance Members
	//================================================================================
	private Application application;
	
	/**
	 * Use {@link #getInstance()} to obtain the shared instance.
	 */
	private SystemBindable()
	{
		// Starts with no Application; setApplication has to fill it in before Context-based
		// resolvers get a non-null argument.
		this(null);
	}

	private SystemBindable(Application application)
	{
		this.application = application;
	}

	/**
	 * Replaces the Application passed to every later resolver call on this instance.
	 */
	public final void setApplication(final Application app)
	{
		this.application = app;
	}

	// Bindable Implementation
	//================================================================================
	@Override
	public String bindValue(String field)
	{
		String value = null;

		// Resolvers are looked up by registered prefix; a field with no match is logged, and null
		// is returned.
		final SystemResolver resolver = resolvers.find(field);
		if(resolver != null)
		{
			value = resolver.resolve(this.application, field);
		}
		else
		{
			Logger.error(TAG, "Could not determine which system value you want to bind to: " + field);
		}

		return value;
	}
	
	@Override
	public void dump(OutputStream writer)
	{
		//nothing to serialize
	}
	
	@Override
	public Bindable.BindableType getType()
	{
		return Bindable.BindableType.SYSTEM;
	}
	
	// Parcelable Implementation
	//================================================================================
	/**
	 * A static field representing an implementation of a {@link android.os.Parcelable.Creator} for use by the Android system.
	 */
	public static final Parcelable.Creator<SystemBindable> CREATOR = new BindableParcelCreator() {
		@Override
		protected SystemBindable createBindable(BindableType boundType, Parcel in)
		{
			// Returns the singleton, so the Application set earlier is still in place after
			// unparceling.
			return SystemBindable.getInstance();
		}

		@Override
		public SystemBindable[] newArray(int size)
		{
			return new SystemBindable[size];
		}
	};
	
	@Override
	public int describeContents()
	{
		// Returns the type marker, which writeToParcel also writes as the parcel's only value.
		return this.getType().getMarker();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.describeContents());
	}

	// Utility Methods
	//================================================================================
	public static boolean isSystemToken(final String field)
	{
		// Matches "system" anywhere in the field, not only as a leading prefix.
		final boolean isSystem = (field.contains("system")) ? true : false;
		return isSystem;
	}

	// Singleton Holder
	//================================================================================
	/**
	 * This class holds the shared instance so that it is created lazily on first access.
	 */
	private static final class SingletonHolder
	{
		/**
		 * The static instance keeps the Application given to setApplication for the life of the
		 * process; the annotation silences the lint check for static fields that hold a Context.
		 */
		@SuppressLint("StaticFieldLeak")
		private static final SystemBindable INSTANCE = new SystemBindable();
	}
}
