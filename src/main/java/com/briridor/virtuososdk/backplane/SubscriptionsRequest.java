/*
 * Asks the server which subscriptions are active for this client, sending only the standard
 * request header. The response's "subscriptions" value is forwarded as text in the "uuid" extra of
 * a broadcast with callback type 2, together with the failure flag and reason code.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backplane Get Subscriptions API request
 * Response returns a list of subscriptions currently active for this system.
 */
public class SubscriptionsRequest extends Request {

    public SubscriptionsRequest(Context context, String pkgName) {
        super(context, pkgName);
    }

    @Override
    protected String getPath() {
        return "Subscriptions";
    }

    @Override
    protected String getMethodName() {
        return "client/subscriptions";
    }

    @Override
    public HttpResponse execute(Context context, Bundle bundle) {
        requestFlags = requestHeaderFlag;
        return super.execute(context, bundle);
    }

    @Override
    protected boolean handleResponse(Context context, JSONObject response) {
        boolean didFail = !isSuccess(response);

        Bundle extras = new Bundle();
        extras.putBoolean("did_fail", didFail);
        extras.putInt("failure_reason_code", getResponseCode(response));
        extras.putInt("backplane_callback_type", 2);
        try {
            // A null response gives an empty string; a missing key throws JSONException, which is
            // handled below with the same empty string.
            extras.putString("uuid", response != null ? response.getString("subscriptions") : "");
        } catch (JSONException e) {
            // Logged at info level without the iLogLevel check used elsewhere, because an empty
            // subscription list is an expected outcome.
            CommonUtil.Log.i(SubscriptionsRequest.class.getName(), "No Subscriptions", e);
            extras.putString("uuid", "");
        }

        // Send onto the backplane code
        if (!didFail) {
            // Debug Response
            try {
                if (CommonUtil.Log.iLogLevel > 2)
                    CommonUtil.Log.d(SubscriptionsRequest.TAG, "backplane subscriptions Response: " + response.toString(1));
            } catch (JSONException ex) {
                if (CommonUtil.Log.iLogLevel > 0)
                    CommonUtil.Log.e(SubscriptionsRequest.TAG, "json issue in request response", ex);

            }
        } else {
            logResult(response, true);
        }
        // Sent whether or not the request failed, so receivers must check did_fail before using
        // uuid.
        broadcastAction(context, "virtuoso.intent.action._SUBSCRIPTIONS", extras);
        return true;
    }


}
