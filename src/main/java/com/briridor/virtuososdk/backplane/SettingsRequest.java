/*
 * Builds the header for the settings API call, choosing the server action from the request type
 * fixed at construction. For SYNC_TO, each of five settings is read from a bundle override if its
 * key is present, otherwise from the locally stored Settings, and is sent only when it is not the
 * -1000 marker or an empty path. SHOW and SYNC_FROM both send only the "show" action, and
 * DEREGISTER marks all five settings for removal. The response is only checked and logged on
 * failure; nothing is broadcast.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloader Backplane Settings API Requests.
 * Depending on the request type, registers the local setting overrides with the server,
 * asks for the server's settings, or deregisters all overrides.
 */
public class SettingsRequest extends Request {

    /**
     * Types of settings request, passed to the constructor.
     */
    public static final class RequestType {

        /**
         * Private so the holder is used only for its int constants and never instantiated.
         */
        private RequestType() {}

        /**
         * Sends the local settings (or the overrides given in the bundle) to the server
         * with the "register" action.
         */
        public static final int SYNC_TO = 0;

        /**
         * Asks the server for its settings with the "show" action.
         */
        public static final int SHOW = 1;

        /**
         * Removes all setting overrides on the server with the "deregister" action.
         */
        public static final int DEREGISTER = 2;

        /**
         * Asks the server for its settings with the "show" action.
         */
        public static final int SYNC_FROM = 3;
    }

    /**
     * Compared against the RequestType constants in getHeader; any other value reaches the default
     * branch, so the header carries no "action" field.
     */
    int requestType;

    public SettingsRequest(Context context, String pkgName, int requestType) {
        super(context, pkgName);
        this.requestType = requestType;
    }

    @Override
    protected String getMethodName() {
        return "client/settings";
    }

    @Override
    protected String getPath() {
        return "Analytics";
    }

    @Override
    public HttpResponse execute(Context context, Bundle bundle) {
        // Reset on every call before delegating, so the base request sees only the header flag,
        // without the asset or push-registration flags that SyncRequest adds.
        requestFlags = requestHeaderFlag;
        return super.execute(context, bundle);
    }

    @Override
    public JSONObject getHeader(Context context, Bundle bundle) {
        JSONObject requestHeader = super.getHeader(context, bundle);
        try {
            switch (requestType) {
                case RequestType.SYNC_TO:
                    int paramCount = 0;
                    // Created per call for this request's package, so stored values are read fresh
                    // each time the header is built.
                    Settings settings = new Settings(context, packageName);
                    double btDbl;
                    // The override wins whenever its key exists, even when the stored setting
                    // differs; e.g. an override of 0.2 puts battery_threshold 0.2 in the header
                    // and raises paramCount to 1.
                    if (bundle != null && bundle.containsKey("battery_threshold_override")) {
                        // The -1000.0 default doubles as the "not set" marker, so a key holding a
                        // non-double value is treated like a missing setting and left out of the
                        // header.
                        btDbl = bundle.getDouble("battery_threshold_override", -1000.0);
                    } else {
                        btDbl = settings.getBatteryThreshold();
                    }
                    if (btDbl != -1000.0) {
                        requestHeader.put("battery_threshold", btDbl);
                        paramCount++;
                    }

                    long bcdLong;
                    if (bundle != null && bundle.containsKey("cell_data_quota_override")) {
                        bcdLong = bundle.getLong("cell_data_quota_override", -1000L);
                    } else {
                        bcdLong = settings.getCellularDataQuota();
                    }
                    if (bcdLong != -1000L) {
                        requestHeader.put("cell_data_quota", bcdLong);
                        paramCount++;
                    }

                    String dpStr;
                    // A present key with a null or empty string is not replaced by the stored
                    // path; TextUtils.isEmpty below then drops the field entirely.
                    if (bundle != null && bundle.containsKey("destination_path_override")) {
                        dpStr = bundle.getString("destination_path_override");
                    } else {
                        dpStr = settings.getDestinationPath();
                    }
                    if (!TextUtils.isEmpty(dpStr)) {
                        requestHeader.put("destination_path", dpStr);
                        paramCount++;
                    }

                    long headroomLong;
                    if (bundle != null && bundle.containsKey("headroom_override")) {
                        headroomLong = bundle.getLong("headroom_override", -1000L);
                    } else {
                        headroomLong = settings.getHeadroom();
                    }
                    if (headroomLong != -1000L) {
                        requestHeader.put("headroom", headroomLong);
                        paramCount++;
                    }

                    long maxStorageLong;
                    if (bundle != null && bundle.containsKey("max_storage_override")) {
                        maxStorageLong = bundle.getLong("max_storage_override", -1000L);
                    } else {
                        maxStorageLong = settings.getMaxStorageAllowed();
                    }
                    if (maxStorageLong != -1000L) {
                        requestHeader.put("max_storage", maxStorageLong);
                        paramCount++;
                    }
                    // The "register" action is sent even when every setting was skipped; the zero
                    // count only triggers a warning.
                    requestHeader.put("action", "register");
                    if (paramCount == 0 && CommonUtil.Log.iLogLevel > 0) {
                        CommonUtil.Log.w(SettingsRequest.class.getName(),
                                "registration with no overrides will result in error");
                    }
                    break;
                case RequestType.SHOW:
                case RequestType.SYNC_FROM:
                    requestHeader.put("action", "show");
                    break;
                case RequestType.DEREGISTER:
                    requestHeader.put("action", "deregister");
                    // Each of the five setting names is sent as true, independent of the bundle
                    // and of local values, to ask for removal of every override.
                    requestHeader.put("headroom", true);
                    requestHeader.put("max_storage", true);
                    requestHeader.put("cell_data_quota", true);
                    requestHeader.put("battery_threshold", true);
                    requestHeader.put("destination_path", true);
                    break;
                default: break;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return requestHeader;
    }

    @Override
    protected boolean handleResponse(Context context, JSONObject response) {
        // Returns true for both outcomes, and failures are passed to logResult only.
        boolean didFail = !isSuccess(response);
        if (didFail) {
            logResult(response, true);
        }
        return true;
    }
}
