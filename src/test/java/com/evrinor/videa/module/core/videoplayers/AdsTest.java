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


import standin.MediaServer;

import static com.evrinor.videa.module.core.videoplayers.PlayerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IMA ads read from a VMAP ad tag: a break pauses the content and gives it back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSessionRouting.ShadowRoutedMediaSession.class, ShadowSessionRouting.ShadowRoutedTransportControls.class})
public class AdsTest
{
    private final MediaServer server = new MediaServer();

    @Before
    public void setUp() throws Exception
    {
        server.start().addMp4("/movie.mp4", 10000L).addMp4("/ad.mp4", 5000L);
    }

    @After
    public void tearDown()
    {
        finish();
        server.stop();
    }

    private CoreVideoPlayerActivity playWithAds(final float... offsets) throws Exception
    {
        server.addAdTag("/ads.xml", "/ad.mp4", offsets);
        final JsonObject root = config(server, "/config/player.json");
        final JsonObject ads = new JsonObject();
        ads.addProperty("type", "GoogleIMA");
        ads.addProperty("adTagUrl", server.url("/ads.xml"));
        root.getAsJsonArray("uiConfigs").get(0).getAsJsonObject().add("videoAdsProvider", ads);
        return play(initialize(root), PlaybackActionTest.asset("with-ads"));
    }

    private static boolean adShown(final CoreVideoPlayerActivity player)
    {
        return container(player).getAdVideoPlayer() != null && container(player).getAdVideoPlayer().getParent() == container(player);
    }

    /** The ad video reaches its end (Android's VideoView plays nothing here). */
    private static void endAd(final CoreVideoPlayerActivity player)
    {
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
        final CoreVideoPlayerActivity player = playWithAds(0f);
        final SessionRecorder recorder = record(player);
        await("the pre-roll", () -> adShown(player));
        assertEquals(View.GONE, container(player).getVideoPlayer().getVisibility());
        assertTrue(server.requests().contains("/ads.xml"));

        endAd(player);
        await("the content back", () -> !adShown(player) && recorder.last() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(View.VISIBLE, container(player).getVideoPlayer().getVisibility());
    }
}
