/*
 * Adapts an Akamai identity client to the app's authentication and rights provider contracts. The
 * constructor builds the client from JSON configuration and turns the optional resource access
 * code table into two maps: one from configured resource keys to their access codes, and one from
 * each access code back to its resource keys. The client's syncStatus callbacks in load and sync,
 * and the dialog callbacks in authenticate and logout, move their work to a background thread.
 * There the client's authentication state and resource tokens are checked, and a login, logout,
 * sync or resource access change action is published. Asset access requests resolve an entitlement
 * template, map it through the inverted table and ask the client to fetch those resources. load
 * and shutdown are synchronized on the instance.
 */
package com.evrinor.videa.module.core.identity.authentication.akamai;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.ValueCallback;

import com.evrinor.akamai.AkamaiClient;
import com.evrinor.akamai.AkamaiIdentity;
import com.evrinor.akamai.AkamaiIdp;
import com.evrinor.akamai.AkamaiInitResponse;
import com.evrinor.akamai.AkamaiToken;
import com.evrinor.akamai.dialog.SimpleLoadingDialog;
import com.evrinor.async.AuthorizationProvider;
import com.evrinor.async.UiThread;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.evrinor.videa.module.core.identity.authentication.rights.RightsAuthenticationProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

public final class AkamaiAuthProvider extends AuthenticationProvider implements RightsAuthenticationProvider
{
    // Members.
    private final AkamaiClient akamai;
    /**
     * Maps each configured resource key to the access codes listed for it under
     * resourceAccessCodes. It is filled only in the constructor and read afterwards only by
     * getDebugState.
     */
    private final Map<String, Set<String>> resourceCodes = new ArrayMap<>();
    /**
     * Inverse of resourceCodes, mapping each access code to every resource key whose list contains
     * it. lookupResourceCodes reads it, so a lookup takes an access code and yields resource keys:
     * R1 -> [a, b] and R2 -> [b] give a -> {R1} and b -> {R1, R2}.
     */
    private final Map<String, Set<String>> codesByResource = new ArrayMap<>();

    // Constructor.
    public AkamaiAuthProvider(@NonNull final Application application, @NonNull final JsonObject configuration) throws InvalidConfigurationException
    {
        super(application, configuration);

        // Any RuntimeException below is rethrown as InvalidConfigurationException, so the
        // constructor fails instead of leaving a partly built provider. Examples are the
        // NullPointerException from a missing redirect, android or platformID object, and the
        // exceptions Gson throws when an element has the wrong shape.
        try
        {
            final JsonObject redirectionConfig = configuration.getAsJsonObject("redirect").getAsJsonObject("android");
            // The IDP base URL falls back to the built-in default when akamaiIDP is absent.
            // platformID and the redirect name and target have no default and must be present
            // under android.
            this.akamai = new AkamaiClient(
                    application,
                    JsonUtils.getStringOrDefault(configuration, "akamaiIDP", "https://idp.securetve.com/rest/1.0/"),
                    configuration.getAsJsonObject("platformID").get("android").getAsString(),
                    30 * 1000,
                    new Pair<>(redirectionConfig.get("name").getAsString(), redirectionConfig.get("target").getAsString())
            );

            // resourceAccessCodes is optional; without it both maps stay empty and every lookup
            // yields no resource keys.
            final JsonObject resourceCodes = JsonUtils.getObject(configuration, "resourceAccessCodes");
            if(resourceCodes != null)
            {
                for(final Map.Entry<String, JsonElement> resource : resourceCodes.entrySet())
                {
                    final JsonArray resourcedCodesJson = resource.getValue().getAsJsonArray();
                    // A HashSet drops duplicate codes within one resource's array, so [a, a, b] is
                    // stored as {a, b}.
                    final Set<String> resourceAccessCodes = new HashSet<>(resourcedCodesJson.size());
                    for(final JsonElement code : resourcedCodesJson)
                    {
                        resourceAccessCodes.add(code.getAsString());
                    }

                    final String resourceCode = resource.getKey();
                    // Each resource key is registered with the client as a requested code while
                    // the provider is being built.
                    this.akamai.addRequestedCode(resourceCode);
                    this.resourceCodes.put(resourceCode, resourceAccessCodes);
                }

                // Index the configured resource codes by each of their access codes.
                for(final Map.Entry<String, Set<String>> idEntry : this.resourceCodes.entrySet())
                {
                    for(final String code : idEntry.getValue())
                    {
                        final Set<String> resources;
                        if(!this.codesByResource.containsKey(code))
                        {
                            resources = new HashSet<>();
                            this.codesByResource.put(code, resources);
                        }
                        else
                        {
                            resources = this.codesByResource.get(code);
                        }

                        resources.add(idEntry.getKey());
                    }
                }
            }
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    // Implementation.
    public final AkamaiClient getAkamaiClient()
    {
        // Shared with AkamaiAuthStyle, whose getSession hands this same client to the login and
        // logout dialogs.
        return this.akamai;
    }

    @Override
    public final synchronized boolean load(@NonNull final Application application) throws InterruptedException
    {
        boolean result = true;
        // A repeated call only logs and returns true without syncing again.
        if(this.isLoaded())
        {
            Logger.error(tag, "Attempt to initialize twice!");
        }
        else
        {
            // The latch blocks the caller until the sync callback's background work has finished,
            // on success and on failure alike. The return value is then read from isLoaded, not
            // from the sync value.
            final CountDownLatch latch = new CountDownLatch(1);
            this.akamai.syncStatus(new ValueCallback<Boolean>()
            {
                @Override
                public void onReceiveValue(final Boolean result)
                {
                    UiThread.runInBackground(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Inside this callback, result is the Boolean sync value, which
                            // shadows the outer local of the same name.
                            Logger.debug(tag, "Sync response: " + String.valueOf(result));

                            // A null sync value counts as a failed sync.
                            if(result != null && result)
                            {
                                Logger.debug(tag, "Sync successful");

                                // When binding fails after a successful sync, the client is logged
                                // out so it does not keep a session the provider failed to bind.
                                if(!bindProvider(application))
                                {
                                    Logger.error(tag, "Forcing user logout due to initialization failure!");
                                    akamai.logout(null);
                                }
                            }
                            else
                            {
                                Logger.error(tag, "Failed to sync properly");
                            }

                            latch.countDown();
                        }
                    });
                }
            });
            latch.await();
            result = this.isLoaded();
        }
        return result;
    }

    @Override
    protected final long getSyncInterval(long currentTimeMillis)
    {
        final AkamaiInitResponse r = this.akamai.getInitResponse();
        // The init response expiry is compared in whole seconds, then the remaining time is
        // converted back to milliseconds and clamped at zero. Example: expiry 1000 and now 400500
        // ms give 1000 - 400 = 600 seconds, so 600000. An expiry already passed, or no init
        // response, gives 0.
        return r != null ? Math.max(0L, (r.getExpires() - currentTimeMillis / 1000L) * 1000L) : 0L;
    }

    @Nullable
    @Override
    public final AuthenticationProvider.AuthenticationInfo getAuthenticationInfo()
    {
        final AkamaiInitResponse r = this.akamai.getInitResponse();
        final AkamaiIdp idp = r != null ? r.getFirstIdp() : null;
        // Returns null until the client holds an init response. The token field holds the first
        // IDP's display name, not a credential, and is null when there is no IDP; the user id
        // comes from getAisuid.
        return r != null ? new AuthenticationInfo.Builder().setToken(idp != null ? idp.getDisplayName() : null).setUserId(r.getAisuid()).build() : null;
    }

    @Override
    public final synchronized void shutdown(@NonNull final Application application)
    {
        super.shutdown(application);

        // Client state is reset on every shutdown, after the base class has shut down.
        this.akamai.reset();
    }

    /**
     * Syncs, then publishes an action worked out from the state before and after the sync. The
     * sync result value is ignored.
     */
    @Override
    public final void sync(@Nullable Context context, @Nullable final ValueCallback<Boolean> callback)
    {
        // Both values are captured before syncStatus runs, because the comparison in the callback
        // needs the state from before the sync.
        final boolean wasAuthenticated = this.akamai.isAuthenticated();
        final List<AkamaiToken> previousTokens = this.akamai.getResourceCache();

        this.akamai.syncStatus(new ValueCallback<Boolean>()
        {
            @Override
            public void onReceiveValue(final Boolean t)
            {
                UiThread.runInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // SYNC is published when neither the authentication state nor the resource
                        // tokens changed.
                        AuthenticationListener.AuthenticationAction action = AuthenticationListener.AuthenticationAction.SYNC;

                        // A change in authentication state takes precedence over any token change:
                        // true to false publishes LOGOUT, and false to true publishes LOGIN.
                        if(wasAuthenticated != AkamaiAuthProvider.this.akamai.isAuthenticated())
                        {
                            action = wasAuthenticated ? AuthenticationListener.AuthenticationAction.LOGOUT :
                                    AuthenticationListener.AuthenticationAction.LOGIN;
                        }
                        else
                        {
                            final List<AkamaiToken> currentTokens = AkamaiAuthProvider.this.akamai.getResourceCache();
                            // A size difference alone means RESOURCE_ACCESS_CHANGE. With equal
                            // sizes, each previous token must equal some current token. Only that
                            // direction is checked, so [A, A] before and [A, B] after still
                            // publish SYNC.
                            if(previousTokens.size() == currentTokens.size())
                            {
                                for(final AkamaiToken previous : previousTokens)
                                {
                                    boolean present = false;

                                    for(final AkamaiToken token : currentTokens)
                                    {
                                        if(previous.equals(token))
                                        {
                                            present = true;
                                            break;
                                        }
                                    }

                                    if(!present)
                                    {
                                        action = AuthenticationListener.AuthenticationAction.RESOURCE_ACCESS_CHANGE;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                action = AuthenticationListener.AuthenticationAction.RESOURCE_ACCESS_CHANGE;
                            }
                        }

                        // The caller's callback goes to publishAction rather than receiving the
                        // sync value.
                        AkamaiAuthProvider.this.publishAction(action, callback);
                    }
                });
            }
        });

    }

    @Override
    public final void authenticate(@NonNull final Activity activity, @Nullable final Bundle extras, @Nullable final ValueCallback<Boolean> callback)
    {
        // Logging in while already authenticated reports false at once and shows no dialog.
        if(this.akamai.isAuthenticated())
        {
            Logger.error(tag, "Attempt to call preformLogin when already authenticated");
            if(callback != null)
            {
                callback.onReceiveValue(false);
            }
            return;
        }

        // When the login dialog returns, its callback shows a non-cancelable loading dialog and
        // checks the outcome on a background thread.
        UiUtils.showFragment(activity.getFragmentManager(), tag, new AkamaiAuthStyle().setResultCallback(new ValueCallback<Boolean>()
        {
            @Override
            public void onReceiveValue(final Boolean result)
            {
                final DialogFragment loading = SimpleLoadingDialog.newInstance(ConfigManager.getInstance().getCurrentConfig().getAccentColor(activity));
                loading.setCancelable(false);

                Logger.debug(tag, "Login authentication dialog has finished; verifying authentication state...");
                UiUtils.showFragment(activity.getFragmentManager(), tag + ".PostLoad", loading);

                UiThread.runInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The client's state is checked before the dialog's result. No identity
                        // response, or no authentication, counts as cancellation and reports
                        // false, even if the dialog reported true.
                        if(AkamaiAuthProvider.this.akamai.getIdentityResponse() == null || !AkamaiAuthProvider.this.akamai.isAuthenticated())
                        {
                            Logger.debug(tag, "User cancelled login flow; no authentication actions preformed");

                            if(callback != null)
                            {
                                callback.onReceiveValue(false);
                            }
                        }
                        else if(result != null && result)
                        {
                            Logger.debug(tag, "User completed login authentication action successfully");

                            // LOGIN is published only when the client is authenticated and the
                            // dialog reported true. The success snackbar names the first IDP when
                            // its display name is non-empty and otherwise uses the generic success
                            // text.
                            if(AkamaiAuthProvider.this.publishAction(AuthenticationListener.AuthenticationAction.LOGIN, callback))
                            {
                                final AkamaiInitResponse response = AkamaiAuthProvider.this.akamai.getInitResponse();
                                final AkamaiIdp idp = response != null ? response.getFirstIdp() : null;
                                final String bduName = idp != null ? idp.getDisplayName() : null;
                                final String successMessage = !TextUtils.isEmpty(bduName) ?
                                        String.format(activity.getResources().getString(AppResources.Strings.auth_login_success_bdu_name), bduName) :
                                        activity.getResources().getString(AppResources.Strings.auth_login_success_no_name);
                                UiUtils.makeSnackbar(activity, successMessage, 0).show();
                            }
                            else
                            {
                                // A failed publish shows the general error snackbar instead.
                                UiUtils.makeSnackbar(activity, activity.getResources().getString(AppResources.Strings.auth_error_general), 0).show();
                            }
                        }
                        else
                        {
                            // Reached when the client is authenticated but the dialog result is
                            // null or false.
                            Logger.warn(tag, "User did not complete login authentication action; some error must have occurred.");

                            if(callback != null)
                            {
                                callback.onReceiveValue(false);
                            }
                        }

                        // Dismissal is posted to the main thread after every branch.
                        // dismissAllowingStateLoss lets it proceed even if the activity has
                        // already saved its state, and any exception is logged and swallowed.
                        UiThread.postToMain(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    loading.dismissAllowingStateLoss();
                                }
                                catch(Exception e)
                                {
                                    Logger.error(tag, "Failed to dismiss loading dialog after login");
                                }
                            }
                        });
                    }
                });
            }
        }));
    }

    @Override
    public final void logout(@NonNull final Activity activity, @Nullable final Bundle extras, @Nullable final ValueCallback<Boolean> callback)
    {
        // Logging out while not authenticated reports false at once and shows no dialog.
        if(!this.akamai.isAuthenticated())
        {
            Logger.error(tag, "Attempt to call preformLogout when not authenticated");
            if(callback != null)
            {
                callback.onReceiveValue(false);
            }
            return;
        }

        UiUtils.showFragment(activity.getFragmentManager(), tag, new AkamaiAuthStyle().setResultCallback(new ValueCallback<Boolean>()
        {
            @Override
            public void onReceiveValue(final Boolean result)
            {
                final DialogFragment loading = SimpleLoadingDialog.newInstance(ConfigManager.getInstance().getCurrentConfig().getAccentColor(activity));
                loading.setCancelable(false);

                Logger.debug(tag, "Logout authentication dialog has finished; verifying authentication state...");
                UiUtils.showFragment(activity.getFragmentManager(), tag + ".PostLoad", loading);

                UiThread.runInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Unlike authenticate, only the dialog's result is checked here, not the
                        // client's state afterwards.
                        if(result != null && result)
                        {
                            Logger.debug(tag, "User completed logout authentication action successfully");

                            // When publishing LOGOUT fails, no snackbar is shown and no extra
                            // false is sent from here.
                            if(AkamaiAuthProvider.this.publishAction(AuthenticationListener.AuthenticationAction.LOGOUT, callback))
                            {
                                UiUtils.makeSnackbar(activity, activity.getResources().getString(AppResources.Strings.auth_logout_success), 0).show();
                            }
                        }
                        else
                        {
                            Logger.warn(tag, "User did not complete logout authentication action; some error must have occurred.");

                            if(callback != null)
                            {
                                callback.onReceiveValue(false);
                            }
                        }

                        // The loading dialog is dismissed on the main thread, the same way as
                        // after login.
                        UiThread.postToMain(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    loading.dismissAllowingStateLoss();
                                }
                                catch(Exception e)
                                {
                                    Logger.error(tag, "Failed to dismiss loading dialog after logout");
                                }
                            }
                        });
                    }
                });
            }
        }));
    }

    @Override
    protected final void clearSession()
    {
        // Logs the client out with no callback, so the outcome is not reported.
        this.akamai.logout(null);
    }

    @Override
    public final boolean isAuthenticated()
    {
        return this.akamai.isAuthenticated();
    }

    @Override
    @CheckResult
    public final Future<Boolean> requestAssetAccess(@NonNull final CMSAsset asset, boolean refreshIfNeeded)
    {
        final AbstractCmsSource source = asset.getProvider();
        if(source != null)
        {
            final String entitlement = source.getEntitlement();

            if(entitlement != null)
            {
                // The entitlement is a template that DataBinder resolves against the asset. The
                // resolved text is then used as an access code key into codesByResource, and an
                // unknown key yields an empty code array.
                final String resolvedResources = new DataBinder.Builder().withContext(asset).build().resolve(entitlement);
                return this.refreshResourceAccess(refreshIfNeeded, this.lookupResourceCodes(resolvedResources));
            }
        }

        // Reached when the asset has no provider source or the source has no entitlement; the
        // client is not contacted.
        return new AuthorizationProvider<>(true);
    }

    @CheckResult
    public final Future<Boolean> refreshResourceAccess(boolean refreshIfNeeded, @NonNull final String... resourceCodes)
    {
        // The runnable given to the client moves to a background thread and publishes
        // RESOURCE_ACCESS_CHANGE with no callback. The future returned comes straight from the
        // client.
        return this.akamai.fetchResources(refreshIfNeeded, new Runnable()
        {
            @Override
            public void run()
            {
                UiThread.runInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AkamaiAuthProvider.this.publishAction(AuthenticationListener.AuthenticationAction.RESOURCE_ACCESS_CHANGE, null);
                    }
                });
            }
        }, resourceCodes);
    }

    @Override
    @CheckResult
    public final Future<Boolean> refreshResourceAccessForCodes(boolean refreshIfNeeded, @NonNull final String... resourceIds)
    {
        // A set merges the resource keys of all ids. With a -> {R1} and b -> {R1, R2}, ids a and b
        // request R1 and R2 once each.
        final Set<String> codes = new HashSet<>();
        for(final String id : resourceIds)
        {
            Collections.addAll(codes, this.lookupResourceCodes(id));
        }

        return this.refreshResourceAccess(refreshIfNeeded, codes.toArray(new String[codes.size()]));
    }

    private String[] lookupResourceCodes(@NonNull final String resourceId)
    {
        final Set<String> codes = this.codesByResource.get(resourceId);
        // Unknown ids give an empty array rather than null, so callers can pass the result
        // straight on as varargs.
        return codes == null ? new String[0] : codes.toArray(new String[codes.size()]);
    }

    @NonNull
    @Override
    protected final String getDebugState()
    {
        // Builds a newline-separated dump of the client's cookies, init and identity responses,
        // resource tokens and the configured resource code map, printing null for absent values.
        final StringBuilder output = new StringBuilder();
        output.append("Akamai Cookies: ").append(this.akamai.getCookies()).append("\n");

        final AkamaiInitResponse initToken = this.akamai.getInitResponse();
        output.append("Init Token: ").append(initToken != null ? initToken.toString() : "null").append("\n");

        final AkamaiIdentity identityToken = this.akamai.getIdentityResponse();
        output.append("Identity Token: ").append(identityToken != null ? identityToken.toString() : "null").append("\n");

        final List<AkamaiToken> resourceTokens = this.akamai.getResourceCache();
        output.append("Resource Tokens: ").append(resourceTokens != null ? Utils.collectionToString(resourceTokens) : "null").append("\n");

        output.append("Resource Code Map: ");
        // An empty map prints [empty]; otherwise each entry prints as [key -> codes] followed by a
        // comma and a space.
        if(this.resourceCodes.size() == 0)
        {
            output.append("[empty]");
        }
        else
        {
            for(final Map.Entry<String, Set<String>> token : this.resourceCodes.entrySet())
            {
                output.append('[').append(token.getKey()).append(" -> ").append(Utils.collectionToString(new ArrayList<>(token.getValue()))).append(']');
                output.append(", ");
            }
            // Strip the trailing ", " separator.
            final int length = output.length();
            // The last character is removed first so that length - 2 still points at the comma
            // afterwards; "[R1 -> x], " becomes "[R1 -> x]".
            output.deleteCharAt(length - 1);
            output.deleteCharAt(length - 2);
        }


        return output.toString();
    }
}
