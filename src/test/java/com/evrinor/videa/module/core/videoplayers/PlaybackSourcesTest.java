/*
 * Checks where playback starts and what it plays, against a media server holding a 60000 ms MP4.
 * playFrom overrides the playback action's source, format and live flag, and resumedAt writes a
 * watch-history row directly before playing to read the start position. The tests cover resuming
 * after a stop, starting over past the completion threshold, resolving SMIL to an HLS stream,
 * showing the error dialog for a missing source, and the live controls with their go-live button.
 */
package com.evrinor.videa.module.core.videoplayers;

import android.app.Application;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.activities.videoplayer.CoreVideoPlayerActivity;
import com.evrinor.videa.module.core.cache.watchhistory.WatchHistoryTable;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.dialog.PlaybackErrorDialog;
import com.evrinor.videa.module.core.identity.watchhistory.WatchHistoryProvider;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Where playback starts and what it plays: resume points, SMIL, a source that fails, a live stream. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSessionRouting.ShadowRoutedMediaSession.class, ShadowSessionRouting.ShadowRoutedMediaController.class, ShadowSessionRouting.ShadowRoutedTransportControls.class})
public class PlaybackSourcesTest
{
    private final MediaServer server = new MediaServer();

    @Before
    public void setUp() throws Exception
    {
        server.start().addMp4("/movie.mp4", 60000L);
    }

    @After
    public void tearDown()
    {
        finish();
        server.stop();
    }

    private CoreVideoPlayerActivity playFrom(final String source, final String format, final boolean live, final String assetId) throws Exception
    {
        final JsonObject root = config(server, "/config/player.json");
        playbackAction(root).addProperty("source", server.url(source));
        playbackAction(root).addProperty("format", format);
        // The live flag is written as the string "true" or "false", not as a JSON boolean.
        playbackAction(root).addProperty("live", Boolean.toString(live));
        return play(initialize(root), PlaybackActionTest.asset(assetId));
    }

    // Writes a progress row for "watched" at the given position of a 60000 ms asset in category
    // "movies", then plays that asset and returns the session position once it reports PLAYING.
    private long resumedAt(final long savedPosition) throws Exception
    {
        final Application app = initialize(config(server, "/config/player.json"));
        WatchHistoryTable.createTable().saveProgress(System.currentTimeMillis(), "watched", savedPosition, 60000L, "movies");
        final CoreVideoPlayerActivity player = play(app, PlaybackActionTest.asset("watched"));
        final SessionRecorder recorder = record(player);
        await("playing", () -> recorder.last() == PlaybackStateCompat.STATE_PLAYING);
        return recorder.position();
    }

    @Test
    public void aStopPartWayIsKeptInTheWatchHistoryAndTheNextPlayResumesThere() throws Exception
    {
        final JsonObject root = config(server, "/config/player.json");
        // Limiting the saved events to onStop makes the explicit stop below the event that writes
        // the watch-history entry.
        root.getAsJsonObject("watchHistory").add("events", new JsonParser().parse("[\"onStop\"]"));
        final Application app = initialize(root);
        final CoreVideoPlayerActivity player = play(app, PlaybackActionTest.asset("kept"));
        final SessionRecorder recorder = record(player);
        await("playing", () -> recorder.last() == PlaybackStateCompat.STATE_PLAYING);
        // The controls show the session's title and length (the seek bar counts seconds).
        final TextView title = (TextView) player.findViewById(AppResources.id.content_title);
        // The seek bar's maximum of 60 is the 60000 ms movie in seconds, and the title is the
        // asset helper's "Generated kept".
        await("the title and length", () -> "Generated kept".contentEquals(title.getText())
                && ((SeekBar) player.findViewById(AppResources.id.seek_bar)).getMax() == 60);

        advance(20000L);
        recorder.controller.getTransportControls().stop();
        await("stopped", () -> recorder.last() == PlaybackStateCompat.STATE_STOPPED);
        final long stoppedAt = recorder.position();
        // The stop position is read from the session rather than assumed, since playback may run
        // slightly past the 20000 ms advanced.
        assertTrue("stopped at " + stoppedAt, stoppedAt >= 20000L);
        final WatchHistoryProvider provider = ConfigManager.getInstance().getWatchHistoryProvider();
        // The entry must hold exactly the position the session reported at the stop.
        await("the stop in the watch history", () -> provider.getEntry("kept") != null && provider.getEntry("kept").getPositionMs() == stoppedAt);

        final SessionRecorder again = record(play(app, PlaybackActionTest.asset("kept")));
        await("playing again", () -> again.last() == PlaybackStateCompat.STATE_PLAYING);
        // The replay must start at the stopped position or less than 1000 ms after it.
        assertTrue("resumed at " + again.position(), again.position() >= stoppedAt && again.position() < stoppedAt + 1000L);
    }

    @Test
    public void playbackStartsOverPastTheCompletionThreshold() throws Exception
    {
        // 57000 ms of the 60000 ms asset is 95% watched, which is past the configured completion
        // threshold, so playback is expected to start near 0.
        final long position = resumedAt(57000L);
        assertTrue("started at " + position, position < 1000L);
    }

    @Test
    public void smilSourceIsResolvedToItsStream() throws Exception
    {
        server.addHls("/show.m3u8", 2, 4, false).addSmil("/show.smil", "Show", "/show.m3u8", "application/x-mpegurl", 8000L);
        final CoreVideoPlayerActivity player = playFrom("/show.smil", "application/smil+xml", false, "show");
        final SessionRecorder recorder = record(player);
        await("playing", () -> recorder.last() == PlaybackStateCompat.STATE_PLAYING);
        // The stream ends after the 8 s its playlist holds.
        advance(8500L);
        await("the end", player::isFinishing);
        // The SMIL file is the first request, and the HLS playlist it names is fetched after it.
        assertEquals("/show.smil", server.requests().get(0));
        assertTrue(server.requests().contains("/show.m3u8"));
    }

    @Test
    public void aSourceThatFailsToLoadIsShownInTheErrorDialog() throws Exception
    {
        final CoreVideoPlayerActivity player = playFrom("/missing.mp4", "video/mp4", false, "missing");
        // A source the server does not have must end in the PlaybackErrorDialog, found by its
        // fragment tag.
        await("the error dialog", () -> player.getFragmentManager().findFragmentByTag("video_error_dialog") instanceof PlaybackErrorDialog);
        assertTrue(server.requests().contains("/missing.mp4"));
    }

    @Test
    public void liveStreamGoesBackLiveFromTheGoLiveButton() throws Exception
    {
        server.addHls("/live.m3u8", 2, 3, true);
        final CoreVideoPlayerActivity player = playFrom("/live.m3u8", "hls", true, "channel");
        final SessionRecorder recorder = record(player);
        await("playing", () -> recorder.last() == PlaybackStateCompat.STATE_PLAYING);
        final View goLive = player.findViewById(AppResources.id.live_go_live);
        // A live stream shows the live control bar and hides the VOD bar.
        assertEquals(View.VISIBLE, player.findViewById(AppResources.id.bottom_control_layout_live).getVisibility());
        assertEquals(View.GONE, player.findViewById(AppResources.id.bottom_control_layout_vod).getVisibility());
        assertNull(container(player).getAdVideoPlayer());
        // The session's actions must not include seeking, so the ACTION_SEEK_TO bit is 0.
        assertEquals(0L, recorder.controller.getPlaybackState().getActions() & PlaybackStateCompat.ACTION_SEEK_TO);

        recorder.controller.getTransportControls().pause();
        await("paused", () -> recorder.last() == PlaybackStateCompat.STATE_PAUSED);
        // After the pause, the go-live button must return the session to PLAYING.
        goLive.performClick();
        await("live again", () -> recorder.last() == PlaybackStateCompat.STATE_PLAYING);
    }
}
