/*
 * Reports client asset state and events to the server and acts on the sync response. When the
 * response asks for a remote wipe, only the wipe broadcast is sent and nothing else is processed.
 * Otherwise a successful response yields the asset IDs to delete, a reconciliation of the server's
 * push token with the local registration on background threads, pruning of local events up to the
 * server's last timestamp and a check of the last log-event result. A sync-complete broadcast
 * follows in both success and failure. commit separately copies server-supplied limits into the
 * inherited settings object and saves it.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.subscriptions.GcmManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backplane Sync API request
 * Request sends client asset state and asset related events to the server. Response
 * contains a list of assets the client should remove via remote deletion.
 */
public class SyncRequest extends Request {

    @Override
    protected String getMethodName() {
        return "client/sync";
    }

    @Override
    protected String getPath() {
        return "Analytics";
    }

    public SyncRequest(Context context, String pkgName) {
        super(context, pkgName);
    }

    @Override
    public HttpResponse execute(Context context, Bundle bundle) {
        // Unlike most backplane requests here, sync also sets the current-assets and
        // push-registration flags on top of the header flag.
        requestFlags = requestHeaderFlag | currentAssetsFlag | pushRegistrationFlag;
        return super.execute(context, bundle);
    }

    /**
     * Only keys present in the response overwrite the stored values; absent ones keep their
     * previous values, and save runs even when nothing changed.
     */
    public void commit(Context context, String pkgName, JSONObject response) {
        if (response.has("ead"))
            settings.setEAD(response.optLong("ead"));
        if (response.has("eap"))
            settings.setEAP(response.optLong("eap"));
        if (response.has("mdd"))
            settings.setMDD(response.optLong("mdd"));
        if (response.has("moff"))
             settings.setMOFF(response.optLong("moff"));
        if (response.has("usedMddQuota"))
             settings.setUsedDownloadQouta(response.optLong("usedMddQuota"));
        if (response.has("mpd"))
            settings.setMPD(response.optLong("mpd"));
        settings.save();
    }


    @Override
    protected boolean handleResponse(final Context context, JSONObject response) {
        Bundle extras = new Bundle();
        extras.putInt("backplane_callback_type", 1);
        boolean didFail = !isSuccess(response);
        extras.putBoolean("did_fail", didFail);
        extras.putInt("failure_reason_code", getResponseCode(response));

        // A null response counts as no wipe; when the wipe is requested, the broadcast carries no
        // extras and the sync-complete broadcast is skipped.
        boolean remoteWipe = response != null && response.optBoolean("remote_wipe", false);
        if (remoteWipe) {
            broadcastAction(context, "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE", null);
        } else {
            // Send onto the backplane code
            if (!didFail) {
                // Debug Response
                try {
                    if (CommonUtil.Log.iLogLevel > 2)
                        CommonUtil.Log.d(SyncRequest.TAG, "backplane Sync Response: " + response.toString(1));
                } catch (JSONException ex) {
                    if (CommonUtil.Log.iLogLevel > 0)
                        CommonUtil.Log.e(SyncRequest.TAG, "json issue in request response", ex);
                }


                // For example ["a1","a2"] becomes the extra {"a1","a2"}; a missing or empty array
                // adds no delete_asset_arr extra at all.
                JSONArray remoteDeleteArr = response.optJSONArray("delete_asset");
                if (remoteDeleteArr != null && remoteDeleteArr.length() > 0) {
                    String[] assetIds = new String[remoteDeleteArr.length()];
                    for (int i = 0; i < remoteDeleteArr.length(); ++i) {
                        assetIds[i] = remoteDeleteArr.optString(i);
                    }
                    extras.putStringArray("delete_asset_arr", assetIds);
                }

                // Bring the server's push token in line with the local registration
                try {
                    if (response.has("device_information")) {
                        JSONObject deviceInformation = response.getJSONObject("device_information");
                        String pushToken = deviceInformation.optString("push_token", "");
                        final String existingToken = GcmManager.getInstance().getRegistrationId(context, packageName);
                        // If the local token is non-empty and the server holds a different one
                        // (e.g. server "" and local "abc"), the local token is registered again;
                        // matching tokens, or both empty, need no request.
                        if (!TextUtils.isEmpty(existingToken) && !pushToken.equals(existingToken)) {
                            // Run on its own thread so handleResponse returns without waiting for
                            // the second network call; its result is only logged and not retried
                            // here.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    RegisterPushRequest registerRequest = new RegisterPushRequest(context, packageName);
                                    boolean result = Request.isSuccess(registerRequest.executeToJson(context, new Bundle()));
                                    if (result) {
                                        if (CommonUtil.Log.iLogLevel > 1) {
                                            CommonUtil.Log.i(TAG, "GCM registration ID successfully delivered to server");
                                        }
                                    } else if (CommonUtil.Log.iLogLevel > 0) {
                                        CommonUtil.Log.w(TAG, "GCM registration ID cannot be delivered to server -- retry later");
                                    }
                                }
                            }).start();
                        } else if (TextUtils.isEmpty(existingToken) && !TextUtils.isEmpty(pushToken)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    UnregisterPushRequest unregisterRequest = new UnregisterPushRequest(context, packageName);
                                    boolean result = Request.isSuccess(unregisterRequest.executeToJson(context, new Bundle()));
                                    if (result) {
                                        if (CommonUtil.Log.iLogLevel > 1) {
                                            CommonUtil.Log.i(TAG, "GCM unregistration successfully delivered to server");
                                        }
                                    } else if (CommonUtil.Log.iLogLevel > 0) {
                                        CommonUtil.Log.w(TAG, "GCM unregistration cannot be delivered to server -- retry later");
                                    }
                                }
                            }).start();
                        }
                    }
                } catch (Exception ignored) {
                }


                if(response.has("last_event_timestamp")) {
                    long timestamp = response.optLong("last_event_timestamp");
                    // Local events up to the server-acknowledged timestamp are handed to
                    // EventInstance for deletion, so they are not sent again on the next sync.
                    new EventInstance(context.getContentResolver(), packageName).deleteEventsToTimeStamp(timestamp);
                }

                if(response.has("lastLogEventResponse")) {
                    try {
                        JSONObject lastResponse =  response.getJSONObject("lastLogEventResponse");
                        JSONObject header = lastResponse.getJSONObject("response_header");
                        long responseCode = header.optLong("response_code");
                        // Only a negative response_code is logged; a missing nested object throws
                        // and is silently ignored.
                        if(responseCode < 0) {
                            CommonUtil.Log.e(TAG, "\n\n\n!!!!!!!!!!!!!!! ERROR !!!!!!!!!!!!!!!" + lastResponse.toString() + "\n\n\n");
                        }
                    } catch (Exception ignored) {
                        
                    }
                }

            } else {
                logResult(response, true);
            }
            // Sent after both success and failure with callback type 1, but never after a remote
            // wipe.
            broadcastAction(context, "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE", extras);

        }

        return true;
    }

}
