package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;

/**
 * Parcelable event object built from an internal IVirtuosoEvent
 */
public class Event implements Parcelable, IEvent {
	private long timestamp;
	private String name;
	private String assetId;
	private String stringData;
	private String bearer;
	private long numericData;
	private boolean hasNumericData;
	private boolean custom = false;
	private String  provider;

	/**
	 * Constructor that sets up the event appropriately from a parcel
	 * @param in the parcel from which the object should be initialized 
	 */
	public Event(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Constructor that sets up the object from an internal event
	 * @param ve the IVirtuosoEvent to copy
	 */
	public Event(IVirtuosoEvent ve) {
		timestamp = ve.timestamp();
		assetId = ve.assetId();

		stringData = ve.stringData();
		bearer = ve.bearer();
		numericData = ve.numericData();
		hasNumericData = ve.hasNumericData();
		custom = ve.custom();
		provider = ve.provider();


		// Maps internal event names to action suffixes that start with a dot. An unmatched name (a
		// custom event) becomes the event tag and its own name; a null ve.name() throws here.
		if (ve.name().equals("app_launch"))
			name = ".EVENT_APP_LAUNCH"; 
		else if (ve.name().equals("asset_expire"))
			name = ".EVENT_ASSET_EXPIRE"; 
		else if (ve.name().equals("download_complete"))
			name = ".EVENT_DOWNLOAD_COMPLETE"; 
		else if (ve.name().equals("download_start"))
			name = ".EVENT_DOWNLOAD_START";
		else if (ve.name().equals("download_error"))
			name = ".EVENT_DOWNLOAD_ERROR";
		else if (ve.name().equals("max_error_reset"))
			name = ".EVENT_MAX_ERRORS_RESET";
		else if (ve.name().equals("play_start"))
			name = ".EVENT_PLAY_START";
		else if (ve.name().equals("play_stop"))
			name = ".EVENT_PLAY_STOP";
		else if (ve.name().equals("queue_for_download"))
			name = ".EVENT_QUEUE_FOR_DOWNLOAD";
		else if (ve.name().equals("asset_delete"))
			name = ".EVENT_ASSET_DELETED";
		else if (ve.name().equals("reset"))
			name = ".EVENT_RESET";
		else if (ve.name().equals("subscribe"))
			name = ".EVENT_SUBSCRIBE";
		else if (ve.name().equals("sync_with_server"))
			name = ".EVENT_SYNC_WITH_SERVER"; 
		else if (ve.name().equals("unsubscribe"))
			name = ".EVENT_UNSUBSCRIBE";
		else if (ve.name().equals("asset_removed_from_queue"))
			name = ".EVENT_ASSET_REMOVED_FROM_QUEUE";
		else
			name = Common.Notifications.NOTIFICATION_EVENT_TAG + "_" + ve.name();
	}

	public long timestamp() {
		return timestamp;
	}

	public String name() {
		return name;
	}

	public String assetId() {
		return assetId;
	}

	public String stringData() {
		return stringData;
	}

	public String bearer() {
		return bearer;
	}

	public String provider() {
		return provider;
	}

	public long numericData() {
		return numericData;
	}

	public boolean custom() {
		return custom;
	}

	public boolean hasNumericData() {
		return hasNumericData;
	}

	/**
	 * The read order must match writeToParcel field for field, or every later value is misread.
	 */
	protected void readFromParcel(Parcel in) {
		timestamp = in.readLong();
		name = readStringProperty(in);
		assetId = readStringProperty(in);
		
		stringData = readStringProperty(in);
		bearer = readStringProperty(in);
		
		numericData = in.readLong();
		// Booleans travel as ints: non-zero is true, 1 is written for true.
		hasNumericData = in.readInt() != 0;
		custom = in.readInt() != 0;
		provider = readStringProperty(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format shared with readFromParcel.
		dest.writeLong(timestamp);
		writeStringProperty(dest, name);
		writeStringProperty(dest, assetId);
		writeStringProperty(dest, stringData);
		writeStringProperty(dest, bearer);
		dest.writeLong(numericData);
		dest.writeInt(hasNumericData ? 1 : 0);
		dest.writeInt(custom ? 1 : 0);
		writeStringProperty(dest, provider);
	}

	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator() {
		@Override
		public Event createFromParcel(Parcel in) {
			return createEvent(in);
		}

		public Event[] newArray(int size) {
			return newEventArray(size);
		}

		public Event createEvent(Parcel in) {
			return new Event(in);
		}

		public Event[] newEventArray(int size) {
			return new Event[size];
		}
	};
	
	/**
	 * writes a string to the parcel, storing null as the text "null" so it can be converted back to null on reading
	 * @param dest the parcel to write to, must not be null
	 * @param value the string to write to the parcel
	 */
	public void writeStringProperty(Parcel dest, String value) {
		// Null is sent as the text "null". A real value of "null" in any letter case therefore
		// reads back as null.
		dest.writeString(value == null ? "null" : value);
	}
	
	/**
	 * reads a string written by writeStringProperty, converting the text "null" back to null
	 * @param in the parcel to read from, must not be null
	 * @return the string deserialized from the parcel
	 */
	public String readStringProperty(Parcel in) {
		// Every string slot is written by writeStringProperty, so readString is expected to return
		// non-null text here.
		String val = in.readString();
		if (val.equals("null")) {
			val = null;
		}
		return val;
	}

};
