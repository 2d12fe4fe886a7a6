package com.briridor.virtuososdk.client;

/**
 * The interface specification for a backplane service.
 */
public interface IBackplane 
{

	/** 
	 * Callback interface for devices list.
	 * 
	 */
	public interface IBackplaneDevicesObserver {
		
		/**
		 * Callback for handling the success response of a getDevices() request.
		 * 
		 * @param devices Devices response from a request
		 */
		public void backplaneDevicesComplete(IBackplaneDevice[] devices);
	}
	
	/**
	 * Change download enablement for a device for download to all other devices.
	 * Set enablement to false for all other devices ("alwaysOn": false).  Set the device in question to be always on ("alwaysOn": true).
	 * This device will be the recipient of all downloads when enablement is set to true. Only one device may be used to download data for these accounts at once.
	 * All other devices registered to an accounts must stay off (enabled: false).
	 * This operation will throw a BackplaneException of type BACKPLANE_STATUS_FORBIDDEN if the configured number of devices allowed to access downloads is exceeded.
	 * @param enablement true if the download is enabled and should permit DL on cellular
	 * @param device the target device when managing another device
	 * @throws BackplaneException
	 */
	void changeDownloadEnablement(final boolean enablement, final IBackplaneDevice device) throws BackplaneException;
	
	/**
	 * Change download enablement for a device for download to all other devices.
	 * Set enablement to false for all other devices ("alwaysOn": false).  Set the device in question to be always on ("alwaysOn": true).
	 * This device will be the recipient of all downloads when enablement is set to true. Only one device may be used to download data for these accounts at once.
	 * All other devices registered to an accounts must stay off (enabled: false).
	 * This operation will throw a BackplaneException of type BACKPLANE_STATUS_FORBIDDEN if the configured number of devices allowed to access downloads is exceeded.
	 * @param enablement true if the download is enabled and should permit DL on cellular
	 * @throws BackplaneException
	 */
	void changeDownloadEnablement(final boolean enablement) throws BackplaneException;
	
	/** 
	 * Get all devices from backplane server for this account.
	 * Devices may be used to control other devices visible to the account.  Identifiable properties
	 * are deviceNickname, userId, deviceId, pushType.  Device Ids should not be shown to
	 * end users, these values are equivalent to device fingerprints and are intnded to be used
	 * to target other devices visible to the server for backplane purposes.  Typically a user
	 * friendly device property such as nickname may be used for friendly identification.
	 * @param observer receives callback upon completion of asynchronous request
	 * @throws BackplaneException
	 */
	void getDevices(IBackplaneDevicesObserver observer) throws BackplaneException;
	
	/**
	 * Change the nickname of a device owned by the same user id.
	 * @param nickname the new nickname
	 * @param device the target device when managing another device
	 * @throws BackplaneException
	 */
	void changeNickname(String nickname, IBackplaneDevice device) throws BackplaneException;

	/**
	 * Change the nickname of this device to the one supplied.
	 * The backplane system will prevent the use of invalid nicknames.
	 * @param nickname the new nickname
	 * @throws BackplaneException
	 */
	void changeNickname(String nickname) throws BackplaneException;
	
	/**
	 * Perform backplane synchronization manually.  The backplane manager does not
	 * require this call to be made on a user directed basis, it is capable of managing all
	 * backplane connections internally assuming the following has been completed:
	 * start() and endpoint set for backplane server.
	 * 
	 * This method blocks, if you want to execute asynchronously, you
	 * will need to implement your own worker thread to execute this call.
	 * @throws BackplaneException
	 */
	void sync() throws BackplaneException;
	
	/**
	 * Get backplane settings
	 * @return configuration relevant for download and backplane operations
	 */
	IBackplaneSettings getSettings();

	/**
	 * Remove all identity from device.
	 * This device unregisters with the backplane service.
	 * IMPORTANT: Once performed, there is no undoing this operation.
	 * You will need to assign a new identity (userId, externalDeviceId and externalDevicePushToken),
	 * and re-register (call start).
	 * @throws BackplaneException
	 */
	void unregister() throws BackplaneException;
	
	/**
	 * Get the last authentication result.  
	 * @return the last authentication result
	 */
	int getAuthenticationStatus();
	
	/**
	 * Last authentication time for the backplane service.
	 * @return the epoch timestamp for the last time the system authenticated the user with the backplane service
	 */	
	long getLastAuthentication();

}
