/*
 * Sends a client/device call on the Analytics path and turns the reply into device objects. The
 * request type chosen at construction decides which extra flag execute adds and how handleResponse
 * reports the result: a nickname reply yields one device and an enablement reply yields a device
 * array, each sent in a broadcast, while a listing broadcasts nothing. The static devices helper
 * runs a listing through executeToJson and parses the devices from its result. Each parsed device
 * whose id equals the stored device id is marked as current.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRequest extends Request {
	
	public static final class RequestType {
		public static final int NICKNAME = 0;
		public static final int ENABLEMENT = 1;
		public static final int LISTING = 2;
		
		private RequestType() {}
	}
	
	int requestType = RequestType.NICKNAME;
	
	public DeviceRequest(Context context, String packageName, int requestType) {
		super(context, packageName);
		this.requestType = requestType;
	}
	
	@Override
	protected String getMethodName() {
		return "client/device";
	}

	@Override
	protected String getPath() {
		return "Analytics";
	}
    
	/**
	 * Passes an empty Bundle to executeToJson and parses its result directly; the returned array
	 * is never null, even when the reply is missing.
	 */
	public static IBackplaneDevice[] devices(Context context, String packageName) {
		DeviceRequest request = new DeviceRequest(context, packageName, DeviceRequest.RequestType.LISTING);
		JSONObject response = request.executeToJson(context, new Bundle());
		return request.parseDevices(context, response);
	}
	
    @Override
    public HttpResponse execute(Context context, Bundle bundle) {
        requestFlags = requestHeaderFlag;
        // Each flag is ORed onto the header flag; LISTING adds neither, so it sends the header
        // flag alone.
        if (requestType == RequestType.NICKNAME) {
        	requestFlags |= nickNameFlag;
        }
        if (requestType == RequestType.ENABLEMENT) {
        	requestFlags |= downloadSettingsFlag;
        }
        return super.execute(context, bundle);
    }
    
	@Override
	protected boolean handleResponse(Context context, JSONObject response) {
		Bundle bundle = new Bundle();
    	// The failure flag and code go into the bundle before the type switch, so listeners get
    	// them on failure as well.
    	bundle.putBoolean("did_fail",!isSuccess(response));
    	bundle.putInt("failure_reason_code", getResponseCode(response));
    	
		if (isSuccess(response))
		{
			try {
		         if (CommonUtil.Log.iLogLevel > 2) 
		             CommonUtil.Log.d(TAG, "backplane Device Response: " + response.toString(1));
			} catch (JSONException e) {
		        if (CommonUtil.Log.iLogLevel > 0) 
		        	CommonUtil.Log.e(TAG, "json issue in request response", e);
		    	}
		}

		// generate the response bundle.
		String actionType;
		// LISTING and any unknown type reach default and return without a broadcast, so the bundle
		// built above is dropped.
		switch (requestType) {
		case RequestType.NICKNAME:
			bundle.putInt("backplane_callback_type", 5);
			actionType = "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE";
			// A null response or a missing device_information object gives a null device, which is
			// put into the bundle as null.
			JSONObject deviceData = response != null ? response.optJSONObject("device_information") : null;
			IBackplaneDevice device = createDevice(context, deviceData);
			bundle.putParcelable("backplane_device", device);
			break;
		case RequestType.ENABLEMENT:
			bundle.putInt("backplane_callback_type", 6);
			actionType = "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE";
			IBackplaneDevice[] devices = parseDevices(context, response);
			bundle.putParcelableArray("backplane_device_array", devices);
			break;
		default:
			return true;
		}
		
		broadcastAction(context, actionType, bundle);
		return true;
	}

	private IBackplaneDevice createDevice(Context context, JSONObject dataObject) {
		IBackplaneDevice device = null;
		if (dataObject != null) {
			device = new Device(dataObject);
			// id() is not null here because optString never returns null; a missing id is an empty
			// string that does not match the stored id.
			if (device.id().equals(settings.getDeviceId())) {
				((Device)device).markCurrent();
			}
		}
		return device;
	}
	
	private IBackplaneDevice[] parseDevices(Context context, JSONObject response) {
		IBackplaneDevice[] devices = null;
		JSONObject deviceObject = null;
		if (response != null && response.has("devices")) {
			final JSONArray deviceArray = response.optJSONArray("devices");
			if (deviceArray != null) {
				devices = new IBackplaneDevice[deviceArray.length()];
				// An entry that is not a JSON object gives null from optJSONObject, so the array
				// holds null at that position.
				for (int i = 0; i < devices.length; i++) {
					deviceObject = deviceArray.optJSONObject(i);
					devices[i] = createDevice(context, deviceObject);
				}
			}
		}
		// Falls back to an empty array so callers can iterate without a null check.
		if (devices == null) {
			devices = new IBackplaneDevice[0];
		}
		return devices;
	}
}
