package com.evrinor.akamai;

import android.app.Application;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.evrinor.support.Logger;

import java.net.CookieHandler;

/** Provides a helper class for managing cookies within the Android application's HTTP context */
public final class CookieHelper
{
    // Tagging
    private final String tag = Logger.getTag(getClass());

    // The host that we operate on
    private final String host;

    /**
     * Creates a new CookieHelper given the application instance to manage cookies against and the host that
     * should be managed against.
     *
     * @param application The application instance to address cookies against
     * @param host The host that we will request cookies against
     */
    public CookieHelper(final Application application, final String host)
    {
        this.host = host;

        // KITKAT_WATCH is API 20. AkamaiClient builds this helper on the main thread, so this
        // setup runs there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
        {
            // Initialize our cookie helper so we can access system cookies; this is only done on API level 20
            // and below.
            CookieSyncManager.createInstance(application);

            // Make sure that no default CookieHandler is set
            CookieHandler.setDefault(null);
        }
    }

    /**
     * Returns the HTTP cookies stored on the device for the host identified by this CookieHelper
     *
     * @return The current HTTP cookie representation (if available)
     */
    public final String getHostCookies()
    {
        return getCookies(host);
    }

    /**
     * Returns the HTTP cookies stored on the device for the host identified.
     *
     * @param host The host that we wish to retrieve cookies for
     *
     * @return The current HTTP cookie representation (if available)
     */
    public final String getCookies(final String host)
    {
        // This stays null when the manager has no cookies for the host or the lookup throws, so
        // callers must handle null.
        String cookies = null;
        try
        {
            final CookieManager cookieManager = CookieManager.getInstance();
            // The result is one header-style string, for example "a=1; b=2".
            cookies = cookieManager.getCookie(host);
        }
        catch (final Exception e)
        {
            Logger.error(tag, "Failed to find any cookies for host \"" + host + "\"", e);
        }
        return cookies;
    }

    /**
     * Clears any cookies that have been set for this CookieHelper instance's host
     *
     * @return True if the cookies were cleared successfully (expired), false otherwise
     */
    @SuppressWarnings("UnusedReturnValue")
    public final boolean clearHostCookies()
    {
        return clearCookies(host);
    }

    /**
     * Clears any cookies that have been set for the specified host
     *
     * @param host The host that we wish to clear cookies for
     *
     * @return True if the cookies were cleared successfully (expired), false otherwise
     */
    public final boolean clearCookies(final String host)
    {
        boolean cleared = false;

        // A null cookie string means there is nothing to clear, and the code below counts that as
        // success.
        final String cookies = getCookies(host);
        final CookieManager cookieManager = CookieManager.getInstance();

        if (cookies != null)
        {
            try
            {
                // Example: "a=1" gives the name "a". It is written back as "a=;", so the stored
                // value becomes empty.
                String[] rawCookies = cookies.split(";");
                for(String rawCookie : rawCookies)
                {
                    // Clear the cookie
                    final String name = rawCookie.split("=")[0];
                    // API 21 added the overload that takes a completion callback. Null here means
                    // no callback.
                    if(Build.VERSION.SDK_INT >= 21)
                    {
                        cookieManager.setCookie(host, name + "=;", null);
                    }
                    else
                    {
                        cookieManager.setCookie(host, name + "=;");
                    }
                }

                if(Build.VERSION.SDK_INT >= 21)
                {
                    // flush exists from API 21 and writes the changes to persistent storage. Older
                    // versions make no sync call here.
                    cookieManager.flush();
                }

                // This is true only when every write and the flush finished without an exception.
                cleared = true;
            }
            catch (final Exception e)
            {
                Logger.error(tag, "Failed to clear cookies for host \"" + host + "\"", e);
            }
        }
        else
        {
            // If there are no cookies to clear we consider this operation successful
            cleared = true;
        }

        return cleared;
    }

}
