/*
 * Holds the stored download state of one asset: source URL, id, metadata, sizes, download window,
 * status and retry counters, flags and custom request headers. It moves that state between three
 * forms: an Android Parcel (readFromParcel and writeToParcel), a database row to write
 * (getContentValues) and a Cursor row to read (loadFromCursor). Each pair must cover the same
 * fields in a matching layout, so a new field has to be added to all four methods. Only a few
 * setters check their input: the asset id, the asset URL, the expected size and the error count.
 * Download progress is computed on demand from the current size against the expected size or the
 * content length.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Common implementation for VirtuosoTK Parcelable classes. Most of the fields
 * of the asset creator are declared in this class and are parceled here.
 */

abstract class VirtuosoAsset extends VirtuosoIdentifier implements IEngVAsset {
	
	// The asset creator feedUuid.
	String feedUuid = "";
	// The last observed asset download status value
	int downloadStatus = 0;
	// The last observed asset content state value
	int contentState = 0;
	// Boolean indicating if the asset is in the pending state
	boolean pending = true;
	// The timestamp when we completed downloading the asset content from the network
	long completionTime;
	// Timestamp of when the asset first played.
	long firstPlayTime;
	// The last status observed by the AC for this asset
	int lastStatusCode = 0;
	// The number of retries by the AC for this asset
	int retryCount = 0;
	// The URL where the asset is retrieved from
	String assetUrl;
	// The ID of the asset
	String assetId;
	// The metadata of this asset
	String metadata;
	// The expected size of the asset
	double expectedSize = 0;
	// The content length of the asset
	double contentLength = -1;
	// The current size of the asset as it is being downloaded
	double currentSize = 0;
	// The number of errors that associated with downloading an asset from the network
	long errorCount;
	// The start of the download window for the asset.
	long startWindow = 0;
	// The end of the download window for the asset.
	long endWindow = Long.MAX_VALUE;
	/**
	 * Both start at -1. The parcel methods write eap before ead and read them in the same order,
	 * so changing the order in only one of them would swap the two values.
	 */
	long ead = -1;
	long eap = -1;
    // If this asset is auto-created
    boolean autoCreated = false;
    // If this asset has been subscribed
    boolean subscribed = false;
    
    // Custom headers for the request to retrieve this asset, as a JSON string
    String customHeaders;
	
	/**
	 * The field initializer first sets feedUuid to "", and then this constructor body replaces it
	 * with null. A newly built asset therefore reports a null feedUuid until setFeedUuid or a
	 * parcel or cursor load assigns one.
	 */
	VirtuosoAsset() {
		super();
		feedUuid = null;
	}
	
	VirtuosoAsset(int initialAction, int initialStatus) {
		super(initialAction, initialStatus);
		feedUuid = null;
	}
	
	@Override
	public String toString(){
		return "VirtuosoAsset:[ asset: " + assetId + ", curr_size: " +  (long)currentSize + ", expected_size: " + (long)expectedSize +"]";
	}
	
	@Override
	protected void readFromParcel(Parcel in) {
		// A Parcel holds no field names, so these reads must match writeToParcel field by field
		// and type by type, after the superclass fields. A change in order, or a field added to
		// only one side, corrupts every value read after it. Booleans travel as ints, and only 1
		// reads back as true.
		super.readFromParcel(in);
		feedUuid = readStringProperty(in);
		downloadStatus = in.readInt();
		completionTime = in.readLong();
		contentState = in.readInt();
		pending = (in.readInt() == 1) ? true : false;
		firstPlayTime = in.readLong();
		lastStatusCode = in.readInt();
		retryCount = in.readInt();
		assetUrl = readStringProperty(in);
		assetId = readStringProperty(in);
		metadata = readStringProperty(in);
		expectedSize = in.readDouble();
		contentLength = in.readDouble();
		currentSize = in.readDouble();
		errorCount = in.readLong();
		startWindow = in.readLong();
		endWindow = in.readLong();
		// Reads eap before ead to match the write order in writeToParcel.
		eap = in.readLong();
		ead = in.readLong();
		autoCreated = in.readInt() == 1 ? true : false;
		subscribed = in.readInt() == 1 ? true : false;
		customHeaders = readStringProperty(in);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass fields go first because readFromParcel calls super.readFromParcel before
		// reading this class's fields.
		super.writeToParcel(dest, flags);
		writeStringProperty(dest, feedUuid);
		dest.writeInt(downloadStatus);
		dest.writeLong(completionTime);
		dest.writeInt(contentState);
		dest.writeInt(pending ? 1 : 0);
		dest.writeLong(firstPlayTime);
		dest.writeInt(lastStatusCode);
		dest.writeInt(retryCount);
		writeStringProperty(dest, assetUrl);
		writeStringProperty(dest, assetId);
		writeStringProperty(dest, metadata);
		dest.writeDouble(expectedSize);
		dest.writeDouble(contentLength);
		dest.writeDouble(currentSize);
		dest.writeLong(errorCount);
		dest.writeLong(startWindow);
		dest.writeLong(endWindow);
		dest.writeLong(eap);
		dest.writeLong(ead);
		dest.writeInt(autoCreated ? 1 : 0);
		dest.writeInt(subscribed ? 1 : 0);
		writeStringProperty(dest, customHeaders);
	}
	
	/**
	 * @return the asset creator feedUuid.
	 */
	@Override
	public String feedUuid() {
		return feedUuid;
	}
	
	@Override
	public void setFeedUuid(String uuid) {
		feedUuid = uuid;
		
	}
	
	@Override
	public int getDownloadStatus() {
		return downloadStatus;
	}
	
	@Override
	public void setDownloadStatus(int aDownloadStatus) {
		downloadStatus = aDownloadStatus;
		
	}
	
	@Override
	public void setCompletionTime(long aTimeComplete) {
		completionTime = aTimeComplete;
		
	}
	
	@Override
	public long getCompletionTime() {
		return completionTime;
	}
	
	@Override
	public void setFirstPlayTime(long aFirstPlayTime) {
		firstPlayTime = aFirstPlayTime;
		
	}
	
	@Override
	public long getFirstPlayTime() {
		return firstPlayTime;
	}
	
	@Override
	public void setContentState(int aState) {
		contentState = aState;
		
	}
	
	@Override
	public int getContentState() {
		return contentState;
	}
	
	@Override
	public void setPending(boolean aPending) {
		pending = aPending;
		
	}
	
	@Override
	public int getLastStatusCode() {
		return lastStatusCode;
	}
	
	@Override
	public void setStatusCode(int aStatusCode) {
		lastStatusCode = aStatusCode;
	}
	
	@Override
	public int retryCount() {
		return retryCount;
	}
	
	@Override
	public void setRetryCount(int aRetries) {
		retryCount = aRetries;
	}
	
	@Override
	public void setAssetId(String aAssetId) {
		// TextUtils.isEmpty rejects both null and "", so an id can only be replaced with a
		// non-empty value.
		if (TextUtils.isEmpty(aAssetId))
			throw new IllegalArgumentException("aAssetId must be provided");
		assetId = aAssetId;
		
	}
	
	@Override
	public String getAssetURL() {
		return assetUrl;
	}
	
	@Override
	public String getAssetId() {
		return assetId;
	}
	
	@Override
	public String getMetadata() {
		return metadata;
	}
	
	@Override
	public double getExpectedSize() {
		return expectedSize;
	}
	
	@Override
	public long getErrorCount() {
		return errorCount;
	}
	
	@Override
	public double getCurrentSize(){
		// A negative stored size is reported as 0. The raw field is left unchanged, and
		// getFractionComplete reads that field directly.
		double value = currentSize<0.0?0.0:currentSize;
		return value;
	}
	
	@Override
	public double getFractionComplete() {
		// Divides currentSize by the expected size. If the expected size is zero or negative, it
		// uses contentLength instead. If neither is positive, it returns 0.0. Example: expected
		// size 0, content length 200 and current size 50 give 0.25. A new asset keeps expectedSize
		// 0 and contentLength -1, so it returns 0.0. The result is not capped at 1.0.
		double result = 0.0;
		
		double total = getExpectedSize();
		
		if (total <=0.0){
			total = getContentLength();
		}
		if (total>0.0){
			result = currentSize / total;
		}
		return result;
	}
	
	@Override
	public void setAssetUrl(String aAssetUrl) {
		if (TextUtils.isEmpty(aAssetUrl))
			throw new IllegalArgumentException("aAssetUrl must be provided");
		// Builds a java.net.URL only to check the string. A malformed URL or an unknown protocol
		// becomes an IllegalArgumentException. The original string is stored, and the URL object
		// is discarded.
		try {
			new URL(aAssetUrl);
		} catch (MalformedURLException ex) {
			throw new IllegalArgumentException("aAssetUrl must be a valid URL");
		}
		assetUrl = aAssetUrl;

	}
	
	@Override
	public void setMetadata(String aMetadata) {
		metadata = aMetadata;
	}
	
	@Override
	public void setExpectedSize(double aExpectedSize) {
		// Every negative input is normalized to -1.0, so -5 is stored as -1.0, while 0 is kept as
		// it is. Both 0 and -1.0 make getFractionComplete fall back to the content length.
		if (aExpectedSize < 0){
			aExpectedSize = -1.0;
		}
		expectedSize = aExpectedSize;
		
	}
	
	@Override
	public void setErrorCount(long aErrorCount) {
		// Zero is allowed. Only negative counts are refused, and the stored count is then left
		// unchanged.
		if (aErrorCount < 0)
			throw new IllegalArgumentException("aErrorCount must be greater than or equal 0");
		errorCount = aErrorCount;
	}
	
	@Override
	public void setCurrentSize(double aCurrentSize) {
		currentSize = aCurrentSize;
		
	}
	
	@Override
	public void setStartWindow(long aStartWindow) {
		startWindow = aStartWindow;
		
	}
	
	@Override
	public void setEndWindow(long aEndWindow) {
		endWindow = aEndWindow;
		
	}
	
	@Override
	public long getStartWindow() {
		return startWindow;
	}
	
	@Override
	public long getEndWindow() {
		return endWindow;
	}
	
	@Override
	public long getEap() {
		return eap;
	}
	
	@Override
	public void setEap(long aEap) {
		eap = aEap;
	}
	
	@Override
	public long getEad() {
		return ead;
	}
	
	@Override
	public void setEad(long aEad) {
		ead = aEad;
	}

    @Override
    public void setAutoCreated(boolean auto) { autoCreated = auto; }

    @Override
    public boolean autoCreated() { return autoCreated; }

    @Override
    public void setSubscribed(boolean subbed) { subscribed = subbed; }

    @Override
    public boolean subscribed() { return subscribed; }

    @Override
    public void setCustomHeaders(Bundle bundle) {
        // Stores the headers as a JSON string built by CommonUtil under the key "headers".
        // getCustomHeaders converts that string back with the same key, and customHeaderString
        // returns the raw JSON.
        customHeaders = CommonUtil.bundleToJsonString(bundle, "headers");
    }

    @Override
    public Bundle getCustomHeaders() {
        return CommonUtil.jsonStringToBundle(customHeaders, "headers");
    }

    @Override
    public String customHeaderString() {
        return customHeaders;
    }

    @Override
	public void setContentLength(double aContentLength) {
		contentLength = aContentLength;
	}
	
	@Override
	public double getContentLength() {
		return contentLength;
	}
	
	@Override
	public boolean isPending() {
		return pending;
	}

	/**
	 * Loads the fields kept in the file table; columns missing from the cursor keep their value.
	 */
	void loadFromCursor(Cursor c) {
		// Several column names differ from the field names: downloadStatus is read from
		// "errorType", completionTime from "completeTime", lastStatusCode from "httpStatusCode",
		// retryCount from "hlsRetryCount" and metadata from "description". Booleans are stored as
		// ints, so the current flag is passed as 1 or 0 for its default and only 1 reads back as
		// true.
		id = getInt(c, "_id", id);
		uuid = getString(c, "uuid", uuid);
		type = getInt(c, "contentType", type);
		subType = getInt(c, "subContentType", subType);
		clientProviderAuth = getString(c, "clientAuthority", clientProviderAuth);
		feedUuid = getString(c, "feedUuid", feedUuid);
		downloadStatus = getInt(c, "errorType", downloadStatus);
		completionTime = getLong(c, "completeTime", completionTime);
		contentState = getInt(c, "contentState", contentState);
		pending = getInt(c, "pending", pending ? 1 : 0) == 1;
		firstPlayTime = getLong(c, "firstPlayTime", firstPlayTime);
		lastStatusCode = getInt(c, "httpStatusCode", lastStatusCode);
		retryCount = getInt(c, "hlsRetryCount", retryCount);
		assetUrl = getString(c, "assetUrl", assetUrl);
		assetId = getString(c, "assetId", assetId);
		metadata = getString(c, "description", metadata);
		expectedSize = getDouble(c, "expectedSize", expectedSize);
		contentLength = getDouble(c, "contentLength", contentLength);
		currentSize = getDouble(c, "currentSize", currentSize);
		errorCount = getLong(c, "errorCount", errorCount);
		startWindow = getLong(c, "startWindow", startWindow);
		endWindow = getLong(c, "endWindow", endWindow);
		eap = getLong(c, "eap", eap);
		ead = getLong(c, "ead", ead);
		autoCreated = getInt(c, "autoCreated", autoCreated ? 1 : 0) == 1;
		subscribed = getInt(c, "subscribed", subscribed ? 1 : 0) == 1;
		customHeaders = getString(c, "customHeaders", customHeaders);
	}

	@Override
	public ContentValues getContentValues() {
		// Writes the same columns that loadFromCursor reads, with the same renamings and the same
		// 1/0 encoding for booleans, except for "_id", which is not put. A column renamed here
		// must also be renamed in loadFromCursor, or a later load will silently keep the old
		// in-memory value.
		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		values.put("contentType", type);
		values.put("subContentType", subType);
		values.put("clientAuthority", clientProviderAuth);
		values.put("feedUuid", feedUuid);
		values.put("errorType", downloadStatus);
		values.put("completeTime", completionTime);
		values.put("contentState", contentState);
		values.put("pending", pending ? 1 : 0);
		values.put("firstPlayTime", firstPlayTime);
		values.put("httpStatusCode", lastStatusCode);
		values.put("hlsRetryCount", retryCount);
		values.put("assetUrl", assetUrl);
		values.put("assetId", assetId);
		values.put("description", metadata);
		values.put("expectedSize", expectedSize);
		values.put("contentLength", contentLength);
		values.put("currentSize", currentSize);
		values.put("errorCount", errorCount);
		values.put("startWindow", startWindow);
		values.put("endWindow", endWindow);
		values.put("eap", eap);
		values.put("ead", ead);
		values.put("autoCreated", autoCreated ? 1 : 0);
		values.put("subscribed", subscribed ? 1 : 0);
		values.put("customHeaders", customHeaders);
		return values;
	}
	
}
