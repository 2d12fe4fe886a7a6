/*
 * Base for username/password authenticators that log in by sending an HTTP Basic Authorization
 * header to a configured URL through the shared Volley request queue. Subclasses supply the HTTP
 * methods and URLs, parse replies in onLoginResponse and onLogoutResponse, and keep the session
 * state and timing behind the abstract methods. Those two response hooks throw unless overridden,
 * so a subclass that keeps the default login or logout must override the matching hook. A subclass
 * may instead override login or logout entirely, as MpxAuthenticator does for logout.
 */
package com.evrinor.videa.module.core.identity.authentication.basic;

import android.util.Base64;
import android.webkit.ValueCallback;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.network.RequestQueueHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines an interface for performing login/logout functionality that conforms to a simple
 * username/password with session based access model
 */

public abstract class BasicAuthenticator
{
    ///////////
    // Constants
    ///////////

    protected final String logTag = Logger.getTag(this);

    ///////////
    // Static Methods
    ///////////

    private static int methodCode(final String method)
    {
        // Matching is case-sensitive. Any unrecognised method string, such as "DELETE" or "post",
        // silently becomes GET.
        switch(method)
        {
            case "GET":
                return Request.Method.GET;

            case "POST":
                return Request.Method.POST;

            case "PUT":
                return Request.Method.PUT;

            default:
                break;
        }
        return Request.Method.GET;
    }

    ///////////
    // Authentication Methods
    ///////////

    public void login(final String username, final String password, final ValueCallback<Boolean> callback)
    {
        basicLogin(username, password, callback);
    }

    /**
     * Kept final and separate from login so a subclass that overrides login can still reuse the
     * standard request.
     */
    protected final void basicLogin(final String username, final String password, final ValueCallback<Boolean> callback)
    {
        Logger.verbose(logTag, "Got basic login request");
        RequestQueueHolder.enqueue(new Request[]{
        new StringRequest(methodCode(getLoginMethod()), getLoginUrl(), new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Logger.verbose(logTag, "Got basic login request response");
                onLoginResponse(response, callback);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Logger.warn(logTag, "Failed to login", error);

                // A 401 is reported as true: the exchange completed but no session was created, so
                // callers must check isAuthenticated(). A missing network response, as on a
                // timeout, or any other status reports false.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401)
                {
                    Logger.warn(logTag, "Got a 401 response from server; forwarding response as a success but not with a valid response");
                    callback.onReceiveValue(true);
                }
                else callback.onReceiveValue(false);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<String, String>();
                // The header is rebuilt per request from the captured credentials; for username
                // "a" and password "b" the bytes of "a:b" encode to "YTpi". NO_WRAP keeps Base64
                // from adding a line break that would corrupt the header.
                headers.put("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
                return headers;
            }
        }});
    }

    /**
     * Called from the Volley success listener with the raw body. A subclass must parse it and call
     * the callback exactly once.
     */
    protected void onLoginResponse(final String response, final ValueCallback<Boolean> callback)
    {
        throw new RuntimeException("When using the default login method you must override this method as well");
    }

    public void logout(final ValueCallback<Boolean> callback)
    {
        basicLogout(callback);
    }

    /**
     * Unlike basicLogin, the logout request carries no Authorization header, only the configured
     * method and URL.
     */
    protected final void basicLogout(final ValueCallback<Boolean> callback)
    {
        Logger.verbose(logTag, "Got basic logout request");
        RequestQueueHolder.enqueue(new Request[]{
        new StringRequest(methodCode(getLogoutMethod()), getLogoutUrl(), new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Logger.verbose(logTag, "Got basic logout request response: " + response);
                onLogoutResponse(response, callback);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Logger.warn(logTag, "Failed to logout", error);
                // Every logout failure, including a 401, reports false; only login treats 401
                // specially.
                callback.onReceiveValue(false);
            }
        })});
    }

    protected void onLogoutResponse(final String response, final ValueCallback<Boolean> callback)
    {
        throw new RuntimeException("When using the default logout method you must override this method as well");
    }

    ///////////
    // Object Methods
    ///////////

    public String describe()
    {
        // Lists only the configured methods and URLs; the credentials are not part of it.
        return "Login Method: " + getLoginMethod() + "\n" +
               "Login Url: " + getLoginUrl() + "\n" +
               "Logout Method: " + getLogoutMethod() + "\n" +
               "Logout Url: " + getLogoutUrl();
    }

    ///////////
    // Abstract Methods
    ///////////

    public abstract boolean isAuthenticated();

    public abstract void clearSession();
    /**
     * Takes epoch milliseconds in GMT and returns how long the session still has.
     * BasicAuthProvider reads 0 or less as timed out.
     */
    public abstract long remainingMillis(final long gmtMillis);

    public abstract String getProviderName();
    public abstract String getUserName();

    protected abstract String getLoginMethod();
    protected abstract String getLoginUrl();

    protected abstract String getLogoutMethod();
    protected abstract String getLogoutUrl();
}
