package com.briridor.virtuososdk.client;

import android.os.Bundle;

/**
 * Interface for retrieving and storing values to be used in the configuration of the engine and
 * assets.  These values may be retrieved and used to alter application behavior.
 */
public interface ISettings {

	/** Minimum headroom value */
	long MINIMUM_HEADROOM = 500L;

	/**
	 * Returns the number of seconds for an HTTP socket connection.
	 * Sets the number of seconds that the engine will wait for a 
	 * response to a HTTP request before treating the request as failed.
	 * @return The number of seconds to wait
	 */
	int getHTTPConnectionTimeout();
	/**
	 * Setters and resets return ISettings so calls can be chained; save() persists all modified
	 * settings at once and broadcasts the change.
	 */
	public ISettings setHTTPConnectionTimeout(int seconds);
	public ISettings resetHTTPConnectionTimeout();
	

	/**
	 * Returns the number of seconds between bytes on an HTTP read.
	 * Sets the socket timeout to wait between actively receiving data
	 * before timing out.
	 * @return The number of seconds to wait
	 */
	int getHTTPSocketTimeout();
	/**
	 * Also in seconds, but this bounds the wait between received bytes rather than the wait for
	 * the first response.
	 */
	public ISettings setHTTPSocketTimeout(int seconds);
	public ISettings resetHTTPSocketTimeout();	

	/**
	 * Returns the path where downloaded assets will be stored.  Will store the path
	 * as an absolute path if an embsolute path is passed in.  Otherwise, this will store
	 * the path as a relative path to the application's files directory.
	 * @return the destination path
	 */
	String getDestinationPath();
	/**
	 * An absolute path is kept as given; a relative one is resolved against the application's
	 * files directory.
	 */
	public ISettings setDestinationPath(String path);
	public ISettings resetDestinationPath();	

	/**
	 * Returns the asset download progress update interval as a percentage.
	 * Sets the number of asset download progress updates as a percentage
	 * that must occur before a PendingAsset progress is updated.  This
	 * helps to prevent excessive I/O to persistent database.
	 * @return The progress update percentage
	 */
	int getProgressUpdateByPercent();
	/**
	 * A larger percentage means fewer progress writes to the database; the time-based setting
	 * below separately throttles UI notifications.
	 */
	public ISettings setProgressUpdateByPercent(int perc);
	public ISettings resetProgressUpdateByPercent();

	/**
	 * Returns number of milliseconds between progress updates for pending assets.	  
	 * Sets the number of asset download progress desired update rate
	 * expressed as milliseconds.  Will be used to throttle the ACTION_DOWNLOAD_PROGRESS 
	 * notifications that will be posted to the UI.
	 * @return Milliseconds between updates
	 */
	long getProgressUpdateByTime();
	/**
	 * Milliseconds, unlike the second-based HTTP timeouts: 1000 allows roughly one
	 * ACTION_DOWNLOAD_PROGRESS notification per second.
	 */
	public ISettings setProgressUpdateByTime(long timeMilliseconds);
	public ISettings resetProgressUpdateByTime();

	/**
	 * Returns the number of progress updates per segment.
	 * @return The number of updates per segment
	 */
	int getProgressUpdatesPerSegment();
	public ISettings setProgressUpdatesPerSegment(int updates);
	public ISettings resetProgressUpdatesPerSegment();
	
	/**
	 * Returns the updated HTTP connection header values that will be sent with
	 * all synchronous and asynchronous http requests. CDN url requests will not use these headers.
	 * See subscribe and silent push for details on customizing CDN requests.
	 * @return Header values that will be sent
	 */
	Bundle getGlobalRequestHeaders();
	
	/**
	 * Not applied to CDN url requests; those take their headers from IAsset.setCustomHeaders().
	 */
	public ISettings setGlobalRequestHeaders(Bundle headers);
	public ISettings resetGlobalRequestHeaders();
	

	/**
	 * Returns the headroom reserved between the device available disk space
	 * and absolute max storage space.
	 * @return absolute minimum remaining on disk
	 */
	long getHeadroom();
	/**
	 * MINIMUM_HEADROOM, 500, is the minimum this interface declares for this value.
	 */
	public ISettings setHeadroom(long headroom);
	public ISettings resetHeadroom();

	/**
	 * Returns the max allowed storage size 	
	 * @return absolute maximum number of bytes allowable to use
	 */
	long getMaxStorageAllowed();
	/**
	 * Same unit as headroom, because remaining space is maxStorageAllowed minus headroom, capped
	 * by the device's free space.
	 */
	public ISettings setMaxStorageAllowed(long bytes);
	public ISettings resetMaxStorageAllowed();

	
	/**
	 * Returns the default maximum number of assets allowed
	 * using the subscription interface or registerItem()
	 * @return the maximum number of auto or RegisterItem() downloaded assets allowed by default
	 */
	public int getMaxAssetsForSubscriptions();
	
	public ISettings setMaxAssetsForSubscriptions(int maxAssets);
	
	public ISettings resetMaxAssetsForSubscriptions();
	
	/**
	 * Returns true if the system should be permitted to purge subscription delivered items
	 * based on this record and its assets.
	 * @return true if the system should be permitted to delete subscription delivered items based on this
	 * feed
	 */
	public boolean getCanAutoDeleteForSubscriptions();
	
	public ISettings setCanAutoDeleteForSubscriptions(boolean val);
	
	public ISettings resetCanAutoDeleteForSubscriptions();
	
	
	/**
	 * Returns the default maximum bitrate allowed for downloads.
	 * Only assets with a lower or eqal bit rate will be downloaded to this device. A value
	 * of -1 allows all assets with no regard to bit rate.
	 * This value is dominated by the configuration set in backplane server.
	 * This feature is intended for subscription delivered assets. Only use with subscription based downloads.
	 * @return the maximum bit rate of an asset to download automatically for this feed
	 */
	public int getMaxBitrateForSubscriptions();
	
	/**
	 * -1 removes the bitrate cap; a value configured on the backplane server dominates this one.
	 */
	public ISettings setMaxBitrateForSubscriptions(int maxBitrate);
	
	public ISettings resetMaxBitrateForSubscriptions();
	
	/**
	 * Returns the number of bytes allowed to be downloaded over cellular interface.
	 *	Disabled if value is 0, unlimited if -1, undefined otherwise.
	 * This value is dominated by the configuration set in backplane server.
	 * @return number of bytes available for download over cellular
	 */
	public long getCellularDataQuota();
	
	/**
	 * 0 disables cellular downloads and -1 makes them unlimited; backplane configuration dominates
	 * this value.
	 */
	public ISettings setCellularDataQuota(long quota);
	
	public ISettings resetCellularDataQuota();

	/**
	 * Returns the active pct battery level desired for downloads to proceed.
	 * This setting pauses engine work. Pause only occurs after the currenty asset
	 * has finished downloading. Resumes automatically when battery level increases beyond
	 * value specified.
	 * @return designated value of the active pct battery level desired for downloads to proceed.
	 */
	public float getBatteryThreshold();
	
	/**
	 * Pausing waits for the current asset to finish, and downloads resume once the battery level
	 * rises above the threshold.
	 */
	public ISettings setBatteryThreshold(float threshold);
	
	public ISettings resetBatteryThreshold();
	
	/**
	 * Returns the active cellular check start date in UNIX epoch time.
	 * @return value of the cellular check start date in UNIX epoch time.
	 */
	public long getCellularDataQuotaStart();
	
	/**
	 * No setter exists for the quota start date; it can only be reset.
	 */
	public ISettings resetCellularDataQuotaStart();
	
	/**
	 * persist al modified SDK settings at once and broadcast changes
	 */
	public ISettings save();

}
