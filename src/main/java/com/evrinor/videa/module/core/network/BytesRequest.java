package com.evrinor.videa.module.core.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evrinor.support.Logger;

/**
 * Request that delivers the raw bytes of the response body.
 */
public class BytesRequest extends Request<BytesRequest.BytesResponse> {
    private final static String logTag = Logger.getTag(BytesRequest.class);

    /**
     * This is a non-static inner class, so each instance holds a reference to the BytesRequest
     * that created it.
     */
    public class BytesResponse {
        private final byte[] data;

        public BytesResponse(byte[] bytes) {
            // Keeps the array it is given without copying it.
            this.data = bytes;
        }

        public final byte[] getData() {
            return this.data;
        }
    }

    private final Response.Listener<BytesResponse> listener;

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Request.Method} to use
     * @param url           URL to fetch the bytes at
     * @param listener      Listener to receive the bytes response
     * @param errorListener Error listener, or null to ignore errors
     */
    public BytesRequest(int method, String url, Response.Listener<BytesResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(BytesResponse response) {
        // With no listener, a successful response is dropped.
        if (listener != null) listener.onResponse(response);
    }

    @Override
    protected Response<BytesResponse> parseNetworkResponse(NetworkResponse response) {
        Response result;
        try {
            result = Response.success(
                    new BytesResponse(response.data),
                    HttpHeaderParser.parseCacheHeaders(response)
            );
        } catch (Exception ex) {
            Logger.error(logTag, "Failed to read bytes from request", ex);
            // On failure the error wraps the raw response, not the exception; the cause appears
            // only in the log.
            result = Response.error(new VolleyError(response));
        }

        return result;
    }
}
