package com.briridor.virtuososdk.client;

/**
 * Callback interface which provides notification of GCM/push and backplane registration
 * completions or failures.  This interface is implemented by the application and passed into
 * the system when calling {@link Virtuoso#startup(java.net.URL, String, String, String, String, String, IPushRegistrationObserver)}
 */
public interface IPushRegistrationObserver {
	
	/** Result passed to onRegisterFailed when an exception occurred */
	public static final int EXCEPTION_OCCURRED = -1;
	
	/**
	 * Callback method which provides notification of successful device registration
	 * @param registrationId The generated id representing this user/device, this id should be persisted
	 */
	public void onRegisterSuccess(String registrationId);
	
	/**
	 * Callback method which provides notification of failure to register a device and user
	 * @param result The state value associated with the failure, see <b>EXCEPTION_OCCURRED</b>
	 * @param error The error string associated with the failure
	 */
	public void onRegisterFailed(int result, String error);
	
	/**
	 * Callback method which provides feedback on whether the service is available
	 * to process requests
	 * @param state the state of the service
	 */
	public void onServiceAvailabilityResponse(int state);
}
