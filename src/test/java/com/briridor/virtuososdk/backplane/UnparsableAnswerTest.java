/*
 * Points the backplane settings at a local HTTP server that answers every path with a 200 and an
 * HTML page, then runs a sync request and a subscriptions request against it directly. Each test
 * checks two things: the request returns no JSON, and exactly one completion broadcast, caught by
 * the receiver registered in setUp, carries did_fail. Process state is reset before each test and
 * the backplane row is deleted after it, because both outlive a single test.
 */
package com.briridor.virtuososdk.backplane;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A backplane answer that is not JSON (a captive portal's page, say) is a failed request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnparsableAnswerTest {

    private static final String AUTHORITY = SdkTestSupport.AUTHORITY;

    private Application app;
    private HttpServer portal;
    /**
     * The receiver below fills this list on the main looper. Both broadcast actions land here, so
     * a size of 1 means one broadcast of either kind.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetProcessState();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and the URL saved below reads it back from
        // getAddress().
        portal = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>Sign in to the network</html>".getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, so the client gets a complete,
            // well-formed 200 answer whose only problem is that it is not JSON.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        portal.start();
        new BackplaneSettings(app, AUTHORITY).setURL(new URL("http://127.0.0.1:" + portal.getAddress().getPort() + "/"))
                .setPublicKey("app-public").setPrivateKey("app-private").save();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        app.registerReceiver(receiver, new IntentFilter(AUTHORITY + ".virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE"));
        app.registerReceiver(receiver, new IntentFilter(AUTHORITY + ".virtuoso.intent.action._SUBSCRIPTIONS"));
    }

    @After
    public void tearDown() {
        portal.stop(0);
        // the SDK's database is process-wide: leave no backplane behind for other tests
        app.getContentResolver().delete(Uri.parse("content://" + AUTHORITY + "/backplane"), null, null);
    }

    @Test
    public void syncReportsItAsAFailedSync() {
        assertNull(new SyncRequest(app, AUTHORITY).executeToJson(app, new Bundle()));

        // Broadcasts are delivered on the main looper, so it is idled before the receiver's list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertTrue(received.get(0).getBooleanExtra("did_fail", false));
    }

    @Test
    public void subscriptionsReportItAsAFailureWithoutFeeds() {
        assertNull(new SubscriptionsRequest(app, AUTHORITY).executeToJson(app, new Bundle()));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertTrue(received.get(0).getBooleanExtra("did_fail", false));
        // No feed id could be read from the answer, so the uuid extra is present but empty rather
        // than null.
        assertEquals("", received.get(0).getStringExtra("uuid"));
    }
}
