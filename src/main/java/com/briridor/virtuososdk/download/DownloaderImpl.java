/*
 * Runs one background download thread that InitiliazationComplete starts. The thread repeats step:
 * it checks pause and engine-wide limits, asks the provider for an item, then streams a plain file
 * or each segment of a segmented asset to disk through Transfer. Public callbacks only set
 * volatile flags and call wake, which ends the worker's timed wait on the shared lock.
 * interruption reads those flags after every chunk, so a running transfer stops within one buffer.
 * Status, progress, segment counts and cellular byte usage go to the observer, and Throughput
 * samples every chunk read.
 */
package com.briridor.virtuososdk.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The download engine. One worker thread takes the next item of the queue from the
 * {@link DownloaderInterfaces.DownloadProvider}, checks the constraints (pause, backplane,
 * network and cellular quota, battery, storage, window), fetches the file or the segments over
 * HTTP (resuming with a Range request) and reports to the {@link DownloaderInterfaces.DownloaderObserver}.
 * Encryption keys of segmented assets are stored AES encrypted with the key the proxy derives
 * from the registry seed and salt.
 */
public class DownloaderImpl implements DownloaderInterfaces.IDownloader {
    private static final String TAG = DownloaderImpl.class.getName();

    /** downloads of an item that failed this many times are not tried again */
    public static final Integer MAX_DOWNLOAD_ERRORS = 3;

    /**
     * Each read of up to this many bytes is one unit for progress, size limits, interruption
     * checks and pacing in Transfer.run.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Timed waits of the worker: idle when the queue yields nothing usable, blocked when a limit
     * stops downloads, and backoff after an error. HEARTBEAT_MS is the longest gap between
     * progress reports before a heartbeat report is sent.
     */
    private static final long IDLE_RECHECK_MS = 60 * 1000;
    private static final long BLOCKED_RECHECK_MS = 30 * 1000;
    private static final long ERROR_BACKOFF_MS = 5 * 1000;
    private static final long HEARTBEAT_MS = 10 * 1000;

    /** how a transfer ended */
    private enum Result { COMPLETE, ERROR, BLOCKED, PAUSED, REMOVED, PREEMPTED, SHUTDOWN }

    private final Context context;
    private final String authority;
    private final DownloaderInterfaces.DownloaderObserver observer;
    private final DownloaderInterfaces.DownloadProvider provider;
    private final BatteryMonitor batteryMonitor;
    private final CpuMonitor cpuMonitor;
    private final Assets assets;
    /**
     * Event store opened on the same authority; addEvent writes the start and completion events of
     * each item into it.
     */
    private final EventInstance events;

    /**
     * Monitor shared by wake and waitForSignal; it also guards the client configuration and the
     * started flag.
     */
    private final Object lock = new Object();
    private Thread worker;
    private volatile boolean started = false;
    private volatile boolean shutdown = false;
    private volatile boolean paused = false;
    /**
     * Set by wake and cleared by waitForSignal and at the start of each step. A wake that arrives
     * while a transfer runs is therefore kept, and the next wait returns at once. It is only
     * touched under lock, so it needs no volatile.
     */
    private boolean signalled = false;
    /**
     * NewItem sets queueChanged and interruption consumes it. ItemRemoved sets removed and
     * removedRemotely, and download resets both when it starts an item.
     */
    private volatile boolean queueChanged = false;
    private volatile boolean removed = false;
    private volatile boolean removedRemotely = false;

    /**
     * Engine state returned by state() and broadcast by broadcastStatus; setStatus uses it with
     * lastReason to drop repeated reports.
     */
    private volatile int state = 1;
    private volatile VirtuosoEngineStatus status = new VirtuosoEngineStatus();
    private int lastReason = -1;
    /**
     * The asset being downloaded, or null between downloads. The proxy receiver and ItemRemoved
     * read it from other threads, so it is volatile.
     */
    private volatile IEngVAsset current = null;

    /**
     * Written under lock by setClientConfiguration and read by Transfer.applyHeaders for each
     * connection. A timeout of 0 or less falls back to Settings.
     */
    private Bundle clientHeaders = null;
    private int connectionTimeout = -1;
    private int socketTimeout = -1;
    private Bundle testSettings = null;

    // the failure of the last transfer
    private int failureReason = 0;
    /**
     * download resets these to 0 and 3 before each item, so a previous item's failure cannot leak
     * into the next report.
     */
    private int failureStatus = 3;
    /**
     * Set only when a size limit stops a transfer, to the limit that was exceeded. setStatus
     * attaches it only with reasons 1, 4 and 5; -1 leaves it out.
     */
    private long maxDownloadSize = -1;

    /**
     * Fed by every chunk read and every stored key; the three throughput methods read it.
     */
    private final Throughput throughput = new Throughput();

    /**
     * Handles the proxy's broadcast for a segment it fetched itself, and adds that segment's size
     * to the asset being downloaded.
     */
    private final BroadcastReceiver proxyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // the proxy fetched a missing segment of an asset during playback
            Parcelable group = intent.getParcelableExtra("virtuoso_file_group");
            // current is read once into a local, so the download ending on the worker thread
            // between the checks cannot make the item null mid-use.
            IEngVAsset item = current;
            // The size is only added when the broadcast's group has the same uuid as the segmented
            // asset now downloading. Broadcasts for other assets, or any broadcast while a plain
            // file downloads, are ignored.
            if (group instanceof IIdentifier && item instanceof IEngVSegmentedFile
                    && TextUtils.equals(((IIdentifier) group).getUuid(), item.getUuid())) {
                IEngVSegmentedFile f = (IEngVSegmentedFile) item;
                // Locks the asset, the same monitor downloadSegmented holds when it adds a
                // segment's bytes. Without it, the two read-modify-write updates of the current
                // size could overwrite each other. A missing size extra adds 0.
                synchronized (f) {
                    f.setCurrentSize(f.getCurrentSize() + intent.getIntExtra("virtuoso_file_segment_size", 0));
                    f.setCompletedCount(f.getCompletedCount(context));
                }
            }
        }
    };

    public DownloaderImpl(Context context, String authority, DownloaderInterfaces.DownloaderObserver observer,
                          DownloaderInterfaces.DownloadProvider provider, BatteryMonitor batteryMonitor, CpuMonitor cpuMonitor,
                          Assets assets) {
        // Keeps the application context when there is one and the given context otherwise; every
        // Settings, registry and broadcast call below uses it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.authority = authority;
        this.observer = observer;
        this.provider = provider;
        this.batteryMonitor = batteryMonitor;
        this.cpuMonitor = cpuMonitor;
        this.assets = assets;
        this.events = new EventInstance(this.context.getContentResolver(), authority);
    }

    // ===== IDownloader

    @Override
    public IVirtuosoDownloadEngineStatus status() {
        return status;
    }

    @Override
    public int state() {
        return state;
    }

    @Override
    public void setClientConfiguration(Bundle headers, int connTimeout, int sockTimeout) {
        // A change takes effect from the next connection that Transfer opens, not for one already
        // running.
        synchronized (lock) {
            clientHeaders = headers;
            connectionTimeout = connTimeout;
            socketTimeout = sockTimeout;
        }
    }

    /**
     * Starts the engine, paused when the client paused it before (registry downloader_init_state 2).
     */
    @Override
    public void InitiliazationComplete() {
        // The started flag, checked under the lock, turns repeated calls into no-ops, so at most
        // one worker thread and one receiver registration exist.
        synchronized (lock) {
            if (started) {
                return;
            }
            started = true;
            // Any registry value other than "2", including none, starts the engine running.
            paused = "2".equals(new RegistryInstance(context.getContentResolver(), authority).get("downloader_init_state"));
            // A failed registration is only logged; downloads still run, without the proxy's
            // segment updates.
            try {
                CommonUtil.Broadcasts.registerReceiver(proxyReceiver, new IntentFilter(authority + ".INTENT_HTTP_SERVER_DOWNLOADED_FILE"));
            } catch (RuntimeException e) {
                CommonUtil.Log.w(TAG, "cannot follow the proxy downloads", e);
            }
            // The worker runs loop until cleanup sets shutdown.
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            }, "VirtuosoDownloader");
            worker.start();
        }
    }

    @Override
    public void deletionComplete(int result) {
        // Only wakes the worker, which runs step again and re-reads the limits and the queue; the
        // result argument is not used.
        wake();
    }

    @Override
    public void verifyState() {
        wake();
    }

    @Override
    public void BatterySettingChanged() {
        wake();
    }

    @Override
    public void SettingChange(int settingsChanged) {
        // settingsChanged is not inspected; every limit is read again on the next step anyway.
        wake();
    }

    @Override
    public void broadcastStatus() {
        // Sends the current state with the authority as package; lastReason is not included.
        Bundle b = new Bundle();
        b.putString("com.briridor.virtuososdk.client.pckg", authority);
        b.putInt("engineStatus", state);
        CommonUtil.Broadcasts.sendBroadcastWithContext(authority + ".virtuoso.intent.action.ENGINE_STATUS_UPDATE", b, context);
    }

    @Override
    public DownloaderInterfaces.IThroughput currentThroughput() {
        // Megabits per second over the last second of samples; Throughput.over shows the
        // arithmetic.
        return throughput.over(1000);
    }

    @Override
    public DownloaderInterfaces.IThroughput windowedThroughput() {
        // Same calculation over a 10 second window, which smooths out single bursty reads.
        return throughput.over(10 * 1000);
    }

    @Override
    public DownloaderInterfaces.IThroughput overallThroughput() {
        // Average from the first to the last read since the engine started, idle gaps included.
        return throughput.overall();
    }

    /**
     * The provider told of a removal: the item being downloaded stops when it is no longer in the
     * queue.
     */
    @Override
    public void ItemRemoved(boolean remote) {
        // Only acts while a download runs. The item counts as removed when the store no longer has
        // it, its content state is not 0, or it is not pending. A pending item with content state
        // 0 keeps downloading.
        IEngVAsset item = current;
        if (item != null) {
            IIdentifier stored = assets.get(item.getId());
            if (stored == null || ((IEngVAsset) stored).getContentState() != 0 || !((IEngVAsset) stored).isPending()) {
                // removedRemotely is written before the volatile removed, so a worker that sees
                // removed also sees the matching remote flag when download reports REMOVED.
                removedRemotely = remote;
                removed = true;
            }
        }
        wake();
    }

    @Override
    public void RetryOnStorageChange() {
        wake();
    }

    @Override
    public void Pause() {
        // step checks this before each item and interruption checks it after every chunk. A
        // running transfer therefore stops at its next read and keeps its partial data through
        // saveState.
        paused = true;
        wake();
    }

    @Override
    public void Resume() {
        paused = false;
        wake();
    }

    @Override
    public void NewItem() {
        // The running transfer looks at the head of the queue at its next interruption check, and
        // yields if another item now comes first.
        queueChanged = true;
        wake();
    }

    @Override
    public void setTestSettings(Bundle settings) {
        testSettings = settings;
    }

    @Override
    public void clearTestSettings() {
        testSettings = null;
    }

    @Override
    public String authority() {
        return authority;
    }

    @Override
    public boolean powerStatusOK() {
        // A negative threshold blocks downloads. While charging, 10 percent charge is enough;
        // otherwise the charge must reach the threshold capped at 100. Example: threshold 30 at 25
        // percent gives false, but true while charging; threshold 150 needs 100.
        int battery = new Settings(context, authority).getBatteryThresholdAsInt();
        if (battery < 0) {
            return false;
        }
        int charge = batteryMonitor.getLevel();
        if (batteryMonitor.isCharging() && charge >= 10) {
            return true;
        }
        return Math.min(100, battery) <= charge;
    }

    @Override
    public void cleanup() {
        // shutdown is set before waking, so the worker leaves waitForSignal and loop ends. A
        // running transfer returns SHUTDOWN at its next check and saves its state. A runtime
        // failure to unregister is ignored.
        shutdown = true;
        wake();
        try {
            CommonUtil.Broadcasts.unregisterReceiver(proxyReceiver);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void onConnectivityChange(NetworkInfo networkInfo) {
        wake();
    }

    @Override
    public void onPowerConnected() {
        wake();
    }

    @Override
    public void onPowerDisconnected() {
        wake();
    }

    @Override
    public void onBatteryLevelChanged(int level) {
        wake();
    }

    // ===== the worker

    private void wake() {
        synchronized (lock) {
            signalled = true;
            lock.notifyAll();
        }
    }

    private void waitForSignal(long ms) {
        synchronized (lock) {
            // The deadline is fixed once, and each pass waits only for the time left. A notify
            // that does not come with signalled or shutdown, or a spurious wake-up, goes back to
            // waiting.
            long end = System.currentTimeMillis() + ms;
            while (!signalled && !shutdown) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt returns without clearing signalled, so the next wait ends at
                    // once if a wake was pending.
                    return;
                }
            }
            // Consumes the signal whether the wait ended by wake or by timeout.
            signalled = false;
        }
    }

    /**
     * Each step handles at most one item or one wait. Any throwable is logged, reported with state
     * 5 and reason 14, and followed by a backoff, so the thread keeps running.
     */
    private void loop() {
        while (!shutdown) {
            try {
                step();
            } catch (Throwable t) {
                CommonUtil.Log.e(TAG, "download engine failure", t);
                setStatus(5, 14, null);
                waitForSignal(ERROR_BACKOFF_MS);
            }
        }
    }

    private void step() {
        // Wakes that came before this point are covered by the checks that follow, so they are
        // cleared rather than causing an extra pass.
        synchronized (lock) {
            signalled = false;
        }
        queueChanged = false;
        if (paused) {
            setStatus(2, 2, null);
            // Long.MAX_VALUE / 4 is effectively unbounded and keeps the deadline in waitForSignal
            // from overflowing; only a wake or shutdown ends this wait.
            waitForSignal(Long.MAX_VALUE / 4);
            return;
        }
        // Limits that apply to every item are checked before the provider is asked. They are
        // checked again every 30 seconds or on any wake.
        int[] blocked = engineConstraints();
        if (blocked != null) {
            setStatus(blocked[0], blocked[1], null);
            waitForSignal(BLOCKED_RECHECK_MS);
            return;
        }
        Bundle bundle = provider.getItemBundle(this);
        if (bundle == null) {
            setStatus(1, 0, null);
            waitForSignal(IDLE_RECHECK_MS);
            return;
        }
        // When the provider sets JUST_MAX_ERRED_ITEMS, nothing is downloaded: state 5 with reason
        // 12 is reported, which setStatus never suppresses, and the worker waits the idle period.
        if (bundle.getBoolean("JUST_MAX_ERRED_ITEMS")) {
            setStatus(5, 12, null);
            waitForSignal(IDLE_RECHECK_MS);
            return;
        }
        IIdentifier item = bundle.getParcelable("download_file_data");
        // A missing or non-asset parcel is treated like an empty queue.
        if (!(item instanceof IEngVAsset)) {
            setStatus(1, 0, null);
            waitForSignal(IDLE_RECHECK_MS);
            return;
        }
        download((IEngVAsset) item, bundle);
    }

    /**
     * @return {engine status, stop reason} of a constraint that stops every download, or null
     */
    private int[] engineConstraints() {
        // Backplane checks apply only when its feature is not disabled: a valid session, downloads
        // enabled, and fewer downloaded assets than the maximum, where 0 or less means no maximum.
        // Example: maximum 5 with 5 downloaded returns {4, 19}.
        BackplaneSettings backplane = new BackplaneSettings(context, authority);
        if (!backplane.getBackplaneFeatureDisabled()) {
            if (!backplane.hasValidSession()) {
                return new int[] { 6, 18 };
            }
            if (!backplane.getDownloadEnabled()) {
                return new int[] { 3, 0 };
            }
            long maxPermitted = backplane.getMaxPermittedDownloads();
            if (maxPermitted > 0 && downloadedCount() >= maxPermitted) {
                return new int[] { 4, 19 };
            }
        }
        // Then connectivity, cellular quota (only on cellular), power and storage quota are
        // checked in that order. The first failure decides the pair, so only the earliest reason
        // is reported.
        if (!CommonUtil.NetworkHelpers.isConnected(context)) {
            return new int[] { 4, 7 };
        }
        if (CommonUtil.NetworkHelpers.isCell(context) && provider.getAllowedCellQuota(this) <= 0) {
            return new int[] { 4, 1 };
        }
        if (!powerStatusOK()) {
            return new int[] { 4, 3 };
        }
        if (provider.getAllowedStorageQuota(this) <= 0) {
            return new int[] { 4, 5 };
        }
        return null;
    }

    private long downloadedCount() {
        android.database.Cursor c = null;
        try {
            // Queries only the _id column; a null cursor counts as 0, and the finally block closes
            // the cursor on every path.
            c = assets.getDownloaded().getCursor(new String[] { "_id" }, null, null);
            return c != null ? c.getCount() : 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reports an engine status change (and every error) to the observer.
     */
    private void setStatus(int newState, int reason, IAsset file) {
        // A repeat of the same state and reason without a file is dropped, but state 5 is never
        // suppressed. Every report that carries a file also goes through.
        if (newState == state && reason == lastReason && file == null && newState != 5) {
            return;
        }
        state = newState;
        lastReason = reason;
        // A new status object is filled in and then assigned to the volatile field, so status()
        // returns either the old object or the complete new one.
        VirtuosoEngineStatus s = new VirtuosoEngineStatus();
        s.setStatus(newState);
        Bundle extras = new Bundle();
        extras.putInt("failure_reason", reason);
        if (file != null) {
            extras.putParcelable("virtuoso_file", file);
        }
        if (maxDownloadSize >= 0 && (reason == 1 || reason == 4 || reason == 5)) {
            extras.putLong("max_download_size", maxDownloadSize);
        }
        s.setExtras(extras);
        status = s;
        Bundle b = new Bundle();
        b.putParcelable("download_update_data", s);
        observer.downloadUpdate(this, 0, b);
    }

    private void download(IEngVAsset item, Bundle bundle) {
        // an item outside its window or past its expiry is not downloaded
        int permission = new PermissionManager().canDownload(context, authority, true, item.getEndWindow());
        if (permission == PermissionManager.Permission.ACCESS_DENIED_EXPIRED) {
            assets.expire(item.getId());
            return;
        }
        if (permission != PermissionManager.Permission.ACCESS_ALLOWED) {
            setStatus(3, 0, null);
            waitForSignal(BLOCKED_RECHECK_MS);
            return;
        }
        // Per-item flags and failure values are reset before the transfer, so a removal or failure
        // of the previous item cannot affect this one.
        current = item;
        removed = false;
        removedRemotely = false;
        failureReason = 0;
        failureStatus = 3;
        maxDownloadSize = -1;
        try {
            setStatus(0, 0, null);
            item.setDownloadStatus(2);
            Bundle start = new Bundle();
            start.putParcelable("download_update_data", item);
            observer.downloadUpdate(this, 1, start);
            // Data -1 means the start event carries no data value.
            addEvent("download_start", item, -1);

            // Type 4 items are cast to IEngVSegmentedFile and every other type to IEngVFile; a
            // wrong cast throws, and loop reports it.
            Result result = item.getType() == 4
                    ? downloadSegmented((IEngVSegmentedFile) item, bundle)
                    : downloadFile((IEngVFile) item, bundle);
            switch (result) {
            // Status 10, not pending, HTTP 200 and the completion event with the final size mark
            // the item as done.
            case COMPLETE: {
                item.setDownloadStatus(10);
                item.setPending(false);
                item.setStatusCode(200);
                Bundle done = new Bundle();
                done.putParcelable("download_update_data", item);
                observer.downloadUpdate(this, 3, done);
                addEvent("download_complete", item, (long) item.getCurrentSize());
                break;
            }
            // A removed item gets no saveState; the observer gets code 16 with a flag when the
            // removal was remote.
            case REMOVED: {
                Bundle gone = new Bundle();
                gone.putParcelable("virtuoso_file", item);
                if (removedRemotely) {
                    gone.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
                }
                observer.downloadUpdate(this, 16, gone);
                break;
            }
            // failureStatus and failureReason come from the transfer. The error is reported with
            // the item, then the worker backs off before the next step.
            case ERROR:
                item.setDownloadStatus(failureStatus);
                setStatus(5, failureReason, item);
                waitForSignal(ERROR_BACKOFF_MS);
                break;
            // Partial data is saved first, so the Range request of a later attempt can resume from
            // it.
            case BLOCKED:
                saveState(item);
                setStatus(4, failureReason, item);
                waitForSignal(BLOCKED_RECHECK_MS);
                break;
            // No wait here: the next step sees paused, picks the item that preempted this one, or
            // loop ends on shutdown.
            default:
                // paused, preempted or shutting down: keep what was fetched
                saveState(item);
                break;
            }
        } finally {
            // Cleared even when the transfer throws, so ItemRemoved and the proxy receiver ignore
            // events once no item is downloading.
            current = null;
        }
    }

    private void saveState(IEngVAsset item) {
        Bundle b = new Bundle();
        b.putParcelable("virtuoso_file", item);
        observer.saveFileState(this, b, true);
    }

    /**
     * The bearer is read when the event is recorded, and anything not cellular counts as wifi. A
     * failure to record is logged and never stops the download.
     */
    private void addEvent(String name, IEngVAsset item, long data) {
        try {
            String bearer = CommonUtil.NetworkHelpers.isCell(context) ? "cellular" : "wifi";
            com.briridor.virtuososdk.internal.interfaces.IEngVEvent e = InterfaceFactory.virtuosoEvent(name, item.getAssetId(), bearer);
            if (data >= 0) {
                e.setData(data);
            }
            events.addEvent(e);
        } catch (RuntimeException e) {
            CommonUtil.Log.w(TAG, "cannot record " + name, e);
        }
    }

    // ===== files

    private Result downloadFile(IEngVFile file, Bundle bundle) {
        // An item without a local path fails at once with reason 8 and status 5.
        String path = file.internalFilePath();
        if (TextUtils.isEmpty(path)) {
            failureReason = 8;
            failureStatus = 5;
            return Result.ERROR;
        }
        Progress progress = new Progress(bundle, file);
        Transfer t = new Transfer(file.getAssetURL(), new File(path), file.getCustomHeaders(), false, progress, bundle);
        Result r = t.run();
        // Cellular bytes still held by Progress go to the quota whatever the result.
        progress.quota();
        file.setStatusCode(t.httpStatus);
        // A known length is stored; the expected size is only filled in when none was set before.
        if (t.contentLength > 0) {
            file.setContentLength(t.contentLength);
            if (file.getExpectedSize() <= 0) {
                file.setExpectedSize(t.contentLength);
            }
        }
        file.setCurrentSize(t.total);
        if (r != Result.COMPLETE) {
            return r;
        }
        String expected = file.getExpectedMimeType();
        // Checked only after a complete transfer. A set expected type must match the response
        // type, ignoring parameters and case. Example: expected video/mp4 matches Video/MP4;
        // charset=x.
        if (!TextUtils.isEmpty(expected) && t.contentType != null && !mimeMatches(expected, t.contentType)) {
            failureReason = 9;
            failureStatus = 6;
            return Result.ERROR;
        }
        // After 200, contentLength is the body length; after 206 it is the resumed offset plus the
        // body; after 416 it equals the bytes already on disk. In each case total must equal it.
        if (t.contentLength > 0 && t.total != t.contentLength) {
            failureReason = 10;
            failureStatus = 7;
            return Result.ERROR;
        }
        if (file.getExpectedSize() <= 0) {
            file.setExpectedSize(t.total);
        }
        return Result.COMPLETE;
    }

    private static boolean mimeMatches(String expected, String actual) {
        // Only the part before the first semicolon is compared, trimmed and case-insensitively,
        // with the trimmed expected type.
        String a = actual.split(";")[0].trim();
        return expected.trim().equalsIgnoreCase(a);
    }

    // ===== segmented assets

    private Result downloadSegmented(IEngVSegmentedFile file, Bundle bundle) {
        // Number of finished segments between segmentsComplete reports; values below 1 report
        // after every segment.
        int rate = bundle.getInt("segment_download_progress_rate", 10);
        Progress progress = new Progress(bundle, file);
        // The segment provider is set up before the loop, and the finally block finalises it on
        // every outcome.
        file.initDownloadSegmentProvider();
        try {
            int sinceReport = 0;
            IEngVirtuosoFileSegment seg;
            while ((seg = file.getNextDownloadSegment(context)) != null) {
                // Checked before each segment as well as after every chunk, so a stop also takes
                // effect between short segments.
                Result interrupted = interruption();
                if (interrupted != null) {
                    return interrupted;
                }
                seg.generateFilePath();
                String path = seg.internalFilePath();
                if (TextUtils.isEmpty(path)) {
                    failureReason = 8;
                    failureStatus = 5;
                    return Result.ERROR;
                }
                // Key segments go through storeKey and are encrypted instead of being streamed to
                // disk.
                Transfer t = new Transfer(seg.getRemotePath(), new File(path), file.getCustomHeaders(),
                        seg.isEncryptionSegment(), progress, bundle);
                // Bytes already on disk before this request; only total minus that is added to the
                // asset, so resumed bytes are not counted twice. Example: 300 on disk and 1000 at
                // the end adds 700.
                double before = t.existing();
                Result r = t.run();
                seg.setStatusCode(t.httpStatus);
                synchronized (file) {
                    file.setCurrentSize(file.getCurrentSize() + (t.total - before));
                }
                // An unfinished segment keeps its partial size in the store, and the asset gets
                // the last HTTP status before the result goes up to download.
                if (r != Result.COMPLETE) {
                    seg.setCurrentSize(t.total);
                    file.downloaderUpdateSegment(context, seg);
                    file.setStatusCode(t.httpStatus);
                    return r;
                }
                // Without a response length, the segment's length falls back to the bytes written.
                seg.setContentLength(t.contentLength > 0 ? t.contentLength : t.total);
                seg.setExpectedSize(t.total);
                seg.setCurrentSize(t.total);
                if (t.contentType != null && TextUtils.isEmpty(seg.getMimeType())) {
                    seg.setMimeType(t.contentType.split(";")[0].trim());
                }
                seg.markComplete();
                // A false return from downloaderUpdateSegment is treated as a storage error with
                // reason 8.
                if (!file.downloaderUpdateSegment(context, seg)) {
                    failureReason = 8;
                    failureStatus = 5;
                    return Result.ERROR;
                }
                file.setStatusCode(t.httpStatus);
                if (++sinceReport >= Math.max(1, rate)) {
                    sinceReport = 0;
                    reportSegments(file);
                }
                // A zero-byte progress call, so time and percent reports still fire when segments
                // are small.
                progress.segmentDone();
            }
            // Reached only when the provider has no more segments; the final size is taken from
            // the accumulated current size.
            file.setCompletedCount(file.getCompletedCount(context));
            file.setValidatedFinalSize(file.getCurrentSize());
            reportSegments(file);
            return Result.COMPLETE;
        } finally {
            // Cellular usage goes to the quota on every exit, including interruptions and errors.
            progress.quota();
            file.finalizeDownloadSegmentProvider();
        }
    }

    private void reportSegments(IEngVSegmentedFile file) {
        Bundle b = new Bundle();
        b.putInt("virtuoso_file_id", file.getId());
        b.putInt("virtuoso_file_count", file.getTotalSegmentsComplete());
        b.putDouble("virtuoso_file_expected", file.getExpectedSize());
        b.putDouble("virtuoso_file_current", file.getCurrentSize());
        b.putInt("virtuoso_file_status", file.getDownloadStatus());
        observer.segmentsComplete(this, b);
    }

    /**
     * @return why the current download must stop now, or null to go on
     */
    private Result interruption() {
        // Checked in this order: shutdown, removal, pause, then preemption. queueChanged is
        // consumed here, so one NewItem causes a single queue lookup. Preemption happens only when
        // the head of the queue is a different item.
        if (shutdown) {
            return Result.SHUTDOWN;
        }
        if (removed) {
            return Result.REMOVED;
        }
        if (paused) {
            return Result.PAUSED;
        }
        if (queueChanged) {
            queueChanged = false;
            IEngVAsset item = current;
            IIdentifier next = assets.getDownloadQueue().getNextDownload();
            if (item != null && next != null && next.getId() != item.getId()) {
                return Result.PREEMPTED;
            }
        }
        return null;
    }

    // ===== progress reports

    /**
     * Sends progress at the configured time or percent steps, and a heartbeat in between.
     */
    private class Progress {
        private final IEngVAsset item;
        private final long everyMs;
        private final int everyPercent;
        /**
         * Starts at creation, so the first time-based report comes everyMs after the item starts.
         */
        private long lastReport = System.currentTimeMillis();
        private double lastFraction = 0;
        private long cellBytes = 0;

        Progress(Bundle bundle, IEngVAsset item) {
            this.item = item;
            // The defaults are 5000 ms and 1 percent; a value of 0 or less turns that trigger off.
            this.everyMs = bundle.getLong("virtuososdk.progressupdate.onMillisecond", 5000);
            this.everyPercent = bundle.getInt("virtuososdk.progressupdate.onPercent", 1);
        }

        void bytes(long count, boolean cellular) {
            if (cellular) {
                cellBytes += count;
            }
            long now = System.currentTimeMillis();
            double fraction = item.getFractionComplete();
            boolean byTime = everyMs > 0 && now - lastReport >= everyMs;
            // Example: everyPercent 1, lastFraction 0.20 and fraction 0.215 give 1.5 and a normal
            // report. A heartbeat can only come when everyMs is 0 or over 10000, because a smaller
            // positive everyMs fires first.
            boolean byPercent = everyPercent > 0 && (fraction - lastFraction) * 100 >= everyPercent;
            if (byTime || byPercent) {
                report(false);
            } else if (now - lastReport >= HEARTBEAT_MS) {
                report(true);
            }
        }

        void segmentDone() {
            bytes(0, false);
        }

        private void report(boolean heartBeat) {
            // Both markers are reset and the quota is flushed before the report is sent.
            lastReport = System.currentTimeMillis();
            lastFraction = item.getFractionComplete();
            quota();
            Bundle b = new Bundle();
            if (item instanceof IEngVSegmentedFile) {
                b.putParcelable("virtuoso_file", item);
                observer.hlsProgressUpdate(DownloaderImpl.this, b, heartBeat);
            } else {
                b.putParcelable("download_update_data", item);
                // Segmented assets report through hlsProgressUpdate, plain files through
                // downloadUpdate with code 37 for a heartbeat and 2 otherwise.
                observer.downloadUpdate(DownloaderImpl.this, heartBeat ? 37 : 2, b);
            }
        }

        /** hands on to the quota what was read over cellular since it was last handed on */
        void quota() {
            // The count is cleared after it is handed on, so no byte is reported twice.
            if (cellBytes > 0) {
                Bundle q = new Bundle();
                q.putInt("bearer", 2);
                q.putInt("bearer_data_usage", (int) cellBytes);
                cellBytes = 0;
                observer.quotaUpdate(DownloaderImpl.this, q);
            }
        }
    }

    // ===== HTTP

    /**
     * One HTTP GET into a local file, resumed from what the file holds already.
     */
    private class Transfer {
        final String url;
        final File target;
        final Bundle assetHeaders;
        /**
         * Marks an encryption key segment: it is never resumed, and storeKey writes it encrypted.
         */
        final boolean key;
        final Progress progress;
        /**
         * Limits from the item bundle; -1, the default, or any negative value means no limit.
         * maxCellSize only applies while on cellular.
         */
        final double maxSize;
        final double maxCellSize;
        /**
         * Callers read these after run: the last HTTP status, the full length or -1, the bytes in
         * the file and the raw Content-Type.
         */
        int httpStatus = 0;
        long contentLength = -1;
        long total = 0;
        String contentType;

        Transfer(String url, File target, Bundle assetHeaders, boolean key, Progress progress, Bundle bundle) {
            this.url = url;
            this.target = target;
            this.assetHeaders = assetHeaders;
            this.key = key;
            this.progress = progress;
            this.maxSize = bundle.getDouble("max_download_size", -1);
            this.maxCellSize = bundle.getDouble("max_download_size_cellular", -1);
        }

        long existing() {
            // Key segments always report 0, so they are fetched whole each time.
            return !key && target.exists() ? target.length() : 0;
        }

        Result run() {
            HttpURLConnection connection = null;
            InputStream in = null;
            RandomAccessFile out = null;
            long start = existing();
            // total starts at the resume offset, so it counts the bytes on disk, not just this
            // request's bytes.
            total = start;
            try {
                File dir = target.getParentFile();
                if (dir != null && !dir.exists() && !dir.mkdirs()) {
                    failureReason = 8;
                    failureStatus = 5;
                    return Result.ERROR;
                }
                connection = CommonUtil.Parser.getConnection(new URL(url));
                // Headers go on before Range, so a Range header from any bundle is replaced by the
                // resume offset when there is one.
                applyHeaders(connection);
                if (start > 0) {
                    // Asks for the rest of the file. Example: 4096 bytes on disk sends Range:
                    // bytes=4096-.
                    connection.setRequestProperty("Range", "bytes=" + start + "-");
                }
                httpStatus = connection.getResponseCode();
                contentType = connection.getContentType();
                // 416 with data on disk counts as complete. contentLength is set to start, so
                // downloadFile's length check passes with total equal to start.
                if (httpStatus == 416 && start > 0) {
                    // the file is whole already
                    contentLength = start;
                    return Result.COMPLETE;
                }
                if (httpStatus < 200 || httpStatus >= 300) {
                    failureReason = 6;
                    failureStatus = 3;
                    return Result.ERROR;
                }
                long length = connection.getContentLength();
                // Any status other than 206, such as 200, means the body is the whole file, so
                // counting restarts at zero.
                if (httpStatus != 206) {
                    // the server sends the whole file: start over
                    start = 0;
                    total = 0;
                }
                // Example: 4096 on disk and a 206 with Content-Length 6000 gives 10096; an unknown
                // length stays -1.
                contentLength = length >= 0 ? start + length : -1;
                // Only plain files get their length during the transfer; segments get theirs once
                // they are complete.
                if (contentLength > 0 && progress.item instanceof IEngVFile) {
                    progress.item.setContentLength(contentLength);
                }
                boolean cellular = CommonUtil.NetworkHelpers.isCell(context);
                // The limits compare the body length, not start plus length, so only the remaining
                // part counts. BLOCKED leaves failureStatus as it is. Example: max 1000 and 1500
                // remaining blocks with reason 5.
                if (length > 0 && maxSize >= 0 && length > maxSize) {
                    maxDownloadSize = (long) maxSize;
                    failureReason = 5;
                    return Result.BLOCKED;
                }
                if (length > 0 && cellular && maxCellSize >= 0 && length > maxCellSize) {
                    maxDownloadSize = (long) maxCellSize;
                    failureReason = 1;
                    return Result.BLOCKED;
                }
                in = connection.getInputStream();
                // The key branch runs before the file is opened, so a key never goes through the
                // RandomAccessFile.
                if (key) {
                    return storeKey(in);
                }
                out = new RandomAccessFile(target, "rw");
                // "rw" does not truncate. setLength cuts anything past start, emptying the file
                // after a 200, and seek places the write at the resume point.
                out.setLength(start);
                out.seek(start);
                byte[] buffer = new byte[BUFFER_SIZE];
                // The throttle is read once per request.
                int throttle = new Settings(context, authority).getDownloadThrottle();
                // Bytes of this request only, so resumed data does not count against the size
                // limits below.
                long session = 0;
                int read;
                while (true) {
                    long before = System.currentTimeMillis();
                    read = in.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    total += read;
                    session += read;
                    throughput.add(read);
                    // Only plain files get their size per chunk; downloadSegmented adds segment
                    // sizes to the asset itself.
                    IEngVAsset item = current;
                    if (item != null && !(item instanceof IEngVSegmentedFile)) {
                        item.setCurrentSize(total);
                    }
                    progress.bytes(read, cellular);
                    if (maxSize >= 0 && session > maxSize) {
                        maxDownloadSize = (long) maxSize;
                        failureReason = 5;
                        return Result.BLOCKED;
                    }
                    if (cellular && maxCellSize >= 0 && session > maxCellSize) {
                        maxDownloadSize = (long) maxCellSize;
                        failureReason = 1;
                        return Result.BLOCKED;
                    }
                    // Checked after every chunk; partial data stays in the file for a later
                    // resume.
                    Result interrupted = interruption();
                    if (interrupted != null) {
                        return interrupted;
                    }
                    pace(System.currentTimeMillis() - before, throttle);
                }
                return Result.COMPLETE;
            } catch (IOException e) {
                CommonUtil.Log.w(TAG, "transfer of " + url + " failed", e);
                // Lost connectivity turns the failure into BLOCKED with reason 7, which waits
                // instead of counting as an error. An unwritable folder gives reason 8 and status
                // 5; anything else gives reason 6 and status 3.
                if (!CommonUtil.NetworkHelpers.isConnected(context)) {
                    failureReason = 7;
                    return Result.BLOCKED;
                }
                failureReason = target.getParentFile() != null && !target.getParentFile().canWrite() ? 8 : 6;
                failureStatus = failureReason == 8 ? 5 : 3;
                return Result.ERROR;
            } finally {
                // The stream, the file and the connection are closed on every path, including the
                // early returns.
                close(in);
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private Result storeKey(InputStream in) throws IOException {
            // The whole key is read into memory, encrypted and then written, replacing the file's
            // old content.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, read);
            }
            byte[] clear = bytes.toByteArray();
            FileOutputStream out = new FileOutputStream(target);
            try {
                out.write(KeyCrypto.encrypt(context, authority, clear));
            } catch (Exception e) {
                CommonUtil.Log.e(TAG, "cannot store key " + url, e);
                failureReason = 8;
                failureStatus = 5;
                return Result.ERROR;
            } finally {
                out.close();
            }
            // total and contentLength are the clear length, not the size of the encrypted bytes on
            // disk.
            total = clear.length;
            contentLength = clear.length;
            throughput.add(clear.length);
            return Result.COMPLETE;
        }

        private void applyHeaders(HttpURLConnection connection) {
            Settings settings = new Settings(context, authority);
            // A client timeout above 0 wins over the settings; if both are 0 or less, the
            // connection keeps its default.
            int connTo = connectionTimeout > 0 ? connectionTimeout : settings.getHTTPConnectionTimeout();
            int sockTo = socketTimeout > 0 ? socketTimeout : settings.getHTTPSocketTimeout();
            if (connTo > 0) {
                connection.setConnectTimeout(connTo);
            }
            if (sockTo > 0) {
                connection.setReadTimeout(sockTo);
            }
            // Global, then client, then asset headers; setRequestProperty replaces a value with
            // the same name, so a later bundle wins.
            put(connection, settings.getGlobalRequestHeaders());
            put(connection, clientHeaders);
            put(connection, assetHeaders);
        }

        private void put(HttpURLConnection connection, Bundle headers) {
            // A null bundle adds nothing; values are sent as toString, and null values are
            // skipped.
            if (headers == null) {
                return;
            }
            for (String name : headers.keySet()) {
                Object value = headers.get(name);
                if (value != null) {
                    connection.setRequestProperty(name, value.toString());
                }
            }
        }
    }

    /**
     * Slows the transfer down by the throttle percent of the time spent, and while the CPU is busy.
     */
    private void pace(long spentMs, int throttle) {
        // A throttle of 0 or 1 adds no sleep. Example: a 40 ms read with throttle 50 sleeps 20 ms,
        // and 40 ms if the CPU is at or above critical. An interrupt only cuts the sleep short.
        long sleep = throttle > 1 ? spentMs * throttle / 100 : 0;
        if (cpuMonitor != null && cpuMonitor.systemThreshold() >= CpuMonitor.Threshold.CRITICAL) {
            sleep += 20;
        }
        if (sleep > 0) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ===== throughput

    private static final class Throughput {
        /**
         * Each sample is {time in ms, bytes}; samples older than 60 seconds are dropped, so over()
         * sees at most the last minute.
         */
        private final Deque<long[]> samples = new ArrayDeque<long[]>();
        private long totalBytes = 0;
        /**
         * firstTime 0 means no sample yet; the first add sets it.
         */
        private long firstTime = 0;
        private long lastTime = 0;

        synchronized void add(long bytes) {
            long now = System.currentTimeMillis();
            if (firstTime == 0) {
                firstTime = now;
            }
            lastTime = now;
            totalBytes += bytes;
            samples.addLast(new long[] { now, bytes });
            // Old samples are pruned only when a new one is added; over() filters by age itself,
            // so the pruning only bounds memory.
            while (!samples.isEmpty() && now - samples.peekFirst()[0] > 60 * 1000) {
                samples.removeFirst();
            }
        }

        /** megabits per second over the last ms milliseconds */
        synchronized DownloaderInterfaces.IThroughput over(long ms) {
            long now = System.currentTimeMillis();
            long bytes = 0;
            for (long[] s : samples) {
                if (now - s[0] <= ms) {
                    bytes += s[1];
                }
            }
            // Example: 2,500,000 bytes within 10000 ms is 20 megabits over 10 seconds, so 2 Mb/s.
            return value(bytes * 8 / 1000000d / (ms / 1000d));
        }

        synchronized DownloaderInterfaces.IThroughput overall() {
            double seconds = (lastTime - firstTime) / 1000d;
            // A single sample, or none, gives 0 seconds and returns 0.
            return value(seconds > 0 ? totalBytes * 8 / 1000000d / seconds : 0);
        }

        private static DownloaderInterfaces.IThroughput value(final double mbs) {
            // Returns a fixed snapshot; later reads do not change it.
            return new DownloaderInterfaces.IThroughput() {
                @Override
                public double mbs() {
                    return mbs;
                }
            };
        }
    }

    // ===== encryption keys

    /**
     * Encrypts the keys of segmented assets as the proxy decrypts them: AES with a key derived by
     * PBKDF2 (1000 iterations, salt length x 8 bits) from the registry seed and salt.
     */
    static final class KeyCrypto {
        private KeyCrypto() {
        }

        static byte[] encrypt(Context context, String authority, byte[] clear) throws Exception {
            RegistryInstance registry = new RegistryInstance(context.getContentResolver(), authority);
            String seed = registry.get("simpleWidgetLineLength");
            String salt = registry.get("simpleWidgetTextLength");
            // A missing value throws; storeKey catches it and reports a storage error with reason
            // 8.
            if (TextUtils.isEmpty(seed) || TextUtils.isEmpty(salt)) {
                throw new IllegalStateException("no key material");
            }
            byte[] saltBytes = Base64.decode(salt, Base64.NO_PADDING);
            // Example: a salt that decodes to 16 bytes gives a 128-bit AES key.
            PBEKeySpec spec = new PBEKeySpec(seed.toCharArray(), saltBytes, 1000, saltBytes.length * 8);
            byte[] key = keyFactory().generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(clear);
        }

        /**
         * Tries the three algorithm names in order and uses the first that exists. If none exists,
         * the last NoSuchAlgorithmException reaches storeKey and becomes a storage error.
         */
        private static SecretKeyFactory keyFactory() throws Exception {
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            } catch (java.security.NoSuchAlgorithmException e) {
                try {
                    return SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
                } catch (java.security.NoSuchAlgorithmException e1) {
                    return SecretKeyFactory.getInstance("PBEWITHHMACSHA");
                }
            }
        }
    }
}
