/*
 * Tests the local watch-history provider by feeding it two playback states directly through
 * record, both for 100 s assets in the Drama group: one paused at 30 s and one stopped at 95 s. It
 * reads the entries back through the provider and through app.watchHistory bindings. It then lists
 * uids with and without the 0.9 completion threshold. Finally it removes one entry with the
 * RemoveWatchHistory action, run on a label bound to the asset.
 */
package com.evrinor.videa.module.core.identity.watchhistory;

import android.app.Activity;
import android.support.v4.media.session.PlaybackStateCompat;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static com.evrinor.videa.module.core.identity.IdentityTestSupport.await;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.bound;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.config;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.openHome;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Local watch history: playback states recorded by the provider, read back with the time they were
 * saved at and through app.watchHistory.*, listed under the completion threshold, removed by
 * RemoveWatchHistory. (The player's own session recording them: PlaybackSourcesTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class LocalWatchHistoryProviderTest
{
    @Test
    public void playbackIsRecordedReadBackAndRemoved() throws Exception
    {
        // With completionThreshold 0.9, an entry at 95 of 100 s (0.95) counts as finished and one
        // at 30 s (0.3) does not.
        final Activity activity = openHome(ConfigTestSupport.initialize(config("{"
                + "\"cms\": [{\"type\": \"JSON\", \"uid\": \"{model.id}\", \"group\": \"{model.genre}\"}],"
                + "\"watchHistory\": {\"provider\": \"Local\", \"frequency\": 10000, \"completionThreshold\": 0.9, \"events\": [\"onPause\", \"onStop\"]}}")));
        final WatchHistoryProvider provider = ConfigManager.getInstance().getWatchHistoryProvider();
        final CMSAsset started = asset("{\"id\": \"m1\", \"genre\": \"Drama\"}");
        final CMSAsset finished = asset("{\"id\": \"m2\", \"genre\": \"Drama\"}");

        // Network time taken before recording bounds the saved timestamp from below. A second
        // reading after the save bounds it from above.
        final long before = NetworkTimeHelper.getInstance().getNetworkTime();
        record(provider, started, PlaybackStateCompat.STATE_PAUSED, 30000L);
        record(provider, finished, PlaybackStateCompat.STATE_STOPPED, 95000L);
        // The entry read back keeps the (64-bit) time it was saved with.
        final long savedAt = provider.getEntry("m1").getTimestampMs();
        assertTrue(savedAt + " not in [" + before + ", now]", savedAt >= before && savedAt <= NetworkTimeHelper.getInstance().getNetworkTime());
        // resumePoint is the position in ms. percentage is position over duration: 30000 / 100000
        // = 0.3.
        assertEquals("30000", resolve(started, "{app.watchHistory.resumePoint}"));
        assertEquals("0.3", resolve(started, "{app.watchHistory.percentage}"));

        // Only the unfinished asset is below the completion threshold.
        assertEquals(Arrays.asList("m1"), provider.listUids("Drama", true));
        // With the threshold filter off, both Drama entries are listed.
        assertEquals(2, provider.listUids("Drama", false).size());
        // Drama[] resolves to 1, matching the filtered list above, not the 2 unfiltered entries.
        assertEquals("1", resolve(started, "{app.watchHistory.Drama[]}"));

        // The label's value is fixed, because the component only carries the asset to the action.
        final AtomicReference<Boolean> removed = run(activity, bound(activity, "{\"type\": \"Label\", \"width\": \"matchParent\", \"height\": \"wrapContent\", \"value\": \"x\"}", started),
                "{\"type\": \"RemoveWatchHistory\"}");
        await("the removal", () -> removed.get() != null);
        assertTrue(removed.get());
        // A removed entry resolves to a resume point of 0, and m2 is left in place.
        assertEquals("0", resolve(started, "{app.watchHistory.resumePoint}"));
        assertEquals(Arrays.asList("m2"), provider.listUids("Drama", false));
    }

    /** Records a state the player's session reports for the asset (100 s long) after playing. */
    static void record(final WatchHistoryProvider provider, final CMSAsset asset, final int state, final long positionMs)
    {
        // Builds the playback info from the asset, with its name as the title, a source URL built
        // from that name and an mp4 format.
        final PlayableAssetInfo info = new PlayableAssetInfo.Builder(asset).putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_TITLE, asset.getName())
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_SOURCE, "http://127.0.0.1/media/" + asset.getName() + ".mp4")
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_FORMAT, "video/mp4").build();
        // Reported as a change from playing to the given state, at positionMs of a 100000 ms
        // duration.
        provider.recordPlaybackEvent(info, PlaybackStateCompat.STATE_PLAYING, state, 100000L, positionMs, null);
    }

    static CMSAsset asset(final String json)
    {
        // Parses through the configured JSON source, so the uid and group bindings apply to the
        // asset.
        return (CMSAsset) ConfigManager.getInstance().getCmsProvider("JSON").getParser().parseItem(new JsonParser().parse(json).getAsJsonObject());
    }

    static String resolve(final CMSAsset asset, final String binding)
    {
        // The asset is the binding context, so app.watchHistory values refer to its entry.
        return new DataBinder.Builder().withContext(asset).build().resolve(binding);
    }
}
