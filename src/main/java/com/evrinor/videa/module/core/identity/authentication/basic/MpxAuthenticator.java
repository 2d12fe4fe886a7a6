/*
 * Authenticates against MPX using the base class's Basic-auth login. The signInResponse object of
 * the reply becomes an MpxSession that tracks a fixed hard expiry from the session duration and a
 * sliding idle expiry. Logout is local: it drops the session without a request. Every login
 * response, logout and clearSession notifies data-channel listeners on a background thread. Each
 * instance also tries to register itself with ConfigManager as the data channel for its class. The
 * session field is read and written under the instance lock, except in getSession and describe.
 */
package com.evrinor.videa.module.core.identity.authentication.basic;

import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.channel.DataChannel;
import com.evrinor.videa.module.core.channel.DataChannelImpl;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.JsonBackedConfig;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;

/**
 * Implementation of a basic MPX authenticator that performs GET/POST/PUT requests to endpoints
 */

public class MpxAuthenticator extends BasicAuthenticator implements DataChannel
{
    ///////////
    // Classes
    ///////////

    public static final class MpxSession extends JsonBackedConfig<JsonObject>
    {
        ///////////
        // Variables
        ///////////

        private final String userName, token, userId;
        /**
         * Both values are added to network-time milliseconds, so they are treated as milliseconds.
         */
        private final long duration, idleTimeout;

        /**
         * hardExpiry is fixed when the session is built, while expiry slides forward when getToken
         * is read; the session ends at whichever comes first.
         */
        private final long hardExpiry;
        private long expiry;

        ///////////
        // Constructors
        ///////////

        private MpxSession(final JsonObject elem)
        {
            super(elem);

            // A missing signInResponse or field throws here. onLoginResponse catches it and leaves
            // the session null.
            JsonObject signInResponse = elem.getAsJsonObject("signInResponse");
            userName = signInResponse.get("userName").getAsString();
            duration = signInResponse.get("duration").getAsLong();
            token = signInResponse.get("token").getAsString();
            userId = signInResponse.get("userId").getAsString();
            idleTimeout = signInResponse.get("idleTimeout").getAsLong();

            long networkTime = NetworkTimeHelper.getInstance().getNetworkTime();
            // For example, with duration 3,600,000, idleTimeout 900,000 and network time
            // 1,000,000, hardExpiry is 3,601,000 and expiry is 901,000.
            hardExpiry = getDuration() + networkTime;
            expiry = networkTime + getIdleTimeout();
        }

        ///////////
        // Methods
        ///////////

        public final String getUserName()
        {
            return userName;
        }

        public final long getDuration()
        {
            return duration;
        }

        public final String getToken()
        {
            // Reading the token extends the idle expiry only while the session has not yet
            // expired, so a lapsed session cannot be revived. A read at 500,000 moves expiry from
            // 901,000 to 1,400,000, but hardExpiry still caps the session.
            if(!isIdle()) expiry = NetworkTimeHelper.getInstance().getNetworkTime() + getIdleTimeout();
            return token;
        }

        public final String getUserId()
        {
            return userId;
        }

        public final long getIdleTimeout()
        {
            return idleTimeout;
        }

        /**
         * With expiry 901,000, hardExpiry 3,601,000 and txGMT 900,400, this returns 600.
         */
        public long remainingMillis(final long txGMT)
        {
            // Counts down to the earlier of the sliding idle expiry and the hard expiry, and is
            // clamped at 0 once it has passed.
            return Math.max(0l, Math.min(expiry, hardExpiry) - txGMT);
        }

        public final boolean isIdle()
        {
            // Despite its name, this is true once either the idle or the hard expiry has passed at
            // the current network time.
            return isExpiredAt(NetworkTimeHelper.getInstance().getNetworkTime());
        }

        public final boolean isExpiredAt(final long txTime)
        {
            // The comparison is strict, so at txTime equal to expiry the session is not yet
            // expired, even though remainingMillis already returns 0.
            return txTime > expiry || txTime > hardExpiry;
        }

        public final String describe()
        {
            return getElement().toString();
        }

        @Override
        public final String toString()
        {
            return describe();
        }
    }

    ///////////
    // Variables
    ///////////

    private final DataChannelImpl listenerNotifier;
    /**
     * The JSON constructor gives logout the same method as login, since the config has no separate
     * logout method field.
     */
    private final String loginMethod, logoutMethod, loginUrl, logoutUrl, accountId;
    /**
     * A null session means logged out; isAuthenticated, remainingMillis and getUserName all derive
     * their answers from it.
     */
    private MpxSession session;

    ///////////
    // Constructor
    ///////////

    public MpxAuthenticator(final JsonObject elem) throws InvalidConfigurationException
    {
        try
        {
            // accountId, method and url are required. A missing key makes elem.get return null,
            // and the resulting exception is wrapped as InvalidConfigurationException.
            accountId = elem.get("accountId").getAsString();

            String method = elem.get("method").getAsString();
            // Only the exact strings POST, GET and PUT are accepted, so a bad method fails at
            // construction rather than quietly becoming GET in methodCode.
            switch (method)
            {
                case "POST":
                    loginMethod = "POST";
                    break;

                case "GET":
                    loginMethod = "GET";
                    break;

                case "PUT":
                    loginMethod = "PUT";
                    break;

                default:
                    throw new InvalidConfigurationException("Method not defined: " + method);
            }
            logoutMethod = loginMethod;

            loginUrl = elem.get("url").getAsString();

            // The logout URL is optional; when the lookup yields null or an empty string, the
            // login URL is reused.
            String logoutUrlOption = JsonUtils.getString(elem, "logoutUrl");
            if (TextUtils.isEmpty(logoutUrlOption))
            {
                Logger.warn(logTag, "No logout url found; replicating login url");
                logoutUrlOption = loginUrl;
            }
            logoutUrl = logoutUrlOption;
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }

        // The notifier is created before registerChannel, so the instance can accept listeners as
        // soon as ConfigManager sees it.
        listenerNotifier = new DataChannelImpl(this);

        registerChannel();
    }

    /**
     * Takes the values as given, with no validation, and allows a logout method different from the
     * login method.
     */
    public MpxAuthenticator(final String accountId, final String loginMethod, final String loginUrl, final String logoutMethod, final String logoutUrl)
    {
        this.accountId = accountId;
        this.loginMethod = loginMethod;
        this.loginUrl = loginUrl;
        this.logoutMethod = logoutMethod;
        this.logoutUrl = logoutUrl;

        listenerNotifier = new DataChannelImpl(this);

        registerChannel();
    }

    ///////////
    // Channel Methods
    ///////////

    /**
     * Registers with the config manager as the data channel of its class. Only one channel is
     * kept per class, so a later authenticator (a second MPX source) stays off the channel and the
     * first one, the sign-in provider's when there is one, is the session listeners follow.
     */
    private void registerChannel()
    {
        try
        {
            ConfigManager.getInstance().registerDataChannel(MpxAuthenticator.class, this);
        }
        catch (IllegalStateException e)
        {
            // The caught IllegalStateException signals that another MPX authenticator already
            // holds the channel; this instance still works but gets no channel registration.
            Logger.warn(logTag, "An MPX authenticator is already the registered data channel; not registering this one");
        }
    }

    @Override
    public final void addListener(final WeakReference<DataChannelListener> listener)
    {
        listenerNotifier.addListener(listener);
    }

    @Override
    public final boolean removeListener(final DataChannelListener listener)
    {
        return listenerNotifier.removeListener(listener);
    }

    ///////////
    // Authentication Methods
    ///////////

    @Override
    protected synchronized void onLoginResponse(final String response, final ValueCallback<Boolean> callback)
    {
        try
        {
            Logger.debug(logTag, "Got login response from MPX");
            // A body that is not a JSON object throws here and is caught below, which clears the
            // session and reports false.
            JsonObject elem = new JsonParser().parse(response).getAsJsonObject();

            // An exception response still reports true, because the request completed.
            // BasicAuthProvider then finds no session and shows its missing-credentials error.
            if (isExceptionResponse(elem))
            {
                Logger.warn(logTag, "Login response indicated an exception");
                session = null;
            }
            else
            {
                // Replacing the field discards any earlier session, so a second login starts fresh
                // timing.
                session = new MpxSession(elem);
            }

            callback.onReceiveValue(true);
        }
        catch (Exception e)
        {
            Logger.warn(logTag, "Failed to parse login response", e);
            session = null;
            callback.onReceiveValue(false);
        }

        // Listeners are notified after every login response, including failed ones, so they can
        // re-read isAuthenticated.
        notifyInBackground();
    }

    @Override
    public synchronized void logout(final ValueCallback<Boolean> callback)
    {
        // This override never calls basicLogout, so no request reaches logoutUrl and the result is
        // decided from the local session alone.
        if(session == null)
        {
            Logger.warn(logTag, "Request to log out when user is already logged out");
            callback.onReceiveValue(false);
        }
        else
        {
            session = null;
            callback.onReceiveValue(true);
            // Listeners are notified after the callback, on a background thread.
            notifyInBackground();
        }
    }

    private void notifyInBackground()
    {
        UiThread.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                listenerNotifier.notifyDetached();
            }
        });
    }

    ///////////
    // Object Methods
    ///////////

    @Override
    public synchronized void clearSession()
    {
        // Clears the session and notifies listeners, even when there was no session.
        this.session = null;
        notifyInBackground();
    }

    @Override
    public synchronized boolean isAuthenticated()
    {
        return session != null;
    }

    public final String getAccountId()
    {
        return accountId;
    }

    @Override
    protected String getLoginMethod()
    {
        return loginMethod;
    }

    @Override
    protected String getLoginUrl()
    {
        return loginUrl;
    }

    @Override
    protected String getLogoutMethod()
    {
        return logoutMethod;
    }

    @Override
    protected String getLogoutUrl()
    {
        return logoutUrl;
    }

    @Override
    public final synchronized long remainingMillis(final long txGMT)
    {
        // With no session this is 0, the same value an expired session yields.
        return session != null ? session.remainingMillis(txGMT) : 0l;
    }

    public final MpxSession getSession()
    {
        // Not synchronized, so it may run concurrently with a login or logout; callers should copy
        // the returned reference once before using it.
        return session;
    }

    @Override
    public String describe()
    {
        // The session's backing JSON comes first, then the base class's method and URL lines.
        return "MPX Response: " + (session != null ? session.describe() : "null") + "\n" + super.describe();
    }

    @Override
    public final String getProviderName()
    {
        return "MPX";
    }

    @Override
    public final String getUserName()
    {
        return session != null ? session.getUserName() : null;
    }

    public static boolean isExceptionResponse(final JsonObject json)
    {
        // A missing isException flag counts as a normal response.
        return JsonUtils.getBooleanOrDefault(json, "isException", false);
    }
}
