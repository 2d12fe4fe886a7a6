/*
 * Handles incoming broadcasts. A registration broadcast with a non-empty "registration_id" extra
 * is stored through the GcmManager singleton and then sent to the server on a background thread.
 * Every other action is repackaged as a CATALOG_UPDATE intent for the app's subscription service
 * and started with a wake lock.
 */
package com.briridor.virtuososdk.subscriptions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.briridor.virtuososdk.utility.CommonUtil;

public class GcmReceiver extends WakefulBroadcastReceiver
{
  /**
	 * Log tag
	 */
	public static final String TAG = GcmReceiver.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    String action = intent.getAction();

	    // Registration intents store the new token; anything else is forwarded to the subscription service
	    if ((action != null) && "com.google.android.c2dm.intent.REGISTRATION".equals(action)) 
	    {

	      String newRegistration = intent.getExtras().getString("registration_id");
	      if(CommonUtil.Log.iLogLevel > 1)
				CommonUtil.Log.i(TAG, "GcmReceiver:OnReceive: Setting registration ID: " + newRegistration);
	      // A missing or empty registration id is only logged, so nothing is stored or sent to the
	      // server.
	      if ((newRegistration != null) && !"".equals(newRegistration)) 
	      {
	    	GcmManager gcmManager = GcmManager.getInstance();
	    	String authority = CommonUtil.getAuthority(context);
	        gcmManager.storeRegistrationId(context, authority,  newRegistration);
	        gcmManager.registerTokenWithServer(context, authority);
	      }
	    }
	    else 
	    {
	      // The action is scoped to the app's package, so package com.example.app gives
	      // "com.example.app.CATALOG_UPDATE".
	      String catalogUpdateAction = (context.getPackageName()+".CATALOG_UPDATE");
	      
	      Class clazz = CommonUtil.appsSubscriptionServiceClass( context);
	      Intent service = new Intent(context, clazz);
	      service.setAction(catalogUpdateAction);
	      // Copies the incoming message's extras so the subscription service receives the payload.
	      service.putExtras(intent);
	      if(CommonUtil.Log.iLogLevel > 1)
	    	  CommonUtil.Log.d(TAG, "sending " + catalogUpdateAction); 
	      // The wake lock stays held until the started service completes the wakeful intent.
	      startWakefulService(context, service);
	      
	      if(CommonUtil.Log.iLogLevel > 1)
	    	  CommonUtil.Log.i(TAG, "Message received");

	      setResultCode(Activity.RESULT_OK);
	    }
	  }
}
