package com.briridor.virtuososdk.client;

/**
 * One segment (fragment) of a segmented asset.
 */
public interface ISegment {

	int getId();

	/**
	 * @return the URL the segment is fetched from
	 */
	String getRemotePath();

	/**
	 * @return true when the segment is an encryption key
	 */
	boolean isEncryptionSegment();

	/**
	 * @return true while the segment has not been downloaded
	 */
	boolean isPending();
}
