/*
 * Subscribes this client to a feed, sending the feed, the local push registration ID and download
 * options. The registration ID is looked up once at construction and placed into the caller's
 * bundle during execute, before the base request builds the header. getHeader reads the four
 * option keys from that same bundle, so the bundle must be non-null. The outcome is broadcast as a
 * subscribe action carrying the feed as its uuid.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.subscriptions.GcmManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backplane Subscribe API request
 */
public class SubscribeRequest extends Request {

    private String feed;
    private String registrationId;

    /**
     * These four names serve both as the bundle keys callers set and as the header field names
     * sent to the server.
     */
    public static final String AUTO_DELETE = "auto_delete";
    public static final String SEQUENTIAL_DOWNLOAD = "sequential_download";
    public static final String MAX_ASSETS = "max_assets";
    public static final String MAX_BITRATE = "max_bitrate";

    public SubscribeRequest(Context context, String pkgName, String feed) {
        super(context, pkgName);
        this.feed = feed;
        // Read once here, so a registration ID that changes after construction is not picked up by
        // this request.
        registrationId = GcmManager.getInstance().getRegistrationId(context, pkgName);
    }

    @Override
    protected String getPath() {
        return "Subscriptions";
    }

    @Override
    protected String getMethodName() {
        return "client/subscribe";
    }

    @Override
    public HttpResponse execute(Context context, Bundle bundle) {
        requestFlags = requestHeaderFlag | pushRegistrationFlag;
        // Writes into the caller's bundle, so a null bundle fails here and the token stays in the
        // bundle after the call.
        bundle.putString("token", registrationId);
        return super.execute(context, bundle);
    }

    @Override
    public JSONObject getHeader(Context context, Bundle bundle) {
        if (CommonUtil.Log.iLogLevel > 1) {
            CommonUtil.Log.i("", "");
        }
        JSONObject requestHeader = super.getHeader(context, bundle);
        try {
            requestHeader.put("feed", feed);

            // Absent keys take the Bundle defaults, so an unset option is sent as false or 0
            // rather than omitted.
            boolean autoDelete = bundle.getBoolean(AUTO_DELETE);
            requestHeader.put(AUTO_DELETE, autoDelete);
            boolean sequentialDownload = bundle.getBoolean(SEQUENTIAL_DOWNLOAD);
            requestHeader.put(SEQUENTIAL_DOWNLOAD, sequentialDownload);
            int maxAssets = bundle.getInt(MAX_ASSETS);
            requestHeader.put(MAX_ASSETS, maxAssets);
            long maxBitrate = bundle.getLong(MAX_BITRATE);
            // A negative bitrate means no limit
            if(maxBitrate < 0) {
                // For example -1 becomes 2147483647; 0 is not negative and is sent unchanged.
                maxBitrate = Integer.MAX_VALUE;
            }
            requestHeader.put(MAX_BITRATE, maxBitrate);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return requestHeader;
    }

    @Override
    protected boolean handleResponse(Context context, JSONObject response) {
        boolean didFail = !isSuccess(response);
        Bundle extras = new Bundle();
        extras.putBoolean("did_fail", didFail);
        extras.putInt("failure_reason_code", getResponseCode(response));
        extras.putString("uuid", feed);
        // Callback type 0 marks a subscribe result; the sibling requests use 1 for sync and
        // unsubscribe, 2 for the subscriptions list and 3 for validate.
        extras.putInt("backplane_callback_type", 0);

        // Send onto the backplane code
        if (!didFail) {
            // Debug Response
            try {
                if (CommonUtil.Log.iLogLevel > 2)
                    CommonUtil.Log.d(SubscribeRequest.TAG, "backplane subscribe Response: " + response.toString(1));
            } catch (JSONException ex) {
                if (CommonUtil.Log.iLogLevel > 0)
                    CommonUtil.Log.e(SubscribeRequest.TAG, "json issue in request response", ex);
            }
        } else {
            logResult(response, true);
        }
        // Broadcast after logging in both outcomes, so listeners hear about failures as well as
        // successes.
        broadcastAction(context, "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE", extras);
        return true;
    }

}
