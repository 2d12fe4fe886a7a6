package com.briridor.virtuososdk.interfaces.toolkit;

import android.database.Cursor;

import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;

/**
 * Builds the SDK's events and assets.
 */
public class InterfaceFactory {

	protected InterfaceFactory() {
	}

	public static IEngVEvent virtuosoEvent(String name, String assetId) {
		return new VirtuosoEvent(name, assetId);
	}

	public static IEngVEvent virtuosoEvent(String name, String assetId, String bearer) {
		return new VirtuosoEvent(name, assetId, bearer);
	}

	protected static IVirtuosoEvent createEvent(String id, long time, String name, String assetId, String data,
			String bearer, boolean custom, String provider) {
		return new VirtuosoEvent(id, time, name, assetId, data, bearer, custom, provider);
	}

	protected static IVirtuosoEvent createEvent(String id, long time, String name, String assetId, long data,
			String bearer, boolean custom, String provider) {
		return new VirtuosoEvent(id, time, name, assetId, data, bearer, custom, provider);
	}

	/**
	 * A new file asset, not yet stored.
	 * @param url where the file is downloaded from
	 * @param assetId the client's id of the asset
	 * @param expectedSize the expected size in bytes
	 * @param mimeType the expected mime type
	 * @param metadata the client's metadata
	 */
	public static IFile virtuosoFile(String url, String assetId, double expectedSize, String mimeType, String metadata) {
		return new VirtuosoFile(url, assetId, expectedSize, mimeType, metadata);
	}

	/**
	 * The file asset of the current row of a cursor on the file table.
	 */
	public static IIdentifier virtuosoFile(Cursor cursor) {
		return new VirtuosoFile(cursor);
	}

	/**
	 * The segmented asset of the current row of a cursor on the file table.
	 */
	public static IIdentifier virtuosoSegmented(Cursor cursor) {
		return new VirtuosoSegmentedFile(cursor);
	}

	/**
	 * A new segmented asset, not yet stored.
	 * @param segmentedFileType 6 HLS, 7 Smooth Streaming, 8 DASH
	 * @param rawData whether the HLS playlist tags are kept as raw rows
	 * @param playlistType the HLS playlist type, or null
	 * @param version the HLS version, or null
	 */
	protected static ISegmentedAsset segmentedFile(String url, String assetId, int segmentedFileType, boolean rawData,
			String playlistType, String version) {
		VirtuosoSegmentedFile file = new VirtuosoSegmentedFile(url, assetId, segmentedFileType);
		file.rawData = rawData;
		file.playlistType = playlistType;
		file.version = version;
		return file;
	}
}
