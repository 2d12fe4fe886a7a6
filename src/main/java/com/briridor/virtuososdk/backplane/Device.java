/*
 * Holds one backplane device record and carries it across process boundaries as a Parcelable.
 * Instances come from a server JSON object, from explicit constructor values, or from a Parcel
 * through CREATOR, and writeToParcel and readFromParcel must keep the same field order. Null
 * strings are written as the text "null" and turned back into null on read. The sync and
 * modification times are multiplied by 1000 when turned into a Date, and the current flag is set
 * only through markCurrent.
 */
package com.briridor.virtuososdk.backplane;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IBackplaneDevice;

import java.util.Date;

import org.json.JSONObject;

public class Device implements IBackplaneDevice {
	
	/**
	 * Creates Device instances even though it is typed as IBackplaneDevice, so a receiver can cast
	 * the result back to Device.
	 */
	public final static  Parcelable.Creator<IBackplaneDevice> CREATOR = new Parcelable.Creator<IBackplaneDevice>() {
		@Override
		public IBackplaneDevice createFromParcel(Parcel source) {
			return new Device(source);
		}

		@Override
		public IBackplaneDevice[] newArray(int size) {
			return new Device[size];
		}
	};
	
	
	//internal members
	String deviceId = null;
	String externalId = null;
	String nickname = null;
	String deviceModel = null;
	String protocolVersion = null;
	String clientVersion = null;
	String deviceVersion = null;
	boolean downloadEnabled = false;
	boolean current = false;
	long lastSyncDate = 0;
	long lastModifiedDate = 0;
	
	Device(Parcel source) {
		readFromParcel(source);
	}

	/**
	 * The current flag stays false here; the local device has to be marked afterwards with
	 * markCurrent.
	 */
	public Device(String id, String externalId, String name, String deviceModel, String protocolVersion, String clientVersion, String deviceVersion, long lastSync, long lastModified, boolean downloadEnabled) {
		this.deviceId = id;
		this.externalId = externalId;
		this.nickname = name;
		this.downloadEnabled = downloadEnabled;
		this.deviceModel = deviceModel;
		this.protocolVersion = protocolVersion;
		this.clientVersion = clientVersion;
		this.deviceVersion = deviceVersion;
		this.lastSyncDate = lastSync;
		this.lastModifiedDate = lastModified;
	}
	
	/**
	 * Model, version and date fields keep their defaults of null and 0, so lastSync() and
	 * lastModified() then return the epoch.
	 */
	public Device(String id, String externalId, String name, boolean downloadEnabled) {
		this.deviceId = id;
		this.externalId = externalId;
		this.nickname = name;
		this.downloadEnabled = downloadEnabled;
	}
	
	/**
	 * optString gives an empty string rather than null for a missing key, and optLong gives 0; a
	 * null object leaves every field at its default.
	 */
	Device(JSONObject deviceObject) {
		if (deviceObject != null) {
			this.deviceId = deviceObject.optString("device_id");
			this.externalId = deviceObject.optString("external_device_id");
			this.nickname = deviceObject.optString("nick_name");
			this.downloadEnabled = deviceObject.optBoolean("download_enabled", false);
			this.deviceModel = deviceObject.optString("device_model");
			this.protocolVersion = deviceObject.optString("protocol_version");
			this.clientVersion = deviceObject.optString("client_version");
			this.deviceVersion = deviceObject.optString("device_version");
			this.lastSyncDate = deviceObject.optLong("last_sync_date");
			this.lastModifiedDate = deviceObject.optLong("last_modified");
		}
	}
	
	public String id() {
		return deviceId;
	}
	
	public String externalId() {
		return externalId;
	}
	
	public String nickname() {
		return nickname;
	}
	
	public boolean downloadEnabled() {
		return downloadEnabled;
	}
	
	public void setDownloadEnabled(boolean enabled) {
		this.downloadEnabled = enabled;
	}
	
	public boolean isCurrentDevice() {
		return current;
	}
	
    @Override
	public int describeContents() {
		return 0;
	}
	
	public void markCurrent() {
		current = true;
	}

	/**
	 * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
	 * field.
	 */
	protected void readFromParcel(Parcel source) {
		deviceId = (String)readStringProperty(source);
		nickname = (String)readStringProperty(source);
		// Any nonzero int counts as true here, while current below needs exactly 1; writeToParcel
		// writes only 0 or 1, so both agree.
		downloadEnabled = (source.readInt() != 0) ? true : false;
		externalId = (String)readStringProperty(source);
		current = (source.readInt() == 1) ? true : false;
		deviceModel = (String)readStringProperty(source);
		protocolVersion = (String) readStringProperty(source);
		clientVersion = (String) readStringProperty(source);
		deviceVersion = (String) readStringProperty(source);
		lastSyncDate = source.readLong();
		lastModifiedDate = source.readLong();

	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeStringProperty(dest, deviceId);
		writeStringProperty(dest, nickname);
		dest.writeInt(downloadEnabled ? 1 : 0);
		writeStringProperty(dest, externalId);
		dest.writeInt(current ? 1 : 0);
		writeStringProperty(dest, deviceModel);
		writeStringProperty(dest, protocolVersion);
		writeStringProperty(dest, clientVersion);
		writeStringProperty(dest, deviceVersion);
		dest.writeLong(lastSyncDate);
		dest.writeLong(lastModifiedDate);
	}
	
	/**
	 * Writes null as the text "null"; readStringProperty reverses this, so a real value spelled
	 * "null" in any letter case also comes back as null.
	 */
	public void writeStringProperty(Parcel dest, String value) {
		dest.writeString(value == null ? "null" : value);
	}
	public String readStringProperty(Parcel source) {
		String value = source.readString();
		if ("null".equalsIgnoreCase(value)) {
			value = null;
		}
		return value;
	}
	
	@Override
	public String deviceModel()
	{
	    return deviceModel;
	}
	@Override
	public String deviceProtocol()
	{
	    return protocolVersion;
	}
	
	@Override
	public String clientVersion()
	{
	    return clientVersion;
	}
	
	@Override
	public String deviceVersion()
	{
	    return deviceVersion;
	}
	
	/**
	 * Multiplies the stored value by 1000 to get milliseconds; for example 1500 becomes
	 * Date(1500000), and 0 becomes the epoch.
	 */
	@Override
	public Date lastSync() 
	{
	    return new Date((long)(lastSyncDate * 1000));
	}
	
	@Override
	public Date lastModified() 
	{
	    return new Date((long)(lastModifiedDate * 1000));
	}
}
