package com.evrinor.videa.module.core.videoplayers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.activities.videoplayer.CoreVideoPlayerActivity;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import standin.MediaServer;

import static com.evrinor.videa.module.core.components.ScreenTestSupport.textView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the player screen the way a user reaches it: the test config (its "MEDIA/" URLs pointed
 * at the stand-in media server) is initialized behind the licence check, the "detail" screen is
 * opened with an asset, its Play label clicked, and the player screen the Playback action starts is
 * built from that intent. Time moves with Robolectric's clock; only the network and background
 * threads are waited for.
 */
final class PlayerTestSupport
{
    private PlayerTestSupport()
    {
    }

    /** The test config with its "MEDIA/" URLs on the server. */
    static JsonObject config(final MediaServer server, final String resource)
    {
        try(InputStream in = PlayerTestSupport.class.getResourceAsStream(resource))
        {
            final String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            return new JsonParser().parse(text.replace("MEDIA/", server.url("/"))).getAsJsonObject();
        }
        catch(java.io.IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The Playback action of the detail screen's Play label, to edit before initializing. */
    static JsonObject playbackAction(final JsonObject root)
    {
        return root.getAsJsonArray("uiConfigs").get(0).getAsJsonObject().getAsJsonArray("screen").get(0).getAsJsonObject()
                .getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonArray("listeners").get(0).getAsJsonObject()
                .getAsJsonObject("action");
    }

    /** Opens the detail screen bound to the asset, clicks Play and builds the player screen it starts. */
    static CoreVideoPlayerActivity play(final Application app, final Bindable asset) throws Exception
    {
        return play(app, asset, null);
    }

    /**
     * As above; the hook is given the player as soon as it is made, before its cue points and
     * first states.
     */
    static CoreVideoPlayerActivity play(final Application app, final Bindable asset, final Consumer<VideoPlayer> hook) throws Exception
    {
        final Intent screenIntent = DelegateManager.getInstance().getIntentGenerator().createScreenIntent(app, "detail", asset, false, null);
        final Activity screen = started(Robolectric.buildActivity(activityClass(screenIntent), screenIntent)).get();
        await("the detail screen", () -> textView(screen.getWindow().getDecorView(), "Play") != null);
        clickable(textView(screen.getWindow().getDecorView(), "Play")).performClick();
        final Intent[] started = new Intent[1];
        await("the Playback action to start the player", () -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(CoreVideoPlayerActivity.class.getName(), started[0].getComponent().getClassName());
        // Made and resumed without running the main looper (a whole idle can reach the player's
        // cue points and first states), then run task by task up to the one that makes the player:
        // followed from its first state on, nothing it reports is missed.
        final ActivityController<CoreVideoPlayerActivity> controller = Robolectric.buildActivity(CoreVideoPlayerActivity.class, started[0]);
        ACTIVITIES.add(controller);
        final CoreVideoPlayerActivity player = controller.create().start().postCreate(null).resume().get();
        step("the player to be created", () -> container(player).getVideoPlayer() != null);
        record(player);
        if(hook != null)
        {
            hook.accept(container(player).getVideoPlayer());
        }
        controller.visible().topActivityResumed(true);
        return player;
    }

    private static final List<ActivityController<?>> ACTIVITIES = new ArrayList<>();

    static <A extends Activity> ActivityController<A> started(final ActivityController<A> controller)
    {
        ACTIVITIES.add(controller);
        return controller.setup();
    }

    /**
     * Ends the test's screens (stopping their players) and shuts the config down with the test's
     * application, so the next test's initialize starts clean.
     */
    static void finish()
    {
        for(ActivityController<?> controller : ACTIVITIES)
        {
            if(!controller.get().isDestroyed())
            {
                controller.pause().stop().destroy();
            }
        }
        ACTIVITIES.clear();
        RECORDERS.clear();
        idle();
        ConfigManager.getInstance().shutdown(RuntimeEnvironment.getApplication());
    }

    /** Follows the player's session from now on. */
    static SessionRecorder record(final Activity player)
    {
        SessionRecorder recorder = RECORDERS.get(player);
        if(recorder == null)
        {
            recorder = new SessionRecorder(player.getApplication());
            container(player).getVideoPlayer().addMediaSessionListener(recorder, true);
            RECORDERS.put(player, recorder);
        }
        return recorder;
    }

    private static final java.util.Map<Activity, SessionRecorder> RECORDERS = new java.util.WeakHashMap<>();

    static VideoPlayerContainer container(final Activity player)
    {
        return (VideoPlayerContainer) player.findViewById(AppResources.Id.video_player_root);
    }

    /** Runs the main looper until the condition holds, waiting for background threads (30 s at most). */
    static void await(final String what, final Callable<Boolean> condition) throws Exception
    {
        final long end = System.currentTimeMillis() + 30000L;
        while(true)
        {
            idle();
            if(condition.call())
            {
                return;
            }
            if(System.currentTimeMillis() > end)
            {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(10L);
        }
    }

    /** Runs the main looper one due task at a time until the condition holds (30 s at most). */
    private static void step(final String what, final Callable<Boolean> condition) throws Exception
    {
        final long end = System.currentTimeMillis() + 30000L;
        while(!condition.call())
        {
            if(!shadowOf(Looper.getMainLooper()).isIdle())
            {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            else if(System.currentTimeMillis() > end)
            {
                fail("Timed out waiting for " + what);
            }
            else
            {
                Thread.sleep(10L);
            }
        }
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves Robolectric's clock on, running what falls due on the main thread. */
    static void advance(final long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static View clickable(View view)
    {
        assertNotNull(view);
        while(!view.hasOnClickListeners())
        {
            view = (View) view.getParent();
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(final Intent intent) throws ClassNotFoundException
    {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Records the playback states the player's media session reports, through a controller. */
    static final class SessionRecorder implements VideoPlayer.MediaSessionAware
    {
        final List<Integer> states = new ArrayList<>();
        final List<Long> positions = new ArrayList<>();
        /** The active captions language each time it changed (null: none). */
        final List<String> captions = new ArrayList<>();
        MediaControllerCompat controller;
        private Bundle extras;
        private final Application app;

        SessionRecorder(final Application app)
        {
            this.app = app;
        }

        @Override
        public void onSessionCreated(final MediaSessionCompat mediaSession)
        {
            this.controller = new MediaControllerCompat(this.app, mediaSession);
            this.extras = this.controller.getExtras();
            this.controller.registerCallback(new MediaControllerCompat.Callback()
            {
                @Override
                public void onPlaybackStateChanged(final PlaybackStateCompat state)
                {
                    states.add(state.getState());
                    positions.add(state.getPosition());
                }
            });
        }

        @Override
        public void onExtrasChanged2(final Bundle sessionExtras)
        {
            this.extras = sessionExtras;
            final VideoPlayer.ClosedCaptionsTrack active = activeCaptions();
            final String language = active == null ? null : active.getLanguageCode();
            if(this.captions.isEmpty() || !java.util.Objects.equals(this.captions.get(this.captions.size() - 1), language))
            {
                this.captions.add(language);
            }
        }

        /** The captions track the player reports active in its session extras. */
        VideoPlayer.ClosedCaptionsTrack activeCaptions()
        {
            final Bundle custom = this.extras == null ? null : this.extras.getBundle("VideoPlayer.EXTRAS_BUNDLE_CUSTOM_CLASSES");
            if(custom == null)
            {
                return null;
            }
            custom.setClassLoader(VideoPlayer.ClosedCaptionsTrack.class.getClassLoader());
            return custom.getParcelable("VideoPlayer.CustomClasses.EXTRAS_BUNDLE_CC_ACTIVE_TRACK");
        }

        @Override
        public void onSessionDestroyed2()
        {
        }

        long position()
        {
            return this.positions.isEmpty() ? -1L : this.positions.get(this.positions.size() - 1);
        }

        int last()
        {
            return this.states.isEmpty() ? -1 : this.states.get(this.states.size() - 1);
        }
    }

    static Application initialize(final JsonObject root)
    {
        return ConfigTestSupport.initialize(root);
    }
}
