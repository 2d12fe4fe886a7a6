/*
 * Sends a client/registerPush call on the Subscriptions path, adding the push registration flag to
 * the header flag. Before sending, getHeader checks the push registration id held by GcmManager
 * and sets offline when it is empty. The reply is only logged, at debug level on success or
 * through logResult on failure, and no broadcast is sent.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.subscriptions.GcmManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPushRequest extends Request {
	
	public RegisterPushRequest(Context context, String packageName) {
		super(context, packageName);
	}

	@Override
	protected String getMethodName() {
		return "client/registerPush";
	}

	@Override
	protected String getPath() {
		return "Subscriptions";
	}
	
	@Override
	public HttpResponse execute(Context context, Bundle bundle) 
	{
		requestFlags = requestHeaderFlag | pushRegistrationFlag;
		return super.execute(context, bundle);
	}
	
	@Override
	public JSONObject getHeader(Context context, Bundle bundle) 
	{
		JSONObject header = super.getHeader(context, bundle);
		// A null or empty registration id both set offline; the header itself is returned
		// unchanged.
		if (TextUtils.isEmpty(GcmManager.getInstance().getRegistrationId(context, packageName))) {
			offline = true;
		}
		return header;
	}

	
	@Override
	protected boolean handleResponse(Context context, JSONObject response) {
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("did_fail",!isSuccess(response));
    	
		if (isSuccess(response))
		{
			try {
				if (CommonUtil.Log.iLogLevel > 2) 
                    CommonUtil.Log.d(TAG, "backplane regpush Response: " + response.toString(1));

			} catch (JSONException e) {
		    	if (CommonUtil.Log.iLogLevel > 0) 
		    		CommonUtil.Log.e(TAG, "json issue in request response", e);
		    }
		}
		else
		{
			// Every failure code goes to logResult, unlike LogEvents, which passes on only -8 and
			// -9.
			logResult(response, true);
		}
		return true;
	}
}
