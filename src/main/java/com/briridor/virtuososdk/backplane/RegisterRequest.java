/*
 * Registers or deregisters the device with a client/register call on the Analytics path, choosing
 * the action from the constructor flag. execute sends the header, nickname, download settings and
 * push registration flags together. On reply, handleResponse builds a bundle with the outcome, the
 * remote wipe flag and a callback type, deletes all stored events after a successful
 * deregistration, and broadcasts a completion action whether or not the call succeeded.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends Request {
	private boolean register = true;
	private boolean remoteWipe = true;
	
	public RegisterRequest(Context context, String packageName, boolean shouldRegister, boolean shouldWipe) {
		super(context, packageName);
		this.register = shouldRegister;
		this.remoteWipe = shouldWipe;
	}

	@Override
	protected String getMethodName() {
		return "client/register";
	}

	@Override
	protected String getPath() {
		return "Analytics";
	}
	
	@Override
	public HttpResponse execute(Context context, Bundle bundle) 
	{
		// All four flags are combined in one call, while DeviceRequest adds at most one of
		// nickname or download settings.
		requestFlags = requestHeaderFlag | nickNameFlag | downloadSettingsFlag | pushRegistrationFlag;
		return super.execute(context, bundle);
	}
	
	@Override
	public JSONObject getHeader(Context context, Bundle bundle) 
	{
		JSONObject header = super.getHeader(context, bundle);
		try {
			// Sends "register" when register is true and "deregister" otherwise; no other action
			// value can be produced.
			if (register) {
				header.put("action", "register");
			} else {
				header.put("action", "deregister");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return header;
	}
	
	@Override
	protected boolean handleResponse(Context context, JSONObject response) {
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("did_fail",!isSuccess(response));
    	bundle.putInt("failure_reason_code", getResponseCode(response));
    	// remoteWipe is only echoed back in the bundle; the request header built above does not
    	// carry it.
    	bundle.putBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote", remoteWipe);
    	// Callback type 2 marks registration and 4 deregistration, distinct from the 5 and 6 used
    	// by DeviceRequest.
    	bundle.putInt("backplane_callback_type", register ? 2 : 4);
    	String actionType = register ? "virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE" : "virtuoso.intent.action.BACKPLANE_UNREGISTRATION_COMPLETE"; 

		if (isSuccess(response))
		{
			try {
				// Events are deleted only after a successful deregistration, so a failed
				// deregister leaves them stored.
				if (!register) {
					//deregistered: delete all stored events
					new EventInstance(context.getContentResolver(), CommonUtil.getAuthority(context))
                        .deleteAllEvents();
				}
				if (CommonUtil.Log.iLogLevel > 2) 
                CommonUtil.Log.d(TAG, "backplane reg Response: " + response.toString(1));

			} catch (JSONException e) {
		    	if (CommonUtil.Log.iLogLevel > 0) 
		    		CommonUtil.Log.e(TAG, "json issue in request response", e);
		    }
		}
		else
		{
			logResult(response, true);
		}
		// Runs on success and failure alike, so listeners always get a completion action with
		// did_fail set to match.
		broadcastAction(context, actionType, bundle);
		return true;
	}
}
