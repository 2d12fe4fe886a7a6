/*
 * Builds, signs and sends backplane POST requests for one package, and turns the replies into JSON
 * that is logged, cached or broadcast. A subclass supplies the path, method name, requestFlags and
 * handleResponse. executeToJson calls execute, which builds the URL from the cached base URL,
 * assembles a JSON body whose sections are chosen by requestFlags, signs it with the cached
 * private key and posts it. The reply goes to processResponse, as does a synthesized JSON error
 * when there is no reply, a non-200 status or an exception. processResponse lets the subclass
 * handle it first; otherwise it logs it and broadcasts a package-prefixed failure action.
 * BackplaneSettings supplies the URL and keys, and caches the device id and nickname shared by
 * these steps.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.subscriptions.GcmManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.DeviceUidUtils;
import com.briridor.virtuososdk.utility.CommonUtil.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one package name; its settings and assets objects are created once in
 * the constructor and read on every header build and send.
 */
public abstract class Request {

    static final protected String TAG = Request.class.getName();

    /**
     * Extra string key name for passing an extra header bundle to the backplane requests
     */
    public static final String EXTRA_HTTP_HEADER_BUNDLE = "extra_http_header_bundle";

    /**
     * Default protocol_version written into the request header when the caller bundle does not
     * supply one.
     */
    public static final String PROTOCOL_VERSION = "0.4";

    /**
     * Offline flag to stop backplane requests firing across the network
     */
    protected Boolean offline = false;

    /**
     * flags used to indicate what header elements are required for the backplane http payload
     * set the relevant flags for your request in your implementation of the extension
     */
    protected int requestFlags;
    /** request element */
    protected int requestHeaderFlag = 1;
    /** nick name */
    protected int nickNameFlag = 2;
    /** download setting */
    protected int downloadSettingsFlag = 4;
    /** current assets */
    protected int currentAssetsFlag = 8;
    /** push registration */
    protected int pushRegistrationFlag = 16;

    /** package name associated with the request */
    protected String packageName;
    /** action prefix for this client */
    final String actionPrefix;


    /**
     * Per-package backplane settings: source of the base URL, keys and user and device ids, and
     * the cache that header building writes the device id and nickname back into.
     */
    BackplaneSettings settings;
    /**
     * Supplies the current asset list for the current_assets section of the body.
     */
    Assets assets;

    /**
     * The action prefix is the package name plus a dot, so package p gives prefix "p.", which
     * broadcastAction prepends to outgoing actions.
     */
    protected Request(Context context, String pckg)
    {
        packageName = pckg;
        actionPrefix = packageName + ".";
        settings = new BackplaneSettings(context, packageName);
        assets = new Assets(context, packageName);
    }


    /**
     * Final URL segment; buildUrl strips one leading slash from it.
     */
    protected abstract String getMethodName();
    /**
     * Middle URL segment placed between the base URL and the method name; it may be null or empty.
     */
    protected abstract String getPath();

    /**
     * Joins base URL, path and method name with one slash between each. For base "x/api", path
     * "/v1" and method "/reg" the steps give "x/api/", then "v1/", then "x/api/v1/reg". Returns
     * null when no base URL is cached or it renders empty, which execute treats as not yet
     * registered.
     */
    protected String buildUrl(Context c) {
        URL baseUrl = settings.getURL();
        if (baseUrl == null)
            return null;
        String base = baseUrl.toString();
        if (TextUtils.isEmpty(base))
            return null;
        if (!base.endsWith("/")) {
            base += "/";
        }
        // ensure the path is not null
        String path = getPath();
        // A null path is treated as empty, so with no path the method name follows the base URL
        // directly.
        if (path == null)
            path = "";

        // remove leading '/' from path
        if (path.startsWith("/"))
            path = path.replaceFirst("/", "");
        // add '/' to end of path if not ending with a '/'
        if (path != null && path.length() > 0 && !path.endsWith("/"))
            path += "/";
        // concat base url + request path
        String url = base + path;
        // Only the first slash is removed, so a method "//reg" still begins with "/reg" after this
        // step.
        String methodName = getMethodName();
        // remove leading '/' from name (method)
        if (methodName != null && methodName.startsWith("/"))
            methodName = methodName.replaceFirst("/", "");
        // assemble url
        url = url + methodName;
        // ok got our url now
        return url;

    }

    /**
     * Build the backplane header with the supplied device details
     * in the event the caller has not supplied them
     * @param c the context
     * @param requestDetails bundle of values supplied by the caller
     * @return the backplane header
     */
    public JSONObject getHeader(Context c, Bundle requestDetails)
    {
        JSONObject header = new JSONObject();


        // Each section is added only when its bit is set in requestFlags, tested by masking. For
        // example, requestFlags 3 (1|2) yields request_header and nick_name only, and 12 (4|8)
        // yields download_settings and current_assets. A JSONException in one section is printed
        // and that section skipped, so the other sections are still built.
        if ((requestFlags & requestHeaderFlag) == requestHeaderFlag){
            try {
                header.put(BackplaneHeader.REQUEST_HEADER,getRequestHeader(c, requestDetails));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if ((requestFlags & nickNameFlag) == nickNameFlag){
            try {
                String nickname;
                // The nickname comes from the caller bundle, else the cached nickname, else the
                // cached device id, else the device uid. requestDetails is dereferenced here, so
                // it must not be null when this bit is set.
                if (requestDetails.containsKey(BackplaneHeader.NICK_NAME))
                 nickname = requestDetails.getString(BackplaneHeader.NICK_NAME);
                else
                {
                    // Check for cached nickname
                    nickname = settings.getDeviceNickname();
                    // When no nickname is cached, the fallback chosen below is written back as the
                    // nickname, so later requests find it directly.
                    if (TextUtils.isEmpty(nickname)) {
                        // Check for cached device id
                        nickname = settings.getDeviceId();
                        if (TextUtils.isEmpty(nickname)) {
                            // Fall back to the device uid
                            nickname = DeviceUidUtils.getOrSetUid(c);
                            // The uid is also stored as the device id; the single save call in the
                            // next statement comes after both setters.
                            settings.setDeviceId(nickname);
                        }
                        // Cache the nickname
                        settings.setDeviceNickname(nickname).save();
                    }
                }
                header.put(BackplaneHeader.NICK_NAME, nickname);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if ((requestFlags & downloadSettingsFlag) == downloadSettingsFlag){
            try {
                JSONObject downloadSettings = new JSONObject();

                // Each device list is optional: a missing list leaves its key out, but
                // download_settings is still added, possibly as an empty object.
                List<String> devicesEnabledList = requestDetails.getStringArrayList(BackplaneHeader.DownloadSettings.DEVICES_ENABLED);
                if(devicesEnabledList != null) {
                    JSONArray jsonArray = new JSONArray();
                    for (String s : devicesEnabledList) {
                        jsonArray.put(s);
                    }
                    downloadSettings.put(BackplaneHeader.DownloadSettings.DEVICES_ENABLED, jsonArray);
                }

                List<String> devicesDisabledList = requestDetails.getStringArrayList(BackplaneHeader.DownloadSettings.DEVICES_DISABLED);
                if(devicesDisabledList != null) {
                    JSONArray jsonArray = new JSONArray();
                    for (String s : devicesDisabledList) {
                        jsonArray.put(s);
                    }
                    downloadSettings.put(BackplaneHeader.DownloadSettings.DEVICES_DISABLED, jsonArray);
                }
                header.put(BackplaneHeader.DOWNLOAD_SETTINGS, downloadSettings);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        if ((requestFlags & currentAssetsFlag) == currentAssetsFlag){
            try {
                JSONArray currentAssets = new JSONArray();
                // pass current assets
                for (String s : assets.getCurrentAssets()) {
                    currentAssets.put(s);
                }
                // Asset ids go out as a JSON array of strings; an empty asset list gives an empty
                // array rather than a missing key.
                header.put("current_assets", currentAssets);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if ((requestFlags & pushRegistrationFlag) == pushRegistrationFlag){
            try {
                JSONObject pushRegistration = new JSONObject();
                GcmManager manager = GcmManager.getInstance();

                // When no token is cached, a registration is started below, but gcmToken is not
                // read again. This request therefore carries no push_registration section, and
                // each later request repeats the attempt until a token is returned.
                String gcmToken =  manager.getRegistrationId(c, packageName);
                if (TextUtils.isEmpty(gcmToken))
                {
                    String senderId = manager.getSenderId(c, packageName);
                    try
                    {
                        // check for services so register request goes through if available
                        int resultCode = manager.checkGooglePlayServices(null, c, packageName, senderId);
                        // 0 means the services are available
                        if (resultCode == 0)
                        {
                            // Registration is started only when the Play services check returns 0.
                            // A ServiceException from either call is printed, and the header is
                            // built without the token.
                            manager.register(c, packageName, senderId, null);
                        }
                    } catch (ServiceException e) {
                        e.printStackTrace();
                    }
                }


                if (TextUtils.isEmpty(gcmToken)) {
                    // Cannot supply gcm_token in request: Attempting to acquire on each request
                    if (Log.iLogLevel > 0) {
                        Log.w(TAG, "cannot supply GCM token to backplane request: Attempting to acquire on each request");
                    }
                }
                else {
                    // The section is sent only with a non-empty token, as service "gcm" plus the
                    // token.
                    pushRegistration.put("service", "gcm");
                    pushRegistration.put("token", gcmToken);
                    header.put("push_registration", pushRegistration);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        return header;
    }

    /**
     * Build the general request header for the backplane requests
     * This set of parameters is built into all backplane requests.
     * @param c the context
     * @param requestDetails bundle of values supplied by the caller
     * @return the request header
     */
    public JSONObject getRequestHeader(Context c, Bundle requestDetails)
    {
        // Every field below prefers the caller's bundle value whenever its key is present and
        // otherwise falls back to cached settings or device values. A JSONException stops filling,
        // and the fields added so far are returned.
        JSONObject requestHeader = new JSONObject();

        try {

            // populate request header with any passed in details or with cached or built
            if (requestDetails.containsKey(BackplaneHeader.RequestHeader.TIMESTAMP))
                requestHeader.put(BackplaneHeader.RequestHeader.TIMESTAMP, requestDetails.get(BackplaneHeader.RequestHeader.TIMESTAMP));
            else {
                // The default timestamp is Unix time in whole seconds; for example, 12,345 ms
                // since the epoch becomes 12.
                requestHeader.put(BackplaneHeader.RequestHeader.TIMESTAMP, System.currentTimeMillis() / 1000L);
            }


            if (requestDetails.containsKey(BackplaneHeader.RequestHeader.DEVICE_ID)) {
                requestHeader.put(BackplaneHeader.RequestHeader.DEVICE_ID, requestDetails.get(BackplaneHeader.RequestHeader.DEVICE_ID));
            }
            else {
                // Check for cached deviceId
                String deviceId = settings.getDeviceId();
                // An empty cached device id is replaced by the device uid and saved, so later
                // headers and the nickname fallback in getHeader reuse the same id.
                if (TextUtils.isEmpty(deviceId)) {
                    // Fall back to the device uid
                    deviceId = DeviceUidUtils.getOrSetUid(c);
                    // Cache the device id
                    settings.setDeviceId(deviceId).save();
                }
                requestHeader.put(BackplaneHeader.RequestHeader.DEVICE_ID, deviceId);
            }

            // User id and external device id fall back to the cached settings values with no
            // emptiness check.
            if (requestDetails.containsKey(BackplaneHeader.RequestHeader.USER_ID))
                requestHeader.put(BackplaneHeader.RequestHeader.USER_ID, requestDetails.get(BackplaneHeader.RequestHeader.USER_ID));
            else
                requestHeader.put(BackplaneHeader.RequestHeader.USER_ID, settings.getUserId());

            if (requestDetails.containsKey(BackplaneHeader.RequestHeader.EXTERNAL_DEVICE_ID))
                requestHeader.put(BackplaneHeader.RequestHeader.EXTERNAL_DEVICE_ID, requestDetails.get(BackplaneHeader.RequestHeader.EXTERNAL_DEVICE_ID));
            else
                requestHeader.put(BackplaneHeader.RequestHeader.EXTERNAL_DEVICE_ID, settings.getExternalDeviceId());

            if (requestDetails.containsKey(BackplaneHeader.RequestHeader.KEY))
                requestHeader.put(BackplaneHeader.RequestHeader.KEY, requestDetails.get(BackplaneHeader.RequestHeader.KEY));
            else
            {
                // The cached public key is sent Base64 encoded without line breaks, from its bytes
                // in the platform default charset. When no key is cached and none is supplied, the
                // key field is omitted.
                String key = settings.getPublicKey();
                if (key != null)
                {
                    String encoded = new String(key);
                    byte[] bytes = encoded.getBytes();
                    String keyData = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    requestHeader.put(BackplaneHeader.RequestHeader.KEY ,keyData );

                }
            }

            // client_version is fixed and, unlike the fields around it, cannot be overridden from
            // the bundle.
            requestHeader.put(BackplaneHeader.RequestHeader.CLIENT_VERSION, "3.12.0");

            if (requestDetails.containsKey(BackplaneHeader.RequestHeader.PROTOCOL_VERSION))
                requestHeader.put(BackplaneHeader.RequestHeader.PROTOCOL_VERSION, requestDetails.get(BackplaneHeader.RequestHeader.PROTOCOL_VERSION));
            else
                requestHeader.put(BackplaneHeader.RequestHeader.PROTOCOL_VERSION, PROTOCOL_VERSION);

            // Device model and SDK level come from android.os.Build when the bundle does not
            // supply them.
            if (requestDetails.containsKey(BackplaneHeader.RequestHeader.DEVICE_MODEL))
                requestHeader.put(BackplaneHeader.RequestHeader.DEVICE_MODEL, requestDetails.get(BackplaneHeader.RequestHeader.DEVICE_MODEL));
            else
                requestHeader.put(BackplaneHeader.RequestHeader.DEVICE_MODEL, Build.MODEL);

            if (requestDetails.containsKey(BackplaneHeader.RequestHeader.DEVICE_VERSION))
                requestHeader.put(BackplaneHeader.RequestHeader.DEVICE_VERSION, requestDetails.get(BackplaneHeader.RequestHeader.DEVICE_VERSION));
            else
                requestHeader.put(BackplaneHeader.RequestHeader.DEVICE_VERSION, Build.VERSION.SDK_INT);

            // magic_number falls back to a fixed literal when the bundle lacks it.
            if (requestDetails.containsKey(BackplaneHeader.RequestHeader.MAGIC_NUMBER))
                requestHeader.put(BackplaneHeader.RequestHeader.MAGIC_NUMBER, requestDetails.get(BackplaneHeader.RequestHeader.MAGIC_NUMBER));
            else
                requestHeader.put(BackplaneHeader.RequestHeader.MAGIC_NUMBER, "70b3ee562e77dee7");



        } catch (JSONException e) {
            e.printStackTrace();
        }



        return requestHeader;


    }

    /**
     * Builds the extra HTTP headers: User-Agent in slot 0, then one header per key of the extra
     * bundle, using each value's toString. The array is sized two more than the bundle, so one
     * trailing slot stays null, and execute skips null entries. A null bundle gives just the
     * User-Agent plus one null slot; a null value inside the bundle throws on toString.
     */
    Header[] buildHeaders(Context c, Bundle extraHeaders)
    {
        int size = extraHeaders == null ? 0 : extraHeaders.size();
        Header[] headers = null;
        if (extraHeaders != null)
            headers = new Header[size+2];
        else
            headers = new Header[2];

        int index = 0;
        headers[index++] = new BasicHeader("User-Agent", "VirtuosoBackplane client/foo/bar");
        if (extraHeaders != null) {
            Set<String> keys = extraHeaders.keySet();
            for (String key : keys) {
                headers[index++] = new BasicHeader(key, extraHeaders.get(key).toString());
            }
        }

        return headers;
    }

    /**
     * Returns null when no URL can be built, when offline is set, or when no private key is
     * cached. Any exception yields a synthesized 500 response. Otherwise it returns the server's
     * response, with a 401 body swapped for a synthesized one. requestDetails must not be null
     * because getBundle is called on it.
     */
    public HttpResponse execute(Context c, Bundle requestDetails) {
        Header[] headers = null;
        HttpResponse httpResponse = null;

        String url = buildUrl(c);

        if (url == null || url.length() == 0)
        {
            if (Log.iLogLevel > 1) {
                Log.i(TAG, "Attempted to post Backplane request, but URL is nil. Most like this means that the SDK hasn't registered with the backplane yet.");
            }
            return null;
        }

        if (Log.iLogLevel > 1) {
            Log.i(TAG, ">>>>>>> ==================================");
        }

        if (Log.iLogLevel > 1) {
            Log.i(TAG, "url: " + url);
        }

        if (Log.iLogLevel > 1) {
            Log.i(TAG, ">>>>>>> ==================================");
        }

        // The JSON body is built before the offline check, so header side effects also happen when
        // offline, such as caching a device id or starting push registration.
        JSONObject jsonHeader = getHeader(c, requestDetails);

        // build the extra headers for the request
        headers = buildHeaders(c, requestDetails.getBundle(EXTRA_HTTP_HEADER_BUNDLE));


        if (!offline)
        {
            HttpClient httpClient;

            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                // Both the socket read timeout and the connect timeout are 30 seconds (30 * 1000
                // ms).
                HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
                HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
                httpClient = new DefaultHttpClient(httpParams);

                String key = settings.getPrivateKey();
                // The host is taken from the unsigned URL. A malformed URL throws here and is
                // turned into the synthesized 500 response by the catch below.
                String host = getHost(url);
                if (!TextUtils.isEmpty(key))
                {
                    // The signature base covers the host, the URL before the sig parameter is
                    // added, and the exact JSON text later sent as the body. The body must not be
                    // rebuilt between signing and sending.
                    String baseStr = buildSignatureBase(url, jsonHeader.toString(), host);

                    if (key != null)
                    {
                        // The base string is replaced by the HMAC-SHA256 result from CommonUtil,
                        // keyed with the private key; that value becomes the sig query parameter.
                        baseStr = CommonUtil.encodeHmacSHA256( key, baseStr);
                    }


                    url += "?sig=" + baseStr;


                    HttpPost httpPost = new HttpPost(url);

                    // The Host header carries the host plus any explicit port, matching the host
                    // line inside the signature base.
                    httpPost.addHeader("Host", host);

                    if (Log.iLogLevel > 1) {
                        Log.i(TAG, ">>>>>>> ==================================");
                    }

                    if (jsonHeader != null) {

                        StringEntity entity = new StringEntity(jsonHeader.toString());
                        httpPost.setEntity(entity);
                        httpPost.setHeader("Content-Type", "application/json");

                        // The body is read back from the entity only for the info log; a
                        // StringEntity can be read more than once, so sending is unaffected.
                        String str = EntityUtils.toString(httpPost.getEntity());

                        if (Log.iLogLevel > 1) {
                            Log.i(TAG, "sending [" + url + "]: " + str);

                        }
                    }

                    if (Log.iLogLevel > 1) {
                        Log.i(TAG, ">>>>>>> ==================================");
                    }

                    // add the additional headers
                    if (headers != null) {
                        // Null slots from buildHeaders are skipped. A bundle key named Host or
                        // User-Agent adds a second header of that name rather than replacing the
                        // first.
                        for (Header header : headers) {
                            if (header != null)
                                httpPost.addHeader(header);
                        }

                        if (Log.iLogLevel > 1) {
                            Log.i(TAG, headers.toString());
                        }
                    }

                    if (Log.iLogLevel > 1) {
                        Log.i(TAG, ">>>>>>> ==================================");
                    }

                    // execute the http request
                    httpResponse = httpClient.execute(httpPost);

                    int statusCode = httpResponse.getStatusLine().getStatusCode();

                    if (statusCode != 200)
                    {
                        if (Log.iLogLevel > 0) {
                            Log.w("", "FAILURE: " + statusCode);
                        }
                        // A 401 response body is swapped for a synthesized JSON message with sdk
                        // response_code -3 and status_code 401. Other non-200 statuses keep the
                        // server's own response.
                        if (statusCode == 401)
                        {
                            StringBuilder msg = new StringBuilder();
                            msg.append("{\"response_header\":{\"response_code\":");
                            msg.append(-3);   // sdk response code
                            msg.append(",\"status_code\":401,\"response_string\":\"");
                            msg.append("failure for " + getMethodName() + " [ unauthorised. Correct Keys for signing?]");
                            msg.append("\"}}");
                            ProtocolVersion version =new ProtocolVersion("http", 1, 1);

                            StatusLine status = new BasicStatusLine(version, 401, "Unauthorised");
                            httpResponse = new BasicHttpResponse(status);
                            httpResponse.setEntity(new StringEntity(msg.toString()));
                        }
                    }

                }
                else
                {
                    // signing key is null or empty. Cannot sign the request
                    if (Log.iLogLevel > 0) {
                        Log.w(TAG, "cannot sign request: no private key supplied: Must call startup(): url " + url );
                    }
                }

            }
            catch (Exception ex) {

                // Any exception from client setup, host parsing, signing, encoding or the network
                // becomes a synthesized HTTP 500. Its JSON body carries sdk code 10000 and the
                // exception class, message and stack frames, joined with CRLF.
                ProtocolVersion version =new ProtocolVersion("http", 1, 1);
                int errorCode = 500;
                String details = "internal sdk error";

                StatusLine status = new BasicStatusLine(version, errorCode, details);
                httpResponse = new BasicHttpResponse(status);

                try
                {

                    StringBuilder builder = new StringBuilder();
                    builder.append(ex.getClass().getName());
                    builder.append("\r\n");
                    builder.append(ex.getMessage());
                    builder.append("\r\n");
                    StackTraceElement[] traces = ex.getStackTrace();
                    for (StackTraceElement e : traces)
                    {
                        builder.append(e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")");
                        builder.append("\r\n");
                    }

                    StringBuilder msg = new StringBuilder();
                    msg.append("{\"response_header\":{\"response_code\":");
                    msg.append(10000);   // sdk response code
                    msg.append(",\"status_code\":500,\"response_string\":\"");
                    msg.append("internal failure for " + getMethodName() + " details [" + builder.toString() + "]");
                    msg.append("\"}}");
                    httpResponse.setEntity(new StringEntity(msg.toString()));
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        }


        // Null here means no request was sent, either because offline is set or because no private
        // key is cached.
        return httpResponse;
    }

    /**
     * Returns the URL host with its port appended only when the port is written explicitly. A URL
     * with port 8080 gives "host:8080"; one with no port (getPort returns -1) gives just the host.
     */
    private String getHost(String url) throws MalformedURLException {

        URL u = new URL(url);
        String host = u.getHost();
        int port = u.getPort();
        if (port > -1) {
            host += ":" + port;
        }
        if (Log.iLogLevel  > 1) {
            Log.i(TAG, ">>>>>>> ================================== getHost: " + host);
        }
        return host;
    }

    /**
     * The base is the lines POST, host, url and JSON body, each ended by a newline. When a private
     * key is cached, the Base64 (no-wrap) of its bytes follows. execute then computes an HMAC over
     * this string with the same key.
     */
    private String buildSignatureBase(String url,  String jsonHeaders, String host)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("POST");
        builder.append("\n");
        builder.append(host);
        builder.append("\n");
        builder.append(url);
        builder.append("\n");
        builder.append(jsonHeaders);
        builder.append("\n");
        String key = settings.getPrivateKey();
        if (key != null)
        {
            String encoded = new String(key);
            byte[] bytes = encoded.getBytes();
            String keyData = Base64.encodeToString(bytes, Base64.NO_WRAP);
            builder.append(keyData);
        }

        return builder.toString();

    }

    /**
     * Maps every outcome of execute to JSON. A null response gives sdk code 10000 with a
     * null-response message; a status other than 200 and 401 gives code 10000 with that status. A
     * 401 gives code 1, "unauthorized", and a 200 gives the parsed body. If a 200 body cannot be
     * read or parsed, obj stays null. processResponse runs before returning in every case.
     */
    public JSONObject executeToJson(Context c, Bundle requestDetails) {
        JSONObject obj = null;
        HttpResponse resp = execute(c, requestDetails);
        int respCode =-1;

        if (resp != null)
        {
            respCode = resp.getStatusLine().getStatusCode();
            Header[] headers = resp.getAllHeaders();
            // The headers are only logged; the string dumpHeader returns is discarded.
            dumpHeader(headers);

        } else
        {
            try {
                StringBuilder msg = new StringBuilder();
                msg.append("{\"response_header\":{\"response_code\":");
                msg.append(10000);   // sdk failure code
                msg.append(",\"response_string\":\"");
                msg.append("null response for " + getMethodName());
                msg.append("\"}}");


                obj = new JSONObject(msg.toString());
                if (Log.iLogLevel > 0) {
                    Log.w(TAG, "FAILURE: null response");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (resp != null) {
            HttpEntity resEntity = resp.getEntity();

            if (respCode != 200 && respCode != 401) {
                try {

                    StringBuilder msg = new StringBuilder();
                    msg.append("{\"response_header\":{\"response_code\":");
                    msg.append(10000);   // sdk failure code
                    msg.append(",\"status_code\":");
                    msg.append(respCode);
                    msg.append(",\"response_string\":\"");
                    msg.append("unknown api failure for "+getMethodName()+"\"}}");

                    obj = new JSONObject(msg.toString());

                    // The failure body is read only to log it. obj is already set, so a read error
                    // is printed and the synthesized object is still returned.
                    String test = EntityUtils.toString(resEntity);
                    if (Log.iLogLevel > 0) {
                        Log.e(TAG, "FAILURE: " + test);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (Log.iLogLevel > 0) {
                    Log.w("", "FAILURE: " + respCode);
                }
            } else {
                try {


                    String responseString = EntityUtils.toString(resEntity);
                    // The body of a 401, including the one execute synthesized, is read and then
                    // replaced by code 1 "unauthorized". Callers therefore see response_code 1
                    // rather than -3.
                    if (respCode == 401)
                    {
                        StringBuilder msg = new StringBuilder();
                        msg.append("{\"response_header\":{\"response_code\":");
                        msg.append(1);   // unauthorized response code
                        msg.append(",\"response_string\":\"");
                        msg.append("unauthorized");
                        msg.append("\"}}");
                        responseString = msg.toString();
                    }

                    obj = new JSONObject(responseString);


                    // Only a parsed reply with a device_information object refreshes the cached
                    // download flag and nickname.
                    if (obj.has("device_information"))
                    {
                        JSONObject info = obj.getJSONObject("device_information");
                        updateDeviceInfo(c, info);
                    }


                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        // This also runs for a null obj after a parse failure; isSuccess reports that as a
        // failure.
        processResponse(c, obj);
        return obj;
    }


    /**
     * The subclass's handleResponse runs first. Only when it returns false does this method log
     * the result and, unless isSuccess holds, broadcast the package-prefixed
     * BACKPLANE_REQUEST_FAILURE action with only the package name as extra.
     */
    protected void processResponse(Context context, JSONObject obj) {
        // Check for handled errors - if the child request handles them then we don't need
        // to broadcast, assume child will handle broadcasting.
        if ( !handleResponse(context, obj)) {
            //Simple case, success is logged. Failures are broadcast.
            if (isSuccess(obj)) {
                logResult(obj, false);
            } else {
                try {
                    if (obj != null) {
                        int responseCode = getResponseCode(obj);
                        // Code 10000 marks sdk-side failures such as a null response or an unknown
                        // status. getResponseCode also returns it when the header or its code is
                        // missing.
                        if (responseCode != 10000) {
                            if (Log.iLogLevel > 0) {
                                Log.w(TAG, "backplane comms failure [" + getMethodName()  + "] " + obj.toString(1));
                            }
                        } else {
                            if (Log.iLogLevel > 0) {
                                Log.w(TAG, "onComplete: response null: " + getMethodName());
                            }
                        }
                    } else {
                        if (Log.iLogLevel > 0) {
                            Log.w(TAG, "backplane comms failure [" + getMethodName() + "] obj is null");
                        }
                    }
                } catch (JSONException ex) {
                    if (Log.iLogLevel > 0) {
                        Log.e(TAG, "json issue in request response", ex);
                    }
                }
                logResult(obj, false);
                broadcastAction(context, "virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE", null);
            }
        }
    }

    /**
     * Prefixes the action with the package name and a dot unless it already starts with that
     * prefix; for example, action a for package p is sent as p.a. An empty action is sent
     * unchanged. The package name is always put into the extras under the client.pckg key, so a
     * passed bundle is modified in place.
     */
    protected void broadcastAction(Context context, String action, Bundle extras) {
        String broadcastAction = action;
        if (!TextUtils.isEmpty(broadcastAction) && !action.startsWith(actionPrefix)) {
            broadcastAction = actionPrefix + action;
        }
        Intent intent = new Intent(broadcastAction);
        if (extras == null)
            extras = new Bundle();
        extras.putString("com.briridor.virtuososdk.client.pckg", packageName);
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    /**
     * Success means a response_header whose response_code is 0 or absent, so codes such as -3, 1
     * or 10000 all give false. A null object or a missing header throws inside the try and also
     * yields false.
     */
    public static boolean isSuccess(JSONObject obj) {
        boolean success = false;
        try {
            JSONObject header = obj.getJSONObject("response_header");
            // a missing response code counts as success
            if (!header.has("response_code") || header.getInt("response_code") == 0) {
                success = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns the header's response_string, or an empty string when the object, its header or the
     * string is missing.
     */
    public static String getResponseString(JSONObject obj) {
        String failString = "";
        try {
            JSONObject header = obj.getJSONObject("response_header");
            failString = header.getString("response_string");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return failString;
    }

    // Abstract methods

    /**
     * Virtual method to allow requests to implement their own handling of the response
     * @param c the context
     * @param response the json response
     * @return true to indicate completion handled, base class then does no more processing
     */
    abstract protected boolean handleResponse(Context c, JSONObject response);

    /**
     * Defaults to 10000 when obj is null, has no response_header, or has a response_code that is
     * missing or not numeric. For example, a header {response_code: 1} gives 1.
     */
    protected int getResponseCode(JSONObject obj) {
        int code = 10000;
        if (obj != null) {
            JSONObject header = obj.optJSONObject("response_header");
            if (header != null) {
                try {
                    code = header.getInt("response_code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return code;
    }

    /**
     * Builds one line per header between dashed separators and logs the result at info level
     * (above 1). headers must not be null.
     */
    public static String dumpHeader(Header[] headers)
    {
        StringBuilder builder = new StringBuilder("Headers:");
        builder.append("------------\n");
        for (Header h : headers)
        {
            builder.append(h.toString());
            builder.append("\n");
        }
        builder.append("------------\n");

        String hdrs = builder.toString();
        if (Log.iLogLevel  > 1) {
            Log.i(TAG, hdrs);
        }
        return hdrs;
    }

    /**
     * Update the cached download setting and nickname from the device information
     * @param c the context
     * @param obj device information json data
     */
    protected void updateDeviceInfo(Context c, JSONObject obj) {
        if (obj == null) {
            if (Log.iLogLevel > 0) {
                Log.w(TAG, "device info null");
            }
        } else {
            // Cached values change only when the reply names a device_id equal, ignoring case, to
            // the cached one. A missing download_enabled is stored as false, and a missing
            // nick_name as an empty string.
            if (obj.has("device_id")) {
                //check current device id agrees with that which we have set internally.
                if (!obj.has("device_id") || obj.optString("device_id").equalsIgnoreCase(settings.getDeviceId())) {
                    settings.setDownloadEnabled(obj.optBoolean(Keys.DOWNLOAD_ENABLED,false))
                            .setDeviceNickname(obj.optString("nick_name"))
                            .save();
                }
            }
        }
    }

    /**
     * Simple condensed logging of the request result
     * @param obj the response
     * @param handled true to log the handled error and the response at debug level,
     *                otherwise the request is logged as failed.
     */
    protected void logResult(JSONObject obj, boolean handled) {
        // Handled results are logged at debug level (above 2) with the full response. Other
        // results are logged as a warning (above 0) with the code and response string.
        if (handled) {
            if (Log.iLogLevel > 2) {
                Log.d(TAG, "Request handled error for [" + getMethodName() + "] code:" +
                        getResponseCode(obj) +
                        " " +
                        getResponseString(obj));
            }
            try {
                if (Log.iLogLevel > 2) {
                    Log.d(TAG, "backplane Response: " + obj.toString(1));
                }
            } catch (JSONException ex) {
                if (Log.iLogLevel > 0) {
                    Log.e(TAG, "json issue in request response", ex);
                }
            }
        } else {
            if (Log.iLogLevel > 0) {
                Log.w(TAG, "Request FAILED for [" + getMethodName() + "] code:" +
                        getResponseCode(obj) +
                        " " +
                        getResponseString(obj));
            }
        }
    }


    /**
     * Class defining the common header elements used by the backplane web service
     */
    public class BackplaneHeader {

        /** header elements */
        public static final String REQUEST_HEADER = "request_header";
        /**
         * Keys of the top-level sections of the body built by getHeader; the current_assets and
         * push_registration keys are written there as literals.
         */
        public static final String NICK_NAME = "nick_name";
        public static final String DOWNLOAD_SETTINGS = "download_settings";

        /** request header elements */
        public class RequestHeader {
            /**
             * getRequestHeader reads bundle overrides under these same names for every field it
             * writes except client_version.
             */
            public static final String TIMESTAMP = "timestamp";
            public static final String DEVICE_ID = "device_id";
            public static final String USER_ID = "user_id";
            public static final String EXTERNAL_DEVICE_ID = "external_device_id";
            public static final String KEY = "key";
            public static final String GROUP_ID = "group_id";
            public static final String CLIENT_VERSION = "client_version";
            public static final String PROTOCOL_VERSION = "protocol_version";
            public static final String DEVICE_MODEL = "device_model";
            public static final String MAGIC_NUMBER = "magic_number";
            public static final String DEVICE_VERSION = "device_version";
        }

        /**
         * Bundle keys for the string lists read into download_settings; the same names are used
         * inside the JSON.
         */
        public class DownloadSettings {
            public static final String DEVICES_ENABLED = "devices_enabled";
            public static final String DEVICES_DISABLED = "devices_disabled";
        }
    }

    /*
    * Keys used in backplane responses
    */
    public class Keys {
        /**
         * download_enabled is read from device_information in updateDeviceInfo and defaults to
         * false when absent.
         */
        public static final String REMOTE_WIPE = "remote_wipe";
        public static final String DOWNLOAD_ENABLED = "download_enabled";
    }
    /*
    * Contexts to send data to backplane service
    */
    public class WebContext {
        public static final String ANALYTICS = "Analytics";
        public static final String SUBSCRIPTIONS = "Subscriptions";
    }
}
