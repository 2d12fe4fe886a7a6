package com.evrinor.videa.module.core.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.List;

/**
 * This class acts as a central holder for the request queue and the retry policy applied to every
 * enqueued request.
 */
public class RequestQueueHolder {
    /**
     * Set once, by initialize. enqueue uses requestQueue without a null check, so initialize must
     * run first.
     */
    private static RequestQueue requestQueue = null;

    public synchronized static void initialize(@NonNull final Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
    }
    
    public static void enqueue(@NonNull final List<Request> requests) {
        enqueue(true, requests);
    }
    
    public static void enqueue(boolean shouldCache, @NonNull final List<Request> requests) {
        // Copies the list into an array so both list and varargs calls share one loop.
        enqueue(shouldCache, requests.toArray(new Request[requests.size()]));
    }
    
    public static void enqueue(@NonNull final Request ... requests) {
        enqueue(true, requests);
    }
    
    public static void enqueue(boolean shouldCache, @NonNull final Request ... requests) {
        // Null entries are skipped. Every request receives its own retry policy with the same settings.
        for (Request request : requests)
            if (request != null) {
                request.setShouldCache(shouldCache);
                // Uncached requests also drop any entry already cached for them
                if (!shouldCache) requestQueue.getCache().remove(request.getCacheKey());
                // Starts with a 10 second timeout and allows 3 retries with a 1.5 backoff.
                // DefaultRetryPolicy adds timeout times backoff on each retry, giving 10000, 25000,
                // 62500 and then 156250 ms. The policy counts its own retries, so it is not shared.
                request.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.5f));
                requestQueue.add(request);
            }
    }
}
