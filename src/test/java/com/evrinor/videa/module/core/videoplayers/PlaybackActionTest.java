/*
 * Checks the playback action against the media server's 6000 ms MP4. One test plays an asset to
 * its end and expects the player to finish, report skipping to the next queue item and start the
 * "end" screen. The other sets new asset information from a player hook while the first fetch is
 * running. It blocks that second fetch on a latch and checks that no metadata appears until the
 * latch is released, after which only the second asset's title is shown. The asset helper builds
 * the JSON assets that the other player tests also use.
 */
package com.evrinor.videa.module.core.videoplayers;

import android.app.Application;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.evrinor.videa.module.core.activities.videoplayer.CoreVideoPlayerActivity;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.models.assets.generics.GenericJsonAsset;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;

import standin.MediaServer;

import static com.evrinor.videa.module.core.videoplayers.PlayerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSessionRouting.ShadowRoutedMediaSession.class, ShadowSessionRouting.ShadowRoutedMediaController.class, ShadowSessionRouting.ShadowRoutedTransportControls.class})
public class PlaybackActionTest
{
    private final MediaServer server = new MediaServer();

    @Before
    public void setUp() throws Exception
    {
        // The movie is 6000 ms long, so advancing 6500 ms in the first test runs it past its end.
        server.start().addMp4("/movie.mp4", 6000L);
    }

    @After
    public void tearDown()
    {
        finish();
        server.stop();
    }

    // Builds an asset with the given id, the title "Generated " plus the id and the category
    // "movies", which other tests rely on, such as the expected title "Generated kept".
    static GenericJsonAsset asset(final String id)
    {
        return new GenericJsonAsset(new JsonParser().parse("{\"id\":\"" + id + "\",\"title\":\"Generated " + id + "\",\"category\":\"movies\"}").getAsJsonObject());
    }

    @Test
    public void playbackActionPlaysTheAssetToTheEndAndNavigatesToTheEndScreen() throws Exception
    {
        final Application app = initialize(config(server, "/config/player.json"));
        final CoreVideoPlayerActivity player = play(app, asset("movie-1"));
        final SessionRecorder recorder = record(player);

        await("playing", () -> recorder.last() == PlaybackStateCompat.STATE_PLAYING);
        // 6500 ms is 500 ms past the movie's 6000 ms length, which is enough to reach the end of
        // playback.
        advance(6500L);
        await("the end", player::isFinishing);

        // Reaching the end reports skipping to a queue item before the player moves on to the end
        // screen.
        assertTrue(recorder.states.contains(PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM));
        final Intent end = shadowOf(player).getNextStartedActivity();
        // The end screen is found by the screen id extra on the next activity started from the
        // player.
        assertEquals("end", end.getStringExtra("ScreenActivity.BUNDLE_SCREEN_ID"));
        assertTrue(server.requests().contains("/movie.mp4"));
    }

    @Test
    public void assetInformationSetAgainWhileTheFirstFetchRunsAppliesOnlyTheSecondAsset() throws Exception
    {
        final Application app = initialize(config(server, "/config/player.json"));
        // Built with a null CMSAsset and only title, source and format fields, so its metadata can
        // only come from these fields.
        final PlayableAssetInfo second = new PlayableAssetInfo.Builder((CMSAsset) null)
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_TITLE, "Second")
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_SOURCE, server.url("/movie.mp4"))
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_FORMAT, "video/mp4").build();
        // The second asset's cue points take until released; the first asset's fetch ends at once.
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch secondFetching = new CountDownLatch(1);
        final CoreVideoPlayerActivity player = play(app, asset("movie-1"), videoPlayer -> {
            // The event provider blocks only for the second asset, so the first asset's fetch
            // completes immediately while the second waits on the latch.
            videoPlayer.registerEventProvider((context, asset, info) -> {
                if(info == second)
                {
                    secondFetching.countDown();
                    release.await();
                }
                return null;
            });
            // Calling this from inside the play hook makes the second asset replace the first
            // while the first fetch is still running.
            videoPlayer.setPlayableAssetInformation(second);
        });
        final SessionRecorder recorder = record(player);
        await("the second asset's fetch", () -> secondFetching.getCount() == 0);
        // At least 500 ms is spent with the second fetch held, leaving time for the first fetch to
        // finish and possibly be applied.
        final long end = System.currentTimeMillis() + 500L;
        await("the first asset's fetch to end", () -> System.currentTimeMillis() > end);
        // Metadata is still null, so the finished first fetch was not applied.
        assertNull(recorder.controller.getMetadata());

        // Releasing the latch lets the second fetch finish, and only then does metadata appear.
        release.countDown();
        await("the second asset", () -> recorder.controller.getMetadata() != null);
        assertEquals("Second", recorder.controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // No error state means dropping the first fetch's result did not surface as a playback
        // failure.
        assertFalse(recorder.states.contains(PlaybackStateCompat.STATE_ERROR));
    }
}
