package com.evrinor.videa.module.core.identity.watchhistory;

import android.app.Activity;
import android.support.v4.media.session.PlaybackStateCompat;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.DataBinder;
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
 * Local watch history: recorded from a playing session, read back through app.watchHistory.*,
 * listed under the completion threshold, removed by RemoveWatchHistory.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalWatchHistoryProviderTest
{
    @Test
    public void playbackIsRecordedReadBackAndRemoved() throws Exception
    {
        final Activity activity = openHome(ConfigTestSupport.initialize(config("{"
                + "\"cms\": [{\"type\": \"JSON\", \"uid\": \"{model.id}\", \"group\": \"{model.genre}\"}],"
                + "\"watchHistory\": {\"provider\": \"Local\", \"frequency\": 10000, \"completionThreshold\": 0.9, \"events\": [\"onPause\", \"onStop\"]}}")));
        final WatchHistoryProvider provider = ConfigManager.getInstance().getWatchHistoryProvider();
        final CMSAsset started = asset("{\"id\": \"m1\", \"genre\": \"Drama\"}");
        final CMSAsset finished = asset("{\"id\": \"m2\", \"genre\": \"Drama\"}");

        final PlayingSession first = new PlayingSession(activity, started, 100000L).attach(provider)
                .state(PlaybackStateCompat.STATE_PLAYING, 0L).state(PlaybackStateCompat.STATE_PAUSED, 30000L);
        await("the paused position", () -> "30000".equals(resolve(started, "{app.watchHistory.resumePoint}")));
        assertEquals("0.3", resolve(started, "{app.watchHistory.percentage}"));

        first.end(provider);
        new PlayingSession(activity, finished, 100000L).attach(provider)
                .state(PlaybackStateCompat.STATE_PLAYING, 90000L).state(PlaybackStateCompat.STATE_STOPPED, 95000L);
        await("the finished asset", () -> provider.getEntry("m2") != null);

        // Only the unfinished asset is below the completion threshold.
        assertEquals(Arrays.asList("m1"), provider.listUids("Drama", true));
        assertEquals(2, provider.listUids("Drama", false).size());
        assertEquals("1", resolve(started, "{app.watchHistory.Drama[]}"));

        final AtomicReference<Boolean> removed = run(activity, bound(activity, "{\"type\": \"Label\", \"width\": \"matchParent\", \"height\": \"wrapContent\", \"value\": \"x\"}", started),
                "{\"type\": \"RemoveWatchHistory\"}");
        await("the removal", () -> removed.get() != null);
        assertTrue(removed.get());
        assertEquals("0", resolve(started, "{app.watchHistory.resumePoint}"));
        assertEquals(Arrays.asList("m2"), provider.listUids("Drama", false));
    }

    static CMSAsset asset(final String json)
    {
        return (CMSAsset) ConfigManager.getInstance().getCmsProvider("JSON").getParser().parseItem(new JsonParser().parse(json).getAsJsonObject());
    }

    static String resolve(final CMSAsset asset, final String binding)
    {
        return new DataBinder.Builder().withContext(asset).build().resolve(binding);
    }
}
