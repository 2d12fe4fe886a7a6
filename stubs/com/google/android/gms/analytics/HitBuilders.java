// Stand-in for Google Analytics (com.google.android.gms.analytics): builders of the hits a Tracker
// is sent, as maps of Measurement Protocol parameters (&t hit type, &ec/&ea/&el/&ev event fields,
// &cdN custom dimension, &cmN custom metric).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
	protected static class HitBuilder<T extends HitBuilder>
	{
		private final Map<String, String> params = new HashMap<>();

		protected final T set(String key, String value)
		{
			if(key != null)
			{
				this.params.put(key, value);
			}
			@SuppressWarnings("unchecked") final T self = (T) this;
			return self;
		}

		public T setCustomDimension(int index, String dimension)
		{
			return set("&cd" + index, dimension);
		}

		public T setCustomMetric(int index, float metric)
		{
			return set("&cm" + index, Float.toString(metric));
		}

		public Map<String, String> build()
		{
			return new HashMap<>(this.params);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder>
	{
		public EventBuilder()
		{
			set("&t", "event");
		}

		public EventBuilder setCategory(String category)
		{
			return set("&ec", category);
		}

		public EventBuilder setAction(String action)
		{
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label)
		{
			return set("&el", label);
		}

		public EventBuilder setValue(long value)
		{
			return set("&ev", Long.toString(value));
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder>
	{
		public ScreenViewBuilder()
		{
			set("&t", "screenview");
		}
	}
}
