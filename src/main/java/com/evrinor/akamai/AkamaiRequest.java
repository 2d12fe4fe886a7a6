package com.evrinor.akamai;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.evrinor.support.Logger;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Handles the actual AuthZ request on a background thread. */
public final class AkamaiRequest extends AsyncTask<String, Void, Pair<JsonObject, Integer>>
{
    // Tagging
    private static final String tag = Logger.getTag(AkamaiRequest.class);

    // Input
    private final CookieHelper cookieHelper;
    private final String url;
    private final int timeoutMillis;
    private final ResponseCallback callback;

    /**
     * A callback handler that will be delivered notifications of success or failure
     */
    public interface ResponseCallback
    {
        /**
         * Notifies the callback that the response completed successfully and that the response data follows.
         *
         * @param json The response that was returned in this response
         */
        void onSuccess(final JsonObject json);

        /**
         * Notifies the callback that we were unable to complete the request successfully
         *
         * @param message The error message that is available for printing if desired
         */
        void onFailure(final String message);
    }

    /**
     * Creates a new {@link AkamaiRequest}
     * @param cookieHelper The helper that supplies the cookies of the host
     * @param url The url to request
     * @param timeoutMillis Timeout in millis to set on the connection and read
     * @param callback The callback that will receive the result when the request is complete
     */
    AkamaiRequest(final CookieHelper cookieHelper , final String url, final int timeoutMillis, final ResponseCallback callback)
    {
        this.cookieHelper = cookieHelper;
        this.url = url;
        this.timeoutMillis = timeoutMillis;
        this.callback = callback;
    }

    /** {@inheritDoc} */
    @Override
    protected final Pair<JsonObject, Integer> doInBackground(final String... strings)
    {
        // Get the response from the server
        return requestResponse(cookieHelper, url, timeoutMillis, null);
    }

    /** {@inheritDoc} */
    @Override
    protected final void onPostExecute(final Pair<JsonObject, Integer> result)
    {
        // AsyncTask calls this on the main thread and skips it after cancel, so a cancelled
        // request never reaches the callback.
        deliverResult(result);
    }

    /**
     * Makes a request to a given AuthZ server with the given targets and returns the result of the request if
     * available.
     *
     * @param cookieHelper The helper that supplies the cookies of the host, or null if no cookies should be sent
     * @param url The URL that we will connect to
     * @param timeoutMillis The timeout value in milliseconds to set on the read and connection
     * @param cookies The cookies header value to apply to our request
     *
     * @return The JSON that was returned in a pair with the status code if the request is successful
     */
    private static Pair<JsonObject, Integer> requestResponse(final CookieHelper cookieHelper, final String url, final int timeoutMillis, final String cookies)
    {
        Pair<JsonObject, Integer> result;
        HttpURLConnection urlConnection = null;

        try
        {
            // A malformed URL throws MalformedURLException, which is an IOException, so the result
            // ends as (null, null).
            final URL requestUrl = new URL(url);
            urlConnection = (HttpURLConnection) requestUrl.openConnection();

            // Akamai uses POST to transmit our requests for the JSON response
            urlConnection.setRequestMethod("POST");

            // Headers
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            // One value covers both connect and read, and 0 would mean waiting without limit.
            urlConnection.setConnectTimeout(timeoutMillis);
            urlConnection.setReadTimeout(timeoutMillis);
            // HttpURLConnection does not follow redirects that change protocol, such as http to
            // https. Those arrive as 3xx responses and are handled below.
            urlConnection.setInstanceFollowRedirects(true);

            // Set the cookie header to whatever the server returned last and whatever cookies are available when
            // using the helper
            final StringBuilder cookieBuilder = new StringBuilder();

            // The response cookies come before the cookies from the cookie helper
            if (!TextUtils.isEmpty(cookies))
            {
                // Example: cookies "a=1" and helper cookies "b=2" give the header "a=1;b=2;".
                cookieBuilder.append(cookies);
                cookieBuilder.append(";");
            }

            // A null helper means no stored cookies are sent, as after a redirect to another host.
            final String helperCookie = (cookieHelper != null) ? cookieHelper.getHostCookies() : null;
            if (!TextUtils.isEmpty(helperCookie))
            {
                cookieBuilder.append(helperCookie).append(";");
            }

            final String combinedCookies = cookieBuilder.toString();
            if(!TextUtils.isEmpty(combinedCookies))
            {
                // No Cookie header is set when both sources are empty.
                urlConnection.setRequestProperty("Cookie", combinedCookies);
            }

            urlConnection.connect();

            final int responseCode = urlConnection.getResponseCode();
            switch (responseCode)
            {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    BufferedReader reader = null;
                    try
                    {
                        reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                        // A body that is not a JSON object throws here, is logged, and falls
                        // through. The finally block closes the reader before returning.
                        return new Pair<>(new JsonParser().parse(reader).getAsJsonObject(), responseCode);
                    }
                    catch (final Exception e)
                    {
                        Logger.error(tag, "Failed to parse response from Akamai", e);
                    }
                    finally
                    {
                        if (reader != null)
                        {
                            reader.close();
                        }
                    }
                    // A response that could not be parsed falls through to the redirect check
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    // Without a Location, a 200 or 201 that fell through ends as a failure
                    // carrying its status code.
                    final String location = urlConnection.getHeaderField("Location");
                    // getHeaderField returns only the last Set-Cookie header when the server sends
                    // several.
                    final String setCookieHeader = urlConnection.getHeaderField("Set-Cookie");
                    final String setCookies = (setCookieHeader != null) ? setCookieHeader.split(";", 2)[0].trim() : null;

                    // If we have a location follow the redirect with the cookies returned by the service; cookies
                    // are only sent along when the redirect stays on the same host without leaving HTTPS.
                    if (!TextUtils.isEmpty(location))
                    {
                        Logger.warn(tag, "Following redirect: " + location);
                        final URL targetUrl = new URL(requestUrl, location);
                        // The host must match, ignoring case, and the scheme must either stay the
                        // same or become https. So http to https keeps the cookies, and https to
                        // http drops them.
                        final boolean sameHost = targetUrl.getHost().equalsIgnoreCase(requestUrl.getHost())
                                && (targetUrl.getProtocol().equalsIgnoreCase(requestUrl.getProtocol())
                                        || "https".equalsIgnoreCase(targetUrl.getProtocol()));
                        // The redirect is followed with a new POST, which carries the cookies only
                        // when sameHost is true.
                        return requestResponse(sameHost ? cookieHelper : null, targetUrl.toString(), timeoutMillis,
                                sameHost ? setCookies : null);
                    }
                    break;
                default:
                    break;
            }

            // Any other status, or a redirect without a Location, returns the code with no body.
            result = new Pair<>(null, responseCode);
        }
        catch (final IOException | RuntimeException e)
        {
            Logger.error(tag, "Failed to retrieve response from Akamai", e);
            // Both values are null here, so the failure message reports "null" instead of a
            // status.
            result = new Pair<>(null, null);
        }
        finally
        {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Delivers either a success or failure to the callback that was specified in the constructor. This is run after the
     * request completes on the poster's thread.
     *
     * @param result The result of the Akamai request
     */
    private void deliverResult(final Pair<JsonObject, Integer> result)
    {
        if ((result == null) || (result.first == null))
        {
            // "UNKNOWN" appears only for a null pair. An exception inside the request shows up as
            // "null".
            callback.onFailure("Received invalid response from server: " + (result != null ? result.second : "UNKNOWN"));
        }
        else
        {
            callback.onSuccess(result.first);
        }
    }

}
