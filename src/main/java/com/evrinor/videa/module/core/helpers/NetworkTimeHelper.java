package com.evrinor.videa.module.core.helpers;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.ValueCallback;

import com.evrinor.async.AsyncTasks;
import com.evrinor.async.UiThread;
import com.evrinor.support.AndroidUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.videa.module.core.CoreConfig;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keeps an offset between the device clock and an NTP server's time. It is refreshed on
 * connectivity, clock and time-zone broadcasts, at most once per 5 seconds.
 */
public final class NetworkTimeHelper {
    /***********************************************************************************************
     *
     * SINGLETON
     *
     **********************************************************************************************/

    /**
     * Singleton instance of this class.
     */
    private static NetworkTimeHelper instance;

    /**
     * Returns the NetworkTimeHelper instance; {@link #init(Application)} must have been called first.
     * @return The NetworkTimeHelper instance.
     */
    public static NetworkTimeHelper getInstance() {
        // init must have completed before the first call; this check is not synchronized.
        if (instance == null ){
            throw new IllegalStateException("NetworkTimeHelper was not initialized; did you forget to call init?");
        }

        return instance;
    }

    /**
     * Initializes the NetworkTimeHelper (kicking off an initial sync request
     * with a randomly picked timeserver)
     * @param app Any Application context for registering/unregistering reciever.
     * @return the NetworkTimeHelper instance.
     */
    public static synchronized NetworkTimeHelper init(Application app) {
        // Only the first call creates the instance and registers its receiver. Later calls ignore
        // their argument.
        if (instance == null) {
            instance = new NetworkTimeHelper(app);
        }

        return instance;
    }

    /***********************************************************************************************
     *
     * DEPENDENCIES
     *
     **********************************************************************************************/

    /**
     * The application we use for registering our network/time-change broadcast receiver.
     */
    private final Application application;

    /***********************************************************************************************
     *
     * PROPERTIES
     *
     **********************************************************************************************/

    /**
     * The offset as returned by the last request to a time server for number of
     * milliseconds to subtract from {@link System#currentTimeMillis()} to get the current
     * network time.
     */
    private long timeOffset;

    /**
     * The local time of the last attempted time sync.
     */
    private long lastSyncTime;

    /**
     * Set when the device clock is changed; the next sync resets the offset and the throttle
     * while holding the lock.
     */
    private volatile boolean clockChanged;

    /***********************************************************************************************
     *
     * ACTIONS
     *
     **********************************************************************************************/

    /**
     * The local broadcast action for telling the app that the network time has changed.
     */
    public static final String ACTION_NETWORK_TIME_CHANGED = CoreConfig.PACKAGE_ID + ".NetworkTimeHelper.ACTION_NETWORK_TIME_CHANGED";

    /***********************************************************************************************
     *
     * SUPPORT
     *
     **********************************************************************************************/

    /**
     * Generic support tag for logging this component.
     */
    private static final String TAG = Logger.getTag(NetworkTimeHelper.class);

    /**
     * List of time servers this helper will connect to to request network
     * time information.
     */
    private static final String[] NIST_TIME_SERVERS = {
            "time-a.nist.gov",
            "time-b.nist.gov",
            "time-c.nist.gov",
            "time-d.nist.gov",
            "nist1-macon.macon.ga.us",
            "nist.netservicesgroup.com",
            "nisttime.carsoncity.k12.mi.us",
            "nist1-lnk.binary.net",
            "wwv.nist.gov",
            "time-a.timefreq.bldrdoc.gov",
            "time-b.timefreq.bldrdoc.gov",
            "time-c.timefreq.bldrdoc.gov",
            "time.nist.gov",
            "utcnist.colorado.edu",
            "utcnist2.colorado.edu",
            "ntp-nist.ldsbc.net",
            "time-nw.nist.gov",
            "nist-time-server.eoni.com",
            "time1.google.com",
            "time2.google.com",
            "time3.google.com",
            "time4.google.com",
    };

    /**
     * Random instance for use when picking a time server at random.
     */
    private static final Random random = new Random();

    /**
     * Lock object used for synchronizing time queries between servers.
     */
    private final Object lock = new Object();

    /***********************************************************************************************
     *
     * CONSTRUCTOR
     *
     **********************************************************************************************/

    /**
     * Main object constructor. Initializes the time offset and broadcast receiver.
     * @param app Any Application context for registering/unregistering reciever.
     */
    private NetworkTimeHelper(Application app) {
        this.application = app;

        // An offset of 0 means network time equals device time until the first sync completes.
        timeOffset = 0;
        lastSyncTime = 0;

        IntentFilter inf = new IntentFilter();
        inf.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        inf.addAction(Intent.ACTION_TIME_CHANGED);
        inf.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // The receiver stays registered for the life of the instance; this class never unregisters
        // it.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.debug(TAG, "Got intent with action: " + action);

                // A manual change of the device clock invalidates the stored offset.
                if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                    Logger.warn(TAG, "Received a local time change on the device; this will force a network time sync and may result in too many network time requests occurring");
                    // Flagging the change makes the next sync lift the 5-second throttle, so the
                    // sync triggered below is not skipped.
                    timeOffset = 0;
                    clockChanged = true;
                }

                // Every matching broadcast requests a sync. A burst within 5 seconds collapses to
                // one server request.
                syncTime(null, 5000);
            }
        }, inf);

        // Runs in the background, so getNetworkTime returns plain device time until this first
        // sync finishes.
        syncTime(null, 5000);
    }

    /***********************************************************************************************
     *
     * PUBLIC METHODS
     *
     **********************************************************************************************/

    /**
     * Gets the time maintained by this class in milliseconds. This is synchronized with a
     * time server and thus provides an accurate reading of the network time.
     * @return the network time in milliseconds.
     */
    public final long getNetworkTime() {
        // Example: device clock 10,000 ms ahead of the server gives an offset of 10,000, so
        // 1,010,000 ms locally returns 1,000,000.
        return System.currentTimeMillis() - timeOffset;
    }

    /**
     * Gets the network time in the provided units.
     * @param unit the target time unit.
     * @return the network time converted into unit.
     */
    public final long getNetworkTimeIn(TimeUnit unit) {
        // Conversion truncates; for example, 1,500 ms in SECONDS gives 1.
        return unit.convert(getNetworkTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * Performs a hard refresh on the network time (requests a time update immediately) with the default
     * timeout interval of 5000 milliseconds.
     * @param callback Optional callback to be invoked on time sync completion. This will be passed the final network time.
     *                 If provided, this callback will be invoked on a background thread.
     */
    public final void requestSync(ValueCallback<Long> callback) {
        requestSyncWithTimeout(callback, 5000);
    }

    /**
     * Performs a hard refresh on the network time (requests a time update immediately) with the supplied
     * timeout
     * @param callback Optional callback to be invoked on time sync completion. This will be passed the final network time.
     *                 If provided, this callback will be invoked on a background thread.
     * @param timeoutMillis The timeout for the network request to deliver a time result.
     */
    public final void requestSyncWithTimeout(ValueCallback<Long> callback, long timeoutMillis) {
        // Still subject to the 5-second throttle. A request soon after another sync returns the
        // current time without contacting a server.
        syncTime(callback, timeoutMillis);
    }

    /**
     * The main method for requesting time from a time server. If the last request for
     * time was made less than 5 seconds ago, this request will not execute to prevent too many requests errors
     * when requesting time from the server. The sync runs on a background thread.
     *
     * @param callback An optional callback to invoke after we have attempted to sync time. It will be passed back the
     *                 final network time (regardless of whether or not time sync was peformed).
     * @param timeoutMillis time to wait for a server response.
     */
    private void syncTime(final ValueCallback<Long> callback, final long timeoutMillis) {
        // The whole sync, including the blocking wait below, runs off the calling thread.
        UiThread.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Holding lock serializes syncs. Concurrent requests wait their turn, then see the
                // updated lastSyncTime and are throttled.
                synchronized(lock) {
                    if (clockChanged) {
                        clockChanged = false;
                        timeOffset = 0;
                        lastSyncTime = 0;
                    }

                    long time = System.currentTimeMillis();

                    // Example: last sync at 100,000 ms and a request at 103,000 ms gives 98,000,
                    // which is below 100,000, so the request is skipped.
                    if ((time - 5000) < lastSyncTime) {
                        Logger.warn(TAG, "Not syncing time (last sync was less than 5 seconds ago). Requesting network time too fast may result in us getting blocked from the time server");
                    } else {
                        // This local latch shadows the lock field and waits only for this task's
                        // result.
                        final CountDownLatch lock = new CountDownLatch(1);

                        final String server;
                        AsyncTask task = new NetworkTimeTask(application, server = pickServer(), new ValueCallback<Long>() {
                            @Override
                            public void onReceiveValue(Long result) {
                                if (result != null) {
                                    timeOffset = result;
                                } else {
                                    // A null result resets the offset, so network time falls back
                                    // to device time.
                                    timeOffset = 0;
                                }

                                // Reached from onPostExecute or onCancelled, which AsyncTask runs
                                // on the main thread. This releases the waiting background thread.
                                lock.countDown();
                            }
                        }, timeoutMillis);

                        // Execute our network request on the async thread pool.
                        AsyncTasks.executeOnPool(task, new Void[0]);

                        // Block until the task delivers a result or is cancelled.
                        try {
                            // The await has no limit of its own; the task's timer cancelling it
                            // after timeoutMillis is what bounds the wait.
                            lock.await();
                        } catch (InterruptedException e) {
                            // On interruption the wait ends early, and the sync is still recorded
                            // and broadcast below.
                            Logger.error(TAG, "Interrupted while waiting for time sync with server (" + server + ")", e);
                        }

                        // Recorded after every attempt, failed or not, so failures are throttled
                        // too.
                        lastSyncTime = time;
                    }

                    // Broadcast even when the sync was skipped or failed.
                    broadcastSyncResult();
                }

                // Invoked outside lock, so a slow callback does not hold up other syncs.
                if (callback != null) {
                    callback.onReceiveValue(getNetworkTime());
                }
            }
        });
    }

    /**
     * Uses a random number generator to pick from one of the possible SNTP servers
     * provided in {@link #NIST_TIME_SERVERS}.
     *
     * @return A server to sync the system time with.
     */
    private String pickServer() {
         // Each pick is independent, so consecutive syncs may use the same server.
         return NIST_TIME_SERVERS[random.nextInt(NIST_TIME_SERVERS.length)];
    }

    /**
     * Broadcasts locally that a time sync has either succeeded or failed.
     */
    private void broadcastSyncResult() {
        LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(ACTION_NETWORK_TIME_CHANGED));
    }

    /***********************************************************************************************
     *
     * ASYNC TASK
     *
     **********************************************************************************************/

    private static class NetworkTimeTask extends AsyncTask<Void, Void, Long> {
        /***********************************************************************************************
         *
         * DEVICE
         *
         **********************************************************************************************/

        private Timer timeoutTimer;

        /***********************************************************************************************
         *
         * DEPENDENCIES
         *
         **********************************************************************************************/

        private final Application application;
        private final String server;
        private final ValueCallback<Long> callback;
        private final long timeoutMillis;

        /***********************************************************************************************
         *
         * CONSTRUCTOR
         *
         **********************************************************************************************/

        private NetworkTimeTask(Application application, String server, ValueCallback<Long> callback, long timeoutMillis) {
            this.application = application;
            this.server = server;
            this.callback = callback;
            this.timeoutMillis = timeoutMillis;
        }

        /***********************************************************************************************
         *
         * ASYNC TASK METHODS
         *
         **********************************************************************************************/

        @Override
        protected void onPreExecute() {
            // A new Timer thread per task, cancelled in both delivery paths.
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.warn(TAG, "Timeout reached for network time sync");
                    // cancel(true) interrupts doInBackground. Delivery then goes through
                    // onCancelled instead of onPostExecute.
                    NetworkTimeTask.this.cancel(true);
                }
            }, timeoutMillis);
        }

        @Override
        protected final Long doInBackground(Void... params) {
            Long offset = null;

            // Without a connection, the result is a null offset and no server is contacted.
            if (!AndroidUtils.isConnected(application)) {
                Logger.warn(TAG, "We do not have a network connection; cannot sync time");
            }

            else {
                NTPUDPClient timeClient = new NTPUDPClient();

                try {
                    // -1s from timeout to allow some buffer in the AsyncTask to cancel us (we also have our own
                    // timer that cancels async task if this time out fails us)
                    timeClient.setDefaultTimeout((int)Math.max((long)1000, timeoutMillis-1000));
                    InetAddress inetAddress = InetAddress.getByName(server);
                    NtpV3Packet packet = timeClient.getTime(inetAddress).getMessage();
                    long returnTime = packet.getTransmitTimeStamp().getTime();

                    long time = packet.getOriginateTimeStamp().getTime();
                    // Example: values of 1,010,000 and 1,000,000 give an offset of 10,000 ms,
                    // which getNetworkTime subtracts from the device clock.
                    long timeOffset = time - returnTime;

                    Logger.debug(TAG, "Got new server time (" + server + "): " + Utils.formatIsoDate(returnTime) + " (delta: " + timeOffset + "ms)");
                    offset = timeOffset;
                } catch (IOException e) {
                    // Any IOException, including an unknown host, leaves the offset null.
                    Logger.error(TAG, "Failed to request time from server \"" + server + "\"", e);
                } finally {
                    timeClient.close();
                }
            }

            return offset;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Cancels the timer and releases the waiting sync through the callback.
            deliverResult(result);
        }

        @Override
        protected void onCancelled(Long result) {
            // Also reports through the callback, so the waiting sync is released on timeout as
            // well.
            deliverCancelled(result);
        }

        /***********************************************************************************************
         *
         * SUPPORT
         *
         **********************************************************************************************/

        protected void deliverCancelled(Long result) {
            cancelTimeout();
            callback.onReceiveValue(result);
        }

        protected void deliverResult(Long result) {
            cancelTimeout();
            callback.onReceiveValue(result);
        }

        private void cancelTimeout() {
            // Only one of onPostExecute and onCancelled runs per task, so this runs once while
            // timeoutTimer is still set.
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }
}
