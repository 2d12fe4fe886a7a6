/*
 * Posts the device's form factor, OS and app id as JSON to a license endpoint and turns the JSON
 * reply into a VideaLicense. newInstance builds the body and wraps the caller's listener: the
 * request delivers a JsonObject, and the wrapper parses it into a VideaLicense or sends null
 * replies and unrecognised results to the error listener. VideaLicense holds a single result code
 * that can be parcelled, or stored in preferences and read back.
 */
package com.evrinor.videa.module.core.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.evrinor.support.AndroidUtils;
import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.helpers.Prefs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * Network request for verifying the module's license.
 */
public final class LicenseRequest extends JsonRequest<JsonObject> {
    private static final String logTag = Logger.getTag(LicenseRequest.class);

    /**
     * Checked exception that the VideaLicense parser and the response wrapper use to report an
     * unusable license reply.
     */
    public static final class VideaLicenseException extends Exception {
        public VideaLicenseException() {
            super();
        }

        public VideaLicenseException(String detailMessage) {
            super(detailMessage);
        }

        public VideaLicenseException(Throwable throwable) {
            super(throwable);
        }
    }

    public static final class VideaLicense implements Parcelable {
        /**
         * Shared valid license with code 1; store skips this exact instance.
         */
        public static final VideaLicense VALID = new VideaLicense(1);

        /**
         * 1 for valid, 2 for expired and 0 for invalid, as set by the JSON constructor.
         */
        private final int resultCode;

        /**
         * Matches "result" case-insensitively, so "Expired" gives code 2. A missing or non-string
         * "result" raises a runtime exception that is wrapped below. An unknown value throws
         * VideaLicenseException directly, and because it is checked the catch does not intercept
         * it.
         */
        private VideaLicense(JsonObject aJsonObject) throws VideaLicenseException {
            try {
                String result = aJsonObject.get("result").getAsString();
                switch (result.toLowerCase()) {
                    case "valid":
                        this.resultCode = 1;
                        break;
                    case "expired":
                        this.resultCode = 2;
                        break;
                    case "invalid":
                        this.resultCode = 0;
                        break;
                    default:
                        this.resultCode = 0;
                        throw new VideaLicenseException("Unable to recognize the license result: " +
                                "\"" + result + "\".");
                }
            } catch (RuntimeException e) {
                throw new VideaLicenseException(e);
            }
        }

        private VideaLicense(int aResultCode) {
            super();
            this.resultCode = aResultCode;
        }

        /**
         * Restores only the int that writeToParcel wrote.
         */
        protected VideaLicense(Parcel in) {
            this(in.readInt());
        }

        public final int getResultCode() {
            return this.resultCode;
        }

        /**
         * Codes other than 0, 1 and 2, which a parcel or stored value could carry, yield null, and
         * toString then shows "Result: null".
         */
        public final String getResultLabel() {
            switch (getResultCode()) {
                case 1:
                    return Utils.capitalizeWords("valid");
                case 2:
                    return Utils.capitalizeWords("expired");
                case 0:
                    return Utils.capitalizeWords("invalid");
                default:
                    return null;
            }
        }

        @Override
        public final String toString() {
            return "Result: "   + getResultLabel();
        }

        @Override
        public final int describeContents() {
            return this.getResultCode();
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.resultCode);
        }

        public static final Creator<VideaLicense> CREATOR = new Creator<VideaLicense>() {
            @Override
            public VideaLicense createFromParcel(Parcel in) {
                return new VideaLicense(in);
            }

            @Override
            public VideaLicense[] newArray(int size) {
                return new VideaLicense[size];
            }
        };
        
        /**
         * Returns null when nothing was stored, using -1 as the absent marker; no parsed license
         * uses that code.
         */
        public static VideaLicense loadStored(@NonNull final Context context) {
            final int result;
            result = Prefs.getInt(context, VideaLicense.KEY_STORED_VIDEA_LICENSE, -1);
            return result == -1 ? null : new VideaLicense(result);
        }

        /**
         * Compares by identity: the shared VALID object is not written, but a parsed license with
         * code 1 is.
         */
        public void store(@NonNull final Context context) {
            if (this != VALID)
                VideaLicense.saveStored(context, this);
        }

        public static void saveStored(@NonNull final Context context, @NonNull final VideaLicense license) {
            Prefs.putInt(context, KEY_STORED_VIDEA_LICENSE, license.getResultCode());
        }

        private static final String KEY_STORED_VIDEA_LICENSE = "VideaLicense.KEY_STORED_VIDEA_LICENSE";
    }
    
    /**
     * Creates a license request that reports this device's form factor, OS and app id.
     */
    @SuppressLint("SwitchIntDef")
    public static LicenseRequest newInstance(@NonNull final Context context, @Nullable final Response.Listener<VideaLicense> listener,
                                             @Nullable final Response.ErrorListener errorListener) {

        // Device form 1 maps to "tablet", 2 to "tv", and every other value keeps the "phone"
        // default.
        String formFactor = "phone";
        switch(DeviceFormHelper.getDeviceForm()) {
            case 1:
                formFactor = "tablet";
                break;
            case 2:
                formFactor = "tv";
                break;
        }
        
        // Sent as the POST body, for example {"form_factor":"tv","os":"android","app_id":...}.
        // Amazon devices report "amazonfire" as the OS.
        JsonObject postData = new JsonObject();
        postData.addProperty("form_factor", formFactor);
        postData.addProperty("os", AndroidUtils.isAmazonDevice(context) ? "amazonfire" : "android");
        postData.addProperty("app_id", CoreConfig.APP_ID);
        
        LicenseRequest request = new LicenseRequest(postData.toString(),
                // Creates the listener for the LicenseRequest, converting a JsonObject response to a VideaLicense object
                new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // A reply that fails license parsing reaches only the error listener, and if that
                // listener is null the failure goes nowhere. A null listener likewise drops a good
                // license.
                try {
                    if (response != null) {
                        if (listener != null)
                            listener.onResponse(new VideaLicense(response));
                    } else throw new VideaLicenseException("Null response from server");
                } catch (VideaLicenseException e) {
                    if (errorListener != null)
                        errorListener.onErrorResponse(new VolleyError(e));
                }
            }
        }, errorListener);
        
        return request;
    }
    
    /**
     * The wrapping listener built in newInstance; deliverResponse hands every parsed reply to it.
     */
    private final Response.Listener<JsonObject> listener;
    
    private LicenseRequest(
            String params,
            Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST,
                "https://license-gateway.example/prod/getLicense",
                params, listener, errorListener
        );

        this.listener = listener;
    }
    
    @Override
    protected final void deliverResponse(JsonObject response) {
        if (listener != null) listener.onResponse(response);
    }
    
    /**
     * Decodes the body with the charset from the Content-Type header, which Volley's parseCharset
     * defaults to ISO-8859-1 when none is given. A body that is not a JSON object, or any other
     * parsing error, becomes a VolleyError wrapping the exception.
     */
    @Override
    protected final Response<JsonObject> parseNetworkResponse(NetworkResponse response) {
        Response i;
        
        try {
            i = Response.success(
                    (new JsonParser()).parse(new InputStreamReader(new ByteArrayInputStream(response.data), HttpHeaderParser.parseCharset(response.headers)))
                            .getAsJsonObject(),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Exception Can throw a NullPointerException
            Logger.error(logTag, "Failed to generate JsonObject from json request", e);
            i = Response.error(new VolleyError(e));
        }
        
        return i;
    }
}
