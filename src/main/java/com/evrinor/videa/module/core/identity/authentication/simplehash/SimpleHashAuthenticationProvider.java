/*
 * Signs a user in by hashing a password with SHA-1 and comparing the bytes with a hex hash decoded
 * from the "password" config value. The password comes either from the login bundle or from a
 * dialog. Both paths end in verifyPassword, which hashes on a background thread and publishes
 * LOGIN when the bytes match. The signed-in flag lives in an AtomicBoolean that setAuthenticated
 * mirrors into preferences. When "cache" is on, load restores that flag together with a stored
 * expiry timestamp in network time. sync and getSyncInterval use the same authExpiry field to log
 * the user out once a configured timeout has passed.
 */
package com.evrinor.videa.module.core.identity.authentication.simplehash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.async.AuthorizationProvider;
import com.evrinor.async.UiThread;
import com.evrinor.akamai.dialog.SimpleLoadingDialog;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;
import com.evrinor.support.Preferences;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides a simple hash-based login authentication method.
 * <p/>
 * The "password" config value is the hex-encoded SHA-1 hash of the expected password; entered
 * passwords are hashed with SHA-1 and compared against it. Optional config values are
 * "incorrectPasswordMessage", "cache" and "timeout" (in milliseconds).
 */
public final class SimpleHashAuthenticationProvider extends AuthenticationProvider {

    /**
     * Null when the config has no "incorrectPasswordMessage". In that case the error snackbars
     * fall back to the built-in auth_error_missing_pw string.
     */
    private final String incorrectPasswordMessage;
    /**
     * One digest is shared by every verification. MessageDigest keeps state between update and
     * digest, so verifyPassword locks on it for the whole hash.
     */
    private final MessageDigest digest;
    /**
     * Raw bytes decoded from the hex config value, compared whole against each computed hash.
     */
    private final byte[] expectedHash;
    /**
     * Atomic because it is read and written both from background runnables and from UI callbacks.
     */
    private final AtomicBoolean authenticated = new AtomicBoolean(false);

    private final boolean cacheEnabled;
    private final long timeoutMillis;
    /**
     * Absolute network time in milliseconds at which a login lapses. 0 means the login has no
     * timeout.
     */
    private long authExpiry = 0;

    public SimpleHashAuthenticationProvider(final Application context, @NonNull final JsonObject data) throws InvalidConfigurationException {
        super(context, data);

        try {
            // A missing "password" key makes getAsString throw a RuntimeException, which is
            // wrapped below. The value is lowercased before its hex digits are read.
            String hashedPw = data.get("password").getAsString().toLowerCase();
            if(TextUtils.isEmpty(hashedPw)) {
                throw new InvalidConfigurationException("password cannot be empty");
            } else {
                final int hashLength = hashedPw.length();
                // Each byte needs two hex digits, so an odd length such as "a3f" (3 characters) is
                // rejected before decoding.
                if(hashLength % 2 != 0) {
                    throw new InvalidConfigurationException("\"" + hashedPw + "\" is not a valid hashed key; length must be a multiple of two for proper encoding");
                }

                // Decode the hex string into the expected hash bytes
                final byte[] expectedHash = new byte[hashLength / 2];
                for(int i = 0; i < hashLength; i += 2) {
                    // Combines the high and low hex digit of each pair. For "a3": 10 << 4 = 160,
                    // plus 3 gives 163, which the byte cast stores as -93.
                    expectedHash[i / 2] = (byte) ((Character.digit(hashedPw.charAt(i), 16) << 4) + Character.digit(hashedPw.charAt(i + 1), 16));
                }
                this.expectedHash = expectedHash;
            }
            // SHA-1 is the algorithm the entered password is hashed with. An unavailable algorithm
            // surfaces as NoSuchAlgorithmException and is wrapped below.
            digest = MessageDigest.getInstance("SHA-1");
            incorrectPasswordMessage = JsonUtils.getStringOrDefault(data, "incorrectPasswordMessage", null);

            this.cacheEnabled = JsonUtils.getBooleanOrDefault(data, "cache", false);
            // A timeout of 0, the default, means logins never expire.
            this.timeoutMillis = JsonUtils.getLongOrDefault(data, "timeout", 0L);
        } catch(final RuntimeException | NoSuchAlgorithmException e) {
            // Any parsing failure, including a missing or wrongly typed config value, reaches
            // callers only as InvalidConfigurationException.
            throw new InvalidConfigurationException(e);
        }
    }

    @Override
    public boolean load(@NonNull final Application context) {

        if(cacheEnabled) {
            if(timeoutMillis > 0L) {
                // Reads the expiry saved at the last login. If none is stored, the default is now
                // plus the timeout, so the cached state is treated as having a full window left.
                authExpiry = Preferences.getLong(context, PREFERENCE_KEY_CACHED_AUTH_TIMEOUT, NetworkTimeHelper.getInstance().getNetworkTimeIn(TimeUnit.MILLISECONDS) + timeoutMillis);
            } else {
                authExpiry = 0L;
            }

            // Remaining time in ms, or 0 when there is no expiry. Example: expiry 10,000 and now
            // 4,000 give a ttl of 6,000, so the state is restored.
            long ttl = authExpiry <= 0L ? 0L : authExpiry - NetworkTimeHelper.getInstance().getNetworkTimeIn(TimeUnit.MILLISECONDS);

            boolean value = Preferences.getBoolean(context, PREFERENCE_KEY_CACHED_AUTH_VALUE, false);
            // An expiry of 0 means no timeout applies, so the cached flag is restored
            // unconditionally.
            if(authExpiry == 0L) {
                Logger.debug(tag, "Restoring cached authentication state: " + value);
                setAuthenticated(value);
            } else if(ttl > 0L) {
                Logger.debug(tag, "Restoring cached authentication state: " + value + "; " + Utils.formatDuration(ttl, true) + " until timeout");
                setAuthenticated(value);
            } else {
                Logger.warn(tag, "Users stored authentication state (" + value + ") was not restored due to the timeout being reached while not in the application");
                // The window ran out while the app was closed. Setting false here also overwrites
                // the persisted value.
                setAuthenticated(false);
            }
        }

        // Cached state is restored before the provider binds, so isAuthenticated is already
        // correct when binding runs.
        return bindProvider(context);
    }

    @Override
    protected long getSyncInterval(final long timeToNextSync) {
        // Trace with authExpiry 50,000 and timeToNextSync 20,000: the result is 30,000, floored at
        // 0. When signed out or without an expiry, the result is kept just below Long.MAX_VALUE.
        return isAuthenticated() && authExpiry > 0L ? Math.max(0L, authExpiry - timeToNextSync) : Long.MAX_VALUE - 1L - timeToNextSync;
    }

    @Override
    protected String getDebugState() {
        return null;
    }

    @Override
    public AuthenticationInfo getAuthenticationInfo() {
        return null;
    }

    @Override
    protected void clearSession() {
        // Goes through setAuthenticated, so the persisted flag is cleared too.
        setAuthenticated(false);
    }

    @Override
    public void sync(@NonNull final Context context, final ValueCallback<Boolean> callback) {
        // Runs off the main thread. Only the Toast is posted back to main, because Android shows
        // toasts from a Looper thread.
        UiThread.runInBackground(new Runnable() {
            @Override
            public void run() {
                final long ttl;
                // Expiry is checked only for a signed-in user with a timeout. Every other case
                // publishes a plain SYNC with ttl 0.
                if(isAuthenticated() && authExpiry > 0L) {
                    ttl = authExpiry - NetworkTimeHelper.getInstance().getNetworkTimeIn(TimeUnit.MILLISECONDS);
                    // A negative ttl means the expiry has passed. The user is signed out and
                    // LOGOUT is published instead of SYNC, and the early return skips the SYNC
                    // below.
                    if(ttl < 0L) {
                        Logger.warn(tag, "User has been logged out due to timeout");
                        UiThread.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, AppResources.Strings.auth_logout_due_to_timeout, Toast.LENGTH_LONG).show();
                            }
                        });
                        setAuthenticated(false);

                        publishAction(AuthenticationListener.AuthenticationAction.LOGOUT, callback);
                        return;
                    }
                } else {
                    ttl = 0L;
                }

                if(ttl != 0L) {
                    Logger.debug(tag, "Sync completed successfully (" + Utils.formatDuration(ttl / 1000L, true) + " until timeout).");
                } else {
                    Logger.debug(tag, "Sync completed successfully");
                }

                publishAction(AuthenticationListener.AuthenticationAction.SYNC, callback);
            }
        });
    }

    @Override
    public void authenticate(final Activity activity, Bundle additionalConfig, final ValueCallback<Boolean> callback) {
        // A null bundle or a missing key opens the dialog. An empty string skips the dialog and
        // takes verifyPassword's empty-password path.
        String password = additionalConfig != null ? additionalConfig.getString("AuthenticationProvider.LOGIN_BUNDLE_PARAM_PASSWORD", null) : null;
        if(password == null) {
            Logger.warn(tag, "No password was provided; launching dialog to get user input");
            final View layout = LayoutInflater.from(activity).inflate(AppResources.layout.auth_simple_password_dialog, null);
            final EditText passwordField = (EditText) layout.findViewById(AppResources.id.auth_password);

            final AlertDialog dialog =
                new AlertDialog.Builder(activity)
                    .setTitle(AppResources.Strings.auth_simple_password_dialog_title)
                    .setView(layout)
                    .setPositiveButton(AppResources.Strings.submit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            verifyPassword(activity, passwordField.getText().toString(), callback);
                        }
                    })
                    .setNegativeButton(AppResources.Strings.cancel, new DialogInterface.OnClickListener() {
                        // Cancel only closes the dialog; the callback is not invoked.
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {

                        }
                    }).create();
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    // Only the GO action is consumed. It clicks the positive button, and
                    // callOnClick returns true because a listener is attached.
                    return actionId == EditorInfo.IME_ACTION_GO && dialog.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick();
                }
            });
            dialog.show();
        } else {
            verifyPassword(activity, password, callback);
        }
    }

    private void verifyPassword(@NonNull final Activity activity, final String password, final ValueCallback<Boolean> callback) {
        // Rejects an empty password immediately, without a loading dialog or a hash, and reports
        // false to the callback when one is given.
        if(TextUtils.isEmpty(password)) {
            Logger.error(tag, "Cannot login without a valid password");
            if(incorrectPasswordMessage == null) {
                UiUtils.makeSnackbar(activity, AppResources.Strings.auth_error_missing_pw, -1).show();
            } else {
                UiUtils.makeSnackbar(activity, incorrectPasswordMessage, -1).show();
            }

            if(callback != null) {
                callback.onReceiveValue(false);
            }

        } else {
            //  Present the loading screen
            final SimpleLoadingDialog dialog = SimpleLoadingDialog.newInstance(ConfigManager.getInstance().getCurrentConfig().getAccentColor(activity));
            // The loading fragment is shown before the background work starts and is dismissed on
            // each exit of that work.
            UiUtils.showFragment(activity.getFragmentManager(), tag + ".Login", dialog);

            UiThread.runInBackground(new Runnable() {
                @Override
                public void run() {
                    byte[] hash;
                    // digest() also resets the digest, so the next verification starts from a
                    // clean state.
                    synchronized(digest) {
                        try {
                            digest.update(password.getBytes("UTF-8"));
                            hash = digest.digest();
                        } catch(UnsupportedEncodingException e) {
                            // This path dismisses the loader and returns without invoking the
                            // callback.
                            Logger.warn(tag, "An error occurred while calculating password hash", e);
                            UiUtils.makeSnackbar(activity, activity.getResources().getString(AppResources.Strings.auth_error_general), 0).show();
                            dialog.dismissSafely();
                            return;
                        }
                    }

                    // Arrays.equals checks both length and content, so a config hash of a
                    // different length never matches.
                    if(Arrays.equals(expectedHash, hash)) {
                        Logger.debug(tag, "Password verified");
                        setAuthenticated(true);
                        // Example: with a timeout of 3,600,000 and network time T, the expiry
                        // becomes T + 3,600,000. Without a timeout it is 0.
                        authExpiry = SimpleHashAuthenticationProvider.this.timeoutMillis > 0L ? NetworkTimeHelper.getInstance().getNetworkTimeIn(TimeUnit.MILLISECONDS) + SimpleHashAuthenticationProvider.this.timeoutMillis : 0L;
                        // Saved so that load can restore the expiry on the next start when caching
                        // is on.
                        Preferences.putLong(getApplication(), PREFERENCE_KEY_CACHED_AUTH_TIMEOUT, authExpiry);
                        // The result of publishAction picks the snackbar: success on true, the
                        // general error on false.
                        if(publishAction(AuthenticationListener.AuthenticationAction.LOGIN, callback)) {
                            UiUtils.makeSnackbar(activity, activity.getResources().getString(AppResources.Strings.auth_login_success_no_name), 0).show();
                        } else {
                            UiUtils.makeSnackbar(activity, activity.getResources().getString(AppResources.Strings.auth_error_general), 0).show();
                        }
                        dialog.dismissSafely();
                    } else {
                        Logger.error(tag, "Incorrect password");
                        if(incorrectPasswordMessage == null) {
                            UiUtils.makeSnackbar(activity, AppResources.Strings.auth_error_missing_pw, -1).show();
                        } else {
                            UiUtils.makeSnackbar(activity, incorrectPasswordMessage, -1).show();
                        }

                        if(callback != null) {
                            callback.onReceiveValue(false);
                        }
                        dialog.dismissSafely();
                    }
                }
            });
        }
    }

    @Override
    public void logout(@NonNull final Activity activity, final Bundle additionalConfig, final ValueCallback<Boolean> callback) {
        Logger.debug(tag, "User completed logout authentication action successfully");
        // The flag is cleared synchronously, before the loader appears, so isAuthenticated reads
        // false while LOGOUT is still being published.
        setAuthenticated(false);

        //  Present the loading screen
        final SimpleLoadingDialog dialog = SimpleLoadingDialog.newInstance(ConfigManager.getInstance().getCurrentConfig().getAccentColor(activity));
        UiUtils.showFragment(activity.getFragmentManager(), tag + ".Logout", dialog);

        UiThread.runInBackground(new Runnable() {
            @Override
            public void run() {
                if(publishAction(AuthenticationListener.AuthenticationAction.LOGOUT, callback)) {
                    UiUtils.makeSnackbar(activity, activity.getResources().getString(AppResources.Strings.auth_logout_success), 0).show();
                } else {
                    UiUtils.makeSnackbar(activity, activity.getResources().getString(AppResources.Strings.auth_error_general), 0).show();
                }
                dialog.dismissSafely();
            }
        });
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated.get();
    }

    @Override
    public Future<Boolean> requestAssetAccess(final CMSAsset asset, final boolean forceRefresh) {
        // Grants asset access without checking the asset, forceRefresh or the login state.
        return new AuthorizationProvider<>(true);
    }

    private void setAuthenticated(final boolean value) {
        authenticated.set(value);
        // Writes the value back on every change, whether or not caching is enabled. load reads it
        // only when "cache" is on.
        Preferences.putBoolean(getApplication(), PREFERENCE_KEY_CACHED_AUTH_VALUE, authenticated.get());
    }

    /**
     * Note this is only used as a function for caching the timeout, if in use.
     */
    private static final String PREFERENCE_KEY_CACHED_AUTH_TIMEOUT = "SimpleHashAuthenticationProvider.PREFERENCE_KEY_CACHED_AUTH_TIMEOUT";

    /**
     * Note this is only used as a function for caching the authentication state, if in use.
     */
    private static final String PREFERENCE_KEY_CACHED_AUTH_VALUE = "SimpleHashAuthenticationProvider.PREFERENCE_KEY_CACHED_AUTH_VALUE";
}
