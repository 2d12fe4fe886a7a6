/*
 * Keeps an MpxAuthenticator session in step with an AkamaiAuthProvider login and uses its token to
 * authorize requests. syncAuth, reached through AuthSyncHandler.handleAction, compares the
 * provider's login state with the current session. It signs in with the Akamai identity when
 * logged in without a usable session, and signs out when logged out with a session left over. In
 * both cases it blocks on a latch until the asynchronous callback answers. getAuthHeaders,
 * authorizeUrl and authorizeUri add credentials only while the provider is authenticated and a
 * session exists. computeOffset reports the session's remaining time.
 */
package com.evrinor.videa.module.core.cms.sources.theplatform;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Base64;
import android.util.Pair;
import android.webkit.ValueCallback;

import com.evrinor.akamai.AkamaiClient;
import com.evrinor.akamai.AkamaiIdentity;
import com.evrinor.holder.ValueHolder;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.videa.module.core.cms.sources.AuthSyncHandler;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.evrinor.videa.module.core.identity.authentication.akamai.AkamaiAuthProvider;
import com.evrinor.videa.module.core.identity.authentication.basic.MpxAuthenticator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class ThePlatformSyncHandler extends AuthSyncHandler
{
    private final String pid;
    private final String accountId;

    private final AuthenticationProvider provider;
    /**
     * Set to AKAMAI by the only constructor; syncAuth switches on it.
     */
    private final AuthType authType;
    /**
     * Holds the session whose token every authorization method reads; its sign-in and sign-out
     * URLs are derived from identityUrl.
     */
    private final MpxAuthenticator authClient;

    public ThePlatformSyncHandler(String pid, String accountId, AkamaiAuthProvider provider, final String identityUrl)
    {
        this.pid = pid;
        this.accountId = accountId;
        this.authType = AuthType.AKAMAI;
        this.provider = provider;
        // Sign-in is a POST to identityUrl + "/signIn" and sign-out is a GET to identityUrl +
        // "/signOut", both requesting JSON.
        this.authClient = new MpxAuthenticator(
            accountId,
            "POST",
            identityUrl + "/signIn?schema=1.0&form=JSON",
            "GET",
            identityUrl + "/signOut?schema=1.1&form=JSON")
        {
            @Override
            protected String getLogoutUrl()
            {
                // The sign-out URL goes through authorizeUrl, so it carries the current token only
                // while the provider is still authenticated and a session exists.
                return ThePlatformSyncHandler.this.authorizeUrl(identityUrl + "/signOut?schema=1.1&form=JSON");
            }

            @SuppressLint("MissingSuperCall")
            @Override
            public void logout(final ValueCallback<Boolean> callback)
            {
                // Perform the basic logout first, then the regular logout once it completes
                basicLogout(new ValueCallback<Boolean>()
                {
                    @Override
                    public void onReceiveValue(Boolean basicLoggedOut)
                    {
                        handleResult(basicLoggedOut);
                    }

                    public void handleResult(Boolean basicLoggedOut)
                    {
                        // The basic logout's result is not passed on; the caller's callback
                        // receives only the result of the regular logout.
                        superLogout(callback);
                    }
                });
            }

            private void superLogout(ValueCallback<Boolean> callback)
            {
                // Bridge so the anonymous callback above can reach the authenticator's own logout,
                // which a super call inside that callback could not name.
                super.logout(callback);
            }

            @Override
            protected void onLoginResponse(String response, ValueCallback<Boolean> callback)
            {
                // The MPX authenticator parses the body and keeps the session whose token
                // authorizeUrl and getAuthHeaders add.
                super.onLoginResponse(response, callback);
            }
        };
    }

    @Override
    public final synchronized Map<String, String> getAuthHeaders()
    {
        // A single session snapshot is read, so the user name and token come from the same
        // session.
        MpxAuthenticator.MpxSession currSession = this.authClient.getSession();

        if(this.provider.isAuthenticated() && currSession != null)
        {
            Map<String, String> headers = new HashMap<>();
            // For user name u and token t, the value is "Basic " followed by the Base64 of "u:t"
            // without line breaks.
            headers.put(
                "Authorization",
                "Basic " + Base64.encodeToString((currSession.getUserName() + ":" + currSession.getToken()).getBytes(), Base64.NO_WRAP)
            );
            return headers;
        }

        // Logged out or no session gives an empty, unmodifiable map, never null.
        return Collections.emptyMap();
    }

    @Override
    public final synchronized String authorizeUrl(String input)
    {
        MpxAuthenticator.MpxSession currSession = this.authClient.getSession();

        if(this.provider.isAuthenticated() && currSession != null)
        {
            List<Pair<String, String>> params = new ArrayList<>(1);
            // Exactly one token pair is handed to Utils.appendQueryParams.
            params.add(new Pair<>("token", currSession.getToken()));

            return Utils.appendQueryParams(input, params);
        }

        // Returned unchanged when the provider is logged out or there is no session.
        return input;
    }

    @Override
    public final synchronized Uri authorizeUri(Uri input)
    {
        MpxAuthenticator.MpxSession currSession = this.authClient.getSession();

        if(this.provider.isAuthenticated() && currSession != null)
        {
            // Uri.Builder encodes the token and appends it after any existing query parameters.
            return input.buildUpon()
                .appendQueryParameter("token", currSession.getToken())
                .build();
        }

        return input;
    }

    @Override
    protected final synchronized long computeOffset(long now)
    {
        // Clamped so that an already expired session, for example remainingMillis of -5000, yields
        // 0 instead of a negative offset.
        return Math.max(0L, this.authClient.remainingMillis(now));
    }

    @Override
    public final boolean syncAuth(AuthenticationProvider provider) throws InterruptedException
    {
        Logger.debug(this.TAG, "Request to sync ThePlatform CMS authentication token...");

        if(provider != this.provider)
        {
            // This exception is not caught by handleAction, which only catches
            // InterruptedException, so it reaches the caller.
            throw new IllegalArgumentException("The provided authentication provider does not match the one we were initialized with");
        }

        switch(this.authType)
        {
            case AKAMAI:
                // The cast holds because the constructor only accepts an AkamaiAuthProvider.
                return this.performSync((AkamaiAuthProvider)this.provider);

            default:
                throw new RuntimeException("Unhandled authentication provider: " + this.authType);
        }
    }

    private boolean performSync(AkamaiAuthProvider provider) throws InterruptedException
    {
        // Starts true so the no-action branch reports success; the sign-in and sign-out branches
        // overwrite it with the callback's value.
        final ValueHolder<Boolean> success = new ValueHolder<>(true);
        final boolean akamaiLoggedIn = provider.isAuthenticated();
        final MpxAuthenticator.MpxSession currSession = this.authClient.getSession();

        // Signs in when the provider is authenticated and there is either no session or an idle
        // one. For example, being logged in with an idle session triggers a fresh sign-in.
        if(akamaiLoggedIn && (currSession == null || currSession.isIdle()))
        {
            // attempt to login
            Logger.debug(
                this.TAG,
                "Logging into ThePlatform CMS authentication " + ((currSession != null && currSession.isIdle()) ? "(sync due to expiry)" : "") + "..."
            );

            AkamaiClient akamaiClient = provider.getAkamaiClient();
            AkamaiIdentity akamaiIdentity = akamaiClient.getIdentityResponse();
            // Both the client's own authenticated flag and an identity response are required,
            // because the identity supplies the user id and the signature block.
            if(akamaiClient.isAuthenticated() && akamaiIdentity != null)
            {
                // The user name is pid + "/" + the identity's aisuid; the password is the jsig
                // block's string form, Base64-encoded without line breaks.
                final String[] params = {
                    this.pid + "/" + akamaiIdentity.getAisuid(),
                    Base64.encodeToString(akamaiIdentity.getJsigBlock().toString().getBytes(), Base64.NO_WRAP)
                };

                // A latch of one turns the asynchronous login into a blocking call for the syncing
                // thread.
                final CountDownLatch latch = new CountDownLatch(1);

                this.authClient.login(params[0], params[1], new ValueCallback<Boolean>()
                {
                    @Override
                    public void onReceiveValue(Boolean value)
                    {
                        handleResult(value);
                    }

                    public void handleResult(Boolean value)
                    {
                        success.set(value);
                        latch.countDown();
                    }
                });

                // If the thread is interrupted while waiting, await throws InterruptedException,
                // and handleAction restores the interrupt flag and reports false.
                latch.await();
            }
            else
            {
                Logger.warn(this.TAG, "Could not sync via akamai; we do not appear to be authenticated!");
                // Returns before touching the session; handleAction then logs the failure and
                // reports false.
                return false;
            }
        }
        else if(!akamaiLoggedIn && currSession != null)
        {
            // perform logout
            Logger.debug(this.TAG, "Logging out of ThePlatform CMS authentication...");

            // Reached only when the provider is logged out but a session remains; the overridden
            // logout runs basicLogout and then the regular logout before this latch is released.
            final CountDownLatch latch = new CountDownLatch(1);

            this.authClient.logout(new ValueCallback<Boolean>()
            {
                @Override
                public void onReceiveValue(Boolean value)
                {
                    handleResult(value);
                }

                public void handleResult(Boolean value)
                {
                    success.set(value);
                    latch.countDown();
                }
            });

            latch.await();
        }
        else
        {
            // Covers two cases: logged in with an active session, and logged out with no session;
            // success stays true.
            Logger.debug(this.TAG, "No action taken for sync request.");
        }

        Boolean result = success.get();

        // A null callback value counts as failure.
        return result != null ? result : false;
    }

    /**
     * Selects the sync strategy in syncAuth; AKAMAI is its only value.
     */
    private enum AuthType
    {
        AKAMAI
    }
}
