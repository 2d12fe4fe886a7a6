/*
 * Tests the offline provider against the shared test backplane and media servers set up by
 * BriridorTestSupport. Each test initializes the test config online with the SDK's services
 * hosted, then waits until the provider reports CONNECTED. The first test then checks the
 * backplane's recorded calls and the SDK's settings content provider; the second checks that
 * shutting the config down unbinds the SDK service. The servers and the provider last for the
 * whole process, so tearDown calls finish after every test to shut the config down and empty the
 * SDK's tables.
 */
package com.evrinor.videa.module.briridor;

import android.database.Cursor;
import android.net.Uri;

import com.evrinor.videa.module.core.config.ConfigManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackplaneServer;

import static com.evrinor.videa.module.briridor.BriridorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BriridorOfflineProviderTest
{
    @After
    public void tearDown()
    {
        // Shuts the config and services down, waits for the SDK's threads and deletes its tables,
        // so the next test starts from an empty database.
        finish();
    }

    /** The device the backplane registered last. */
    private static JsonObject registeredDevice()
    {
        // Stays null when no successful register call was recorded.
        JsonObject device = null;
        for(final BackplaneServer.Call call : BACKPLANE.calls())
        {
            // Later matches overwrite earlier ones, so the device of the last successful register
            // call wins.
            if("register".equals(call.method) && call.responseCode == 0)
            {
                device = BACKPLANE.device(call.body.getAsJsonObject("request_header").get("device_id").getAsString());
            }
        }
        return device;
    }

    @Test
    public void theProviderStartsFromTheConfigRegistersWithTheBackplaneAndConnectsWithTheConfigsLimits() throws Exception
    {
        // The server keeps every call made in this process, so the count taken before initializing
        // shows that this test caused new calls.
        final int calls = BACKPLANE.calls().size();
        // false initializes the config online, which makes the provider register with the
        // backplane.
        initialize(config(), false);
        connected();

        assertTrue(BACKPLANE.calls().size() > calls);
        final JsonObject device = registeredDevice();
        assertNotNull(device);
        assertEquals("user-1", device.get("user_id").getAsString());
        assertEquals("ext-1", device.get("external_device_id").getAsString());

        // the config's 20 % battery, 1 GiB of storage and 600 MiB left free, in the SDK's units
        try(Cursor settings = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.evrinor.videa.virtuososdk.provider/settings"), null, null, null, null))
        {
            // The settings table must have a row for the config's limits to be read at all.
            assertTrue(settings.moveToFirst());
            assertEquals(20, settings.getInt(settings.getColumnIndex("batteryThreshold")));
            // The 1 GiB limit is stored as 1024, in MiB.
            assertEquals(1024L, settings.getLong(settings.getColumnIndex("maxStorage")));
            assertEquals(600L, settings.getLong(settings.getColumnIndex("headroom")));
        }
    }

    @Test
    public void shuttingTheConfigDownUnbindsTheSdkService() throws Exception
    {
        initialize(config(), false);
        final BriridorOfflineProvider provider = connected();
        // Waits until the provider's description reports a bound service; otherwise there would be
        // nothing for the shutdown to unbind.
        await("the service to be bound", () -> provider.getProviderName().contains("Is Service Bound: true"));

        ConfigManager.getInstance().shutdown(RuntimeEnvironment.getApplication());
        // Robolectric records each unbindService call, so a non-empty list shows the shutdown
        // released the binding.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }
}
