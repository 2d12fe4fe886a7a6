/*
 * Checks that watch history for a signed-in MPX user lives on the layer service rather than only
 * in the app. The test signs in through the MPX identity server and waits for the layer service's
 * first user-list fetch. It then records two playback states and counts the entries saved and the
 * update POSTs the layer service received. Finally it signs out, checks the history is gone
 * locally, signs in again and checks both entries come back from the layer service. The resume
 * point, percentage and completion-threshold listing are then read back from those refetched
 * entries.
 */
package com.evrinor.videa.module.core.identity.watchhistory;

import android.app.Activity;
import android.support.v4.media.session.PlaybackStateCompat;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.LayerServiceServer;
import standin.MpxIdentityServer;

import static com.evrinor.videa.module.core.identity.IdentityTestSupport.await;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.config;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.openHome;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.run;
import static com.evrinor.videa.module.core.identity.watchhistory.LocalWatchHistoryProviderTest.asset;
import static com.evrinor.videa.module.core.identity.watchhistory.LocalWatchHistoryProviderTest.record;
import static com.evrinor.videa.module.core.identity.watchhistory.LocalWatchHistoryProviderTest.resolve;
import static org.junit.Assert.assertEquals;

/**
 * VideaMPX watch history: kept by the layer-service stand-in for the signed-in MPX user, recorded
 * from playback states, read back and listed under the completion threshold, and fetched again
 * after a new sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MpxWatchHistoryProviderTest
{
    /**
     * Sign-in action JSON whose credentials match the user "alice" configured on the identity
     * server in the test below, so run() gets a successful sign-in.
     */
    private static final String SIGN_IN = "{\"type\": \"Signin\", \"data\": {\"username\": \"alice\", \"password\": \"secret\"}}";

    @Test
    public void playbackIsKeptByTheLayerServiceForTheUser() throws Exception
    {
        // The users map gives "alice" the userId "u-alice", which is the id the layer-service
        // requests below are expected to carry.
        try(MpxIdentityServer mpx = MpxIdentityServer.start(new JsonParser().parse(
                "{\"users\": {\"alice\": {\"password\": \"secret\", \"userId\": \"u-alice\"}}}").getAsJsonObject(), 0);
            LayerServiceServer layer = LayerServiceServer.start(mpx, 0))
        {
            // The watchHistory block points the VideaMPX provider at the layer service; the cms
            // "group" template makes each asset's genre its group, so both assets here fall under
            // "Drama".
            final Activity activity = openHome(ConfigTestSupport.initialize(config("{"
                    + "\"authentication\": {\"type\": \"Basic\", \"provider\": \"MPX\", \"accountId\": \"acct1\", \"method\": \"POST\", \"url\": \"" + mpx.getSignInUrl() + "\"},"
                    + "\"cms\": [{\"type\": \"JSON\", \"uid\": \"{model.id}\", \"group\": \"{model.genre}\"}],"
                    + "\"watchHistory\": {\"provider\": \"VideaMPX\", \"host\": \"" + layer.getBaseUrl() + "\", \"frequency\": 10000,"
                    + " \"completionThreshold\": 0.9, \"events\": [\"onPause\", \"onStop\"]}}")));
            final WatchHistoryProvider provider = ConfigManager.getInstance().getWatchHistoryProvider();
            final CMSAsset started = asset("{\"id\": \"m1\", \"genre\": \"Drama\"}");
            final CMSAsset finished = asset("{\"id\": \"m2\", \"genre\": \"Drama\"}");

            // run() hands back a reference that stays null until the action completes, so awaiting
            // a non-null value waits for the sign-in to finish.
            final AtomicReference<Boolean> in = run(activity, null, SIGN_IN);
            await("sign-in", () -> in.get() != null);
            // Waiting for this request ensures the sign-in's initial fetch has been issued before
            // recording starts, so the later POST count is not mixed up with the sign-in traffic.
            await("the first fetch", () -> layer.requests().toString().contains("GET /api/UserList?brand=&id=u-alice"));

            // Saved once the layer service has taken each (the sign-in's fetches may still answer).
            final AtomicInteger saved = new AtomicInteger();
            // Only onEntrySaved matters here: the counter reaching 2 signals that both recorded
            // states have been accepted.
            provider.addListener(new WatchHistoryProvider.WatchHistoryListener()
            {
                @Override
                public void onEntrySaved(final WatchHistoryProvider.WatchHistoryEntry entry)
                {
                    saved.incrementAndGet();
                }

                @Override
                public void onEntryDeleted(final String uid)
                {
                }

                @Override
                public void onHistoryCleared()
                {
                }
            });
            // A pause at 30000 ms is a partial watch; the stop at 95000 ms below is meant to land
            // past the 0.9 completion threshold.
            record(provider, started, PlaybackStateCompat.STATE_PAUSED, 30000L);
            record(provider, finished, PlaybackStateCompat.STATE_STOPPED, 95000L);
            await("both kept by the layer service", () -> saved.get() == 2);
            // Each saved entry is posted under its group in the path, here "Drama" from the
            // asset's genre, so exactly two such POSTs are expected.
            assertEquals(2, layer.requests().stream().filter(r -> r.startsWith("POST /api/UpdateUserList/Drama/")).count());

            // Signed out the history is gone from the app; signed in again it is fetched back.
            final AtomicReference<Boolean> out = run(activity, null, "{\"type\": \"Signout\"}");
            // The condition also requires m1 to have disappeared, because sign-out completing does
            // not by itself prove the local history was dropped.
            await("sign-out", () -> out.get() != null && provider.getEntry("m1") == null);
            final AtomicReference<Boolean> again = run(activity, null, SIGN_IN);
            // Both entries must reappear, which can only happen by fetching them from the layer
            // service after the new sign-in.
            await("the history fetched back", () -> again.get() != null && provider.getEntry("m1") != null && provider.getEntry("m2") != null);
            // The resume point is read back unchanged from the refetched entry as the 30000 ms it
            // was recorded at.
            assertEquals("30000", resolve(started, "{app.watchHistory.resumePoint}"));
            assertEquals("0.3", resolve(started, "{app.watchHistory.percentage}"));
            // Passing true lists only unfinished entries, so m1 (0.3 watched) is listed and m2,
            // stopped at 95000 ms, is left out under the 0.9 threshold.
            assertEquals(Arrays.asList("m1"), provider.listUids("Drama", true));
        }
    }
}
