/*
 * Builds a catalog request for the client/catalog method on the Subscriptions path, reusing the
 * base request's header and optionally adding a filter. The constructor fixes the filter flag and
 * version, getHeader adds the filter object only when subscribedOnly is set, and execute sets the
 * header flag before handing off to the base class. handleResponse accepts any reply without
 * reading it.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogRequest extends Request {
	
    boolean subscribedOnly = false;  // when set, a "filter" object is sent with the request
    long since = 0;     // version sent in the filter
    
	public CatalogRequest(Context context, String packageName, long since, boolean subscribedOnly) {
		super(context, packageName);
		this.subscribedOnly = subscribedOnly;
		this.since = since;
	}


	@Override
	protected String getMethodName() {
		return "client/catalog";
	}

	@Override
	protected String getPath() {
		return "Subscriptions";
	}

	@Override
	protected boolean handleResponse(Context context, JSONObject response) {
		return true;
	}

	/**
     * @see com.briridor.virtuososdk.backplane.Request#getHeader(android.content.Context, android.os.Bundle)
     */
    @Override
    public JSONObject getHeader(Context context, Bundle bundle) 
    {
    	JSONObject header = super.getHeader(context, bundle);
    	try {
    	    // When subscribedOnly is false no filter is sent and since is ignored; for example
    	    // since=42 with subscribedOnly=false gives a header with no filter key.
    	    if (subscribedOnly) {
    	        JSONObject filterObj = new JSONObject();
    	        filterObj.put("subscribed", subscribedOnly);
    	        filterObj.put("since", since);
    	        header.put("filter", filterObj);
    	    }
	    } catch (JSONException e) {
	        e.printStackTrace();
	    } 
    	return header;
	}

	/**
     * @see com.briridor.virtuososdk.backplane.Request#execute(android.content.Context, android.os.Bundle)
     */
    @Override
    public HttpResponse execute(Context context, Bundle bundle) {
        // Assigns rather than ORs the flag, so any flags set earlier on this instance are replaced
        // before the base execute runs.
        requestFlags = requestHeaderFlag;
        return super.execute(context, bundle);
    }


}
