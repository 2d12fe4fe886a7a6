package com.briridor.virtuososdk.client;

import java.net.URL;

/**
 * Interface for retrieving Backplane mangaed values.  
 * These values may be retrieved and used to alter application behavior.
 */
public interface IBackplaneSettings {
	
	/**
	 * Get the degrees of offline play allowed.
	 * @return the degrees of offline play allowed.
	 */
	public long getMaxOffline();
	
	/**
	 * Get the permitted download quota.
	 * @return downloadQuota permitted
	 */
	public long getMaxPermittedDownloads();
	
	
	/**
	 * Returns int while getMaxPermittedDownloads() returns long, so widen it before comparing with
	 * or subtracting from the quota.
	 */
	public int getUsedDownloadQuota();
	
	/**
	 * Returns the limit on the number of devices that can be designated as allowed to download
	 * on this account
	 * @return number of devices allowed to download on this account
	 */
	public long getMaxDevicesAllowedForDownload();

	/**
	 * The interface fixes no time unit for either expiry value, so check how the backplane server
	 * defines them before doing arithmetic.
	 */
	public long getExpiryAfterDownload();
	public long getExpiryAfterPlay();

	/** Device name */
	public String getDeviceNickname();

	/** Unique Id */
	public String getDeviceId();

	public String getDevicePushToken();

	/** Unique userId */
	public String getUserId();

	public String getExternalDeviceId();

	/** if this is true then auto DL is enabled */
	public boolean getDownloadEnabled();
	
	/** the url of the backplane server **/
	public URL getURL();
}
