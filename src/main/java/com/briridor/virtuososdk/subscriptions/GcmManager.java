package com.briridor.virtuososdk.subscriptions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.briridor.virtuososdk.backplane.RegisterPushRequest;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.lang.ref.SoftReference;

/**
 * Class that provides registration for GCM Notifications
 */
public class GcmManager 
{
	/*
	 * Log Tag
	 */
	private static final String logTag = GcmManager.class.getName();
	
	/*
	 * Google Cloud Messaging client
	 */
	private GoogleCloudMessaging gcmClient;
	
	/*
	 * SoftReference to this class instance member
	 */
	private static SoftReference<GcmManager> instanceRef;
	
	/*
	 * Constructor not publicly available.
	 */
	private GcmManager()
	{
		
	}
	
	/**
	 * Gets the single instance of this class
	 * @return the instance, if it is available to be retrieved
	 */
	public static GcmManager getInstance()
	{
		// The instance is held softly, so it may be reclaimed under memory pressure; the next call
		// then builds a fresh one and any cached gcmClient goes with the old one.
		GcmManager instance = null;
		if(instanceRef != null)
			instance = instanceRef.get();
		
		if(instance == null)
		{
			instance = new GcmManager();
			instanceRef = new SoftReference<GcmManager>(instance);
		}
		
		return instance;
	}
	
	/**
	 * Convenience for registering with GCM Service. Should be called from an Activity or Service.
	 * Checks Google Play Services, registers the App for GCM if
	 * required or gets the existing GCM registration ID if already done,
	 * and registers the Push token with the server, if required.
	 * @param context		Context
	 * @param authority		Authority
	 * @param senderId		String
	 * @param observer		IPushRegistrationObserver
	 * @return 				Integer
	 * @throws ServiceException if an error occurs during registration
	 */
	public int register(Context context, String authority, String senderId, IPushRegistrationObserver observer) throws ServiceException
	{
		// The sender ID is persisted first, whatever the outcome of the checks below.
		setSenderId(context, authority, senderId);
		// With no Activity, an unavailable Play Services is only logged and no dialog is shown.
		int googleServicesStatus = checkGooglePlayServices(null, context, authority, senderId);
		if(googleServicesStatus == ConnectionResult.SUCCESS)
		{			
			gcmClient = GoogleCloudMessaging.getInstance(context);
        	// Both null (the app version changed) and empty (nothing stored) start a fresh
        	// registration.
        	String registrationId = getRegistrationId(context, authority);
        	if (TextUtils.isEmpty(registrationId))
               	registerInBackground(context, authority, senderId, observer);
           	else if(observer != null)
           		observer.onRegisterSuccess(registrationId);
		}
		else
		{
			// Google Play Services is not available
			if(CommonUtil.Log.iLogLevel > 1)
        		CommonUtil.Log.i(logTag, "No valid Google Play Services APK found");
		}
		
		// The Play Services status is returned at once; when a background registration is started,
		// its outcome reaches the observer later.
		return googleServicesStatus;
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 * 
	 * @param activity	if available to display notification dialog
	 * @param context	Context
	 * @param authority	authority for where storage will be uses
	 * @param senderId	the GCM sender ID
	 * @return the Google Play Services availability status code
	 * @throws ServiceException if the sender ID is empty
	 */
	public int checkGooglePlayServices(Activity activity, Context context, String authority, String senderId) throws ServiceException
	{
		// A null or empty sender ID throws before Play Services is queried.
		if(TextUtils.isEmpty(senderId))
			throw new ServiceException("to register pass the GCM Sender ID");
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) 
		{
			// The dialog appears only for a user-recoverable error and only when an Activity was
			// given.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && (null != activity)) 
			{
				if(CommonUtil.Log.iLogLevel > 1)
					CommonUtil.Log.i(logTag, "Recoverable error: showing directions dialog");
				// The request code is what the activity sees in onActivityResult for this dialog.
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 
						49152);
				dialog.show();
			} 
			else 
			{
				if(CommonUtil.Log.iLogLevel > 1)
					CommonUtil.Log.i(logTag, "This device is not supported.");
			}
		}
		return resultCode;
	}

	/**
	 * Gets the current GCM sender ID.
	 *
	 * @param context	Context
	 * @param authority	authority for where storage will be uses
	 * @return  string representing the sender ID.
	 */
	public String getSenderId(Context context, String authority) 
	{
		BackplaneSettings settings = new BackplaneSettings(context, authority);
		return settings.getGCMSenderId();
	}
	
	/**
	 * Sets the GCM Sender ID parameter
	 * @param context		Context
	 * @param authority		Authority
	 * @param value			String
	 */
	public void setSenderId(Context context, String authority, String value) 
	{
		BackplaneSettings settings = new BackplaneSettings(context, authority);
		settings.setGCMSenderId(value).save();
	}
	
	/**
	 * Checks whether a registration exists locally in storage
	 * @param context	Context
	 * @param authority	authority for where storage will be uses
	 * @return			true if a registration exists
	 */
	public boolean hasRegistrationId(Context context, String authority)
	{
		BackplaneSettings settings = new BackplaneSettings(context, authority);
		String registrationId = settings.getDevicePushToken();
		if(TextUtils.isEmpty(registrationId))
        {
        	if(CommonUtil.Log.iLogLevel > 1)
        		CommonUtil.Log.i(logTag, "Registration not found.");
        	return false;
        }
		return true;
	}
	
	/**
     * Gets the stored registration ID for the application.
     *
     * @param context application's context.
     * @param authority	authority for where storage will be uses
     * @return registration ID, the stored empty value if there is no existing
     *         registration ID, or null if the app version changed.
     */
    public String getRegistrationId(Context context, String authority) 
    {
    	BackplaneSettings settings = new BackplaneSettings(context, authority);
    	String registrationId = settings.getDevicePushToken();
        if (TextUtils.isEmpty(registrationId)) 
        {
        	if(CommonUtil.Log.iLogLevel > 1)
        		CommonUtil.Log.i(logTag, "Registration not found.");
            return registrationId;
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = settings.getApplicationVersion();
        int currentVersion = getAppVersion(context);
        // A mismatch returns null without clearing the stored token, so it stays in storage until
        // a new one is stored.
        if (registeredVersion != currentVersion) 
        {
        	if(CommonUtil.Log.iLogLevel > 1)
        		CommonUtil.Log.i(logTag, "App version changed.");
            return null;
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) 
    {
        try 
        {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	
	/**
	 * Stores the registration ID and the app versionCode in the application per authority
	 * preferences.
	 * 
	 * @param context	Context
	 * @param authority	Authority
	 * @param regId		String
	 */
    public void storeRegistrationId(Context context, String authority, String regId) 
    {
    	BackplaneSettings settings = new BackplaneSettings(context, authority);
        int appVersion = getAppVersion(context);
        // Version and token are saved together, so the version check in getRegistrationId always
        // applies to the token stored with it.
        settings.setApplicationVersion(appVersion).setDevicePushToken(regId).save();
    }
    
    /**
	 * Contacts backplane with new GCM Token.
	 * @param context		Context
	 * @param authority		Authority
	 */
	public void registerTokenWithServer(final Context context, final String authority)
	{
		// The request runs on its own thread so the caller, which may be a receiver on the main
		// thread, is not blocked. A failure is only logged and not retried here.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				RegisterPushRequest req = new RegisterPushRequest(context, authority);
	    		Bundle response = new Bundle();
	
		    	if(Request.isSuccess(req.executeToJson(context, response)))
		    	{
		    		if(CommonUtil.Log.iLogLevel > 1)
		        		CommonUtil.Log.i(logTag, "GCM resgistraton ID successfully delivered to server");
		    	}
		    	else
		    	{
		    		if(CommonUtil.Log.iLogLevel > 0)
		        		CommonUtil.Log.w(logTag, "GCM resgistraton ID cannot be delivered to server -- retry later");
		    	}
			}
		}).start();
	}
    
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the backplane settings.
     * @param context	Context
     * @param authority	Authority
     * @param senderId	String
     * @param observer	IPushRegistrationObserver
     */
    private void registerInBackground(final Context context, final String authority, final String senderId, final IPushRegistrationObserver observer) 
    {
    	// gcmClient.register blocks on the network, so it must run off the calling thread.
    	new AsyncTask() 
    	{       		
    		private String errorMessage;
    		private String regId;
    		private boolean success;
			@Override
			protected Object doInBackground(Object... arg0) 
			{
				regId = "";
				success = false;
				errorMessage = "";
				try
				{
					// gcmClient is null when this instance was never through register, for example
					// after a reclaimed singleton.
					if (gcmClient == null)
						gcmClient = GoogleCloudMessaging.getInstance(context);
					regId = gcmClient.register(senderId);
					storeRegistrationId(context, authority, regId);
					success = true;
				}
				catch(Exception e)
				{
					CommonUtil.Log.d(logTag, "This exception has been gracefully handled and is reported for tracking purposes only.", e);
					try
					{
						// After a failure, waits 3 s and then reads storage. If GcmReceiver stored
						// a token meanwhile, for example "abc", regId becomes "abc" and this
						// counts as success.
						Thread.sleep(3000);
					}
					catch(Exception e2)
					{
						CommonUtil.Log.d(logTag, "This exception has been internally handled and is reported for tracking purposes only.", e2);
					}
					regId = getRegistrationId(context, authority);
					if(TextUtils.isEmpty(regId))
						success = false;
					else 
						success = true;
					// On that fallback path errorMessage is set even when success ends up true.
					errorMessage = e.getMessage();
				}	
				finally
				{
					// The server upload and both callbacks happen only when an observer was given.
					// With a null observer the token is stored but not sent to the server from
					// here.
					if(observer != null)
					{
						if(success)
						{
							registerToken(context, authority);
							if(observer != null)
								observer.onRegisterSuccess(regId);
						}
						else
						{
							if(observer != null)
								observer.onRegisterFailed(-1, errorMessage);
						}
					}
				}
				// The observer callbacks run on the background thread, not the UI thread.
				return null;
			}
			
			private void registerToken(final Context context, final String authority)
			{
				registerTokenWithServer(context, authority);
			}
    	}.execute(null, null, null);
    }	
	
}
