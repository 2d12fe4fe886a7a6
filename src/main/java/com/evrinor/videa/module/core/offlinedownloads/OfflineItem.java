/*
 * Describes one offline download and its progress. OfflineItem wraps a single Bundle of string and
 * long values filled by OfflineItemBuilder. Every constructor path checks that the custom-fields
 * bundle and five required strings are present, and that whole Bundle is what crosses a Parcel.
 * Download headers are stored as a flat key/value list and rebuilt into a map on read. The nested
 * State holds a numeric download state, an optional Uri and StreamingType, a timestamp and a
 * progress value, built by StateBuilder and parceled field by field.
 */
package com.evrinor.videa.module.core.offlinedownloads;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.videoplayers.StreamingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OfflineItem implements Parcelable
{
	//==================================================================================================================
	// Parcelable Fields
	//==================================================================================================================

	public static final Creator<OfflineItem> CREATOR = new Creator<OfflineItem>()
	{
		@Override
		public OfflineItem[] newArray(int size)
		{
			return new OfflineItem[size];
		}

		@Override
		public OfflineItem createFromParcel(Parcel source)
		{
			return new OfflineItem(source);
		}
	};

	//==================================================================================================================
	// Builder
	//==================================================================================================================

	public final static class OfflineItemBuilder
	{
		/**
		 * Collects all values. build adds customFields to it, and the item keeps this same Bundle,
		 * so later with-calls on the builder also show up in an item already built.
		 */
		private final Bundle bundle = new Bundle();
		private final Bundle customFields = new Bundle();

		public OfflineItemBuilder() { }

		public final OfflineItemBuilder withString(final String key, final String string)
		{
			this.bundle.putString(key, string);
			return this;
		}

		public final OfflineItemBuilder withLong(String key, long timestamp)
		{
			this.bundle.putLong(key, timestamp);
			return this;
		}

		/**
		 * Flattens the map into one list of alternating key and value, e.g. {A=1, B=2} becomes [A,
		 * 1, B, 2] in the map's iteration order; a null map still stores an empty list, so
		 * getCustomHeaders then returns an empty map.
		 */
		public final OfflineItemBuilder withHeaders(Map<String, String> headers)
		{
			ArrayList<String> bundleSerializableHeaders = new ArrayList<>();

			if(headers != null)
			{
				for(Map.Entry<String, String> header : headers.entrySet())
				{
					bundleSerializableHeaders.add(header.getKey());
					bundleSerializableHeaders.add(header.getValue());
				}
			}

			this.bundle.putStringArrayList("OfflineItem.KEY_SET_CUSTOM_DOWNLOAD_HEADERS", bundleSerializableHeaders);
			return this;
		}

		/**
		 * The constructor throws IllegalArgumentException when the uid, title, source URI, MIME
		 * type or UI config string has not been set; the description is optional.
		 */
		public final OfflineItem build()
		{
			this.bundle.putBundle("OfflineItem.KEY_SET_CUSTOM_FIELDS", this.customFields);
			return new OfflineItem(this.bundle);
		}
	}

	//==================================================================================================================
	// Instance Fields
	//==================================================================================================================

	private final String logTag = Logger.getTag(this);
	/**
	 * The custom-fields Bundle nested inside data, looked up once at construction.
	 */
	private final Bundle customFields;
	private final Bundle data;

	//==================================================================================================================
	// Constructors
	//==================================================================================================================

	private OfflineItem(final Bundle bundle)
	{
		// Validation runs before any field is assigned, so no item exists with a required string
		// missing; the same check guards items read from a Parcel.
		if(!isValidBundle(bundle))
		{
			throw new IllegalArgumentException("Could not verify valid values in bundle!");
		}

		this.data = bundle;
		this.customFields = this.data.getBundle("OfflineItem.KEY_SET_CUSTOM_FIELDS");
	}

	private static boolean isValidBundle(final Bundle bundle)
	{
		return
			bundle.getBundle("OfflineItem.KEY_SET_CUSTOM_FIELDS") != null &&
			bundle.getString("OfflineItem.KEY_UID") != null &&
			bundle.getString("OfflineItem.KEY_TITLE") != null &&
			bundle.getString("OfflineItem.KEY_SOURCE_URI") != null &&
			bundle.getString("OfflineItem.KEY_MIME_TYPE") != null &&
			bundle.getString("OfflineItem.KEY_FROM_UI_CONFIG") != null;
	}

	private OfflineItem(final Parcel source)
	{
		// Reads the Bundle written by writeToParcel using this class's loader and passes it
		// through the validating constructor, so a parcel lacking a required key throws
		// IllegalArgumentException.
		this(source.readBundle(OfflineItem.class.getClassLoader()));
	}

	//==================================================================================================================
	// Obtainers
	//==================================================================================================================

	public final String get(final String key)
	{
		// Same as getOrNull: a missing key yields null.
		return getOrNull(key);
	}

	public final String getOrNull(final String key)
	{
		return getOrDefault(key, null);
	}

	public final String getOrDefault(final String key, final String defValue)
	{
		// Bundle returns defValue when the key is absent or mapped to null.
		return this.data.getString(key, defValue);
	}

	public final long getLong(final String key)
	{
		// -1 is returned when the key is absent.
		return getLongOrDefault(key, -1);
	}

	public final long getLongOrDefault(final String key, final long defValue)
	{
		return this.data.getLong(key, defValue);
	}

	public final Map<String, String> getCustomHeaders()
	{
		// Rebuilds a fresh map on each call from the flat list written by withHeaders; an item
		// with no list stored gives an empty map.
		final List<String> headerList = this.data.getStringArrayList("OfflineItem.KEY_SET_CUSTOM_DOWNLOAD_HEADERS");
		final Map<String, String> headerMap = new HashMap<>();

		if(headerList != null)
		{
			boolean sizeError = false;
			// An odd size means the last key has no value; e.g. [A, 1, B] has size 3, the loop
			// stops below 3 - 1 = 2, and only A=1 is put.
			if(headerList.size() % 2 != 0)
			{
				Logger.error(this.logTag, "Size mismatch when un-parceling the stored custom headers; size was incorrect.");
				sizeError = true;
			}

			// A trailing key without a value is skipped
			for(int i = 0; i < headerList.size() - ((sizeError) ? 1 : 0); i+=2)
			{
				// A key repeated in the list keeps its last value.
				headerMap.put(headerList.get(i), headerList.get(i+1));
			}
		}

		return headerMap;
	}

	//==================================================================================================================
	// Parcelable Implementation
	//==================================================================================================================

	@Override
	public final int describeContents()
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		// The whole Bundle, custom fields and headers included, is the parcel payload.
		dest.writeBundle(this.data);
	}

	//==================================================================================================================
	// State
	//==================================================================================================================

	public final static class State implements Parcelable
	{
		public static final Creator<State> CREATOR = new Creator<State>()
		{
			@Override
			public State[] newArray(int size)
			{
				return new State[size];
			}

			@Override
			public State createFromParcel(Parcel source)
			{
				return new State(source);
			}
		};

		//==============================================================================================================
		// Instance Fields
		//==============================================================================================================

		private final int state;
		/**
		 * May be null; the parcel form writes a presence byte before it.
		 */
		private final Uri uri;
		private final StreamingType provider;
		private final long timestamp;
		private final float progress;

		//==============================================================================================================
		// Constructors
		//==============================================================================================================

		private State(int state, Uri uri, StreamingType provider, long timestamp, float progress)
		{
			this.state = state;
			this.uri = uri;
			this.provider = provider;
			this.timestamp = timestamp;
			this.progress = progress;
		}

		/**
		 * Reads in exactly the order writeToParcel writes: the state int, a presence byte and
		 * string for the uri, a presence byte and string for the provider, then timestamp and
		 * progress. A presence byte other than 1 leaves the field null.
		 */
		protected State(Parcel source)
		{
			this.state = source.readInt();

			if(source.readByte() == 1)
				this.uri = Uri.parse(source.readString());
			else
				this.uri = null;

			if(source.readByte() == 1)
				this.provider = StreamingType.parse(source.readString());
			else
				this.provider = null;

			this.timestamp = source.readLong();
			this.progress = source.readFloat();
		}

		//==============================================================================================================
		// Accessors
		//==============================================================================================================

		public final Uri getUri()
		{
			return this.uri;
		}

		public final StreamingType getProvider()
		{
			return this.provider;
		}

		//==============================================================================================================
		// State Helpers
		//==============================================================================================================

		public final boolean isActive()
		{
			// States 3 and 4 are active, while 0, 1, 2 and 5 are not. Any other value throws, so a
			// State built with an unknown number fails only when this is called.
			switch(this.state)
			{
				case 0:
				case 1:
				case 2:
				case 5:
					return false;
				case 3:
				case 4:
					return true;
				default:
					throw new RuntimeException("Unhandled offline provider state: " + this.state);
			}
		}

		/**
		 * Only states 1 and 2 count as paused; values outside 0 to 5 throw, as in isActive.
		 */
		public final boolean isPaused()
		{
			switch(this.state)
			{
				case 0:
				case 3:
				case 4:
				case 5:
					return false;
				case 1:
				case 2:
					return true;
				default:
					throw new RuntimeException("Unhandled offline provider state: " + this.state);
			}
		}

		/**
		 * Only state 4, the finished download, counts as downloaded.
		 */
		public final boolean isDownloaded()
		{
			return this.state == 4;
		}

		/**
		 * An item still in the queue is downloading: paused (1, 2) or running (3).
		 */
		public final boolean isDownloading()
		{
			// Goes through isPaused, so an unknown state throws here, while isDownloaded just
			// returns false for it.
			return this.isPaused() || this.state == 3;
		}

		//==============================================================================================================
		// Parcelable Implementation
		//==============================================================================================================

		@Override
		public final int describeContents()
		{
			return 0;
		}

		@Override
		public final void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(this.state);

			if(this.uri != null)
			{
				dest.writeByte((byte)1);
				dest.writeString(this.uri.toString());
			}
			else
				dest.writeByte((byte)0);

			if(this.provider != null)
			{
				dest.writeByte((byte)1);
				// Stored as text and read back through StreamingType.parse, so parse must accept
				// what toString produces.
				dest.writeString(this.provider.toString());
			}
			else
				dest.writeByte((byte)0);

			dest.writeLong(this.timestamp);
			dest.writeFloat(this.progress);
		}

		//==============================================================================================================
		// State Builder
		//==============================================================================================================

		@SuppressWarnings("WeakerAccess")
		public final static class StateBuilder
		{
			/**
			 * Defaults are state 0, no uri or provider, timestamp -1 and progress 0.
			 */
			private int state = 0;
			private Uri uri = null;
			private StreamingType provider = null;
			private long timestamp = -1;
			float progress = 0;

			public StateBuilder() { }

			public final StateBuilder setState(int state)
			{
				this.state = state;
				return this;
			}

			public final StateBuilder setTimestamp(long timestamp)
			{
				this.timestamp = timestamp;
				return this;
			}

			public final StateBuilder setUri(Uri uri)
			{
				this.uri = uri;
				return this;
			}

			public final StateBuilder setProviderName(String providerName)
			{
				// A null name clears the provider rather than being parsed.
				this.provider = (providerName != null) ? StreamingType.parse(providerName) : null;
				return this;
			}

			public final StateBuilder setProvider(StreamingType provider)
			{
				this.provider = provider;
				return this;
			}

			public final StateBuilder setProgress(float progress)
			{
				this.progress = progress;
				return this;
			}

			public final State build()
			{
				// No value is checked here; the state number is only tested by the State helper
				// methods.
				return new State(this.state, this.uri, this.provider, this.timestamp, this.progress);
			}
		}
	}
}
