/*
 * Adapts a pluggable username/password authenticator to the app's AuthenticationProvider contract.
 * The constructor reads the config's "provider" field to pick the authenticator. Login and logout
 * delegate to that authenticator while showing a loading dialog, then report through
 * publishAction, the caller's callback and a snackbar. Sync compares the session's remaining time
 * against network time and, once it reaches zero, clears the session and publishes LOGOUT. The
 * sync interval is the same remaining time, and asset access does not consult the session.
 */
package com.evrinor.videa.module.core.identity.authentication.basic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinor.akamai.dialog.SimpleLoadingDialog;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.async.AuthorizationProvider;
import com.evrinor.async.UiThread;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.R;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.google.gson.JsonObject;

import java.util.concurrent.Future;

/**
 * Implementation of a basic authentication provider that delegates login/logout to a basic
 * authenticator and checks the session timeout in subsequent sync calls
 */

public final class BasicAuthProvider extends AuthenticationProvider
{
    ///////////
    // Variables
    ///////////

    private final BasicAuthenticator authenticator;

    ///////////
    // Constructor
    ///////////

    public BasicAuthProvider(final Application application, final JsonObject elem) throws InvalidConfigurationException
    {
        // The superclass receives the same config object before the provider type is read from it.
        super(application, elem);

        // A RuntimeException raised while reading the config, such as a missing "provider" key
        // making elem.get return null, is rethrown as InvalidConfigurationException.
        try
        {
            String providerType = elem.get("provider").getAsString();

            // The string switch compares with equals, so only the exact value "MPX" selects an
            // authenticator; "mpx" or any other value falls to the default branch.
            switch(providerType)
            {
                case "MPX":
                    // Building an MpxAuthenticator also tries to register it with ConfigManager as
                    // the data channel for its class.
                    authenticator = new MpxAuthenticator(elem);
                    break;

                default:
                    throw new InvalidConfigurationException("Could not determine what basic auth provider to use: " + providerType);
            }
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    ///////////
    // Providers/Calculators
    ///////////

    @Override
    protected final long getSyncInterval(final long currentGMTTime)
    {
        // Using the remaining session time as the interval makes the next sync land when the
        // session would run out. For MPX with no session this is 0.
        return authenticator.remainingMillis(currentGMTTime);
    }

    @Override
    public final AuthenticationProvider.AuthenticationInfo getAuthenticationInfo()
    {
        // The token slot carries the provider name ("MPX"), not the session token. The user id
        // slot carries the session's user name, which is null for MPX when logged out.
        return new AuthenticationInfo.Builder().setToken(authenticator.getProviderName()).setUserId(authenticator.getUserName()).build();
    }

    ///////////
    // Authentication Methods
    ///////////

    @Override
    public final boolean load(final Application application)
    {
        // Loading only binds the provider; no session is restored here, so the authenticator
        // starts unauthenticated.
        return bindProvider(application);
    }

    @Override
    public final void sync(final Context context, final ValueCallback<Boolean> callback)
    {
        // The check runs off the main thread; the only UI work, the timeout toast, is posted back
        // to the main thread.
        UiThread.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                if(!authenticator.isAuthenticated())
                {
                    // With no session there is nothing to time out, so a plain SYNC is published.
                    Logger.debug(tag, "No need to sync; we are not authenticated.");
                    publishAction(AuthenticationListener.AuthenticationAction.SYNC, callback);
                }
                else
                {
                    // Network time is the clock MpxSession used to set its expiries, so device
                    // clock skew does not shift the result. For example, with the earlier expiry
                    // at 1,000,000 and network time 999,400, 600 ms remain and SYNC is published;
                    // at 1,000,000 the value is 0.
                    long timeUntilTimeout = authenticator.remainingMillis(NetworkTimeHelper.getInstance().getNetworkTime());

                    // remainingMillis is clamped at 0 for an expired session, so this test catches
                    // both exact and past expiry.
                    if(timeUntilTimeout <= 0l)
                    {
                        UiThread.postToMain(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(context, R.string.auth_logout_due_to_timeout, Toast.LENGTH_LONG).show();
                            }
                        });
                        // The session is cleared before LOGOUT is published, so isAuthenticated()
                        // already reports false when the action goes out.
                        authenticator.clearSession();
                        publishAction(AuthenticationListener.AuthenticationAction.LOGOUT, callback);
                    }
                    else
                    {
                        // The remaining milliseconds are divided by 1000 because formatDuration is
                        // passed seconds.
                        Logger.debug(tag, "Sync completed successfully (" + Utils.formatDuration(timeUntilTimeout / 1000l, true) + " until timeout).");
                        publishAction(AuthenticationListener.AuthenticationAction.SYNC, callback);
                    }
                }
            }
        });
    }

    @Override
    public final void authenticate(final Activity activity, final Bundle params, final ValueCallback<Boolean> callback)
    {
        // The bundle keys are these literal strings, so a caller must put the credentials under
        // exactly these names to skip the dialog.
        String userName = params != null ? params.getString("AuthenticationProvider.LOGIN_BUNDLE_PARAM_USERNAME", null) : null;
        String pass = params != null ? params.getString("AuthenticationProvider.LOGIN_BUNDLE_PARAM_PASSWORD", null) : null;

        // Only a missing key opens the dialog. Empty strings go straight to performLogin, which
        // rejects them.
        if (userName != null && pass != null)
        {
            performLogin(activity, userName, pass, callback);
        }
        else
        {
            Logger.warn(tag, "No password was provided; launching dialog to get user input");

            // Set up the input
            View view = LayoutInflater.from(activity).inflate(R.layout.auth_basic_dialog, null);
            // Both fields come from the auth_basic_dialog layout and are read again only when the
            // user submits.
            final EditText usernameField = (EditText)view.findViewById(R.id.auth_username);
            final EditText passwordField = (EditText)view.findViewById(R.id.auth_password);

            // Set up the buttons
            final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.auth_basic_dialog_title).setView(view).setPositiveButton(R.string.submit, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, final int which)
                {
                    // The fields are read at click time. Blank input reaches performLogin's
                    // rejection branch, which shows a snackbar and reports false.
                    performLogin(activity, usernameField.getText().toString(), passwordField.getText().toString(), callback);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                // Cancelling dismisses the dialog without invoking the callback, so a caller
                // waiting on it gets no answer for a cancelled login.
                @Override
                public final void onClick(final DialogInterface dialog, final int which)
                {
                    // no-op
                }
            }).create();

            usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
                {
                    switch(actionId)
                    {
                        case EditorInfo.IME_ACTION_NEXT:
                            // Pressing Next on the username keyboard moves focus to the password
                            // field instead of leaving the dialog.
                            return passwordField.requestFocus();
                    }
                    return false;
                }
            });

            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
                {
                    switch(actionId)
                    {
                        case EditorInfo.IME_ACTION_GO:
                            // Pressing Go on the password keyboard clicks the positive button, so
                            // it submits exactly as tapping Submit does.
                            return dialog.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick();
                    }
                    return false;
                }
            });

            // Display the dialog
            dialog.show();
        }
    }

    /**
     * Validates the credentials, shows a loading dialog and starts the authenticator's login. The
     * outcome is reported through publishAction or the callback, plus a snackbar, and the loading
     * dialog is dismissed on every path once a result arrives.
     */
    private void performLogin(final Activity activity, final String username, final String password, final ValueCallback<Boolean> callback)
    {
        // TextUtils.isEmpty treats null and "" the same, so either missing value is rejected
        // before any request is made.
        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
        {
            // we need to log in
            final SimpleLoadingDialog dialog = SimpleLoadingDialog.newInstance(ConfigManager.getInstance().getCurrentConfig().getAccentColor(activity));
            // The fragment tag ends in ".Login", which keeps this dialog apart from the ".Logout"
            // one shown by logout.
            UiUtils.showFragment(activity.getFragmentManager(), tag + ".Login", dialog);

            // A true result from the authenticator only means the request finished. A 401 or an
            // MPX exception response also yields true but leaves no session, which is why
            // isAuthenticated() is checked afterwards.
            authenticator.login(username, password, new ValueCallback()
            {
                @Override
                public void onReceiveValue(Object objectValue)
                {
                    // The raw callback value is cast to Boolean; a null value is handled by the
                    // null check in the background runnable.
                    handleResult((Boolean)objectValue);
                }

                public void handleResult(final Boolean result)
                {
                    Logger.debug(tag, "Got basic auth login callback: " + result);

                    UiThread.runInBackground(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (result != null && result)
                            {
                                // the authentication action with the auth provider has responded and we need to act on it
                                Logger.debug(tag, "User completed login authentication action successfully");

                                // This is the real success test: it asks the authenticator whether
                                // a session now exists.
                                if (isAuthenticated())
                                {
                                    Logger.debug(tag, "User appears to be logged in");

                                    // The caller's callback is handed to publishAction here; the
                                    // returned boolean only chooses between the success and
                                    // general-error snackbars.
                                    if(publishAction(AuthenticationListener.AuthenticationAction.LOGIN, callback))
                                    {
                                        UiUtils.makeSnackbar(activity, activity.getResources().getString(R.string.auth_login_success_no_name), 0).show();
                                    }
                                    else
                                    {
                                        UiUtils.makeSnackbar(activity, activity.getResources().getString(R.string.auth_error_general), 0).show();
                                    }
                                }
                                else
                                {
                                    // Reached, for example, after a 401 or an MPX exception
                                    // response, where the request succeeded but no session was
                                    // stored.
                                    Logger.warn(tag, "User does not appear to be logged in after login action; authentication must have failed");
                                    UiUtils.makeSnackbar(activity, R.string.auth_error_missing_unpw, -1).show();
                                    // The callback is optional, so each direct call is
                                    // null-guarded.
                                    if(callback != null) callback.onReceiveValue(false);
                                }
                            }
                            else
                            {
                                Logger.warn(tag, "User did not complete login authentication action; some error must have occurred.");
                                if(callback != null) callback.onReceiveValue(false);
                            }

                            // Dismissal happens after every branch, so the loading dialog never
                            // outlives a login result.
                            dialog.dismissSafely();
                        }
                    });
                }
            });
        }
        else
        {
            // Reached when either the username or the password is null or empty; no request is
            // sent.
            Logger.error(tag, "Cannot login without a valid username or password");
            UiUtils.makeSnackbar(activity, R.string.auth_error_missing_unpw, -1).show();
            if(callback != null) callback.onReceiveValue(false);
        }
    }

    @Override
    public final void logout(final Activity activity, final Bundle params, final ValueCallback<Boolean> callback)
    {
        // The ".Logout" tag keeps this loading dialog separate from the login one.
        final SimpleLoadingDialog dialog = SimpleLoadingDialog.newInstance(ConfigManager.getInstance().getCurrentConfig().getAccentColor(activity));
        UiUtils.showFragment(activity.getFragmentManager(), tag + ".Logout", dialog);

        // For MPX, logout makes no network request: it clears the local session and calls back
        // immediately. It answers false when there was no session.
        authenticator.logout(new ValueCallback()
        {
            @Override
            public void onReceiveValue(Object objectValue)
            {
                handleResult((Boolean)objectValue);
            }

            public void handleResult(final Boolean result)
            {
                Logger.debug(tag, "Got basic auth logout callback: " + result);

                UiThread.runInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A null or false result skips publishing, so listeners only hear LOGOUT
                        // when the authenticator reported a completed logout.
                        if (result != null && result)
                        {
                            // the authentication action with the auth provider has responded and we need to act on it
                            Logger.debug(tag, "User completed logout authentication action successfully");

                            if(publishAction(AuthenticationListener.AuthenticationAction.LOGOUT, callback))
                            {
                                UiUtils.makeSnackbar(activity, activity.getResources().getString(R.string.auth_logout_success), 0).show();
                            }
                            else
                            {
                                UiUtils.makeSnackbar(activity, activity.getResources().getString(R.string.auth_error_general), 0).show();
                            }
                        }
                        else
                        {
                            // For MPX this branch is taken when logout is requested with no
                            // session.
                            Logger.warn(tag, "User did not complete logout authentication action; some error must have occurred.");
                            if(callback != null) callback.onReceiveValue(false);
                        }

                        // The dialog is dismissed on both branches.
                        dialog.dismissSafely();
                    }
                });
            }
        });
    }

    ///////////
    // Object Methods
    ///////////

    @Override
    public final boolean isAuthenticated()
    {
        return authenticator.isAuthenticated();
    }

    @Override
    public final Future<Boolean> requestAssetAccess(final CMSAsset asset, final boolean isLivePlayback)
    {
        // Built with true whatever the asset, the playback type or the login state.
        return new AuthorizationProvider<>(true);
    }

    @Override
    protected final String getDebugState()
    {
        // For MPX this includes the session's backing JSON along with the configured login and
        // logout methods and URLs.
        return authenticator.describe();
    }

    @Override
    protected final void clearSession()
    {
        // Unlike the timeout path in sync, this publishes no action; it only clears an existing
        // session or logs that there was none.
        if(authenticator.isAuthenticated())
        {
            Logger.warn(tag, "Forcing basic auth session abandonment.");
            authenticator.clearSession();
        }
        else Logger.warn(tag, "Cannot force logout; user is not authenticated.");
    }
}
