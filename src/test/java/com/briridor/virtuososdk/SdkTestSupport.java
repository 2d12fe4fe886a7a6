package com.briridor.virtuososdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.VSdkDb;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.manager.IntegrityManager;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK as an app runs it under Robolectric: the client (Virtuoso) on the application's
 * manifest entries, the engine service and the proxy service created, started and bound as the
 * system would. Each test gets a fresh SDK: the process-wide state the SDK keeps (the content
 * box's context, the database, the monitors) belongs to the application of the test before.
 */
public final class SdkTestSupport {

    public static final String AUTHORITY = "com.evrinor.videa.virtuososdk.provider";

    public final Application app;
    public Virtuoso virtuoso;
    private ServiceController<VirtuosoService> engine;
    private ServiceController<VirtuosoClientHTTPService> proxy;

    private SdkTestSupport(Application app) {
        this.app = app;
    }

    /**
     * The SDK without its backplane (the manifest's backplane.disabled), so downloads need no
     * registered device.
     */
    public static SdkTestSupport withoutBackplane() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("com.briridor.virtuososdk.backplane.disabled", true);
        resetProcessState();
        SdkTestSupport sdk = new SdkTestSupport(app);
        sdk.virtuoso = new Virtuoso(app);
        return sdk;
    }

    /** The SDK with its backplane, as the application's manifest entries have it. */
    public static SdkTestSupport withBackplane() throws Exception {
        resetProcessState();
        SdkTestSupport sdk = new SdkTestSupport(RuntimeEnvironment.getApplication());
        sdk.virtuoso = new Virtuoso(sdk.app);
        return sdk;
    }

    /** Creates and starts the engine and proxy services and lets clients bind to them. */
    public SdkTestSupport startServices() {
        Intent start = new Intent("virtuososdk.intent.action.START_VIRTUOSO_SERVICE_3.12.0.15887");
        start.setComponent(new ComponentName(app, VirtuosoService.class));
        engine = Robolectric.buildService(VirtuosoService.class, start).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, new ComponentName(app, VirtuosoService.class),
                engine.get().onBind(start));
        Intent proxyStart = new Intent("virtuoso.intent.action.START_VIRTUOSO_CLIENT_HTTP_SERVICE");
        proxyStart.setComponent(new ComponentName(app, VirtuosoClientHTTPService.class));
        proxy = Robolectric.buildService(VirtuosoClientHTTPService.class, proxyStart).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(proxyStart, new ComponentName(app, VirtuosoClientHTTPService.class),
                proxy.get().onBind(proxyStart));
        virtuoso.onResume();
        idle();
        return this;
    }

    /**
     * Starts the engine service again, as the system does on each start request: that runs the
     * integrity scan, here without its half-hour throttle.
     */
    public void restartEngine() throws Exception {
        setStatic(IntegrityManager.class, "lastScanTime", 0L);
        engine.startCommand(0, 2);
        idle();
    }

    /** Delivers a start request to the running engine service, as the system does. */
    public void startEngine(Intent intent) {
        engine.withIntent(intent).startCommand(0, 3);
        idle();
    }

    public void stop() {
        try {
            virtuoso.onPause();
        } catch (RuntimeException ignored) {
        }
        if (engine != null) {
            engine.destroy();
        }
        if (proxy != null) {
            proxy.destroy();
        }
        idle();
        // the engine's worker ends on the service's destroy: the database goes after it
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("VirtuosoDownloader".equals(t.getName())) {
                try {
                    t.join(5000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        // and the next test, whichever it is, starts without this test's SDK state
        try {
            resetProcessState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** What the client's queue and engine observers were told, as "event:asset id" (engine: "status:N"). */
    public static final class Recorder implements Observers.IQueueObserver, Observers.IEngineObserver {
        private final List<String> calls = new ArrayList<String>();

        private synchronized void add(String call) {
            calls.add(call);
        }

        public synchronized boolean has(String call) {
            return calls.contains(call);
        }

        public synchronized int count(String call) {
            int n = 0;
            for (String c : calls) {
                n += c.equals(call) ? 1 : 0;
            }
            return n;
        }

        @Override
        public synchronized String toString() {
            return calls.toString();
        }

        private static String id(IIdentifier asset) {
            return asset == null ? "null" : String.valueOf(asset.getId());
        }

        public void engineUpdatedQueue() { add("queue"); }
        public void engineStartedDownloadingAsset(IIdentifier a) { add("start:" + id(a)); }
        public void enginePerformedProgressUpdateDuringDownload(IIdentifier a) { add("progress:" + id(a)); }
        public void engineCompletedDownloadingAsset(IIdentifier a) { add("complete:" + id(a)); }
        public void engineEncounteredErrorDownloadingAsset(IIdentifier a) { add("error:" + id(a)); }
        public void engineCompletedDownloadingSegment(IIdentifier a) { add("segment:" + id(a)); }
        public void engineStatusChanged(int state) { add("status:" + state); }
        public void settingChanged(int keyValue) { add("setting:" + keyValue); }
        public void assetDeleted(String uuid, String assetId) { add("deleted:" + assetId); }
        public void assetExpired(IIdentifier a) { add("expired:" + id(a)); }
    }

    /** Registers a recorder for the client's callbacks. */
    public Recorder record() {
        Recorder recorder = new Recorder();
        virtuoso.addObserver(recorder);
        return recorder;
    }

    /** Drops the process-wide state an earlier test's SDK left. */
    public static void resetProcessState() throws Exception {
        if (VSdkDb.getInstance() != null) {
            VSdkDb.release();
        }
        // a query of the test before that was under way when the database was released reopens it
        // as the process-wide handle: the next database must not take that one over
        setStatic(VSdkDb.class, "database", null);
        setStatic(VirtuosoContentBox.class, "appContext", null);
        setStatic(BatteryMonitor.class, "instance", null);
        setStatic(ConnectivityMonitor.class, "instance", null);
        setStatic(LocalWifiMonitor.class, "instance", null);
        setStatic(Common.Events.class, "preferences", null);
        setStatic(IntegrityManager.class, "lastScanTime", 0L);
        CommonUtil.setProxy(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
