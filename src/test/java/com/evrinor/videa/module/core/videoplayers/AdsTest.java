/*
 * Checks Google IMA ads driven by a VMAP ad tag that the media server builds from a list of break
 * offsets. playWithAds adds the ad tag, adds an IMA videoAdsProvider to the first UI config and
 * starts playback with an optional VideoPlayer hook. Ad display is detected by the ad player being
 * attached to the container, and endAd ends an ad by calling its VideoView completion listener.
 * The tests check that content is hidden and resumed around a break, and that cue-point events
 * reach a player listener in order.
 */
package com.evrinor.videa.module.core.videoplayers;

import android.media.MediaPlayer;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.evrinor.videa.module.core.activities.videoplayer.CoreVideoPlayerActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import standin.MediaServer;

import static com.evrinor.videa.module.core.videoplayers.PlayerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IMA ads read from a VMAP ad tag: a break pauses the content and gives it back; its cue points fire. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSessionRouting.ShadowRoutedMediaSession.class, ShadowSessionRouting.ShadowRoutedMediaController.class, ShadowSessionRouting.ShadowRoutedTransportControls.class})
public class AdsTest
{
    // One server per test instance, started in setUp with a 10000 ms movie and a 5000 ms ad and
    // stopped in tearDown.
    private final MediaServer server = new MediaServer();

    @Before
    public void setUp() throws Exception
    {
        server.start().addMp4("/movie.mp4", 10000L).addMp4("/ad.mp4", 5000L);
    }

    @After
    public void tearDown()
    {
        // The player is finished before the server stops, so it is not left fetching from a
        // stopped server.
        finish();
        server.stop();
    }

    // Each offset becomes a break in the ad tag; the tests below use 0 for a pre-roll, 3 for three
    // seconds into the content and -1 for a post-roll.
    private CoreVideoPlayerActivity playWithAds(final Consumer<VideoPlayer> hook, final float... offsets) throws Exception
    {
        server.addAdTag("/ads.xml", "/ad.mp4", offsets);
        final JsonObject root = config(server, "/config/player.json");
        final JsonObject ads = new JsonObject();
        ads.addProperty("type", "GoogleIMA");
        ads.addProperty("adTagUrl", server.url("/ads.xml"));
        root.getAsJsonArray("uiConfigs").get(0).getAsJsonObject().add("videoAdsProvider", ads);
        return play(initialize(root), PlaybackActionTest.asset("with-ads"), hook);
    }

    private static boolean adShown(final CoreVideoPlayerActivity player)
    {
        // The ad player counts as shown only while it exists and is attached to the container, so
        // after a break it is either detached or gone.
        return container(player).getAdVideoPlayer() != null && container(player).getAdVideoPlayer().getParent() == container(player);
    }

    /** The ad video reaches its end (Android's VideoView plays nothing here). */
    private static void endAd(final CoreVideoPlayerActivity player)
    {
        // The ad may play in any VideoView child, so each child is checked and every VideoView
        // found is completed.
        final ViewGroup adPlayer = container(player).getAdVideoPlayer();
        for(int i = 0; i < adPlayer.getChildCount(); i++)
        {
            final View child = adPlayer.getChildAt(i);
            if(child instanceof VideoView)
            {
                shadowOf((VideoView) child).getOnCompletionListener().onCompletion(new MediaPlayer());
            }
        }
    }

    @Test
    public void preRollPausesTheContentAndGivesItBack() throws Exception
    {
        final CoreVideoPlayerActivity player = playWithAds(null, 0f);
        final SessionRecorder recorder = record(player);
        await("the pre-roll", () -> adShown(player));
        // During the pre-roll the content player is hidden with GONE, and it becomes VISIBLE again
        // once the ad ends.
        assertEquals(View.GONE, container(player).getVideoPlayer().getVisibility());
        assertTrue(server.requests().contains("/ads.xml"));

        endAd(player);
        // The content counts as given back only when the ad view is gone and the session reports
        // PLAYING again.
        await("the content back", () -> !adShown(player) && recorder.last() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(View.VISIBLE, container(player).getVideoPlayer().getVisibility());
    }

    @Test
    public void cuePointsFireBeforeDuringAndAfterTheContent() throws Exception
    {
        final List<Integer> fired = new CopyOnWriteArrayList<>();
        // The hook records the position of every player event, so the asserted list below is
        // exactly the sequence of cue points fired.
        final CoreVideoPlayerActivity player = playWithAds(videoPlayer -> videoPlayer.addEventListener(event -> fired.add(event.getPosition())), 0f, 3f, -1f);
        final SessionRecorder recorder = record(player);
        // The pre-roll cue is reported with position -2, as the final assertion also expects.
        await("the pre-roll", () -> adShown(player) && fired.contains(-2));
        endAd(player);
        await("the content", () -> !adShown(player) && recorder.last() == PlaybackStateCompat.STATE_PLAYING);

        // The cue fires on the player's next progress tick; the ad service checks the content's
        // progress every 250 ms.
        advance(3200L);
        await("the mid-roll cue", () -> fired.contains(3000));
        // A further 250 ms lets the ad service's progress check run, which starts the mid-roll and
        // pauses the content.
        advance(250L);
        await("the mid-roll", () -> adShown(player) && recorder.last() == PlaybackStateCompat.STATE_PAUSED);
        endAd(player);
        await("the content again", () -> !adShown(player) && recorder.last() == PlaybackStateCompat.STATE_PLAYING);

        // 7000 ms more carries the content past its 10000 ms length, which fires the post-roll cue
        // reported as -1.
        advance(7000L);
        await("the post-roll cue", () -> fired.contains(-1));
        assertEquals(Arrays.asList(-2, 3000, -1), fired);
    }
}
