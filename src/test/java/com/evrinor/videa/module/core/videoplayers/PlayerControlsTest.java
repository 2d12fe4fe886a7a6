/*
 * Tests the player's on-screen controls under Robolectric, for the phone layout and for the
 * "television" qualifier. Each test initializes the app from the player config with its media URLs
 * on a local server, opens the player through the detail screen and follows its media session with
 * a SessionRecorder. Clicks and seek-bar drags reach the session through the routed shadows listed
 * in @Config, and each test then waits on the recorded playback states and positions. Teardown
 * finishes the screens and config before stopping the server.
 */
package com.evrinor.videa.module.core.videoplayers;

import android.app.Application;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.SeekBar;

import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.activities.videoplayer.CoreVideoPlayerActivity;
import com.evrinor.videa.module.core.videoplayers.controls.PlayerControlsView;
import com.evrinor.videa.module.core.videoplayers.controls.TvVideoPlayerControls;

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
public class PlayerControlsTest
{
    // JUnit makes a new instance for each test, so each test gets its own server.
    private final MediaServer server = new MediaServer();

    @Before
    public void setUp() throws Exception
    {
        server.start().addMp4("/movie.mp4", 60000L);
    }

    @After
    public void tearDown()
    {
        // Destroys the test's screens and shuts the config down while the server still runs.
        finish();
        server.stop();
    }

    // play() has already attached the recorder, so record() returns that same one from its map and
    // no state reported since the player was made is lost.
    private SessionRecorder startPlaying(final CoreVideoPlayerActivity player, final Application app) throws Exception
    {
        final SessionRecorder recorder = record(player);
        await("playing", () -> recorder.last() == PlaybackStateCompat.STATE_PLAYING);
        return recorder;
    }

    // Unlike SessionRecorder.position(), which answers -1 when nothing is recorded, this throws on
    // an empty list; it is only called after startPlaying has seen a state.
    private static long position(final SessionRecorder recorder)
    {
        return recorder.positions.get(recorder.positions.size() - 1);
    }

    @Test
    public void mobileControlsPauseResumeAndSeek() throws Exception
    {
        final Application app = initialize(config(server, "/config/player.json"));
        final CoreVideoPlayerActivity player = play(app, PlaybackActionTest.asset("movie-2"));
        final SessionRecorder recorder = startPlaying(player, app);
        // With no qualifier, the phone controls are expected.
        assertTrue(container(player).getVideoPlayerControls() instanceof PlayerControlsView);

        player.findViewById(AppResources.id.play_pause).performClick();
        // Each click is awaited before the next, so the second click acts on a paused player and
        // must resume it.
        await("paused", () -> recorder.last() == PlaybackStateCompat.STATE_PAUSED);
        player.findViewById(AppResources.id.play_pause).performClick();
        await("playing again", () -> recorder.last() == PlaybackStateCompat.STATE_PLAYING);

        // A drag on the seek bar (in seconds) seeks when it is let go.
        final SeekBar seekBar = (SeekBar) player.findViewById(AppResources.id.seek_bar);
        // The controls' own listener is driven directly, in the order a real drag produces: start,
        // change, stop.
        final SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // fromUser is true so the change counts as the user's; 40 on the bar means a position of
        // at least 40000 ms.
        drag.onProgressChanged(seekBar, 40, true);
        drag.onStopTrackingTouch(seekBar);
        await("the seek", () -> position(recorder) >= 40000L);
        // Moving the clock 5000 ms from the 40000 ms seek gives the 45000 ms checked next, and the
        // PLAYING state shows the seek did not leave playback paused.
        advance(5000L);
        await("playing on", () -> position(recorder) >= 45000L && recorder.last() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    @Config(qualifiers = "television")
    public void tvControlsPauseFastForwardAndRewind() throws Exception
    {
        final Application app = initialize(config(server, "/config/player.json"));
        final CoreVideoPlayerActivity player = play(app, PlaybackActionTest.asset("movie-3"));
        final SessionRecorder recorder = startPlaying(player, app);
        // The "television" qualifier makes the player use the TV controls instead.
        assertTrue(container(player).getVideoPlayerControls() instanceof TvVideoPlayerControls);

        player.findViewById(AppResources.id.img_play_pause).performClick();
        await("paused", () -> recorder.last() == PlaybackStateCompat.STATE_PAUSED);
        player.findViewById(AppResources.id.img_play_pause).performClick();
        await("playing again", () -> recorder.last() == PlaybackStateCompat.STATE_PLAYING);

        // Taken after the resume, as the base the fast-forward must move past.
        final long before = position(recorder);
        player.findViewById(AppResources.id.img_fast_forward).performClick();
        // Waits until the state is fast-forwarding and the position is at least 4000 ms past the
        // base.
        await("fast-forwarding", () -> recorder.last() == PlaybackStateCompat.STATE_FAST_FORWARDING && position(recorder) >= before + 4000L);

        // One rewind step from 2x returns to normal speed, the next rewinds.
        player.findViewById(AppResources.id.img_rewind).performClick();
        await("playing at normal speed", () -> recorder.last() == PlaybackStateCompat.STATE_PLAYING);
        // Recorded at normal speed, as the base the rewind must move back from by 4000 ms.
        final long forward = position(recorder);
        player.findViewById(AppResources.id.img_rewind).performClick();
        await("rewinding", () -> recorder.last() == PlaybackStateCompat.STATE_REWINDING && position(recorder) <= forward - 4000L);
    }

    @Test
    @Config(qualifiers = "television")
    public void tvFocusLeavingFastForwardWhilePausedKeepsThePause() throws Exception
    {
        final Application app = initialize(config(server, "/config/player.json"));
        final CoreVideoPlayerActivity player = play(app, PlaybackActionTest.asset("movie-3"));
        final SessionRecorder recorder = startPlaying(player, app);

        player.findViewById(AppResources.id.img_play_pause).performClick();
        await("paused", () -> recorder.last() == PlaybackStateCompat.STATE_PAUSED);

        // Focus moves over fast forward and on to rewind without pressing either.
        assertTrue(player.findViewById(AppResources.id.img_fast_forward).requestFocus());
        assertTrue(player.findViewById(AppResources.id.img_rewind).requestFocus());
        // Moves the clock on and drains the looper so anything the focus changes scheduled has run
        // before the state is checked.
        advance(2000L);
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, recorder.last());
    }
}
