package com.evrinor.videa.module.core.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evrinor.support.Logger;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Request that delivers the response body through a namespace aware {@link XmlPullParser}.
 */
public class XmlRequest extends Request<XmlPullParser> {
    private final static String logTag = Logger.getTag(XmlRequest.class);

    private final Response.Listener<XmlPullParser> listener;

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Request.Method} to use
     * @param url           URL to fetch the XML at
     * @param listener      Listener to receive the parser response
     * @param errorListener Error listener, or null to ignore errors
     */
    public XmlRequest(int method, String url, Response.Listener<XmlPullParser> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(XmlPullParser response) {
        // With no listener, the parsed response is dropped.
        if (listener != null) listener.onResponse(response);
    }

    @Override
    protected Response<XmlPullParser> parseNetworkResponse(NetworkResponse response) {
        Response result;
        try {
            // A new namespace-aware factory is made for each response. The parser is returned
            // before its first event, so the listener drives next() itself.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlParser = factory.newPullParser();
            // The body is passed as bytes with the charset from the response headers, if any.
            // Without one, the parser detects the encoding, including from the XML declaration.
            xmlParser.setInput(new ByteArrayInputStream(response.data),
                    HttpHeaderParser.parseCharset(response.headers, null));
            result = Response.success(
                    xmlParser,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {

            Logger.error(logTag, "Failed to generate Assets from json request", e);
            // The error wraps the response, not the exception; the cause shows only in the log.
            result = Response.error(new VolleyError(response));
        }

        return result;
    }
}
