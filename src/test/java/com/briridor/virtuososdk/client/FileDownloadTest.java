package com.briridor.virtuososdk.client;

import android.app.Application;

import com.briridor.virtuososdk.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import standin.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileDownloadTest {

    private MediaServer media;
    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        // an MP4 of 200150 bytes: 150 of boxes, one byte of media per 10 ms of its 2000 s
        media = new MediaServer().start().addMp4("/media/movie.mp4", 2000000);
        sdk = SdkTestSupport.withoutBackplane();
    }

    @After
    public void tearDown() {
        sdk.stop();
        media.stop();
    }

    @Test
    public void queuedFileAssetIsDownloadedToTheEndWithProgressAndCompletion() throws Exception {
        sdk.startServices();
        final SdkTestSupport.Recorder calls = sdk.record();
        IAssetManager manager = sdk.virtuoso.getAssetManager();
        final IFile file = manager.createFileAsset(media.url("/media/movie.mp4"), "movie-1", 200150, "video/mp4", "{\"title\":\"Movie\"}");
        manager.getQueue().add(file);

        assertTrue(calls.toString(), SdkTestSupport.await(() -> calls.has("complete:" + file.getId()), 20000));
        assertTrue(calls.toString(), calls.has("start:" + file.getId()));
        assertTrue(calls.toString(), calls.has("progress:" + file.getId()));
        IFile stored = (IFile) manager.get(file.getId());
        assertEquals(10, stored.getDownloadStatus());
        assertEquals(0, manager.getQueue().size());
        assertEquals(200150, new File(stored.getFilePath()).length());
        assertEquals(200150, stored.getCurrentSize(), 0);
    }
}
