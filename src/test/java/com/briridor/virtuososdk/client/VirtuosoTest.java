package com.briridor.virtuososdk.client;

import android.app.Application;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
// the SDK on its own: a plain Application instead of the app's, the manifest entries as they are
@Config(application = Application.class)
public class VirtuosoTest {

    @Test
    public void fileAssetAddedThroughTheSdkIsReturnedByTheProvider() throws Exception {
        // the SDK's process-wide state belongs to this test's application, not an earlier one's
        SdkTestSupport.resetProcessState();
        final Application app = RuntimeEnvironment.getApplication();
        // the SDK on the application's manifest entries: provider authority meta-data, provider, services
        final Virtuoso virtuoso = new Virtuoso(app);
        final IAssetManager manager = virtuoso.getAssetManager();

        final IFile file = manager.createFileAsset("http://127.0.0.1:9/media/movie.mp4", "movie-1", 2048, "video/mp4", "{\"title\":\"Movie\"}");
        assertTrue(file.getId() > 0);

        // an asset not yet queued is in the deferred view, read back from the provider's rows
        IFile stored = null;
        for (IIdentifier identifier : ((Assets.Deferred) manager.getDeferred()).getList()) {
            if (file.getUuid().equals(identifier.getUuid())) {
                stored = (IFile) identifier;
            }
        }
        assertNotNull(stored);
        assertEquals(1, stored.getType());
        assertEquals("movie-1", stored.getAssetId());
        assertEquals("http://127.0.0.1:9/media/movie.mp4", stored.getAssetURL());
        assertEquals("video/mp4", stored.getExpectedMimeType());
        assertEquals(2048, stored.getExpectedSize(), 0);
        assertTrue(stored.getFilePath().endsWith("/virtuoso/media/" + file.getUuid() + ".mp4"));
    }
}
