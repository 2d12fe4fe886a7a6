/*
 * Robolectric tests of an established cast session, run after connect and
 * CastManagerHelper.loadMedia. They check the mini controller on the home screen and the expanded
 * controller activity it opens. They also check when the reconnection service starts and stops
 * during playback, and which caption track the receiver activates. setUp writes a 20 s playlist
 * and builds the PlayableAssetInfo that each test loads. Route connection, status polling and
 * teardown come from CastPlaybackTest's static helpers, and every activity is started through
 * start so that release can destroy it.
 */
package com.evrinor.videa.module.core.chromecast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;

import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.helpers.Prefs;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo;
import com.google.android.gms.cast.MediaStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.evrinor.videa.module.core.chromecast.CastPlaybackTest.activityClass;
import static com.evrinor.videa.module.core.chromecast.CastPlaybackTest.connect;
import static com.evrinor.videa.module.core.chromecast.CastPlaybackTest.playingStatus;
import static com.evrinor.videa.module.core.chromecast.CastPlaybackTest.release;
import static com.evrinor.videa.module.core.chromecast.CastPlaybackTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remote side of a cast session: the mini and expanded controllers follow the remote player
 * and drive it, and the reconnection service runs while it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class CastRemoteTest
{
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Activities started in a test, destroyed by release in tearDown.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private Application application;
    /**
     * Title, description, playlist source and HLS format; the captions test builds a copy of it
     * with two caption tracks added.
     */
    private PlayableAssetInfo info;

    @Before
    public void setUp() throws Exception
    {
        // A 20 s HLS stream: two 10 s segments.
        final File file = this.folder.newFile("film.m3u8");
        // Two 10 s segments give a 20 s stream, which is why advancing the clock 21 s later takes
        // playback past its end.
        Files.write(file.toPath(), ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXT-X-ENDLIST\n")
                .getBytes(StandardCharsets.UTF_8));
        // Unlike CastPlaybackTest, the config is used unchanged; the media comes from info through
        // loadMedia.
        this.application = ConfigTestSupport.initialize("/config/chromecast.json");
        this.info = new PlayableAssetInfo.Builder((CMSAsset) null)
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_TITLE, "The Film")
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_DESCRIPTION, "A short film")
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_SOURCE, Uri.fromFile(file).toString())
                .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_FORMAT, "application/x-mpegurl").build();
    }

    @After
    public void tearDown()
    {
        release(this.controllers, this.application);
    }

    private <T extends Activity> T start(ActivityController<T> controller)
    {
        this.controllers.add(controller);
        return controller.setup().get();
    }

    @Test
    public void theMiniAndExpandedControllersShowAndDriveTheRemotePlayer() throws Exception
    {
        connect(this.application);
        // Loading happens before the home screen starts, so the mini controller has a playing
        // session from its first layout.
        CastManagerHelper.loadMedia(this.application, this.info, null);
        waitFor(() -> playingStatus());

        final Intent intent = DelegateManager.getInstance().getIntentGenerator().createScreenIntent(this.application, "home", null, true, null);
        final Activity activity = start(Robolectric.buildActivity(activityClass(intent), intent));
        final ViewGroup container = (ViewGroup) activity.findViewById(AppResources.Ids.main_mini_controller_container);
        // The mini controller is expected to be the container's first child.
        final ChromecastMiniController mini = (ChromecastMiniController) container.getChildAt(0);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals("The Film", text(mini, "title_view"));
        // The subtitle line shows the info's description field.
        assertEquals("A short film", text(mini, "subtitle_view"));

        view(mini, "play_pause").performClick();
        // The state is read right after the click without polling, so the pause must already be
        // reflected in the cast manager's status.
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, CastManagerHelper.getCastManager().getMediaStatus().getPlayerState());

        // The mini controller opens the expanded controller.
        mini.performClick();
        // The click only records the started intent; the expanded activity is built from that
        // intent below.
        final Intent expandedIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideaCastControllerActivity.class.getName(), expandedIntent.getComponent().getClassName());
        final Activity expanded = start(Robolectric.buildActivity(VideaCastControllerActivity.class, expandedIntent));
        assertEquals("A short film", text(expanded.getWindow().getDecorView(), "textview1"));
        // Living Room is the route name that connect publishes.
        assertEquals("Casting to Living Room", text(expanded.getWindow().getDecorView(), "textview2"));

        view(expanded.getWindow().getDecorView(), "play_pause_toggle").performClick();
        // playingStatus returns non-null only in the playing state, so this checks that the toggle
        // resumed playback.
        assertNotNull(playingStatus());
    }

    @Test
    public void theReconnectionServiceRunsWhileTheRemotePlayerPlays() throws Exception
    {
        connect(this.application);
        CastManagerHelper.loadMedia(this.application, this.info, null);
        waitFor(() -> playingStatus());
        // Reaching the playing state must have started the reconnection service.
        assertEquals(VideaCastReconnectionService.class.getName(), nextService(true));

        // Past the end of the stream the remote player is idle (finished).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        final MediaStatus status = CastManagerHelper.getCastManager().getMediaStatus();
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, status.getPlayerState());
        assertEquals(MediaStatus.IDLE_REASON_FINISHED, status.getIdleReason());
        // Playback finishing must stop the same service.
        assertEquals(VideaCastReconnectionService.class.getName(), nextService(false));
    }

    @Test
    public void theReceiverShowsTheCaptionsTrackInThePreferredLanguage() throws Exception
    {
        // Captions are switched on in the system captioning settings and French is stored as the
        // preferred captions language, both before loading.
        shadowOf((CaptioningManager) this.application.getSystemService(Context.CAPTIONING_SERVICE)).setEnabled(true);
        Prefs.setCaptionsLanguage(this.application, "fr");
        // The tracks are added to a copy built from info, English first and then French.
        final PlayableAssetInfo withCaptions = new PlayableAssetInfo.Builder(this.info)
                .addCaptions(new PlayableAssetInfo.CaptionsData.CaptionsBuilder().setLocation("file:///en.vtt").setFormat("text/vtt").setLabel("en").build())
                .addCaptions(new PlayableAssetInfo.CaptionsData.CaptionsBuilder().setLocation("file:///fr.vtt").setFormat("text/vtt").setLabel("fr").build())
                .build();
        connect(this.application);
        CastManagerHelper.loadMedia(this.application, withCaptions, null);

        final MediaStatus status = waitFor(() -> playingStatus());
        // The single active track id must be 1, and the track at index 1 of the media's list must
        // be French, so the preferred language won over English.
        assertArrayEquals(new long[]{1}, status.getActiveTrackIds());
        assertEquals("fr", status.getMediaInfo().getMediaTracks().get(1).getLanguage());
    }

    /** The next started (or stopped) service other than the cast notification service. */
    private String nextService(boolean started)
    {
        Intent intent;
        do
        {
            // Each call takes the next intent off the shadow application's queue, so the loop
            // consumes notification-service intents until another service's intent or null turns
            // up.
            intent = started ? shadowOf(this.application).getNextStartedService() : shadowOf(this.application).getNextStoppedService();
        }
        while(intent != null && intent.getComponent().getClassName().equals(VideaCastNotificationService.class.getName()));
        // Null means no further service intent was recorded.
        return intent != null ? intent.getComponent().getClassName() : null;
    }

    private static View view(View root, String name)
    {
        // Ids are looked up by resource name in the app's package, so views are found by their
        // layout names without R constants; text casts the result to TextView.
        return root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName()));
    }

    private static String text(View root, String name)
    {
        return ((TextView) view(root, name)).getText().toString();
    }
}
