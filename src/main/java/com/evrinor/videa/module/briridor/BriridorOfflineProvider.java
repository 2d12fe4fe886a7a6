/*
 * Connects the app's offline-download framework to the Briridor Virtuoso SDK. The constructor
 * validates JSON config. startProvider creates the SDK objects and an asset store but defers
 * network work to a one-shot callback, which runs when onStarted binds the service and connected()
 * fires. That callback either marks the provider connected and applies storage and battery limits,
 * or calls startup, whose registration result returns through requestComplete. While started, the
 * provider observes engine and queue events, mapping engine states to DownloadState and updating
 * the store before notifying listeners. shutdown drops the SDK references that the null checks
 * throughout rely on.
 */
package com.evrinor.videa.module.briridor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.evrinor.support.AndroidUtils;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.offlinedownloads.BaseOfflineProvider;
import com.evrinor.videa.module.core.offlinedownloads.OfflineProvider;
import com.evrinor.videa.module.core.offlinedownloads.state.ConnectionState;
import com.evrinor.videa.module.core.offlinedownloads.state.DownloadState;
import com.google.gson.JsonObject;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackplane;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.client.Virtuoso;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class BriridorOfflineProvider extends BaseOfflineProvider implements Observers.IEngineObserver, Observers.IQueueObserver, Observers.IBackplaneObserver, IService.IConnectionObserver {

    /**
     * Read once in the constructor. user, backplaneUrl, publicKey and privateKey are required and
     * checked; externalDeviceId, gcmSenderId and offlineText are not checked.
     */
    private final String user;
    private final URL backplaneUrl;
    private final String publicKey;
    private final String privateKey;
    private final String externalDeviceId;
    private final String gcmSenderId;
    private final String offlineText;

    /**
     * Catalog of downloaded items, created in startProvider and cleared in shutdown; event
     * handlers skip store updates while it is null.
     */
    private BriridorOfflineDownloads assetStore;

    /**
     * The SDK entry point and the three objects taken from it are all set in startProvider and
     * nulled in shutdown. Callers therefore check them for null rather than assuming a started
     * provider.
     */
    private Virtuoso virtuoso;
    private ISettings settings;
    private IService service;
    private IBackplane backplane;
    /**
     * Deferred startup step, set in startProvider. It is consumed by the first connected() call
     * that finds the provider not yet CONNECTED, and is null afterwards.
     */
    private ConnectedCallback connectedCallback;

    /**
     * Both the storage-write and the phone-state permission must be granted; if either is missing
     * the result is false.
     */
    public static boolean hasRequiredPermissions(@NonNull final Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    public BriridorOfflineProvider(final JsonObject obj) throws InvalidConfigurationException {
        super(obj);

        // Required values are checked in order, and the first missing one aborts construction. Any
        // RuntimeException from reading or resolving is also rewrapped as
        // InvalidConfigurationException, so callers handle one exception type.
        try {
            final String user = JsonUtils.getString(obj, "user");

            if (user != null) {
                this.user = DataBinder.getInstance().resolve(user);
            } else {
                throw new InvalidConfigurationException("user is null");
            }

            try {
                final String backplaneUrlString = JsonUtils.getStringOrDefault(obj, "backplaneUrl", (String) null);

                if (backplaneUrlString != null) {
                    this.backplaneUrl = new URL(backplaneUrlString);
                } else {
                    // A missing URL is thrown as MalformedURLException so it takes the same
                    // wrapping path as an unparsable one.
                    throw new MalformedURLException("backplaneUrl is null");
                }
            } catch (MalformedURLException mue) {
                throw new InvalidConfigurationException(mue);
            }

            final String publicKey = JsonUtils.getStringOrDefault(obj, "publicKey", (String) null);

            if (publicKey != null) {
                this.publicKey = publicKey;
            } else {
                throw new InvalidConfigurationException("publicKey is null");
            }

            final String privateKey = JsonUtils.getStringOrDefault(obj, "privateKey", (String) null);

            if (privateKey != null) {
                this.privateKey = privateKey;
            } else {
                throw new InvalidConfigurationException("privateKey is null");
            }

            this.externalDeviceId = JsonUtils.getStringOrDefault(obj, "externalDeviceId", (String) null);

            this.gcmSenderId = JsonUtils.getStringOrDefault(obj, "gcmSenderId", (String) null);

            this.offlineText = JsonUtils.getString(obj, "offlineText");
        } catch (RuntimeException re) {
            throw new InvalidConfigurationException(re);
        }
    }

    @Override
    protected final boolean startProvider(final Application application) {
        // Only local objects are created here; nothing contacts the backplane until the service
        // binds and connected() runs the callback.
        this.virtuoso = new Virtuoso(application);
        this.assetStore = (BriridorOfflineDownloads) new BriridorOfflineDownloads(this.virtuoso).loadItems(this.getOfflineBitrate());

        this.settings = this.virtuoso.getSettings();
        this.service = this.virtuoso.getService();
        this.backplane = this.virtuoso.getBackplane();

        // Create our connected callback for deferring startup operations until the service has connected
        this.connectedCallback = () -> {
            // Apply the config once we are authenticated (1) or have no network; otherwise start up unless destroyed or already starting
            if ( (this.virtuoso != null && this.settings != null && this.backplane != null) && (this.backplane.getAuthenticationStatus() == 1 || !AndroidUtils.isConnected(application)) ) {
                // Reached when all SDK references are set and the backplane reports status 1 or
                // the device has no network. An offline device is therefore marked CONNECTED
                // without calling startup.
                Logger.debug(this.logTag, "Backplane has successfully authenticated.  Applying config...");

                // Set to connected
                this.setConnectionState(ConnectionState.CONNECTED);

                this.applySettings();

            } else if (this.virtuoso == null) {
                // virtuoso is null only after shutdown, meaning the provider was torn down between
                // startProvider and the service binding.
                Logger.error(this.logTag, "Could not start briridor; we were destroyed before we connected");
            } else if (this.getConnectionState() == ConnectionState.CONNECTING) {
                // Prevents a second startup call while one is pending; the CONNECTING state set
                // just below is what this check sees.
                Logger.warn(this.logTag, "Initialization already started; not calling startup again");
            } else {
                this.setConnectionState(ConnectionState.CONNECTING);

                Logger.debug(this.logTag, "Calling startup() ...");
                // Registers the device with the backplane using the configured credentials. The
                // outcome arrives later in requestComplete with request code 2, which sets
                // CONNECTED or DISCONNECTED. The push registration observer only logs.
                this.virtuoso.startup(this.backplaneUrl, this.user, this.externalDeviceId, this.publicKey, this.privateKey, this.gcmSenderId, new IPushRegistrationObserver() {
                    @Override
                    public void onRegisterSuccess(String registrationId) {
                        Logger.verbose(logTag, "onRegisterSuccess - Registration Id: " + registrationId);
                    }

                    @Override
                    public void onRegisterFailed(int errorCode, String errorMessage) {
                        Logger.verbose(logTag, "onRegisterFailed - Error code" + errorCode + ": " + errorMessage);
                    }

                    @Override
                    public void onServiceAvailabilityResponse(int status) {
                        Logger.verbose(logTag, "onServiceAvailabilityResponse - " + status);
                    }
                });
            }
        };

        // Always returns true; a registration failure shows up later as a DISCONNECTED state
        // instead.
        return true;
    }

    /**
     * Requires settings to be non-null: the connected callback checks it, and requestComplete
     * tests it before calling.
     */
    private void applySettings() {
        // Convert from offline config (b) -> briridor config (mb)
        final long storageToUse = this.getMaxStorage() / 1048576L;
        final long storageToLeave = this.getReservedStorage() / 1048576L;

        // Apply max download settings; the config's threshold is a percentage, Briridor's a fraction
        this.settings.setBatteryThreshold(this.getBatteryThreshold() / 100f)
                     .setMaxStorageAllowed(storageToUse)
                     .setHeadroom(storageToLeave)
                     .save();
    }

    @Override
    public final void onStarted() {
        // shutdown nulls virtuoso, so a start after shutdown only logs.
        if (this.virtuoso == null) {
            Logger.warn(this.logTag, "Failed to react to start request; briridor is null");
        } else {
            // Impacts immediate downloads
            this.virtuoso.onResume();

            // Observe briridor callbacks
            this.virtuoso.addObserver(this);

            // The connection observer is set before bind(), so it is in place when the service
            // reports a connection and connected() runs the deferred startup.
            if (this.service != null) {
                // Observe service connection callbacks
                this.service.setConnectionObserver(this);

                this.service.bind();
            }

            // Ensure we are synchronized
            this.dispatchConnected();
        }
    }

    @Override
    public final void onStopped() {
        // Reverses onStarted: pause, stop observing, then detach and unbind the service.
        if (this.virtuoso == null) {
            Logger.warn(this.logTag, "Failed to react to stop request; briridor is null");
        } else {
            // Impacts immediate downloads
            this.virtuoso.onPause();

            // Remove us as observers
            this.virtuoso.removeObserver(this);

            // Unbinding is skipped when the service is absent; unbind also releases a bind request
            // whose service has died. The observer is cleared first, so connected() and
            // disconnected() are no longer called here.
            if (this.service != null) {
                this.service.setConnectionObserver(null);
                this.service.unbind();
            }
        }
    }

    @Override
    public OfflineProvider getCatalog() {
        // Null before startProvider and after shutdown.
        return this.assetStore;
    }

    @Override
    protected final void onConnected() {
        // Sync runs only when fully connected and the store exists. BackplaneException and
        // NullPointerException are logged and swallowed, so a failed sync does not propagate.
        if (this.isConnected() && this.backplane != null && this.assetStore != null) {
            try {
                this.backplane.sync();
            } catch (BackplaneException | NullPointerException e) {
                Logger.warn(this.logTag, e.getMessage(), e);
            }
        }
    }

    public final boolean isConnected() {
        // True only in the CONNECTED state with all four Briridor references set.
        return (this.getConnectionState().equals(ConnectionState.CONNECTED) && this.virtuoso != null) && (this.settings != null && this.service != null && this.backplane != null);
    }

    public final String getOfflineText() {
        return this.offlineText;
    }

    @Override
    public final String getProviderName() {
        // Builds a multi-line diagnostic report; the time prefix uses a fresh formatter per call
        // with a fixed English locale and a 24-hour clock.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        String info = "Last updated: " + sdf.format(new Date());

        info += "\nName: " + this.getClassName();

        info += "\nConnection State: " + this.getConnectionState().toString();

        info += "\nIs Initialized: " + this.isLoaded();

        // Briridor
        info += "\nBriridor: ";
        if (this.virtuoso == null) {
            info += "null";
        } else {
            info += "\n  Is Disk Status OK: " + virtuoso.isDiskStatusOK();
            info += "\n  Is Download Limit OK: " + virtuoso.isDownloadLimitOK();
            info += "\n  Is Network Status OK: " + virtuoso.isNetworkStatusOK();
            info += "\n  Is Power Status OK: " + virtuoso.isPowerStatusOK();
        }

        // Service
        info += "\nBriridor Service: ";
        if (this.service == null) {
            info += "null";
        } else {
            info += "\n  Is Service Bound: " + this.service.isBound();

            info += "\n  Engine State: ";
            try {
                // Service queries run only when isConnected is true, and print N/A otherwise. A
                // ServiceException puts its message in place of the value, so the rest of the
                // report still builds.
                info += (this.isConnected() ? BriridorMapper.engineStatusName(this.service.getStatus()) : "N/A");
            } catch (ServiceException e) {
                info += e.getMessage();
            }

            info += "\n  Current Throughput (Mb/s): ";
            try {
                info += (this.isConnected() ? this.service.getCurrentThroughput() : "N/A");
            } catch (ServiceException e) {
                info += e.getMessage();
            }

            info += "\n  Current Overall (Mb/s): ";
            try {
                info += (this.isConnected() ? this.service.getOverallThroughput() : "N/A");
            } catch (ServiceException e) {
                info += e.getMessage();
            }
        }

        // Backplane
        info += "\nBriridor Backplane: ";
        if (this.backplane == null) {
            info += "null";
        } else {
            // Backplane values are read whenever backplane is set, without the isConnected guard
            // used for the service queries.
            info += "\n  Auth Status: " + BriridorMapper.authStatusName(this.backplane.getAuthenticationStatus());
            info += "\n  Download Enabled: " + this.backplane.getSettings().getDownloadEnabled();
            info += "\n  Device Id: " + this.backplane.getSettings().getDeviceId();
            info += "\n  Device Name: " + this.backplane.getSettings().getDeviceNickname();
            info += "\n  User Id: " + this.backplane.getSettings().getUserId();
            info += "\n  External Device Id: " + this.backplane.getSettings().getExternalDeviceId();
        }

        // Offline Config
        info += "\nConfig: ";
        info += "\n  Max Storage (Bytes): " + this.getMaxStorage();
        info += "\n  Max Headroom (Bytes): " + this.getReservedStorage();
        info += "\n  Battery Threshold (%): " + this.getBatteryThreshold();

        return info;
    }

    public final long getStorageUsedBytes() {
        // Briridor reports megabytes, so multiplying by 1,048,576 gives bytes: 3 MB becomes
        // 3,145,728. Negative values clamp to 0, and 0 is returned before startProvider or after
        // shutdown.
        return (this.virtuoso != null ? Math.max(0, this.virtuoso.getStorageUsed() * 1048576) : 0);
    }

    public final long getStorageRemainingBytes() {
        // Same conversion and clamping as getStorageUsedBytes, applied to the remaining allowable
        // storage.
        return (this.virtuoso != null ? Math.max(0, this.virtuoso.getAllowableStorageRemaining() * 1048576) : 0);
    }

    @Override
    public final void shutdown(final Application application) {
        // The base shutdown runs first, then the SDK references are dropped. Observers and the
        // connected callback check them for null and stop touching the SDK afterwards.
        super.shutdown(application);

        // Drop our Briridor references
        if (this.virtuoso == null) {
            Logger.error(this.logTag, "Briridor is null");
        } else {
            this.settings = null;
            this.backplane = null;

            this.service = null;
            this.assetStore = null;
            this.virtuoso = null;
        }
    }

    @Override
    public void requestComplete(int requestCode, int errorCode) {
        // 2: device registration
        if (requestCode == 2) {
            // settings is null after shutdown, hence the check before applying limits. Request
            // codes other than 2 are ignored entirely.
            if (errorCode == 0) {
                Logger.debug(this.logTag, "Briridor backplane registration success.  Setting connection state of offline provider to CONNECTED");
                if (this.settings != null) {
                    this.applySettings();
                }
                this.setConnectionState(ConnectionState.CONNECTED);
            } else {
                Logger.error(this.logTag, "Briridor backplane registration failure.  Setting connection state of offline provider to DISCONNECTED");
                this.setConnectionState(ConnectionState.DISCONNECTED);
            }
        }
    }

    @Override
    public void engineStatusChanged(int status) {
        Logger.verbose(this.logTag, "IEngineObserver - engineStatusChanged: " + BriridorMapper.engineStatusName(status));

        // AUTH_FAILURE, BLOCKED and ERROR all collapse into DownloadState.ERROR. IDLE and any
        // unlisted code fall to IDLE, so status 9 reports IDLE.
        switch (status) {
            case 3: // DISABLED
                this.setStatus(DownloadState.DISABLED);
                break;

            case 2: // PAUSED
                this.setStatus(DownloadState.PAUSED);
                break;

            case 0: // DOWNLOADING
                this.setStatus(DownloadState.DOWNLOADING);
                break;

            case 6: // AUTH_FAILURE
            case 4: // BLOCKED
            case 5: // ERROR
                this.setStatus(DownloadState.ERROR);
                break;

            case 1: // IDLE
            default:
                this.setStatus(DownloadState.IDLE);
                break;
        }
    }

    @Override
    public final void settingChanged(int setting) {
        Logger.verbose(this.logTag, "IEngineObserver - settingChanged(" + setting + ")");
    }

    @Override
    public final void assetDeleted(String assetUuid, String iuuid) {
        // The second id, iuuid, is the one passed to the store, while the log labels it assetId. A
        // sync is scheduled only when the store exists.
        Logger.verbose(this.logTag, "IEngineObserver - assetDeleted(uuid=" + assetUuid + ", assetId=" + iuuid + ")");
        if (this.assetStore != null) {
            this.assetStore.onItemDeleted(iuuid);
            this.scheduleSync();
        }
    }

    @Override
    public final void assetExpired(IIdentifier iAssetIdentifier) {
        // An identifier that is not an IAsset has no asset id, so it is logged as null and not
        // removed.
        Logger.verbose(this.logTag, "IEngineObserver - assetExpired(" + (iAssetIdentifier instanceof IAsset ? ((IAsset)iAssetIdentifier).getAssetId() : null) + ")");
        if (this.assetStore != null && iAssetIdentifier instanceof IAsset) {
            this.assetStore.removeItem(((IAsset)iAssetIdentifier).getAssetId());
        }
    }

    @Override
    public void connected() {
        // Service IConnectionObserver method
        if (this.connectedCallback != null && this.getConnectionState() != ConnectionState.CONNECTED) {
            Logger.verbose(this.logTag, "IConnectionObserver - connected");
            // Nulling the callback right after it runs limits it to once. Later reconnects do not
            // rerun startup, and within this class only requestComplete then sets CONNECTED.
            this.connectedCallback.onConnected();
            this.connectedCallback = null;
        }
    }

    @Override
    public void disconnected() {
        // Service IConnectionObserver method
        Logger.verbose(this.logTag, "IConnectionObserver - disconnected");
        // Ending at IDLE means neither the CONNECTED check in connected() nor the CONNECTING check
        // in the callback blocks a later attempt.
        this.setConnectionState(ConnectionState.DISCONNECTED);
        this.setConnectionState(ConnectionState.IDLE);
    }

    /**
     * Called when the engine starts downloading an asset.
     *
     * @param iIdentifier identifier of the asset being downloaded
     */
    @Override
    public final void engineStartedDownloadingAsset(IIdentifier iIdentifier) {
        Logger.verbose(this.logTag, "IQueueObserver - engineStartedDownloadingAsset(" + (iIdentifier instanceof IAsset ? ((IAsset)iIdentifier).getAssetId() : null) + ")");
        if (this.assetStore != null) {
            // The store is refreshed from the identifier before listeners are notified. A
            // non-IAsset identifier still reaches the store but triggers no notification.
            this.assetStore.onIdentifierChanged(iIdentifier);
        }

        if (iIdentifier instanceof IAsset) {
            this.notifyItemUpdated(((IAsset)iIdentifier).getAssetId());
        }
    }

    /**
     * Notification that a progress update occurred during asset download.
     *
     * @param iIdentifier identifier for which there has been a progress update
     */
    @Override
    public final void enginePerformedProgressUpdateDuringDownload(IIdentifier iIdentifier) {
        // Progress updates are only logged; neither the store nor listeners are told.
        Logger.verbose(this.logTag, "IQueueObserver - enginePerformedProgressUpdateDuringDownload(" + (iIdentifier instanceof IAsset ? ((IAsset)iIdentifier).getAssetId() : null) + ")");
    }

    /**
     * Fired when an asset is finished downloading.
     *
     * @param iIdentifier identifier for which the download completed
     */
    @Override
    public final void engineCompletedDownloadingAsset(IIdentifier iIdentifier) {
        Logger.verbose(this.logTag, "IQueueObserver - engineCompletedDownloadingAsset(" + (iIdentifier instanceof IAsset ? ((IAsset)iIdentifier).getAssetId() : null) + ")");
        if (this.assetStore != null) {
            this.assetStore.onIdentifierChanged(iIdentifier);
        }

        if (iIdentifier instanceof IAsset) {
            // A completed download is reported as an added item, whereas start and error events
            // are reported as updates.
            this.notifyItemAdded(((IAsset)iIdentifier).getAssetId());
        }
    }

    /**
     * Called when a download error has occurred
     *
     * @param iIdentifier identifier that failed to be fully downloaded
     */
    @Override
    public final void engineEncounteredErrorDownloadingAsset(IIdentifier iIdentifier) {
        Logger.verbose(this.logTag, "IQueueObserver - engineEncounteredErrorDownloadingAsset(" + (iIdentifier instanceof IAsset ? ((IAsset)iIdentifier).getAssetId() : null) + ")");
        if (this.assetStore != null) {
            this.assetStore.onIdentifierChanged(iIdentifier);
        }

        if (iIdentifier instanceof IAsset) {
            this.notifyItemUpdated(((IAsset)iIdentifier).getAssetId());
        }
    }

    @Override
    public final void engineCompletedDownloadingSegment(IIdentifier iIdentifier) {
        Logger.verbose(this.logTag, "IQueueObserver - engineCompletedDownloadingSegment(" + (iIdentifier instanceof IAsset ? ((IAsset)iIdentifier).getAssetId() : null) + ")");
    }

    @Override
    public final void engineUpdatedQueue() {
        Logger.verbose(this.logTag, "IQueueObserver - engineUpdatedQueue");
    }

    /**
     * Carries the deferred startup step built in startProvider and run from connected().
     */
    private interface ConnectedCallback {

        /**
         * Called when the Briridor service reports that it has connected.
         */
        void onConnected();
    }
}
