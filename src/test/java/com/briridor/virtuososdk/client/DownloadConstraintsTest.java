/*
 * Runs file downloads from a local media server under the SDK's gating rules: battery threshold,
 * storage headroom and cellular data quota. Helper methods fake the battery level and the active
 * network through broadcasts and Robolectric's connectivity shadow. The tests watch the
 * stop-reason broadcast, the engine's status and each asset's download status as conditions
 * change. One test writes a low headroom straight into the settings row to check the 500 MB floor
 * applied when it is read.
 */
package com.briridor.virtuososdk.client;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadConstraintsTest {

    private MediaServer media;
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        media = new MediaServer().start().addMp4("/media/a.mp4", 300000);
        sdk = SdkTestSupport.withoutBackplane();
    }

    @After
    public void tearDown() {
        sdk.stop();
        media.stop();
    }

    private void battery(int level, boolean plugged) {
        // A scale of 100 makes the level a percentage: battery(20, false) is 0.2 against a
        // threshold of 0.5. Plugged sends AC, unplugged sends 0.
        sdk.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The SDK reads the shadow's active network, and the broadcast that follows tells
        // receivers to read it again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        sdk.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void batteryStorageHeadroomAndCellQuotaEachBlockTheDownload() throws Exception {
        final List<Integer> stopReasons = Collections.synchronizedList(new ArrayList<Integer>());
        sdk.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra records -1, which matches none of the asserted
                // reasons.
                stopReasons.add(intent.getIntExtra("notification_download_stop_reason", -1));
            }
        }, new IntentFilter(SdkTestSupport.AUTHORITY + ".NOTIFICATION_DOWNLOAD_STOPPED"));
        // Set before the services start, so the engine begins on wifi, where the zero cellular
        // quota does not block.
        network(ConnectivityManager.TYPE_WIFI);
        sdk.startServices();
        final IService service = sdk.virtuoso.getService();
        service.bind();
        ISettings settings = sdk.virtuoso.getSettings();
        settings.setBatteryThreshold(0.5f).setCellularDataQuota(0).save();
        final IAssetManager manager = sdk.virtuoso.getAssetManager();
        final IFile file = manager.createFileAsset(media.url("/media/a.mp4"), "a", -1, "video/mp4", null);

        // on battery at 20 % with a threshold of 50 %: blocked (stop reason 3, battery), and the
        // asset queued then stays
        battery(20, false);
        assertTrue(stopReasons.toString(), SdkTestSupport.await(() -> stopReasons.contains(3) && service.getStatus() == 4, 10000));
        manager.getQueue().add(file);

        // the headroom asked for exceeds the free space: once charged, reason 5, storage
        settings.setHeadroom(Long.MAX_VALUE / (1 << 21)).save();
        SdkTestSupport.idle();
        // 90 % clears the 50 % threshold without charging, so storage becomes the rule that
        // blocks.
        battery(90, false);
        assertTrue(stopReasons.toString(), SdkTestSupport.await(() -> stopReasons.contains(5) && service.getStatus() == 4, 10000));

        // on a cellular network with no quota left: reason 1, cell quota, even with room again
        network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(stopReasons.toString(), SdkTestSupport.await(() -> stopReasons.contains(1) && service.getStatus() == 4, 10000));
        settings.resetHeadroom().save();
        // The condition never holds, so this waits the full 500 ms and gives the headroom reset
        // time to take effect before the status is checked.
        SdkTestSupport.await(() -> false, 500);
        assertEquals(4, service.getStatus());
        // The asset is still at 1, waiting in the queue; 10, awaited below, is the finished state.
        assertEquals(1, ((IAsset) manager.get(file.getId())).getDownloadStatus());

        // on wifi the download goes through
        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(SdkTestSupport.await(() -> ((IAsset) manager.get(file.getId())).getDownloadStatus() == 10, 10000));
    }

    @Test
    public void headroomStoredBelowTheMinimumReadsAsTheMinimum() throws Exception {
        // a headroom under 500 MB stored in the settings row, e.g. by an older release
        IInternalSettings settings = (IInternalSettings) sdk.virtuoso.getSettings();
        ContentValues low = new ContentValues();
        low.put("headroom", 100L);
        sdk.app.getContentResolver().update(Uri.parse("content://" + SdkTestSupport.AUTHORITY + "/settings"), low, null, null);
        // refresh() re-reads the row written behind the settings object's back. getHeadroom gives
        // 500 both after that read and after a second refresh, so the floor applies when the value
        // is read, not only when it is saved.
        settings.refresh();
        assertEquals(500, settings.getHeadroom());
        assertEquals(500, settings.refresh().getHeadroom());
    }

    @Test
    public void cellularDownloadChargesTheQuotaAndTheSpentQuotaBlocksTheNext() throws Exception {
        // 1.25 MB over cellular, finished before any progress step of the app's estimate (200 MB)
        media.addMp4("/media/b.mp4", 13107000);
        network(ConnectivityManager.TYPE_MOBILE);
        sdk.startServices();
        final IService service = sdk.virtuoso.getService();
        service.bind();
        sdk.virtuoso.getSettings().setCellularDataQuota(1).save();
        final IAssetManager manager = sdk.virtuoso.getAssetManager();
        // 200 << 20 is 209715200 bytes, the declared size.
        final IFile big = manager.createFileAsset(media.url("/media/b.mp4"), "b", 200 << 20, "video/mp4", null);
        manager.getQueue().add(big);
        assertTrue(SdkTestSupport.await(() -> ((IAsset) manager.get(big.getId())).getDownloadStatus() == 10, 20000));
        // The 1310850 bytes spent read back as 1, the whole 1 MB quota.
        assertEquals(1, sdk.virtuoso.getUtilizedCellularDataQuota());

        // the 1 MB quota is spent: the next download waits
        final IFile next = manager.createFileAsset(media.url("/media/a.mp4"), "a", -1, "video/mp4", null);
        manager.getQueue().add(next);
        // On cellular with the quota used up, the engine settles at status 4 and the new asset
        // stays at 1.
        assertTrue(SdkTestSupport.await(() -> service.getStatus() == 4, 10000));
        assertEquals(1, ((IAsset) manager.get(next.getId())).getDownloadStatus());
    }
}
