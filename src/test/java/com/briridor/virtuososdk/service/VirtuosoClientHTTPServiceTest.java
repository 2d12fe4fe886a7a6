/*
 * Starts the SDK's local HTTP proxy service directly through Robolectric and checks what it will
 * serve. The first test creates and destroys the service twice and checks each time that it
 * reports a real port and answers an unknown path with 404. The second writes a file into the
 * app's files folder and expects the proxy to refuse it with 404 when asked by its full path. Each
 * test creates an SDK support instance first and stops it in a finally block.
 */
package com.briridor.virtuososdk.service;

import android.app.Application;
import android.content.Intent;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.interfaces.IClientHTTPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtuosoClientHTTPServiceTest {

    @Test
    public void proxyServiceCreatedAgainServesOnAPortOfItsOwn() throws Exception {
        SdkTestSupport sdk = SdkTestSupport.withoutBackplane();
        try {
            // Two rounds, so the second service is created after the first one was destroyed and
            // must still come up on a port of its own.
            for (int round = 0; round < 2; round++) {
                ServiceController<VirtuosoClientHTTPService> proxy =
                        Robolectric.buildService(VirtuosoClientHTTPService.class).create().startCommand(0, 1);
                // The IBinder from onBind is wrapped as the AIDL interface in order to ask for the
                // server's base URL.
                String server = IClientHTTPService.Stub.asInterface(proxy.get().onBind(new Intent())).getServer();
                // The reported URL must carry an assigned port, not 0.
                assertNotEquals("http://localhost:0/", server);
                HttpURLConnection c = (HttpURLConnection) new URL(server + "no/such/file.ts").openConnection();
                assertEquals(404, c.getResponseCode());
                // Destroys this round's service before the next round creates another one.
                proxy.destroy();
            }
        } finally {
            sdk.stop();
        }
    }

    @Test
    public void anAppFileOutsideTheMediaFolderIsNotServed() throws Exception {
        SdkTestSupport sdk = SdkTestSupport.withoutBackplane();
        ServiceController<VirtuosoClientHTTPService> proxy =
                Robolectric.buildService(VirtuosoClientHTTPService.class).create().startCommand(0, 1);
        try {
            // The file sits in the app's files folder, which the test treats as outside the media
            // folder.
            File secret = new File(sdk.app.getFilesDir(), "secret.ts");
            try (FileOutputStream out = new FileOutputStream(secret)) {
                out.write("private".getBytes("UTF-8"));
            }
            String server = IClientHTTPService.Stub.asInterface(proxy.get().onBind(new Intent())).getServer();
            // Dropping the leading slash and appending the rest makes the request name the file's
            // full location on disk.
            HttpURLConnection c = (HttpURLConnection) new URL(server + secret.getAbsolutePath().substring(1)).openConnection();
            assertEquals(404, c.getResponseCode());
        } finally {
            proxy.destroy();
            sdk.stop();
        }
    }
}
