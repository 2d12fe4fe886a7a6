/*
 * Exercises the download engine's control paths against a local media server. It covers a client
 * pause that a delete does not lift, an unreachable asset retried up to the error limit while the
 * queue moves on, and a resume with a Range request after a broken answer. It also covers the
 * logging action, the wake lock taken for a backplane sync alarm, and the release of the shared
 * battery and network monitors when the engine stops. State kept in statics, such as the log
 * level, the wake lock and the monitors' observer lists, is read through reflection or restored
 * afterwards.
 */
package com.briridor.virtuososdk.client;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoServiceStarter;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.MediaServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineControlTest {

    private MediaServer media;
    private SdkTestSupport sdk;
    private IAssetManager manager;

    @Before
    public void setUp() throws Exception {
        // a.mp4 is 30150 bytes and b.mp4 is 40150: 150 bytes of boxes plus one byte per 10 ms.
        media = new MediaServer().start().addMp4("/media/a.mp4", 300000).addMp4("/media/b.mp4", 400000);
        sdk = SdkTestSupport.withoutBackplane().startServices();
        manager = sdk.virtuoso.getAssetManager();
    }

    @After
    public void tearDown() {
        sdk.stop();
        media.stop();
    }

    /**
     * Reads the asset again from the manager, so the status is current rather than the one held by
     * the object passed in.
     */
    private int downloadStatus(IIdentifier asset) {
        return ((IAsset) manager.get(asset.getId())).getDownloadStatus();
    }

    @Test
    public void pausedEngineDownloadsNothingUntilResumedAndADeleteLeavesItPaused() throws Exception {
        final IService service = sdk.virtuoso.getService();
        assertTrue(service.bind());
        SdkTestSupport.idle();
        // Status 1 is the state the engine returns to after a resume; 2 is the state reached after
        // pauseDownloads.
        assertTrue(SdkTestSupport.await(() -> service.getStatus() == 1, 10000));

        service.pauseDownloads();
        assertTrue(SdkTestSupport.await(() -> service.getStatus() == 2, 10000));
        final IFile a = manager.createFileAsset(media.url("/media/a.mp4"), "a", -1, "video/mp4", null);
        IFile other = manager.createFileAsset(media.url("/media/b.mp4"), "b", -1, "video/mp4", null);
        manager.getQueue().add(a);
        manager.getQueue().add(other);
        // deleting an asset wakes the engine, but a client's pause holds
        manager.delete(other);
        // The condition never holds, so this waits the whole second.
        SdkTestSupport.await(() -> false, 1000);
        assertEquals(2, service.getStatus());
        assertFalse(downloadStatus(a) == 10);

        service.resumeDownloads();
        assertTrue(SdkTestSupport.await(() -> downloadStatus(a) == 10, 10000));
        assertTrue(SdkTestSupport.await(() -> service.getStatus() == 1, 10000));
    }

    @Test
    public void unreachableAssetIsTriedUpToTheErrorLimitAndTheQueueMovesOn() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a local port with nothing listening,
        // so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        final IFile bad = manager.createFileAsset("http://127.0.0.1:" + closedPort + "/media/gone.mp4", "gone", -1, "video/mp4", null);
        final IFile good = manager.createFileAsset(media.url("/media/a.mp4"), "a", -1, "video/mp4", null);
        manager.getQueue().add(bad);
        manager.getQueue().add(good);

        // The good asset, queued second, finishing shows the queue moved past the failing one. The
        // 40 s limit leaves room for the repeated tries.
        assertTrue(SdkTestSupport.await(() -> downloadStatus(good) == 10, 40000));
        IAsset failed = (IAsset) manager.get(bad.getId());
        assertEquals(DownloaderImpl.MAX_DOWNLOAD_ERRORS.intValue(), failed.getErrorCount());
        // The asset left in the queue is the failed one, which is not dropped.
        assertEquals(1, manager.getQueue().size());

        // paused, so the engine does not try the reset asset again before its count is read
        final IService service = sdk.virtuoso.getService();
        assertTrue(service.bind());
        SdkTestSupport.idle();
        service.pauseDownloads();
        assertTrue(SdkTestSupport.await(() -> service.getStatus() == 2, 10000));
        assertTrue(manager.getQueue().resetErrors(bad.getId()));
        assertEquals(0, ((IAsset) manager.get(bad.getId())).getErrorCount());
    }

    @Test
    public void interruptedDownloadIsResumedWithARange() throws Exception {
        // the first answer breaks off after 10000 of the file's 30150 bytes
        media.interruptOnce("/media/a.mp4", 10000);
        final IFile a = manager.createFileAsset(media.url("/media/a.mp4"), "a", -1, "video/mp4", null);
        manager.getQueue().add(a);

        assertTrue(SdkTestSupport.await(() -> downloadStatus(a) == 10, 20000));
        // Exactly one ranged request is made, resuming at byte 10000 where the first answer
        // stopped.
        assertEquals(Arrays.asList("/media/a.mp4 bytes=10000-"), media.ranges());
        IFile stored = (IFile) manager.get(a.getId());
        // The stored file matches the served body byte for byte, so the two parts were joined with
        // no gap or overlap.
        assertArrayEquals(media.body("/media/a.mp4"), Files.readAllBytes(new File(stored.getFilePath()).toPath()));
    }

    @Test
    public void loggingConfigurationWithoutExtrasSetsLevelZero() throws Exception {
        // iLogLevel is static and outlives the test, so its old value is restored in finally even
        // when the assertion fails.
        int level = CommonUtil.Log.iLogLevel;
        try {
            sdk.startEngine(new Intent("virtuoso.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING"));
            assertEquals(0, CommonUtil.Log.iLogLevel);
        } finally {
            CommonUtil.Log.iLogLevel = level;
        }
    }

    @Test
    public void backplaneSyncAlarmWithTheBackplaneDisabledGivesItsWakeLockHoldBack() throws Exception {
        Intent alarm = new Intent("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE");
        // the starter takes a hold on the shared wake lock and starts the engine for the sync
        new VirtuosoServiceStarter().onReceive(sdk.app, alarm);
        sdk.startEngine(alarm);
        // The wake lock is held in a static field, so Field.get is passed null as the instance.
        Field held = VirtuosoService.class.getDeclaredField("iWakeLock");
        held.setAccessible(true);
        final PowerManager.WakeLock lock = (PowerManager.WakeLock) held.get(null);
        // This SDK has no backplane set up; the test only requires that the hold ends up released
        // within 10 s.
        assertTrue(SdkTestSupport.await(() -> !lock.isHeld(), 10000));
    }

    /** The engine's monitor observer leaves the process-wide battery and network monitors with it. */
    @Test
    public void aDestroyedEngineLeavesNoObserverOnTheSharedMonitors() throws Exception {
        // These are the monitors' own lists, read before the stop. The assertions after it see the
        // same lists emptied in place.
        final List<?> battery = observers(BatteryMonitor.getInstance());
        final List<?> network = observers(ConnectivityMonitor.getInstance());
        // Shows the running engine had registered with the network monitor, so an empty list
        // afterwards is a real change.
        assertFalse(network.isEmpty());
        sdk.stop();
        assertEquals(Arrays.asList(), battery);
        assertEquals(Arrays.asList(), network);
    }

    private static List<?> observers(Object monitor) throws Exception {
        Field observers = monitor.getClass().getDeclaredField("observers");
        observers.setAccessible(true);
        return (List<?>) observers.get(monitor);
    }
}
