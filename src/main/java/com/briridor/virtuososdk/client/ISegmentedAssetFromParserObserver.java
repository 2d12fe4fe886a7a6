package com.briridor.virtuososdk.client;

/**
 * ISegmentedAssetFromParserObserver is asynchronous callback that provides notification to the invoking 
 * object that a request to download and parse a segmented asset has completed and/or finalized.
 */
public interface ISegmentedAssetFromParserObserver 
{
	/**
	 * Callback method indicating completion of the asset download and parsing operation.
	 * @param result reflects the success or failure of the operation
	 */
	void complete(ISegmentedAsset asset, int result, boolean addToDatabase);

	/**
	 * Callback method indicating a segment has been parsed.
	 * @return a URL to be used as a replacement URL for this segment
	 */
	String didParseSegment(ISegment segment);
}
