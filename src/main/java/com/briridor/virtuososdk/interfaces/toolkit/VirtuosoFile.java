package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.text.TextUtils;

import com.briridor.virtuososdk.internal.interfaces.IEngVFile;

/**
 * A single file asset (type 1).
 */
public class VirtuosoFile extends VirtuosoAsset implements IEngVFile {

	// The local path of the file
	String filePath;
	// The mime type the file is expected to have
	String mimeType;

	/**
	 * A new file asset.
	 * @param url where the file is downloaded from
	 * @param assetId the client's id of the asset
	 * @param expectedSize the expected size in bytes, 0 or less when unknown
	 * @param mimeType the expected mime type, or null
	 * @param metadata the client's metadata, or null
	 */
	VirtuosoFile(String url, String assetId, double expectedSize, String mimeType, String metadata) {
		super(1, 1);
		setAssetUrl(url);
		setAssetId(assetId);
		setExpectedSize(expectedSize);
		this.mimeType = mimeType;
		this.metadata = metadata;
	}

	VirtuosoFile(Cursor cursor) {
		super();
		type = 1;
		loadFromCursor(cursor);
	}

	public VirtuosoFile(Parcel in) {
		super();
		readFromParcel(in);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		filePath = readStringProperty(in);
		mimeType = readStringProperty(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		writeStringProperty(dest, filePath);
		writeStringProperty(dest, mimeType);
	}

	@Override
	void loadFromCursor(Cursor c) {
		super.loadFromCursor(c);
		filePath = getString(c, "filePath", filePath);
		mimeType = getString(c, "mimeType", mimeType);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("filePath", filePath);
		values.put("mimeType", mimeType);
		return values;
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public String getExpectedMimeType() {
		return mimeType;
	}

	@Override
	public String internalFilePath() {
		return filePath;
	}

	@Override
	public void setFilePath(String path) {
		filePath = path;
	}

	/**
	 * Works out the path again from the current root and destination settings. A file that has
	 * data already keeps its path, so a partial download is not lost.
	 */
	@Override
	public void regenerateFilePath(ContentResolver cr, String authority, Context context) {
		if (TextUtils.isEmpty(filePath) || getCurrentSize() <= 0) {
			filePath = VirtuosoContentBox.resolveFilePath(this, cr, authority, context);
		}
	}

	@Override
	public String toString() {
		return "VirtuosoFile:[ asset: " + assetId + ", path: " + filePath + ", curr_size: " + (long) currentSize
				+ ", expected_size: " + (long) expectedSize + "]";
	}
}
