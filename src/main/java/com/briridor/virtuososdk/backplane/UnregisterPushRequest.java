/*
 * Tells the server to drop this client's push registration, sending only the standard request
 * header. SyncRequest runs it on a background thread when the server holds a push token but no
 * local registration exists. The response is logged only: successes at debug level when iLogLevel
 * exceeds 2 and failures through logResult, and handleResponse always returns true without
 * broadcasting.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backplane unregister Push Notification API request
 */
public class UnregisterPushRequest extends Request {

    public UnregisterPushRequest(Context context, String pkgName) {
        super(context, pkgName);
    }

    @Override
    protected String getMethodName() {
        return "client/unregisterPush";
    }

    @Override
    protected String getPath() {
        return "Subscriptions";
    }

    @Override
    public HttpResponse execute(Context context, Bundle bundle) {
        // Only the header flag is set, so no push-registration data is attached to this request.
        requestFlags = requestHeaderFlag;
        return super.execute(context, bundle);
    }

	@Override
	protected boolean handleResponse(Context c, JSONObject response) {
		// The outcome affects logging only; callers such as SyncRequest learn the result by
		// checking executeToJson's JSON with isSuccess.
		boolean didFail = !isSuccess(response);

        Bundle b = new Bundle();
        b.putBoolean("did_fail", didFail);

        if (!didFail) {
            // Debug Response
            try {
                if (CommonUtil.Log.iLogLevel > 2)
                    CommonUtil.Log.d(UnregisterPushRequest.TAG, "backplane unregisterPush Response: " + response.toString(1));
            } catch (JSONException ex) {
                if (CommonUtil.Log.iLogLevel > 0)
                    CommonUtil.Log.e(UnregisterPushRequest.TAG, "json issue in request response", ex);
            }
        } else {
            logResult(response, true);
        }

		return true;
	}

}
