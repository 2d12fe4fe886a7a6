/*
 * Sends Backplane requests as broadcasts whose action is the configured package name plus a fixed
 * suffix, with request data carried as Bundle extras. Registration state, URL and application keys
 * are read from a BackplaneSettings built in the constructor. Each request method except startup
 * first passes ensureRegistered, so startup must have succeeded before nickname, download, sync,
 * unregister or device calls will send anything. Device listing is the only asynchronous call and
 * reports to an observer from a worker thread.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.backplane.DeviceRequest;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IBackplane;
import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.client.IBackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Object to manage the capabilities of a given application to a share Backplane.
 * Requests are sent as broadcasts prefixed with the configured package name.
 */
public class Backplane implements IBackplane {

    private final Context context;
    private final String packageName;
    private final BackplaneSettings settings;


    /**
     * Constructs a new backplane object
     * 
     * @param context Context within which the backplane should be created
     * @param packageName The package name of the application that is configured for the backplane
     */
    public Backplane(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
        this.settings = new BackplaneSettings(context, packageName);
    }

    public IBackplaneSettings getSettings() {
        return this.settings;
    }

    /**
     * Package-private access to the same object getSettings returns, typed as the concrete class.
     */
    BackplaneSettings getBackplaneSettings() {
        return this.settings;
    }

    /**
     * Passing a null device means the broadcast carries only the nickname extra.
     */
    public void changeNickname(String nickname) throws BackplaneException  {
    	changeNickname(nickname, null);
    }

    public void changeDownloadEnablement(boolean enable) throws BackplaneException  {
    	changeDownloadEnablement(enable, null);
    }

    public void changeNickname(String nickname, IBackplaneDevice device) throws BackplaneException {
        ensureRegistered();
        Bundle extras = new Bundle();
        extras.putString("nickname", nickname);
        if(device != null) {
        	extras.putParcelable("backplane_device", device);
        }
        CommonUtil.Broadcasts.sendBroadcast(packageName +".virtuoso.intent.action.NAME_CHANGE_REQUEST", extras);
    }

    public void changeDownloadEnablement(boolean enable, IBackplaneDevice device) throws BackplaneException {
        ensureRegistered();
        Bundle extras = new Bundle();
        if(device != null) {
        	extras.putParcelable("backplane_device", device);
        }
        // For package "com.x" and enable true, the action becomes
        // "com.x.virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST"; the dot is added here because
        // these suffixes lack a leading dot.
        String intent = enable ? "virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST" : "virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST";
        CommonUtil.Broadcasts.sendBroadcast(packageName + "." + intent, extras);
    }

    public void sync() throws BackplaneException {
        ensureRegistered();
        Bundle extras = new Bundle();
        // Same flag name and value on every sync call; the receiver decides what a forced sync
        // does.
        extras.putBoolean("force_backplane_sync", true);
        CommonUtil.Broadcasts.sendBroadcast(packageName + ".virtuoso.intent.action.BACKPLANE_SYNC_DEVICE", extras);
    }

    public void unregister() throws BackplaneException {
        ensureRegistered();
        CommonUtil.Broadcasts.sendBroadcast(packageName + ".virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST");
    }

    /**
     * Unlike the other requests, this skips the authentication status check, so it can run before
     * registration; it still needs a URL and both keys.
     */
    public void startup() throws BackplaneException {
    	if (settings.getURL() == null) throw new BackplaneException("no backplane url");
        if (TextUtils.isEmpty(settings.getPrivateKey()) || TextUtils.isEmpty(settings.getPublicKey())) {
            throw new BackplaneException("invalid application keys");
        }
        CommonUtil.Broadcasts.sendBroadcast(packageName + ".virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST");
    }

    /**
     * Checks run in order and throw on the first failure, so a status of 0 or below is reported
     * even when the URL and keys are also missing.
     */
    private void ensureRegistered() throws BackplaneException {
        if (settings.getAuthenticationStatus() < 1) throw new BackplaneException("Not registered - called startup method?");
        if (settings.getURL() == null) throw new BackplaneException("no backplane url - called startup method?");
        if (TextUtils.isEmpty(settings.getPrivateKey()) || TextUtils.isEmpty(settings.getPublicKey())) {
            throw new BackplaneException("invalid application keys - called startup method?");
        }
    }

    public long getLastAuthentication() {
        return settings.getLastAuthentication();
    }

    public int getAuthenticationStatus() {
        return settings.getAuthenticationStatus();
    }

    public void getDevices(final IBackplaneDevicesObserver observer) throws BackplaneException {
        // The registration check runs on the caller's thread and throws there; only the network
        // request moves to the new thread.
        ensureRegistered();
        (new Thread(new Runnable() {
            public void run() {
                IBackplaneDevice[] devices = null;
                try {
                    devices = DeviceRequest.devices(context, packageName);
                } catch (Exception e) {
                    CommonUtil.Log.e(Backplane.class.getName(), "caught exception retrieving device listing", e);
                }
                try {
                    if (observer != null) {
                        // Null becomes an empty array, so the observer always gets a non-null
                        // array and cannot tell a failure from an empty listing.
                        if(devices == null) {
                        	devices = new IBackplaneDevice[0];
                        }
                        // Called on the worker thread, not the thread that invoked getDevices.
                        observer.backplaneDevicesComplete(devices);
                    }
                } catch (Throwable e) {
                    // Anything the observer throws is caught and logged so it ends only this
                    // thread quietly.
                    CommonUtil.Log.e(Backplane.class.getName(), "caught exception reporting device listing", e);
                }
            }
        })).start();
    }
}
