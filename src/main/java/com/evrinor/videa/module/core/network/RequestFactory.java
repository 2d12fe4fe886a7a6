/*
 * Builds Volley requests for raw bytes, XML, JSON objects and CMS asset lists. Each is an
 * anonymous subclass whose getHeaders returns the caller's headers when present. The bytes, XML
 * and asset requests wrap the caller's listener so that a null result goes to the error listener
 * instead. Asset requests first let the CMS source's sync handler authorize the URL and headers,
 * then check that the source parses JSON before building. Requests are only created here and still
 * have to be queued, for example through RequestQueueHolder.enqueue.
 */
package com.evrinor.videa.module.core.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.sources.AuthSyncHandler;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class provides factory access to remote requests that require similar functionality.
 */
public final class RequestFactory {
    private final static String logTag = Logger.getTag(RequestQueueHolder.class);

    /**
     * GET request for the raw body. Null headers keep whatever the base Request returns from
     * getHeaders.
     */
    public static Request<BytesRequest.BytesResponse> createBytesRequest(@NonNull final String url,
                                                                         @Nullable final Map<String, String> headers,
                                                                         @Nullable final Response.Listener<BytesRequest.BytesResponse> listener,
                                                                         @Nullable final Response.ErrorListener errorListener) {
        // The wrapper turns a null BytesResponse into a "Response was null" error, while a null
        // listener simply drops a good response.
        Request<BytesRequest.BytesResponse> request = new BytesRequest(Request.Method.GET, url, new Response.Listener<BytesRequest.BytesResponse>() {
            @Override
            public void onResponse(BytesRequest.BytesResponse response) {
                if (response != null) {
                    if (listener != null) listener.onResponse(response);
                } else {
                    if (errorListener != null) errorListener.onErrorResponse(
                            new VolleyError("Response was null"));
                }
            }
        }, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers != null ? headers :
                        super.getHeaders();
            }
        };

        return request;
    }
    
    /**
     * GET request that delivers an XmlPullParser. A null response goes to errorListener as an
     * error. Non-null headers take the place of the inherited getHeaders value.
     */
    public static Request<XmlPullParser> createXmlRequest(@NonNull final String url,
                                                          @Nullable final Map<String, String> headers,
                                                          @Nullable final Response.Listener<XmlPullParser> listener,
                                                          @Nullable final Response.ErrorListener errorListener) {
        // Uses the same null-to-error wrapper as the bytes request; the body is parsed in
        // XmlRequest.
        Request<XmlPullParser> request = new XmlRequest(Request.Method.GET, url, new Response.Listener<XmlPullParser>() {
            @Override
            public void onResponse(XmlPullParser response) {
                if (response != null) {
                    if (listener != null) listener.onResponse(response);
                } else {
                    if (errorListener != null) errorListener.onErrorResponse(
                            new VolleyError("Response was null"));
                }
            }
        }, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers != null ? headers :
                        super.getHeaders();
            }
        };

        return request;
    }

    /**
     * GET request with no body whose reply must be a JSON object. The caller's listener is passed
     * straight to JsonRequest, so unlike the other factories there is no null-response check.
     */
    public static Request<JsonObject> createJsonRequest(@NonNull final String url,
                                                        @Nullable final Map<String, String> headers,
                                                        @Nullable final Response.Listener<JsonObject> listener,
                                                        @Nullable final Response.ErrorListener errorListener) {
        Request<JsonObject> request = new JsonRequest<JsonObject>(Request.Method.GET, url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers != null ? headers : super.getHeaders();
            }

            @Override
            protected Response<JsonObject> parseNetworkResponse(NetworkResponse response) {
                Response i;

                try {
                    // The charset comes from Content-Type and falls back to UTF-8. A body that is
                    // not a JSON object makes getAsJsonObject throw, which lands in the catch.
                    i = Response.success(
                            (new JsonParser()).parse(new InputStreamReader(new ByteArrayInputStream(response.data), HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
                                    .getAsJsonObject(),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {

                    Logger.error(logTag, "Failed to generate JsonObject from json request", e);
                    // This error wraps the NetworkResponse, so listeners see its status and data;
                    // the parse exception itself is only logged.
                    i = Response.error(new VolleyError(response));
                }

                return i;
            }
        };

        return request;
    }

    /**
     * When the source has a sync handler, the URL it returns and its auth headers replace the
     * given ones. Null headers become an empty map, so the checked builder never receives null.
     */
    public static Request<List<CMSAsset>> createAssetsRequest(@NonNull final String url,
                                                              @NonNull final String elementKey,
                                                              @NonNull final AbstractCmsSource cmsSource,
                                                              @Nullable final Response.Listener<List<CMSAsset>> listener,
                                                              @Nullable final Response.ErrorListener errorListener) {
        String authorizedUrl = url;
        Map<String, String> headers = null;
        final AuthSyncHandler syncHandler = cmsSource.getSyncHandler();
        if (syncHandler != null) {
            authorizedUrl = syncHandler.authorizeUrl(url);
            headers = syncHandler.getAuthHeaders();
        }

        return createAssetsRequestChecked(authorizedUrl, elementKey, headers == null ? Collections.<String, String>emptyMap() : headers, cmsSource, listener, errorListener);
    }

    private static Request<List<CMSAsset>> createAssetsRequestChecked(
            @NonNull final String url, final @NonNull String elementKey, @NonNull final Map<String, String> headers,
            @NonNull final AbstractCmsSource cmsSource,
            @Nullable final Response.Listener<List<CMSAsset>> listener,
            @Nullable final Response.ErrorListener errorListener) {
        // Both classes come from the raw AbstractCmsSource, hence the unchecked suppressions. The
        // item class is read only for the error message.
        @SuppressWarnings("unchecked") final Class<? extends JsonElement> elementClass = cmsSource.getItemSetClass();
        @SuppressWarnings("unchecked") final Class<? extends Object> pTypeClass = cmsSource.getItemClass();
        // Compared by identity, so a source whose item set class is a JsonElement subclass such as
        // JsonObject is rejected as well.
        final boolean isJsonParser = elementClass == JsonElement.class;
        // Only JSON based CMS sources can be requested
        if (!isJsonParser) {
            // Thrown while building, before any network call, and names both classes by their
            // simple names.
            throw new RuntimeException("Could not determine how to generate request for CMS provider with generic types "
                    + "<" + elementClass.getSimpleName()
                    + ", " + pTypeClass.getSimpleName() + ">");
        } else {
            return buildAssetsRequest(url, elementKey, headers, cmsSource, listener, errorListener);
        }
    }

    /**
     * Reached only through createAssetsRequestChecked after the JSON check, which lets the raw
     * source be passed as AbstractCmsSource<JsonElement, ?>.
     */
    private static Request<List<CMSAsset>> buildAssetsRequest(@NonNull final String url,
                                                              @NonNull final String elementKey,
                                                              @NonNull final Map<String, String> headers,
                                                              @NonNull final AbstractCmsSource<JsonElement,?> cmsSource,
                                                              @Nullable final Response.Listener<List<CMSAsset>> listener,
                                                              @Nullable final Response.ErrorListener errorListener) {
        Request<List<CMSAsset>> request = new JsonRequest<List<CMSAsset>>(Request.Method.GET, url, null, new Response.Listener<List<CMSAsset>>() {
            @Override
            public void onResponse(List<CMSAsset> response) {
                if (response != null) {
                    if (listener != null) listener.onResponse(response);
                } else {
                    if (errorListener != null) errorListener.onErrorResponse(
                            new VolleyError("Response was null"));
                }
            }
        }, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // headers is never null on this path, so the map from createAssetsRequest, even
                // when empty, always replaces the inherited headers.
                return headers != null ? headers :
                        super.getHeaders();
            }
            
            @Override
            protected Response<List<CMSAsset>> parseNetworkResponse(NetworkResponse response) {
                Response i;
                
                try {
                    // The whole body is parsed as JSON and handed, together with elementKey, to
                    // the source's parser, whose list is delivered to the listener. Any exception
                    // from parsing or conversion becomes a VolleyError that wraps it.
                    i = Response.success(
                            cmsSource.getParser()
                                    .parseItems((new JsonParser()).parse(new InputStreamReader(new ByteArrayInputStream(response.data), HttpHeaderParser.parseCharset(response.headers, "UTF-8"))), elementKey),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    
                    Logger.error(logTag, "Failed to generate assets from json request", e);
                    i = Response.error(new VolleyError(e));
                }
                
                return i;
            }
        };
        return request;
    }

}
