/*
 * Downloads one file asset of unknown size from a local media server whose first answer breaks off
 * halfway. It checks the whole path: start, an error at the break, progress fractions taken from
 * the Content-Length, a resumed retry, completion, and a stored file of the full length. Observer
 * calls are gathered in a recorder and a synchronized list because they arrive from the engine's
 * threads.
 */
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
        // Entries are matched as an event name, a colon and the asset id, for example "complete:"
        // followed by the file's id.
        final SdkTestSupport.Recorder calls = sdk.record();
        final List<Double> fractions = Collections.synchronizedList(new ArrayList<Double>());
        sdk.virtuoso.addObserver(new QueueObserver() {
            @Override
            public void enginePerformedProgressUpdateDuringDownload(IIdentifier asset) {
                fractions.add(((IAsset) asset).getFractionComplete());
            }
        });
        IAssetManager manager = sdk.virtuoso.getAssetManager();
        // of unknown size, as the app creates file assets; the first answer breaks off halfway
        final IFile file = manager.createFileAsset(media.url("/media/movie.mp4"), "movie-1", -1, "video/mp4", "{\"title\":\"Movie\"}");
        // Set after the asset is created but before it is queued, so the first request is the one
        // cut at 100000 of the 200150 bytes, about half.
        media.interruptOnce("/media/movie.mp4", 100000);
        manager.getQueue().add(file);

        // the progress up to the break comes from the Content-Length; the retry then resumes
        assertTrue(calls.toString(), SdkTestSupport.await(() -> calls.has("error:" + file.getId()), 20000));
        // Any fraction strictly between 0 and 1 shows progress was measured against the served
        // length, because the asset was created with size -1.
        assertTrue(fractions.toString(), fractions.stream().anyMatch(f -> f > 0 && f < 1));
        assertTrue(calls.toString(), SdkTestSupport.await(() -> calls.has("complete:" + file.getId()), 20000));
        assertTrue(calls.toString(), calls.has("start:" + file.getId()));
        IFile stored = (IFile) manager.get(file.getId());
        assertEquals(10, stored.getDownloadStatus());
        assertEquals(0, manager.getQueue().size());
        assertEquals(200150, new File(stored.getFilePath()).length());
        // The stored size is compared as a floating value with a delta of 0.
        assertEquals(200150, stored.getCurrentSize(), 0);
    }
}
