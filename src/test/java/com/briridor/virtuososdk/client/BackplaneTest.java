/*
 * Drives the SDK end to end against a local backplane server: registration at startup, a sync that
 * carries limits and a remote delete, event uploads, device nicknames, a rejected signature, and a
 * subscribed feed whose catalog is fetched through the app's subscriptions service. setUp starts
 * the server and the SDK and binds that service as the system would. It also records backplane
 * completions as "type:state" strings, deleted asset ids and subscribe results in synchronized
 * lists, because observers may be called off the test thread. Tests wait on those lists through
 * await, which also idles the main looper, and tearDown joins request threads started during the
 * test before stopping the SDK.
 */
package com.briridor.virtuososdk.client;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.evrinor.videa.module.briridor.BriridorSubscriptionsService;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.BackplaneServer;
import standin.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// the SDK on its own: a plain Application instead of the app's, the manifest entries as they are
@Config(application = Application.class)
public class BackplaneTest {

    private BackplaneServer server;
    private SdkTestSupport sdk;
    private Application app;
    private Virtuoso virtuoso;
    /**
     * Every subscriptions service built during a test is kept here so tearDown can destroy each
     * one. The first is the bound service; a second is added when a catalog update is started.
     */
    private final List<ServiceController<BriridorSubscriptionsService>> subscriptionServices = new ArrayList<>();
    /**
     * Threads alive before setUp ran. tearDown joins only threads created after this snapshot.
     */
    private final Set<Thread> earlier = new HashSet<>();
    private final List<String> completed = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> deleted = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> subscribed = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        earlier.addAll(Thread.getAllStackTraces().keySet());
        server = new BackplaneServer().addApplication("app-public", "app-private").start();
        sdk = SdkTestSupport.withBackplane();
        app = sdk.app;
        // the app's subscriptions service, bound by its binder as the system binds it
        subscriptionServices.add(Robolectric.buildService(BriridorSubscriptionsService.class).create());
        // Robolectric then answers a bindService for this component with the binder from the
        // service's own onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BriridorSubscriptionsService.class),
                subscriptionServices.get(0).get().onBind(new Intent(SdkTestSupport.AUTHORITY + ".MANAGE_SUBSCRIPTIONS")));
        sdk.startServices();
        virtuoso = sdk.virtuoso;
        virtuoso.addObserver(new Observers.IBackplaneObserver() {
            @Override
            public void requestComplete(int type, int state) {
                completed.add(type + ":" + state);
            }
        });
        virtuoso.addObserver(new EngineObserver() {
            @Override
            public void assetDeleted(String uuid, String assetId) {
                deleted.add(assetId);
            }
        });
        virtuoso.addObserver(new SubscriptionObserver() {
            @Override
            public void onSubscribe(int result, String id) {
                subscribed.add(result + ":" + id);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // the SDK's request threads (a sync's commit, say) end before the next test's SDK starts
        long end = System.currentTimeMillis() + 5000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads with the JVM's default "Thread-N" names that appeared during the test
            // are joined; named threads are left alone.
            if (thread.getName().matches("Thread-\\d+") && !earlier.contains(thread)) {
                // join(0) would wait forever. Once the deadline has passed, each remaining thread
                // still gets a 1 ms join instead of an unbounded one.
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        for (ServiceController<BriridorSubscriptionsService> service : subscriptionServices) {
            service.destroy();
        }
        sdk.stop();
    }

    /**
     * Polls the condition every 20 ms for up to 20 s, idling the main looper between polls so
     * posted observer callbacks and broadcasts run. On timeout the message lists the completions
     * and server calls seen so far.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + completed + " " + server.calls());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts up with the backplane and waits for the registration and the sync that follows it. */
    private String register() throws Exception {
        virtuoso.startup(new URL(server.url()), "user-1", "ext-1", "app-public", "app-private", "sender-1", null);
        // Both completions must appear. Clearing the list afterwards means each test waits only on
        // its own completions, not on these.
        await(() -> completed.contains("2:0") && completed.contains("1:0"));
        completed.clear();
        return virtuoso.getBackplane().getSettings().getDeviceId();
    }

    /**
     * Counts the events of one name that the server holds for the device. For example, two
     * "play_start" events and one "reset" give 2 for "play_start".
     */
    private int count(String deviceId, String eventName) {
        int n = 0;
        for (JsonObject event : server.events(deviceId)) {
            n += eventName.equals(event.get("event_name").getAsString()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Each entry is cast to IAsset to read its asset id.
     */
    private static List<String> assetIds(List<IIdentifier> list) {
        List<String> ids = new ArrayList<>();
        for (IIdentifier identifier : list) {
            ids.add(((IAsset) identifier).getAssetId());
        }
        return ids;
    }

    /** @return the assets queued or downloaded */
    private static List<String> taken(IAssetManager assets) {
        // The manager's lists are cast to the toolkit's Queue and Downloaded types to reach
        // getList().
        List<String> ids = assetIds(((Assets.Queue) assets.getQueue()).getList());
        ids.addAll(assetIds(((Assets.Downloaded) assets.getDownloaded()).getList()));
        return ids;
    }

    @Test
    public void startupValidatesTheKeysAndRegistersTheDevice() throws Exception {
        String deviceId = register();

        assertEquals(1, virtuoso.getBackplane().getAuthenticationStatus());
        JsonObject device = server.device(deviceId);
        assertTrue(device.get("registered").getAsBoolean());
        assertEquals("user-1", device.get("user_id").getAsString());
        assertEquals("ext-1", device.get("external_device_id").getAsString());
        // the keys are validated before the device registers (the subscriptions' catalog may be
        // asked for beside them)
        List<String> methods = new ArrayList<>();
        for (BackplaneServer.Call call : server.calls()) {
            methods.add(call.method);
        }
        // indexOf returns the first call of each method. A missing validate (-1) fails the first
        // check, and validate coming after register fails the second. The method list is the
        // failure message.
        assertTrue(methods.toString(), methods.indexOf("validate") >= 0 && methods.indexOf("validate") < methods.indexOf("register"));
    }

    @Test
    public void syncAppliesTheLimitsAndTheRemoteDelete() throws Exception {
        String deviceId = register();
        IAssetManager assets = virtuoso.getAssetManager();
        assets.createFileAsset("http://127.0.0.1:9/kept.mp4", "kept", 1024, "video/mp4", "{}");
        assets.createFileAsset("http://127.0.0.1:9/gone.mp4", "gone", 1024, "video/mp4", "{}");
        // On the next sync the server hands out 7200 under "ead" and 3 under "mpd", which the
        // asserts below read back as expiry after download and max permitted downloads. It also
        // sends a remote delete of "gone" for this device; neither asset was ever queued.
        server.setLimit("ead", 7200).setLimit("mpd", 3).deleteAsset(deviceId, "gone");

        virtuoso.getBackplane().sync();
        await(() -> completed.contains("1:0") && deleted.contains("gone"));

        IBackplaneSettings settings = virtuoso.getBackplane().getSettings();
        await(() -> settings.getExpiryAfterDownload() == 7200);
        assertEquals(3, settings.getMaxPermittedDownloads());
        // Exactly one delete arrives, so "kept" stays.
        assertEquals(Collections.singletonList("gone"), deleted);
    }

    @Test
    public void logEventsUploadsTheStoredEventsTheBackplaneHasNotYetTaken() throws Exception {
        String deviceId = register();
        // the registration's reset event went up after the sync that followed it
        await(() -> count(deviceId, "reset") == 1);
        Common.Events.addPlayStartEvent(app, "movie-1");

        virtuoso.getBackplane().sync();
        // the sync names the newest event taken, the SDK drops those, and only the new one goes up
        await(() -> count(deviceId, "play_start") == 1);
        // Still one, so an event the backplane already took is not sent again.
        assertEquals(1, count(deviceId, "reset"));
    }

    @Test
    public void devicesAreListedWithTheNicknameThisDeviceChose() throws Exception {
        String deviceId = register();
        // A second device for the same user, so the listing has two entries.
        server.addDevice("user-1", "tablet-2", "Tablet");

        virtuoso.getBackplane().changeNickname("Kitchen phone");
        await(() -> completed.contains("5:0"));
        assertEquals("Kitchen phone", virtuoso.getBackplane().getSettings().getDeviceNickname());

        final List<IBackplaneDevice> listed = Collections.synchronizedList(new ArrayList<IBackplaneDevice>());
        virtuoso.getBackplane().getDevices(new IBackplane.IBackplaneDevicesObserver() {
            @Override
            public void backplaneDevicesComplete(IBackplaneDevice[] devices) {
                Collections.addAll(listed, devices);
            }
        });
        await(() -> listed.size() == 2);
        // The device registered above comes first and is the only one flagged as current.
        assertEquals(deviceId, listed.get(0).id());
        assertEquals("Kitchen phone", listed.get(0).nickname());
        assertTrue(listed.get(0).isCurrentDevice());
        assertEquals("Tablet", listed.get(1).nickname());
        assertFalse(listed.get(1).isCurrentDevice());
    }

    @Test
    public void aRequestSignedWithTheWrongKeyIsReportedAsInvalidCredentials() throws Exception {
        // Same startup as register() but with a private key that does not match, so the server
        // rejects the signature.
        virtuoso.startup(new URL(server.url()), "user-1", "ext-1", "app-public", "not-the-private-key", "sender-1", null);

        await(() -> completed.contains("3:4"));
        // The very first call is rejected with 401 and no call follows it, so registration is
        // never attempted.
        assertEquals(401, server.calls().get(0).status);
        assertEquals(1, server.calls().size());
        assertFalse(virtuoso.getBackplane().getAuthenticationStatus() == 1);
    }

    @Test
    public void aSubscribedFeedsCatalogMakesAssetsQueuedByTheFeedRules() throws Exception {
        MediaServer media = new MediaServer().start();
        try {
            server.addFeed("feed-1", "series");
            // The three episodes are served locally and added to the feed before registering, so
            // the catalog already holds them.
            for (int i = 1; i <= 3; i++) {
                media.addMp4("/media/episode-" + i + ".mp4", 1000);
                server.addItem("feed-1", "episode-" + i, 100 * i, media.url("/media/episode-" + i + ".mp4"), "video/mp4", 0, "Episode " + i);
            }
            register();

            // two assets at most, downloaded in sequence
            virtuoso.subscribe("feed-1", 2, true, -1, true);
            await(() -> subscribed.contains("0:feed-1"));
            virtuoso.getBackplane().sync();
            await(() -> completed.contains("1:0"));

            // the sync asks the app's subscriptions service for the catalog update
            Intent update = shadowOf(app).getNextStartedService();
            // Started services are popped in order until the catalog update appears, skipping any
            // other service the SDK started before it.
            while (!(app.getPackageName() + ".CATALOG_UPDATE").equals(update.getAction())) {
                update = shadowOf(app).getNextStartedService();
            }
            // The "since" value the engine seeded in the registry is read before the service runs;
            // the catalog request must carry it.
            long seeded = Long.parseLong(new RegistryInstance(app.getContentResolver(), SdkTestSupport.AUTHORITY).get("since"));
            // The started intent goes to a fresh service instance, as the system would start it.
            // The instance is kept in the list so tearDown destroys it too.
            subscriptionServices.add(Robolectric.buildService(BriridorSubscriptionsService.class, update).create().startCommand(0, 1));

            // the catalog's assets are queued by the feed's rules: the two oldest, the newest held back
            IAssetManager assets = virtuoso.getAssetManager();
            // An episode counts whether it is still queued or already downloaded, since downloads
            // may finish while the test waits.
            await(() -> taken(assets).contains("episode-1") && taken(assets).contains("episode-2"));
            assertFalse(taken(assets).contains("episode-3"));
            assertEquals(Collections.singletonList("episode-3"), assetIds(((Assets.Deferred) assets.getDeferred()).getList()));
            // the catalog was asked for what changed since the time (s) seeded when the engine started
            long since = 0;
            for (BackplaneServer.Call call : server.calls()) {
                // Keeps the filter's since from the last catalog call. Calls to other methods
                // leave it unchanged, and with no catalog call it stays 0.
                since = "catalog".equals(call.method) ? call.body.getAsJsonObject("filter").get("since").getAsLong() : since;
            }
            assertEquals(seeded, since);
            // since is in seconds, so it is compared with the current time in milliseconds divided
            // by 1000.
            assertTrue(since <= System.currentTimeMillis() / 1000);
        } finally {
            media.stop();
        }
    }
}
