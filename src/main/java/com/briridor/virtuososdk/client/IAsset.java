package com.briridor.virtuososdk.client;

import android.os.Bundle;

/**
 * Primary interface that describes asset properties.
 */
public interface  IAsset extends IIdentifier
{
	/**
	 * Returns the state of this asset.
	 * @return asset state
	 */
	int getDownloadStatus();

	/**
	 * Returns the status code of last download attempt.
	 * @return status code
	 */
	int getLastStatusCode();
	
	/**
	 * Returns the external identifier for this asset.
	 * @return asset id
	 */
	String getAssetId();
	
	/**
	 * Returns the URL for this asset.
	 * @return asset URL
	 */
	String getAssetURL();

	/**
	 * Sets the asset url; do not call this after creation time.
	 * @param url new url
	 */
	void setAssetUrl(String url);
	
	/**
	 * Optional api for defining custom key value headers to your CDN requests.
	 * @return custom headers bundle
	 */
	Bundle getCustomHeaders();

	/**
	 * Sets the optional custom header bundle
	 * In order to set custom headers on your CDN requests, use this method after creating assets.
	 * @param bundle key value headers
	 */
	void setCustomHeaders(Bundle bundle);

	/**
	 * Returns the size of this asset in bytes.
	 * @return size of asset in bytes
	 */
	double getCurrentSize();
	
	/**
	 * Returns the size in bytes from the hls master playlist/stream.inf tag.
	 * @return size of asset in bytes
	 */
	double getExpectedSize();
	
	/**
	 * Returns the expected size of this file in bytes from the content-length header of the initial request
	 * @return size of file in bytes according to http header
	 */
	double getContentLength();
	
	/**
	 * Returns the fraction this asset that has been completed as a % value.
	 * @return fraction of completion of a file
	 */
	double getFractionComplete();
	
	/**
	 * Returns the number of times this asset has returned an error. This count
	 * is reset when the asset starts downloaded again or if the asset is reset 
	 * to an available state.
	 * @return number of times this asset has returned an error
	 */
	long getErrorCount();
	
	/**
	 * @deprecated No longer used internally
	 * Returns the window start time.
	 * Renewed assets are only downloadable within the start and end window times.
	 * Not used internally
	 * @return visibility window start epoch time; 0 means no window is specified
	 */
	long getStartWindow();

	/**
	 * @deprecated No longer used internally
	 * Sets the window start time.
	 * Not used internally
	 * @param startWindow epoch time
	 */
	void setStartWindow(long startWindow);
	
	/**
	 * @deprecated No longed used internally
	 * Returns the window end time
	 * Renewed assets are only downloadable within the start and end window times.
	 * Not used internally
	 * @return visibility window end epoch time -  0 means no window is specified
	 */
	long getEndWindow();

	/**
	 * @deprecated No longed used internally
	 * Sets the window end time
	 * Not used internally
	 * @param endWindow epoch time
	 */
	void setEndWindow(long endWindow);

	/**
	 * Returns the time at which this asset completed processing all segments.
	 * @return completion time
	 */
	long getCompletionTime();
	
	/**
	 * Returns the time from which the asset's expiration period is measured.
	 * Defaults to completion time.
	 * @return expiration anchor date
	 */
	long getEad();

	/**
	 * Sets the expiration anchor date.
	 * @param ead asset expiration date
	 */
	void setEad(long ead);
	
	/**
	 * Returns the time at which this asset was first marked as played or viewed.
	 * @return first play date
	 */
	long getFirstPlayTime();

	/**
	 * Sets the play anchor date.
	 * @param eap play anchor data
	 */
	void setEap(long eap);

	/**
	 * Returns the time from which the asset play expiration is measured.
	 * Defaults to ead if nothing was ever set
	 * @return play expiration anchor date
	 */
	long getEap();
	
	/**
	 * Returns the metadata associated with this asset.
	 * @return metadata associated with the asset
	 */
	String getMetadata();
	
	/**
	 * Sets the metadata associated with this asset.
	 *
	 * @param metadata	 The metadata associated with this asset.
	 */
	void setMetadata(String metadata);
}
