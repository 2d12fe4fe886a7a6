/*
 * Drives the asset manager against a local media server that serves four MP4 files, and checks
 * queue order, deletion, expiry and the file scan that runs when the engine restarts. setUp gives
 * each test a fresh server and a fresh SDK, and tearDown stops the SDK before the server. The
 * helpers read the queue as asset ids in their current order. An asset counts as downloaded only
 * when its stored row reports status 10, the value these tests wait for once downloads finish.
 */
package com.briridor.virtuososdk.client;

import android.app.Application;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QueueAndDeletionTest {

    private MediaServer media;
    private SdkTestSupport sdk;
    private IAssetManager manager;

    @Before
    public void setUp() throws Exception {
        media = new MediaServer().start();
        for (String name : new String[] { "a", "b", "c", "d" }) {
            media.addMp4("/media/" + name + ".mp4", 100000);
        }
        sdk = SdkTestSupport.withoutBackplane().startServices();
        manager = sdk.virtuoso.getAssetManager();
    }

    @After
    public void tearDown() {
        sdk.stop();
        media.stop();
    }

    private IFile asset(String name) {
        // Builds a file asset for /media/<name>.mp4 on the local server, using the short name as
        // the second argument.
        return manager.createFileAsset(media.url("/media/" + name + ".mp4"), name, -1, "video/mp4", null);
    }

    private List<Integer> queued() {
        List<Integer> ids = new ArrayList<Integer>();
        // getList returns the queue in its present order, so the ids reflect any move or removal
        // made before the call.
        for (IIdentifier i : ((Assets.Queue) manager.getQueue()).getList()) {
            ids.add(i.getId());
        }
        return ids;
    }

    private boolean downloaded(IIdentifier asset) {
        // Looks the row up again by id instead of reading the passed object, so a deleted asset
        // reads as not downloaded rather than failing.
        IIdentifier stored = manager.get(asset.getId());
        return stored != null && ((IAsset) stored).getDownloadStatus() == 10;
    }

    @Test
    public void queueMoveAndRemoveThenDeleteAndExpireRemoveFilesAndTheScanKeepsLiveOnes() throws Exception {
        final SdkTestSupport.Recorder calls = sdk.record();
        final IService service = sdk.virtuoso.getService();
        service.bind();
        SdkTestSupport.idle();
        // Pausing first means nothing downloads while the queue order is checked against all four
        // assets.
        service.pauseDownloads();
        // Waits up to 10 seconds for getStatus to report 2, the value the service reaches here
        // after pauseDownloads.
        assertTrue(SdkTestSupport.await(() -> service.getStatus() == 2, 10000));

        final IFile a = asset("a"), b = asset("b"), c = asset("c"), d = asset("d");
        for (IFile f : Arrays.asList(a, b, c, d)) {
            manager.getQueue().add(f);
        }
        // Moving d to index 0 turns the added order [a, b, c, d] into [d, a, b, c].
        manager.getQueue().move(d, 0);
        assertEquals(Arrays.asList(d.getId(), a.getId(), b.getId(), c.getId()), queued());
        // a queued asset deleted leaves the queue
        manager.delete(a);
        assertEquals(Arrays.asList(d.getId(), b.getId(), c.getId()), queued());

        service.resumeDownloads();
        // Only b, c and d are waited for, since a left the queue when it was deleted.
        assertTrue(SdkTestSupport.await(() -> downloaded(b) && downloaded(c) && downloaded(d), 15000));
        final File bFile = new File(((IFile) manager.get(b.getId())).getFilePath());
        final File cFile = new File(((IFile) manager.get(c.getId())).getFilePath());
        File dFile = new File(((IFile) manager.get(d.getId())).getFilePath());
        assertTrue(bFile.exists() && cFile.exists() && dFile.exists());

        // a downloaded asset deleted: its file and its row go, and the client hears of it
        manager.delete(c);
        // The recorder's text is the failure message, so a timeout shows which callbacks did
        // arrive.
        assertTrue(calls.toString(), SdkTestSupport.await(() -> !cFile.exists() && manager.get(c.getId()) == null && calls.has("deleted:c"), 10000));
        // one expired: its file goes, the row stays as expired
        manager.expire(b);
        assertTrue(calls.toString(), SdkTestSupport.await(() -> !bFile.exists(), 10000));
        // After expiry the row stays, but its status changes from 10 to 11.
        assertEquals(11, ((IAsset) manager.get(b.getId())).getDownloadStatus());

        // the integrity scan removes a file no asset owns and leaves the live one
        final File stray = new File(dFile.getParentFile(), "stray.mp4");
        try (FileOutputStream out = new FileOutputStream(stray)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        // The restart runs the scan; afterwards d must keep both its file and its downloaded
        // status.
        sdk.restartEngine();
        assertTrue(SdkTestSupport.await(() -> !stray.exists(), 10000));
        assertTrue(dFile.exists());
        assertTrue(downloaded(d));
        // a was deleted while only queued, and the restart does not bring its row back.
        assertNull(manager.get(a.getId()));
    }

    @Test
    public void theIntegrityScanRemovesAnOrphanedFolderWithAFilledSubfolder() throws Exception {
        // a folder no asset owns, holding a subfolder that is not empty
        final File orphan = new File(CommonUtil.Directory.getMediaRoot(sdk.app), "orphan");
        File sub = new File(orphan, "sub");
        assertTrue(sub.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(sub, "seg0.ts"))) {
            out.write(new byte[] { 1, 2, 3 });
        }
        sdk.restartEngine();
        assertTrue(SdkTestSupport.await(() -> !orphan.exists(), 10000));
        assertFalse(sub.exists());
    }
}
