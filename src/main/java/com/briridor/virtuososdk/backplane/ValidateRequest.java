/*
 * Asks the server to validate this client, sending the standard header together with
 * push-registration data. The outcome is broadcast as a validation-complete action with callback
 * type 3, the failure flag and the server's reason code. Successful responses are logged at debug
 * level and failures through logResult.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backplane Validate API request
 */
public class ValidateRequest extends Request {

    public ValidateRequest(Context context, String pkgName) {
        super(context, pkgName);

    }

    @Override
    protected String getPath() {
        return "Subscriptions";
    }

    @Override
    protected String getMethodName() {
        return "client/validate";
    }

    @Override
    public HttpResponse execute(Context context, Bundle bundle) {
        // The push-registration flag is included, as in SubscribeRequest and SyncRequest, so the
        // server receives the client's push registration together with the validation.
        requestFlags = requestHeaderFlag | pushRegistrationFlag;
        return super.execute(context, bundle);
    }

    /**
     * Broadcasts the outcome of the validate request together with the failure reason code.
     *
     * @param context context used for the broadcast
     * @param response JSONObject of the API response
     */
    @Override
    protected boolean handleResponse(Context context, JSONObject response) {
        // The result is always true, so the base request is never told that handling failed, even
        // when validation did.
        boolean didFail = !isSuccess(response);
        Bundle extras = new Bundle();
        extras.putBoolean("did_fail", didFail);
        extras.putInt("failure_reason_code", getResponseCode(response));
        extras.putInt("backplane_callback_type", 3);
        if (!didFail) {
            // Debug Response
            try {
                if (CommonUtil.Log.iLogLevel > 2)
                    CommonUtil.Log.d(ValidateRequest.TAG, "backplane validate Response: " + response.toString(1));
            } catch (JSONException ex) {
                if (CommonUtil.Log.iLogLevel > 0)
                    CommonUtil.Log.e(ValidateRequest.TAG, "json issue in request response", ex);
            }
        } else {
            logResult(response, true);
        }
        broadcastAction(context, "virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE", extras);
        return true;
    }



}
