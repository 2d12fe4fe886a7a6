package com.evrinor.videa.module.core.helpers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.evrinor.async.UiThread;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.config.ConfigManager;

/**
 * Encapsulates scheduling automatic metadata syncs on an interval to
 * ensure that external data providers' data remains fresh (synced on
 * an interval that makes sense for that data set).
 */

public final class BackgroundSyncScheduler {
    /***********************************************************************************************
     *
     * DEPENDENCIES
     *
     **********************************************************************************************/

    /**
     * The application used for registering receivers and scheduling alarms; it is
     * also passed to the SyncProvider when a sync is performed.
     */
    private final Application                   application;

    /**
     * The instance id used for differentiating multiple background schedulers implicitly.
     */
    private final int                           instanceId;

    /**
     * The providerName used to differentate multiple background schedulers explicitly.
     */
    private final String                        providerName;

    /**
     * The unique action for the broadcast receiver this object uses to
     * execute {@link com.evrinor.videa.module.core.helpers.BackgroundSyncScheduler.SyncProvider#performSync(android.app.Application)}
     * when a scheduled sync alarm fires.
     */
    private final String                        syncAction;

    /**
     * The SyncProvider class used to perform background data syncs on intervals.
     */
    private final SyncProvider                  syncProvider;

    /***********************************************************************************************
     *
     * PROPERTIES
     *
     **********************************************************************************************/

    /**
     * Whether or not this scheduler is active (if it's waiting for the next sync or not).
     */
    private boolean                             active;

    /***********************************************************************************************
     *
     * SUPPORT DATA
     *
     **********************************************************************************************/

    /**
     * Generic support tag for logging this component.
     */
    private static final String                 TAG = Logger.getTag(BackgroundSyncScheduler.class);

    /**
     * Generic integer for keeping track of the number of instances of this
     * object that have been instantiated. Used for giving each instance
     * a unique {@link #instanceId}.
     */
    private static volatile int                 instanceCount = 0;

    /**
     * A lock object used exclusively for synchronizing registration of background
     * sync scheduling.
     */
    private final Object                        lock = new Object();

    /**
     * Broadcast receiver used for listening to action intents sent on sync
     * time.
     */
    private final BroadcastReceiver             syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are ignored once ConfigManager is not initialized or this scheduler is
            // inactive. No next alarm is set in that case, so the sync chain stops.
            if (ConfigManager.getInstance().isInitialized() && active) {
                Logger.debug(TAG, "(" + providerName + ") Received a sync broadcast intent; broadcasting sync request...");

                // The receiver's filter matches only syncAction. This guard also rejects a null
                // intent.
                if (intent != null && syncAction.equals(intent.getAction())) {
                    // The next alarm is set only after performSync returns, so the interval counts
                    // from the end of a sync. If performSync throws, scheduleNextSync is never
                    // reached.
                    UiThread.runInBackground(new Runnable() {
                        public void run() {
                            syncProvider.performSync(application);
                            scheduleNextSync();
                        }
                    });
                } else {
                    Logger.error(TAG, "(" + providerName + ") Could not verify action with provided intent to sync broadcast receiver: " + (intent == null ? "null " : intent.getAction()));
                }
            }

            else {
                Logger.warn(TAG, "(" + providerName + ") Received a sync broadcast intent after the app has been destroyed; ignoring sync request.");
            }
        }
    };


    /**
     * Tracks whether or not our internal broadcast receiver is currently registered
     * with the system.
     */
    private boolean                             receiverRegistered = false;


    /**
     * The pending intent representing the next scheduled execution for
     * data synchronization.
     */
    private PendingIntent                       syncPendingIntent;


    /***********************************************************************************************
     *
     * CONSTRUCTOR
     *
     **********************************************************************************************/

    /**
     * Main constructor.
     * @param application the application context for registering/unregistering broadcast receivers.
     * @param providerName the string representing the name of the provider.
     * @param syncProvider the SyncProvider used to perform data syncing.
     * @param startImmediately Whether or not we should begin scheduling the first async run immediately.
     */
    public BackgroundSyncScheduler(Application application, String providerName, SyncProvider syncProvider, boolean startImmediately) {
        // The class lock makes the increment atomic; volatile alone does not make ++ atomic, so
        // two constructors could otherwise get the same id.
        synchronized (BackgroundSyncScheduler.class) {
            instanceId = BackgroundSyncScheduler.instanceCount++;
        }

        this.application = application;

        if (TextUtils.isEmpty(providerName)) {
            // An unnamed scheduler gets a name ending in its instance id, so its action stays
            // distinct from other schedulers'.
            this.providerName = Logger.getTag(BackgroundSyncScheduler.class, 0) + "-" + instanceId;
        } else {
            this.providerName = providerName;
        }

        // The action embeds providerName. Two schedulers given the same name would share an action
        // and receive each other's alarms.
        this.syncAction = CoreConfig.PACKAGE_ID + "." + this.providerName + ".INTENT_ACTION_BACKGROUND_SYNC";
        this.syncProvider = syncProvider;

        // Must be set before scheduling, because scheduleNextSync sets an alarm only when active
        // is true.
        this.active = startImmediately;

        if (active) {
            scheduleNextSync();
        }
    }

    /**
     * A shorter convenience constructor that assumes no providerName.
     * @param application the application context for registering/unregistering broadcast receivers.
     * @param syncProvider the SyncProvider used to perform data syncing.
     * @param startImmediately Whether or not we should begin scheduling the first async run immediately.
     */
    public BackgroundSyncScheduler(Application application, SyncProvider syncProvider, boolean startImmediately) {
        this(application, null, syncProvider, startImmediately);
    }

    /***********************************************************************************************
     *
     * SETTERS / GETTERS
     *
     **********************************************************************************************/

    /**
     * Sets whether or not this scheduler is active.
     * @param active the active flag.
     */
    public final void setActive(boolean active) {
        // Only a real transition acts; setting the current value again does nothing.
        synchronized (lock) {
            boolean wasActive = this.active;
            this.active = active;

            if (wasActive && !active) {
                // Deactivation also unregisters the receiver. scheduleNextSync registers it again
                // when the scheduler is reactivated.
                cancelSync();
            }

            else if (active && !wasActive) {
                scheduleNextSync();
            }
        }
    }

    /***********************************************************************************************
     *
     * INTERNAL
     *
     **********************************************************************************************/

    /**
     * Registers the receiver that this object uses for actioning sync
     * intent broadcasts. This method schedules a sync event for the system
     * alarm manager at the time interval specified in the supplied
     * SyncProvider.
     */
    private void scheduleNextSync() {
        synchronized (lock) {
            Intent syncBroadcastIntent = new Intent();
            syncBroadcastIntent.setAction(syncAction);
            // Limits delivery of the alarm broadcast to this app's package.
            syncBroadcastIntent.setPackage(CoreConfig.PACKAGE_ID);

            // Registered at most once and kept until cancelSync. The flag prevents a second
            // registration of the same receiver.
            if (active && !receiverRegistered) {
                application.registerReceiver(syncReceiver, new IntentFilter(syncAction));
                receiverRegistered = true;
            }

            if (active) {
                // Requires NetworkTimeHelper.init to have run, otherwise getInstance throws
                // IllegalStateException. Example: network time 1,000,000 ms with a 60,000 ms
                // interval gives a trigger at 1,060,000 ms.
                long wakeSystemUpAndSetPendingIntentAtMS = NetworkTimeHelper.getInstance().getNetworkTime() + syncProvider.getIntervalMillis();

                AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
                // Request code 0 and flags 0 with the same action yield a matching PendingIntent,
                // so setting it again replaces an earlier pending alarm rather than adding one.
                syncPendingIntent = PendingIntent.getBroadcast(application, 0, syncBroadcastIntent, 0);

                // RTC alarms do not wake a sleeping device; the broadcast arrives once the device
                // is next awake.
                alarms.set(AlarmManager.RTC, wakeSystemUpAndSetPendingIntentAtMS, syncPendingIntent);
                Logger.debug(TAG, "(" + providerName + ") Setting next background sync for: " + Utils.formatIsoDate(wakeSystemUpAndSetPendingIntentAtMS));
            }

            else {
                Logger.debug(TAG, "(" + providerName + ") This provider is not active; not setting next background sync time");
            }
        }
    }

    /**
     * Cancels the next scheduled sync and unregisters the sync receiver. Called implicitly
     * from {@link #setActive(boolean)}.
     */
    private void cancelSync() {
        synchronized (lock) {
            // Cancelling needs the same PendingIntent that was set. Clearing it prevents a repeat
            // cancel.
            if (syncPendingIntent != null) {
                ((AlarmManager)application.getSystemService(Context.ALARM_SERVICE)).cancel(syncPendingIntent);
                syncPendingIntent = null;
            }

            if (receiverRegistered) {
                // Guarded by the flag, because unregistering a receiver that is not registered
                // throws IllegalArgumentException.
                application.unregisterReceiver(syncReceiver);
                receiverRegistered = false;
            }
        }
    }

    /***********************************************************************************************
     *
     * PUBLIC INTERFACES
     *
     **********************************************************************************************/

    /**
     * Protocol that defines the sync-specific operations of this scheduler. The exact SyncProvider
     * implementation is externally defined (usually by the owner of this scheduler).
     * @see com.evrinor.videa.module.core.helpers.BackgroundSyncScheduler#scheduleNextSync()
     */
    public interface SyncProvider {
        /**
         * Called on a background thread when it is time to perform a data sync operation.
         * @param context the application.
         */
        void performSync(Application context);

        /**
         * Get the interval with which data syncs should be performed (in milliseconds).
         * @return the interval in milliseconds.
         */
        long getIntervalMillis();
    }
}
