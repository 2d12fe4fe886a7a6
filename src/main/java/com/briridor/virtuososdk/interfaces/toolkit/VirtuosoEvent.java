package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link IVirtuosoEvent}
 * 
 */
public class VirtuosoEvent implements IEngVEvent {
	
	/**
	 * Exactly one payload is meant to apply. hasNumeric records whether numericPayload holds a
	 * real value, and toJson relies on it.
	 */
	private String eventId;
	private long   timestamp;
	private String eventName;
	private String assetIdentifier;
	private String stringPayload;
	private String bearerType;
	private long   numericPayload;
	private boolean hasNumeric;
	private String providerName;
	
	private boolean customFlag = false;
	
	
	/**
	 * Creates a new event with a given ID and numeric data
	 * @param id
	 * @param time
	 * @param name
	 * @param assetId
	 * @param data
	 * @param bearer
	 * @param custom
	 */
	public VirtuosoEvent(String id, long time, String name, String assetId, long data, String bearer, boolean custom, String provider) {
		// Only events being rebuilt from storage use this constructor, so the id is required. The
		// capture-at-creation constructors leave it null.
		if (id == null)
			throw new IllegalArgumentException("Cannot create a previous event without an id");
		eventId = id;
		timestamp = time;
		eventName = name;
		assetIdentifier = assetId;
		bearerType = bearer;
		customFlag = custom;
		
		numericPayload = data;
		hasNumeric = true;
		
		providerName = provider;
	}
	
	/**
	 * Creates a new event with a given ID
	 * @param id
	 * @param time
	 * @param name
	 * @param assetId
	 * @param data
	 * @param bearer
	 * @param custom
	 */
	public VirtuosoEvent(String id, long time, String name, String assetId, String data, String bearer, boolean custom, String provider) {
		// Same id rule as the numeric constructor. hasNumeric is false here, so toJson emits only
		// sData.
		if (id == null)
			throw new IllegalArgumentException("Cannot create a previous event without an id");
		eventId = id;
		timestamp = time;
		eventName = name;
		assetIdentifier = assetId;
		bearerType = bearer;
		customFlag = custom;
		
		stringPayload = data;
		hasNumeric = false;
		
		providerName = provider;
	}
	
	/**
	 * Creates a new event, attempting to capture the data at the time it is created
	 * including timestamp and bearer.
	 * ID will be null.
	 * @param name
	 * @param assetId
	 * @param bearer - override the default bearer 
	 * @param context - an Android application context
	 */
	public VirtuosoEvent(String name, String assetId, String bearer, Context context)
	{
		// Stays null until the event is stored. Neither this class nor these constructors assign
		// one.
		eventId = null;
		eventName = name;
		assetIdentifier = assetId;
		timestamp = System.currentTimeMillis();
		bearerType = bearer;
		
		// With a null context, a null bearer stays null. checkBearer can fill it in later.
		if (context != null)
		{
			if (bearerType == null)
			{
				// Set to "none" before the connectivity check, so an offline device still gets a
				// non-null bearer.
				bearerType = "none";
				if (CommonUtil.NetworkHelpers.isConnected(context))
					bearerType = CommonUtil.NetworkHelpers.isCell(context) ? "cellular" : "wifi";
			}
		}
	}
	
	/**
	 * Creates a new event, attempting to capture the data at the time it is created
	 * including timestamp and bearer.
	 * ID will be null.
	 * @param name
	 * @param assetId
	 */
	public VirtuosoEvent(String name, String assetId)
	{
		this(name, assetId, null);
	}
	
	/**
	 * Creates a new event, attempting to capture the data at the time it is created
	 * including timestamp and bearer.
	 * ID will be null.
	 * @param name
	 * @param assetId
	 */
	public VirtuosoEvent(String name, String assetId, String bearer)
	{
		// A null bearer here means the constructor detects it from the application context.
		this(name, assetId, bearer, CommonUtil.getApplicationContext());
	}
	
	/**
	 * Default Constructor for instantiation by interface
	 * ID will be null.
	 */
	public VirtuosoEvent()
	{
		this(null, null, null);
	}
	
	/**
	 * Verify the bearer type string is set
	 */
	@Override
	public void checkBearer()
	{
		// Only fills a missing bearer. A bearer set explicitly, including "none", is never
		// re-detected.
		if (bearerType == null)
		{
			bearerType = "none";
			Context context = CommonUtil.getApplicationContext();
			if (context != null)
			{
				if (CommonUtil.NetworkHelpers.isConnected(context))
					bearerType = CommonUtil.NetworkHelpers.isCell(context) ? "cellular" : "wifi";
			}
		}
	}
	
	/**
	 * Constructor for instantiation as a list item
	 * @param in
	 */
	public VirtuosoEvent(Parcel in)
	{
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	

	/**
	 * Must read fields in exactly the order writeToParcel writes them. Any reordering shifts every
	 * later value.
	 */
	protected void readFromParcel(Parcel in) {
		eventId = readStringProperty(in);
		timestamp = in.readLong();
		eventName = readStringProperty(in);
		assetIdentifier = readStringProperty(in);
		stringPayload = readStringProperty(in);
		bearerType = readStringProperty(in);
		numericPayload = in.readLong();
		hasNumeric = in.readInt() != 0;
		customFlag = in.readInt() != 0;
		providerName = readStringProperty(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeStringProperty(dest, eventId);
		dest.writeLong(timestamp);
		writeStringProperty(dest, eventName);
		writeStringProperty(dest, assetIdentifier);
		writeStringProperty(dest, stringPayload);
		writeStringProperty(dest, bearerType);
		dest.writeLong(numericPayload);
		dest.writeInt(hasNumeric ? 1 : 0);
		dest.writeInt(customFlag ? 1 : 0);
		writeStringProperty(dest, providerName);
	}

	/**
	 * Write a string property to the Parcel passed in .  Since you need to handle string properties
	 * when multiple levels of subclasses are passing in then multiple Parcels it makes sense to 
	 * provide a helper method so that each level can use the same method.
	 * @param dest
	 * @param property
	 */
	public void writeStringProperty(Parcel dest, String property)
	{
	    // Null is written as the literal text "null", because readStringProperty turns that back
	    // into null.
	    dest.writeString(null == property ? "null" : property);
	}
	
	 /**
     * Read a string property from a Parcel.  Since we are handling this in multiple levels of 
     * inherited classes it makes sense to provide a helper that can do the string handling in
     * one place.
     * @param in
     * @return
     */
    public String readStringProperty(Parcel in)
    {
        String tmp = in.readString();
        // The comparison is case sensitive, so only the exact marker "null" comes back as
        // null.
        return tmp.equals("null") ? null : tmp;
    }
	
	/*************** IEngVEvent methods **************************/
	
	@Override
	public String eventid() {
		return eventId;
	}

	@Override
	public long timestamp() {
		return timestamp;
	}

	@Override
	public String name() {
		return eventName;
	}
	
	@Override
	public String bearer() {
		return bearerType;
	}

	@Override
	public String assetId() {
		return assetIdentifier;
	}

	@Override
	public String stringData() {
		return stringPayload;
	}

	@Override
	public long numericData() {
		return numericPayload;
	}

	@Override
	public boolean custom() {
		return customFlag;
	}

	@Override
	public boolean hasNumericData() {
		return hasNumeric;
	}

	@Override
	public void setName(String name) {
		eventName = name;
	}

	@Override
	public void setAssetId(String id) {
		assetIdentifier = id;
	}

	@Override
	public void setData(String data) {
		stringPayload = data;
	}

	@Override
	public void setData(long data) {
		numericPayload = data;
		hasNumeric = true;
	}

	@Override
	public void setCustom() {
		customFlag = true;
	}
	
	@Override
	public void setProvider(String provider) {
		providerName = provider;
	}
	
	@Override
	public String provider() {
		return providerName;
	}
	
	/**
	 * Extract the data in the event as a Json Object
	 * @return JSONObject holding the event data
	 */
	public JSONObject toJson()
	{
		JSONObject tmp = new JSONObject();
		try {
			tmp.put("event_name", eventName);
			// event_data appears only when there is a numeric payload or a non-empty string. An
			// empty string payload is dropped entirely.
			if (hasNumeric || ((stringPayload != null) && (stringPayload.length() > 0)))
			{
				JSONObject innerTmp = new JSONObject();
				if (hasNumeric)
					innerTmp.put("lData", numericPayload);
				if ((stringPayload != null) && (stringPayload.length() > 0))
					innerTmp.put("sData", stringPayload);
				tmp.put("event_data", innerTmp);
			}
			tmp.put("event_custom", customFlag);
			tmp.put("bearer", bearerType);
			tmp.put("asset_id", assetIdentifier);
			tmp.put("timestamp", timestamp);			
			// provider is left out when it is null or empty. bearer and asset_id are always put,
			// even when null.
			if (!TextUtils.isEmpty(providerName))
				tmp.put("provider", providerName);
		} catch (JSONException e) {
			// On failure the object is still returned, holding whatever was put before the
			// exception.
			e.printStackTrace();
		}
		return tmp;
	}

	/**
	 * Saves the event into the event table
	 * @param context Application Context
	 * @return boolean true if the event was inserted into the database successfully
	 */
	@Override
	public boolean save(Context context)	
	{
		String auth = CommonUtil.getAuthority(context);
		return save(context, auth);
	}
	
	/**
	 * Saves the event into the event table using the authority to identify the client
	 * @param context Application Context
	 * @param auth authority to identify client
	 * @return boolean true if the event was inserted into the database successfully
	 */
	@Override
	public boolean save(Context context, String auth)	
	{
		EventInstance eventInstance = new EventInstance(context.getContentResolver(), auth);
		// The return value reflects only the insert. The play_start handling below never changes
		// it.
		boolean result = (eventInstance.addEvent(this) != null); 
		// The match ignores case. Any other event name skips the asset lookup entirely.
		if("play_start".equalsIgnoreCase(eventName))
		{
			// get the asset if it exists
			Assets assets = new Assets(context, auth);
			IIdentifier identifier = null;
			List<IIdentifier> list = assets.getByAssetId(assetIdentifier);
			// When several assets share the asset id, only the first returned one is updated.
			if(!list.isEmpty())
			{
				identifier = list.get(0);
			}
			// A value of zero or less means no first play time is recorded yet, so it is set at
			// most once. It is stored in seconds, not milliseconds.
			if(identifier != null && ((IEngVAsset)identifier).getFirstPlayTime() <= 0)
			{
				((IEngVAsset)identifier).setFirstPlayTime(System.currentTimeMillis()/1000);
				assets.update((IEngVAsset)identifier);
				
				// Broadcast only after the asset update, so expiry processing sees the new first
				// play time. The action is prefixed with the authority.
				Intent intent = new Intent(auth + ".virtuoso.intent.action.ACTION_PROCESS_EXPIRY");
				context.getApplicationContext().sendBroadcast(intent);
			}

		}
		return result;
	}
	
	/**
	 * Custom Parcelable.Creator.
	 */
    public static final Parcelable.Creator<IVirtuosoEvent>  CREATOR = new Parcelable.Creator<IVirtuosoEvent>()
    { 
		@Override
		public IVirtuosoEvent createFromParcel(Parcel in)
		{
			return create(in);
		}
		
		@Override
		public IVirtuosoEvent[] newArray(int size)
		{
			return createArray(size);
		}
		
		public VirtuosoEvent create(Parcel in)
		{
			return new VirtuosoEvent(in);
		}
		
		public VirtuosoEvent[] createArray(int size)
		{
			return new VirtuosoEvent[size]; 
		}
};
}
