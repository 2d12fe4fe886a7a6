/*
 * Holds one row of a segmented asset's fragment table in memory and writes it back through the
 * content provider. It is built from its parent asset alone for a new row, or from the parent and
 * a cursor row; either way it copies the parent's uuid, authority, base folder and file type, so
 * it needs no parent reference afterwards. update inserts while id is 0 or less and keeps the new
 * id, then updates that row; generateFilePath puts the id into file names, and markComplete sets
 * state the next update writes.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.Date;

/**
 * One row of the fragment table: a media segment, an encryption key, or (raw) a playlist or
 * manifest element kept to write the manifest out again.
 */
class VirtuosoFileSegment implements IEngVirtuosoFileSegment {
	private static final String TAG = VirtuosoFileSegment.class.getName();

	/**
	 * Row id in the provider; 0 or less means not yet inserted, which update and allValues test.
	 */
	int id = 0;
	String parentUuid;
	String authority;
	String localBaseDir;
	int parentFileType;
	int type = FileSegment.FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO;
	String subtype;
	String remotePath;
	String filePath;
	String mimeType;
	String customHeaders;
	double currentSize = 0;
	double expectedSize = 0;
	double contentLength = -1;
	boolean pending = true;
	boolean markedComplete = false;
	int statusCode = 0;
	int downloadStatus = 0;
	int duration = 0;
	boolean raw = false;
	String rawTag;
	String rawData;
	String rawAttribs;
	int rawId = 0;
	int rawParent = 0;
	boolean encrypted = false;
	String encMethod;
	String encData;
	long completeTime = 0;

	VirtuosoFileSegment(VirtuosoSegmentedFile parent) {
		parentUuid = parent.getUuid();
		authority = parent.clientProviderAuth();
		localBaseDir = parent.getLocalBaseDir();
		parentFileType = parent.segmentedFileType();
	}

	VirtuosoFileSegment(VirtuosoSegmentedFile parent, Cursor c) {
		this(parent);
		id = VirtuosoIdentifier.getInt(c, "_id", id);
		type = VirtuosoIdentifier.getInt(c, "fileType", type);
		subtype = VirtuosoIdentifier.getString(c, "fileSubtype", null);
		remotePath = VirtuosoIdentifier.getString(c, "assetUrl", null);
		filePath = VirtuosoIdentifier.getString(c, "filePath", null);
		mimeType = VirtuosoIdentifier.getString(c, "mimeType", null);
		customHeaders = VirtuosoIdentifier.getString(c, "customHeaders", null);
		currentSize = VirtuosoIdentifier.getDouble(c, "currentSize", 0);
		expectedSize = VirtuosoIdentifier.getDouble(c, "expectedSize", 0);
		contentLength = VirtuosoIdentifier.getDouble(c, "contentLength", -1);
		pending = VirtuosoIdentifier.getInt(c, "pending", 1) == 1;
		statusCode = VirtuosoIdentifier.getInt(c, "httpStatusCode", 0);
		downloadStatus = VirtuosoIdentifier.getInt(c, "errorType", 0);
		duration = VirtuosoIdentifier.getInt(c, "duration", 0);
		raw = VirtuosoIdentifier.getInt(c, "isRaw", 0) == 1;
		rawTag = VirtuosoIdentifier.getString(c, "rawTag", null);
		rawData = VirtuosoIdentifier.getString(c, "rawData", null);
		rawAttribs = VirtuosoIdentifier.getString(c, "rawAttribs", null);
		rawId = VirtuosoIdentifier.getInt(c, "rawId", 0);
		rawParent = VirtuosoIdentifier.getInt(c, "rawParent", 0);
		encrypted = VirtuosoIdentifier.getInt(c, "enc_fragment", 0) == 1;
		encMethod = VirtuosoIdentifier.getString(c, "enc_method", null);
		encData = VirtuosoIdentifier.getString(c, "enc_data", null);
		completeTime = VirtuosoIdentifier.getLong(c, "completeTime", 0);
		// A row that is no longer pending counts as completed, so a reloaded segment needs no
		// second markComplete.
		markedComplete = !pending;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getRemotePath() {
		return remotePath;
	}

	@Override
	public boolean isEncryptionSegment() {
		return encrypted;
	}

	@Override
	public boolean isPending() {
		return pending;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public int getDuration() {
		return duration;
	}

	@Override
	public String getSubtype() {
		return subtype;
	}

	@Override
	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public boolean isMarkedComplete() {
		return markedComplete;
	}

	@Override
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void setCurrentSize(double current) {
		currentSize = current;
	}

	@Override
	public void setExpectedSize(double size) {
		expectedSize = size;
	}

	@Override
	public void setContentLength(double size) {
		contentLength = size;
	}

	@Override
	public void setPending(boolean pending) {
		this.pending = pending;
	}

	@Override
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public void setDownloadStatus(int status) {
		downloadStatus = status;
	}

	@Override
	public void setMarkedComplete(boolean complete) {
		markedComplete = complete;
	}

	@Override
	public void setFilePath(String f) {
		filePath = f;
	}

	@Override
	public String internalFilePath() {
		return filePath;
	}

	@Override
	public void markComplete() {
		// Sets every completion field together, including status 10 and a completion time in Unix
		// seconds; the next update writes them, and the completeTime set here is used in
		// preference to the current time.
		pending = false;
		markedComplete = true;
		downloadStatus = 10;
		completeTime = new Date().getTime() / 1000;
	}

	@Override
	public boolean isRawDataSegment() {
		return raw;
	}

	/**
	 * @return the folder part of the subtype of a templated segment
	 */
	@Override
	public String getTemplatedSubtypeSub() {
		if (subtype == null) {
			return null;
		}
		// Takes the text after the last slash: "audio/en" gives "en", and a subtype with no slash
		// is returned whole.
		int slash = subtype.lastIndexOf('/');
		return slash < 0 ? subtype : subtype.substring(slash + 1);
	}

	/**
	 * @return the part of the subtype of a templated segment before its folder
	 */
	@Override
	public String getTemplatedSubtypeSubTag() {
		if (subtype == null) {
			return null;
		}
		// Takes the text before the last slash: "audio/en" gives "audio", and with no slash the
		// result is an empty string, not null.
		int slash = subtype.lastIndexOf('/');
		return slash < 0 ? "" : subtype.substring(0, slash);
	}

	@Override
	public String encryptMethod() {
		return encMethod;
	}

	@Override
	public String encryptData() {
		return encData;
	}

	@Override
	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	@Override
	public String getRawData() {
		return rawData;
	}

	@Override
	public String getRawAttribs() {
		return rawAttribs;
	}

	@Override
	public String getRawTag() {
		return rawTag;
	}

	@Override
	public int getRawParent() {
		return rawParent;
	}

	@Override
	public int getRawId() {
		return rawId;
	}

	/**
	 * Stores the segment: a new one is inserted, a stored one updated.
	 * @param add true to write every column, false to write the download progress only
	 */
	@Override
	public boolean update(Context context, boolean add) {
		try {
			Uri uri = FileSegment.SegmentColumns.CONTENT_URI(authority);
			// New rows always get every column; stored rows get all of them only when add is true,
			// and otherwise just the progress columns from updatevalues, which also include
			// completeTime once markedComplete is set.
			ContentValues values = add || id <= 0 ? allValues() : updatevalues(markedComplete);
			if (id <= 0) {
				Uri created = context.getContentResolver().insert(uri, values);
				if (created == null) {
					return false;
				}
				// parseId reads the row id from the end of the returned Uri; from now on this
				// object updates that row instead of inserting again.
				id = (int) ContentUris.parseId(created);
				return true;
			}
			// True only when the provider reports at least one changed row, so a deleted row makes
			// this false.
			return context.getContentResolver().update(ContentUris.withAppendedId(uri, id), values, null, null) > 0;
		} catch (Exception e) {
			CommonUtil.Log.e(TAG, "cannot store segment " + id + " of " + parentUuid, e);
			return false;
		}
	}

	@Override
	public ContentValues updatevalues(boolean completeSegment) {
		ContentValues values = new ContentValues();
		long now = new Date().getTime() / 1000;
		values.put("currentSize", currentSize);
		values.put("expectedSize", expectedSize);
		values.put("contentLength", contentLength);
		values.put("httpStatusCode", statusCode);
		values.put("errorType", downloadStatus);
		values.put("pending", pending ? 1 : 0);
		values.put("filePath", filePath);
		values.put("modifyTime", now);
		if (completeSegment) {
			// Keeps the time set by markComplete or read from the row; a segment flagged complete
			// without one gets the current time.
			values.put("completeTime", completeTime > 0 ? completeTime : now);
		}
		return values;
	}

	ContentValues allValues() {
		ContentValues values = updatevalues(markedComplete);
		values.put("parentUuid", parentUuid);
		values.put("assetUrl", remotePath);
		values.put("fileType", type);
		values.put("fileSubtype", subtype);
		values.put("mimeType", mimeType);
		values.put("customHeaders", customHeaders);
		values.put("duration", duration);
		values.put("isRaw", raw ? 1 : 0);
		values.put("rawTag", rawTag);
		values.put("rawData", rawData);
		values.put("rawAttribs", rawAttribs);
		values.put("rawId", rawId);
		values.put("rawParent", rawParent);
		values.put("enc_fragment", encrypted ? 1 : 0);
		values.put("enc_method", encMethod);
		values.put("enc_data", encData);
		// creationTime is written only when inserting, so a full rewrite of a stored row leaves it
		// as it was.
		if (id <= 0) {
			values.put("creationTime", new Date().getTime() / 1000);
		}
		return values;
	}

	/**
	 * Names the local file of the segment when it has none: the base folder of the asset, then
	 * for Smooth Streaming the last part of the URL (the proxy maps fragment requests onto it),
	 * otherwise the type and row id with the extension of the URL (".key" for keys).
	 */
	@Override
	public void generateFilePath() {
		// Returns early when a path is already set, so a stored path is never replaced; raw rows
		// never get a path.
		if (!TextUtils.isEmpty(filePath) || raw) {
			return;
		}
		String base = localBaseDir == null ? "" : localBaseDir;
		if (base.length() > 0 && !base.endsWith("/")) {
			base = base + "/";
		}
		String name = remotePath == null ? "" : remotePath;
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		// Key segments are tested first, so they get the .key form even under Smooth Streaming.
		if (encrypted) {
			filePath = base + type + "_" + id + ".key";
		} else if (parentFileType == 7 && name.length() > 0) {
			filePath = base + name;
		} else {
			int dot = name.lastIndexOf('.');
			// An extension is kept only if it is at most six characters counting the dot: with
			// base "/data/a/", type 3, id 5 and name "seg12.ts" the path is "/data/a/3_5.ts",
			// while "chunk.fragment" gives "/data/a/3_5".
			String ext = dot >= 0 && name.length() - dot <= 6 ? name.substring(dot) : "";
			filePath = base + type + "_" + id + ext;
		}
	}

	@Override
	public String toString() {
		return "VirtuosoFileSegment:[ id: " + id + ", parent: " + parentUuid + ", raw: " + raw + ", remote: " + remotePath + "]";
	}
}
