package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test request that appends a test asset to a feed on the backplane.
 * Unless a feed uuid is given, the feed "CLIENT_ADD_ITEM_TEST_FEED" is used.
 */
public class AddItemAndNotifyDeviceRequest extends Request {
    

    /**
     * The pattern has no zero padding on the hour or milliseconds. 9:05:03 plus 42 ms formats as
     * "9:05:03.42".
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss.S");
    private String feedUuid = null;

    /**
     * Appends a test asset to the default test feed.
     *  
     * @param context The Context.
     * @param packageName The package name passed on to the base request
     */
    public AddItemAndNotifyDeviceRequest(Context context, String packageName) {
        this(context, packageName, null);
    }

    /**
     * Appends a test asset to the given feed.
     * @param context The Context.
     * @param packageName The package name passed on to the base request
     * @param uuid The feed uuid, or null for the default test feed
     */
    public AddItemAndNotifyDeviceRequest(Context context, String packageName, String uuid) {
        super(context, packageName);
        feedUuid = uuid;
        if (uuid == null)
            feedUuid = "CLIENT_ADD_ITEM_TEST_FEED";  //if not set
    }

    @Override
    protected String getMethodName() {
        return "external/feed/addAsset";
    }

    @Override
    protected String getPath() {
        return "Subscriptions";
    }


    /**
     * Logs the response, when there is one, and always reports it as handled. The response body is
     * logged at any log level; only the method-name line depends on the level.
     */
    @Override
    protected boolean handleResponse(Context context, JSONObject response) {
        if (CommonUtil.Log.iLogLevel > 1) 
            CommonUtil.Log.i(TAG, "AddItemAndNotifyDeviceRequest::handleComplete"); 
        if (response != null)
            try {
                CommonUtil.Log.i(TAG, "add Response: " + response.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return true;
    }

    /**
     * @see com.briridor.virtuososdk.backplane.Request#execute(android.content.Context, android.os.Bundle)
     */
    @Override
    public HttpResponse execute(Context context, Bundle bundle) {
        requestFlags = requestHeaderFlag;
        
        return super.execute(context, bundle);
    }

    /**
     * @see com.briridor.virtuososdk.backplane.Request#getHeader(android.content.Context, android.os.Bundle)
     */
    @Override
    public JSONObject getHeader(Context context, Bundle bundle) 
    {
    	JSONObject header = super.getHeader(context, bundle);
    	//add a test asset to the feed
    	try {
                JSONObject request = new JSONObject();
                request.put("feed_uuid", feedUuid);
                
                JSONObject asset = new JSONObject();
                // A fresh random uuid per call, so repeated sends add separate assets rather than
                // replacing one.
                asset.put("uuid", "" + UUID.randomUUID().toString());
                
                String now = timeFormat.format(new Date());
                JSONObject metdata = new JSONObject();
                // With feed "F" at 9:05:03.42 the title is "[9:05:03.42] F test asset".
                metdata.put("title", "["+ now + "] " + feedUuid + " test asset");
                metdata.put("desc", "test asset in " + feedUuid + ": " + now);
                metdata.put("downloadURL", "http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4");
                metdata.put("downloadEnabled", true);
                metdata.put("duration", 500);
                metdata.put("mime", "video/mp4");
                metdata.put("imageURL", "http://www.freegreatdesign.com/files/images/7/3193-assorted-cool-icon-png-2.jpg");

                asset.put("metadata", metdata);
                request.put("asset", asset);

                header.put("request", request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return header;
	}
}
