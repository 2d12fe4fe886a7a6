// Stand-in for Urban Airship (com.urbanairship): the take-off options, read from the app's
// assets/airshipconfig.properties and the production flag.
package com.urbanairship;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions
{
	public static final String DEFAULT_PROPERTIES_FILENAME = "airshipconfig.properties";

	public final boolean inProduction;
	/** The properties read from the assets file; empty when the app ships none. */
	public final Properties properties;

	private AirshipConfigOptions(Builder builder)
	{
		this.inProduction = builder.inProduction;
		this.properties = builder.properties;
	}

	public static class Builder
	{
		private boolean inProduction;
		private final Properties properties = new Properties();

		public Builder applyDefaultProperties(Context context)
		{
			try(InputStream in = context.getAssets().open(DEFAULT_PROPERTIES_FILENAME))
			{
				this.properties.load(in);
				if(this.properties.containsKey("inProduction"))
				{
					this.inProduction = Boolean.parseBoolean(this.properties.getProperty("inProduction"));
				}
			}
			catch(IOException e)
			{
				// no properties file: the defaults stay
			}
			return this;
		}

		public Builder setInProduction(boolean inProduction)
		{
			this.inProduction = inProduction;
			return this;
		}

		public AirshipConfigOptions build()
		{
			return new AirshipConfigOptions(this);
		}
	}
}
