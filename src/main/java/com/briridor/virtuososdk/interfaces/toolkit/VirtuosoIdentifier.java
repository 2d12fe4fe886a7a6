package com.briridor.virtuososdk.interfaces.toolkit;

import android.database.Cursor;
import android.os.Parcel;

import com.briridor.virtuososdk.internal.interfaces.IEngVIdentifier;

import java.util.UUID;

/**
 * Common part of the SDK's identifiers: row id, uuid, type and the authority of the provider
 * that keeps them. The type is parceled first, so {@link com.briridor.virtuososdk.client.IIdentifier#CREATOR}
 * can pick the class.
 */
public abstract class VirtuosoIdentifier implements IEngVIdentifier {

	// The row id in the provider; 0 or less while not stored
	int id = 0;
	// The unique id the SDK gives the item
	String uuid;
	// 1 file, 4 segmented asset, 5 feed
	int type = 0;
	// The kind within the type: the segmented file type (6 HLS, 7 Smooth, 8 DASH)
	int subType = -1;
	// The authority of the provider that keeps the item
	String clientProviderAuth;

	VirtuosoIdentifier() {
	}

	/**
	 * A new item with a fresh uuid.
	 */
	VirtuosoIdentifier(int type, int subType) {
		this.type = type;
		this.subType = subType;
		this.uuid = UUID.randomUUID().toString();
	}

	protected void readFromParcel(Parcel in) {
		type = in.readInt();
		subType = in.readInt();
		id = in.readInt();
		uuid = readStringProperty(in);
		clientProviderAuth = readStringProperty(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type must stay first: IIdentifier.CREATOR reads it to choose the class.
		dest.writeInt(type);
		dest.writeInt(subType);
		dest.writeInt(id);
		writeStringProperty(dest, uuid);
		writeStringProperty(dest, clientProviderAuth);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeStringProperty(Parcel dest, String property) {
		dest.writeString(null == property ? "null" : property);
	}

	public String readStringProperty(Parcel in) {
		String tmp = in.readString();
		return tmp == null || tmp.equals("null") ? null : tmp;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String clientProviderAuth() {
		return clientProviderAuth;
	}

	@Override
	public void setClientProviderAuth(String authority) {
		clientProviderAuth = authority;
	}

	static String getString(Cursor c, String column, String def) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? def : c.getString(i);
	}

	static long getLong(Cursor c, String column, long def) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? def : c.getLong(i);
	}

	static int getInt(Cursor c, String column, int def) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? def : c.getInt(i);
	}

	static double getDouble(Cursor c, String column, double def) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? def : c.getDouble(i);
	}
}
