/*
 * Checks that a custom event added through Common.Events is broadcast as an intent. The action is
 * the provider authority plus ".EVENT_" plus the event name, and the intent carries an IEvent
 * marked custom with its data string.
 */
package com.briridor.virtuososdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.briridor.virtuososdk.client.IEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomEventTest {

    private SdkTestSupport sdk;

    @Before
    public void setUp() throws Exception {
        // Builds a fresh SDK with the backplane disabled; process-wide state from an earlier test
        // is dropped first.
        sdk = SdkTestSupport.withoutBackplane();
    }

    @After
    public void tearDown() {
        // Pauses the client, tears down any services and resets process-wide state, so the next
        // test starts clean.
        sdk.stop();
    }

    @Test
    public void customEventIsBroadcastUnderItsOwnName() {
        final List<IEvent> received = new ArrayList<IEvent>();
        // The receiver is registered before the event is added, so the broadcast cannot be missed.
        sdk.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add((IEvent) intent.getParcelableExtra("notification_event"));
            }
        }, new IntentFilter(SdkTestSupport.AUTHORITY + ".EVENT_rating"));

        assertTrue(Common.Events.addCustomEvent(sdk.app, "rating", "movie-1", "5"));
        // Runs the main looper so the queued broadcast is delivered before the count is checked.
        SdkTestSupport.idle();
        assertEquals(1, received.size());
        assertTrue(received.get(0).custom());
        assertEquals("5", received.get(0).stringData());
    }
}
