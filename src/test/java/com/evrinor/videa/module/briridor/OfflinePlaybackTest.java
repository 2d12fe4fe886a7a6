/*
 * Saves an asset offline, then plays it and checks that it is served from a local proxy rather
 * than fetched again from its source. After the Save click and the "Downloaded: true" binding, the
 * test counts the requests the media server has had for the source file, checks that the catalog
 * state points at a localhost URI as progressive MP4, clicks Play and builds the player activity
 * that click started. A Session listener reads the player's media session until it reports
 * playing. The request count is then compared with the earlier one.
 */
package com.evrinor.videa.module.briridor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.evrinor.videa.module.core.activities.videoplayer.CoreVideoPlayerActivity;
import com.evrinor.videa.module.core.offlinedownloads.OfflineItem;
import com.evrinor.videa.module.core.offlinedownloads.OfflineProvider;
import com.evrinor.videa.module.core.videoplayers.StreamingType;
import com.evrinor.videa.module.core.videoplayers.VideoPlayer;
import com.evrinor.videa.module.core.videoplayers.VideoPlayerContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static com.evrinor.videa.module.briridor.BriridorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlaybackTest
{
    /**
     * Kept so tearDown can end the player activity this test built; it stays null if the test
     * failed before building it.
     */
    private ActivityController<CoreVideoPlayerActivity> player;

    @After
    public void tearDown()
    {
        if(player != null)
        {
            // Runs the lifecycle in order so the player ends its session before finish resets the
            // shared state.
            player.pause().stop().destroy();
        }
        finish();
    }

    /** The player's session state, through a controller as the system's media controls read it. */
    private static final class Session implements VideoPlayer.MediaSessionAware
    {
        /**
         * Null until the player creates its session. It is volatile so a write from the session
         * callback is seen when playing() polls it.
         */
        volatile MediaControllerCompat controller;

        @Override
        public void onSessionCreated(final MediaSessionCompat mediaSession)
        {
            // The controller reads the same playback state that system media controls read.
            controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(), mediaSession);
        }

        /**
         * Only the session's creation matters here, so the extras and destruction callbacks do
         * nothing.
         */
        @Override
        public void onExtrasChanged2(final Bundle sessionExtras)
        {
        }

        @Override
        public void onSessionDestroyed2()
        {
        }

        /**
         * Returns false while there is no controller or no state yet. Only STATE_PLAYING counts,
         * so a buffering or paused state keeps the await polling.
         */
        boolean playing()
        {
            final PlaybackStateCompat state = controller != null ? controller.getPlaybackState() : null;
            return state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
        }
    }

    @Test
    public void theDownloadedAssetPlaysFromTheSdksProxyInsteadOfItsSource() throws Exception
    {
        initialize(config(), false);
        final OfflineProvider catalog = connected().getCatalog();
        final Activity detail = screen("detail", asset("movie"));
        click(detail, "Save");
        awaitShown(detail, "\"Downloaded: true\"");
        // These are the source requests made so far, by the download itself; the final assertion
        // expects no more than this.
        final int fetched = Collections.frequency(MEDIA.requests(), "/movie.mp4");
        // what the player's data fetch puts in place of the source and format
        final OfflineItem.State state = catalog.getState(catalog.getItem("movie"));
        // The URI is the assertion message, so a failure shows where the state points instead.
        assertTrue(String.valueOf(state.getUri()), state.getUri().toString().startsWith("http://localhost:"));
        assertEquals(StreamingType.PROGRESSIVE_MP4, state.getProvider());

        click(detail, "Play");
        // A one-element array lets the lambda store the intent while the variable stays
        // effectively final.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is polled until the Play click's start
        // has happened.
        await("the player to be started", () -> (started[0] = shadowOf(detail).getNextStartedActivity()) != null);
        // Builds the player from that intent the way the host would; setup runs create, start and
        // resume.
        player = Robolectric.buildActivity(CoreVideoPlayerActivity.class, started[0]).setup();
        final VideoPlayerContainer container = (VideoPlayerContainer) player.get().findViewById(R.id.video_player_root);
        // The container creates its video player after setup, so the listener can only be added
        // once it exists.
        await("the player to be created", () -> container.getVideoPlayer() != null);
        final Session session = new Session();
        // The controller appears once the player creates its session, and playing() stays false
        // until then.
        container.getVideoPlayer().addMediaSessionListener(session, true);
        await("the downloaded asset to play", session::playing);

        // played through the proxy: nothing more was fetched from the source
        assertEquals(fetched, Collections.frequency(MEDIA.requests(), "/movie.mp4"));
    }
}
