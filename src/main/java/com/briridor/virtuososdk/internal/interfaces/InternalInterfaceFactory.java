package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;

/**
 * Builds the segmented assets of the three manifest kinds.
 */
public final class InternalInterfaceFactory extends InterfaceFactory {

	private InternalInterfaceFactory() {}

	/**
	 * An HLS asset.
	 * @param url the playlist URL
	 * @param assetId the client's id of the asset
	 * @param rawData whether the playlist tags are kept as raw rows
	 * @param type the playlist type
	 * @param version the playlist version
	 */
	public static ISegmentedAsset virtuosoHLSFile(String url, String assetId, boolean rawData, String type, String version) {
		return segmentedFile(url, assetId, ISegmentedAsset.SEG_FILE_TYPE_HLS, rawData, type, version);
	}

	public static ISegmentedAsset virtuosoHSSFile(String url, String assetId) {
		return segmentedFile(url, assetId, ISegmentedAsset.SEG_FILE_TYPE_HSS, false, null, null);
	}

	public static ISegmentedAsset virtuosoMPDFile(String url, String assetId) {
		return segmentedFile(url, assetId, ISegmentedAsset.SEG_FILE_TYPE_MPD, false, null, null);
	}
}
