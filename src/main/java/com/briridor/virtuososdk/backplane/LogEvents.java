/*
 * Uploads every stored analytics event in one client/logevents call on the Analytics path.
 * getHeader adds an events array, built by reading all events through EventInstance for the
 * package name and turning each into JSON while tracking the highest event id. handleResponse logs
 * the reply on success and, for failure codes -8 or -9, records the result through logResult; it
 * sends no broadcast.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that sends the stored analytics log events to the backplane.
 *
 */
public class LogEvents extends Request {
	
	private final static String logTag5 = LogEvents.class.getName();
	
	/**
	 * Set each time the events array is built; stays -1 when no events are stored.
	 */
	private int lastEventId;
		
	public LogEvents(Context context, String packageName){
		super(context, packageName);
	}

	@Override
	protected String getMethodName() {
		return "client/logevents";
	}

	@Override
	protected String getPath() {
		return "Analytics";
	}
	
	@Override
	public HttpResponse execute(Context context, Bundle bundle) 
	{
		requestFlags = requestHeaderFlag;
		return super.execute(context, bundle);
	}
	
	@Override
	public JSONObject getHeader(Context context, Bundle bundle) 
	{
		JSONObject header = super.getHeader(context, bundle);
		try {
			header.put("events", buildEventsJson(context, packageName));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return header;
	}
	
	private JSONArray buildEventsJson(Context context, String authority)
	{
		JSONArray eventsJson = new JSONArray();
		// The authority argument is the package name passed in by getHeader.
		List<IVirtuosoEvent> events = new EventInstance(context.getContentResolver(), authority).getEvents();
		// record the highest event id among the events
		lastEventId = -1;
		for (IVirtuosoEvent e : events) {
			VirtuosoEvent v = (VirtuosoEvent)e;
			eventsJson.put(v.toJson());
			// eventid() is parsed as an int, so a non-numeric id throws NumberFormatException out
			// of getHeader, which catches only JSONException. For example ids "3", "7", "5" leave
			// lastEventId at 7.
			int id = Integer.parseInt(v.eventid());
			if (id > lastEventId) {
				lastEventId = id;
			}
		}
		
		return eventsJson;
	}
	
	@Override
	protected boolean handleResponse(Context context, JSONObject response) {
		Bundle bundle = new Bundle();
    	bundle.putBoolean("did_fail",!isSuccess(response));
    	bundle.putInt("failure_reason_code", getResponseCode(response));
    	
		if (isSuccess(response)) {
			try {
				if (CommonUtil.Log.iLogLevel > 2) {
                   CommonUtil.Log.d(logTag5, "backplane event Response: " + response.toString(1));
				}
			} catch (JSONException e) {
		        if (CommonUtil.Log.iLogLevel > 0) 
		        	CommonUtil.Log.e(logTag5, "json issue in request response", e);
		    	}
		} else {
	    	// Only -8 and -9 go to logResult; other failure codes produce no log here.
	    	int status = getResponseCode(response);
	    	if (-8 == status || -9 == status) 
            {
	    		logResult(response, true);
	    	}
		}
		return true;
	}
}
