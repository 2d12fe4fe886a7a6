/*
 * Robolectric tests of casting from the app's screens. Each test writes an HLS playlist into a
 * temporary folder and initializes the app from the chromecast config, with that file's URI in
 * place of SOURCE. It then connects a media route through connect and uses waitFor to poll the
 * cast manager's media status until it reports playing. Activities are launched through start,
 * which records their controllers so that tearDown's release can destroy them and unselect the
 * route before the next test. CastRemoteTest imports the static helpers too, so their names and
 * signatures are shared between both classes.
 */
package com.evrinor.videa.module.core.chromecast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.activities.videoplayer.BaseVideoPlayerActivity;
import com.evrinor.videa.module.core.activities.videoplayer.CoreVideoPlayerActivity;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.evrinor.videa.module.core.components.ScreenTestSupport.textView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Casting through the Cast stand-ins: a Playback action while a cast route is connected, and the
 * player screen handing its asset over when a route connects.
 */
@RunWith(RobolectricTestRunner.class)
public class CastPlaybackTest
{
    /**
     * Holds the playlist file; JUnit creates a fresh folder before each test and deletes it
     * afterwards.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every activity started through start, in start order; release walks them all down so none
     * outlives its test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private Application application;
    /**
     * File URI of the playlist; it is put into the config and must come back as the cast media's
     * content id.
     */
    private String source;

    @Before
    public void setUp() throws Exception
    {
        // A 60 s HLS stream: six 10 s segments.
        final StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        // Six iterations of 10 s each give 60 s, the 60000 ms stream duration the first test
        // expects; the segments are named seg0.ts to seg5.ts.
        for(int i = 0; i < 6; i++)
        {
            playlist.append("#EXTINF:10.0,\nseg").append(i).append(".ts\n");
        }
        final File file = this.folder.newFile("film.m3u8");
        // The closing end-list tag makes the playlist a complete stream of fixed length rather
        // than a live one.
        Files.write(file.toPath(), playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        this.source = Uri.fromFile(file).toString();

        // The config resource carries the placeholder SOURCE where the asset's stream belongs;
        // replacing it points the configured asset at the playlist file.
        final String config = ConfigTestSupport.read("/config/chromecast.json").toString().replace("SOURCE", this.source);
        this.application = ConfigTestSupport.initialize(new JsonParser().parse(config).getAsJsonObject());
    }

    @After
    public void tearDown()
    {
        release(this.controllers, this.application);
    }

    /**
     * Destroys the test's activities (left alive, they would keep their cast consumers on the
     * process-wide cast manager) and disconnects the route.
     */
    static void release(final List<ActivityController<?>> controllers, final Application application)
    {
        // Controllers go through pause, stop and destroy in lifecycle order, so each activity gets
        // the callbacks a real teardown would give it.
        for(ActivityController<?> controller : controllers)
        {
            controller.pause().stop().destroy();
        }
        // Unselecting the route ends the cast session, so the next test starts disconnected;
        // idling the looper delivers that disconnect before the next setUp runs.
        MediaRouter.getInstance(application).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        ShadowLooper.idleMainLooper();
    }

    /**
     * setup takes the activity through create, start, resume and visible, so its views exist when
     * this returns.
     */
    private <T extends Activity> T start(ActivityController<T> controller)
    {
        this.controllers.add(controller);
        return controller.setup().get();
    }

    @Test
    public void castsTheAssetOfAPlaybackActionWhileConnected() throws Exception
    {
        // The route is connected before the home screen starts, so the click below finds a session
        // already open.
        connect(this.application);
        final Intent intent = DelegateManager.getInstance().getIntentGenerator().createScreenIntent(this.application, "home", null, true, null);
        final Activity activity = start(Robolectric.buildActivity(activityClass(intent), intent));

        // The label is polled because the screen fills in after background work; textView returns
        // null until some view shows exactly that text.
        final View label = waitFor(() -> textView(activity, "The Film"));
        label.performClick();

        // Loading on the receiver is asynchronous, so the status is polled until its player state
        // is playing.
        final MediaStatus status = waitFor(() -> playingStatus());
        assertEquals(this.source, status.getMediaInfo().getContentId());
        assertEquals("The Film", status.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("A short film", status.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        // 60000 ms is the six 10 s segments written in setUp.
        assertEquals(60000L, status.getMediaInfo().getStreamDuration());
        // Casting replaces the local player.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The remote player's progress is recorded in the watch history under the asset's uid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // getEntry returns null until an entry exists, so waitFor keeps idling until progress for
        // uid film-1 has been written; the two clock seconds before it let the remote progress be
        // reported.
        waitFor(() -> ConfigManager.getInstance().getWatchHistoryProvider().getEntry("film-1"));
    }

    @Test
    public void thePlayerScreenHandsItsAssetOverAtTheCurrentPositionOnConnect() throws Exception
    {
        // The info is built from fields alone, with no CMS asset behind it; the format value is
        // the HLS MIME type.
        final PlayableAssetInfo info = new PlayableAssetInfo.Builder((CMSAsset) null)
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_TITLE, "The Film")
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_SOURCE, this.source)
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_FORMAT, "application/x-mpegurl").build();
        final Intent intent = BaseVideoPlayerActivity.createIntent(this.application, CoreVideoPlayerActivity.class, info);
        final CoreVideoPlayerActivity activity = start(Robolectric.buildActivity(CoreVideoPlayerActivity.class, intent));

        // Let the local player start, then play for 12 s.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        // Connecting during local playback is what triggers the handover to the remote player.
        connect(this.application);

        final MediaStatus status = waitFor(() -> playingStatus());
        assertEquals(this.source, status.getMediaInfo().getContentId());
        // The remote position must be at least 10000 ms of the 12 s played, leaving slack for
        // where the local player actually stood.
        assertTrue(status.getStreamPosition() >= 10000L);
        // waitFor needs a non-null value, so the finishing flag is mapped to TRUE or null; the
        // player screen is expected to close once it has handed over.
        waitFor(() -> activity.isFinishing() ? Boolean.TRUE : null);
    }

    /** Runs the main looper for a while, letting background work go on. */
    static void settle() throws InterruptedException
    {
        // 50 rounds of idling with 20 ms sleeps give background threads about one second of real
        // time.
        for(int i = 0; i < 50; i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    static void connect(Application application)
    {
        // Publishes and selects a route shown as Living Room; CastRemoteTest expects that name in
        // the expanded controller's Casting to text.
        MediaRouter.getInstance(application).publishRoute("living-room", "Living Room").select();
        // Idling delivers the route selection on the main thread, after which the cast manager
        // must report a connection.
        ShadowLooper.idleMainLooper();
        assertTrue(CastManagerHelper.isConnected());
    }

    static MediaStatus playingStatus()
    {
        final MediaStatus status = CastManagerHelper.getCastManager().getMediaStatus();
        // Any other state, or no status yet, yields null, so the method can serve directly as a
        // waitFor condition.
        return status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING ? status : null;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException
    {
        // Screen intents name their activity only by class name, so the class is loaded by that
        // name for Robolectric to build it.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Runs the main looper, letting background work go on, until the condition gives a value. */
    static <T> T waitFor(Callable<T> condition) throws Exception
    {
        // At most 500 rounds with 20 ms sleeps, about 10 s of real time plus looper work, before
        // failing with an AssertionError; a condition that throws ends the wait at once with its
        // exception.
        for(int i = 0; i < 500; i++)
        {
            ShadowLooper.idleMainLooper();
            final T value = condition.call();
            if(value != null)
            {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }
}
