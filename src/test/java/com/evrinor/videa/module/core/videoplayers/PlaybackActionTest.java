package com.evrinor.videa.module.core.videoplayers;

import android.app.Application;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;

import com.evrinor.videa.module.core.activities.videoplayer.CoreVideoPlayerActivity;
import com.evrinor.videa.module.core.cms.models.assets.generics.GenericJsonAsset;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSessionRouting.ShadowRoutedMediaSession.class, ShadowSessionRouting.ShadowRoutedMediaController.class, ShadowSessionRouting.ShadowRoutedTransportControls.class})
public class PlaybackActionTest
{
    private final MediaServer server = new MediaServer();

    @Before
    public void setUp() throws Exception
    {
        server.start().addMp4("/movie.mp4", 6000L);
    }

    @After
    public void tearDown()
    {
        finish();
        server.stop();
    }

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
        advance(6500L);
        await("the end", player::isFinishing);

        assertTrue(recorder.states.contains(PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM));
        final Intent end = shadowOf(player).getNextStartedActivity();
        assertEquals("end", end.getStringExtra("ScreenActivity.BUNDLE_SCREEN_ID"));
        assertTrue(server.requests().contains("/movie.mp4"));
    }
}
