/*
 * Unsubscribes this client from the feed given at construction. The feed ID is added to the
 * standard header when the request is built and is echoed back as the "uuid" extra of the
 * unsubscribe broadcast. The broadcast also carries the failure flag, the reason code and callback
 * type 1 and is sent whether or not the call succeeded.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backplane Unsubscribe API Request
 */
public class UnsubscribeRequest extends Request {

    /**
     * Fixed at construction and used both in the outgoing header and in the broadcast extras, so a
     * receiver can match the result to the feed it asked about.
     */
    private String feed;

    public UnsubscribeRequest(Context context, String pkgName, String feed) {
        super(context, pkgName);
        this.feed = feed;
    }

    @Override
    protected String getPath() {
        return "Subscriptions";
    }

    @Override
    protected String getMethodName() {
        return "client/unsubscribe";
    }

    @Override
    protected boolean handleResponse(Context context, JSONObject response) {
        boolean didFail = !isSuccess(response);
        Bundle extras = new Bundle();
        extras.putBoolean("did_fail", didFail);
        extras.putInt("failure_reason_code", getResponseCode(response));
        extras.putString("uuid", feed);
        // Callback type 1 is the same value SyncRequest uses, so receivers tell these results
        // apart by the broadcast action rather than by this extra.
        extras.putInt("backplane_callback_type", 1);

        // Send onto the backplane code
        if (!didFail) {
            // Debug Response
            try {
                if (CommonUtil.Log.iLogLevel > 2)
                    CommonUtil.Log.d(UnsubscribeRequest.TAG, "backplane unsubscribe Response: " + response.toString(1));
            } catch (JSONException ex) {
                if (CommonUtil.Log.iLogLevel > 0)
                    CommonUtil.Log.e(UnsubscribeRequest.TAG, "json issue in request response", ex);
            }
        } else {
            logResult(response, true);
        }

        broadcastAction(context, "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE", extras);
        return true;
    }

    @Override
    public JSONObject getHeader(Context context, Bundle bundle) {
        JSONObject requestHeader = super.getHeader(context, bundle);
        try {
            // A JSON error leaves the header without the feed and is only printed.
            requestHeader.put("feed", feed);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return requestHeader;
    }

    @Override
    public HttpResponse execute(Context context, Bundle bundle) {
        // Only the header flag is set; unlike SubscribeRequest, no push-registration data is sent
        // when unsubscribing.
        requestFlags = requestHeaderFlag;
        return super.execute(context, bundle);
    }


}
