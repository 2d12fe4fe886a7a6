/*
 * Checks side-loaded WebVTT captions listed in a SMIL source. playCaptioned points the playback
 * action at the SMIL file and starts playback, and selector and row locate the track selector
 * dialog and a labelled row inside it. One test chooses French in the selector and expects it to
 * be active and stored as the preference. Another enables system captions in French and expects
 * the French track without any stored preference. A third, on a television layout, taps the chosen
 * row again and then "None", expecting no active track and no stored preference.
 */
package com.evrinor.videa.module.core.videoplayers;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.activities.videoplayer.CoreVideoPlayerActivity;
import com.evrinor.videa.module.core.helpers.Prefs;
import com.evrinor.videa.module.core.videoplayers.controls.TrackSelectorDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

import standin.MediaServer;

import static com.evrinor.videa.module.core.components.ScreenTestSupport.textView;
import static com.evrinor.videa.module.core.videoplayers.PlayerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Captions side-loaded from WebVTT tracks listed in a SMIL source: chosen in the track selector,
 * the choice is kept in CAPTIONS_LANGUAGE_CODE; without one, the system's caption language picks a
 * track by itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSessionRouting.ShadowRoutedMediaSession.class, ShadowSessionRouting.ShadowRoutedMediaController.class, ShadowSessionRouting.ShadowRoutedTransportControls.class})
public class CaptionsTest
{
    private final MediaServer server = new MediaServer();

    @Before
    public void setUp() throws Exception
    {
        // The SMIL lists the 60000 ms movie with two caption tracks, /en.vtt as "en" and /fr.vtt
        // as "fr", which the selector shows by language name.
        server.start().addMp4("/movie.mp4", 60000L)
                .addWebVtt("/en.vtt", 2000L, "Hello", "World")
                .addWebVtt("/fr.vtt", 2000L, "Bonjour", "Monde")
                .addSmil("/movie.smil", "Captioned", "/movie.mp4", "video/mp4", 60000L, "/en.vtt", "en", "/fr.vtt", "fr");
    }

    @After
    public void tearDown()
    {
        finish();
        server.stop();
    }

    private CoreVideoPlayerActivity playCaptioned() throws Exception
    {
        final JsonObject root = config(server, "/config/player.json");
        // Both source and format are overridden so the player parses the SMIL and finds its tracks
        // instead of playing a plain MP4.
        playbackAction(root).addProperty("source", server.url("/movie.smil"));
        playbackAction(root).addProperty("format", "application/smil+xml");
        final Application app = initialize(root);
        return play(app, PlaybackActionTest.asset("captioned"));
    }

    private static TrackSelectorDialog selector(final CoreVideoPlayerActivity player)
    {
        // Returns the first TrackSelectorDialog among the activity's fragments, or null while the
        // selector is not showing.
        for(Fragment fragment : player.getFragmentManager().getFragments())
        {
            if(fragment instanceof TrackSelectorDialog)
            {
                return (TrackSelectorDialog) fragment;
            }
        }
        return null;
    }

    private static View row(final DialogFragment dialog, final String language)
    {
        // The row is looked up by its visible label inside the dialog's window, so it is null
        // until the dialog has laid out its rows.
        return textView(dialog.getDialog().getWindow().getDecorView(), language);
    }

    @Test
    public void trackChosenInTheSelectorIsShownAndKept() throws Exception
    {
        final CoreVideoPlayerActivity player = playCaptioned();
        final SessionRecorder recorder = record(player);
        final View cc = player.findViewById(AppResources.id.cc_image);
        // The captions button is used only once it is visible and playback has started, so the
        // track list is already known.
        await("the captions button", () -> cc.getVisibility() == View.VISIBLE && recorder.last() == PlaybackStateCompat.STATE_PLAYING);

        cc.performClick();
        // The dialog appearing is not enough; the test also waits for the French row, because rows
        // are filled in after the dialog shows.
        await("the track selector", () -> selector(player) != null && row(selector(player), "French") != null);
        row(selector(player), "French").performClick();

        await("French captions", () -> recorder.activeCaptions() != null && "fr".equals(recorder.activeCaptions().getLanguageCode()));
        // Choosing a track in the selector stores its language code as the captions preference.
        assertEquals("fr", Prefs.getCaptionsLanguage(player));
        assertTrue(server.requests().contains("/movie.smil"));
    }

    @Test
    public void systemCaptionsChooseTheTrackOfTheirLanguage() throws Exception
    {
        final CaptioningManager captioning = (CaptioningManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAPTIONING_SERVICE);
        // Turning on system captions with a French locale is the only input here; nothing is
        // chosen in the selector.
        shadowOf(captioning).setEnabled(true);
        shadowOf(captioning).setLocale(Locale.FRENCH);

        final CoreVideoPlayerActivity player = playCaptioned();
        final SessionRecorder recorder = record(player);
        await("French captions", () -> recorder.activeCaptions() != null && "fr".equals(recorder.activeCaptions().getLanguageCode()));
        // A track chosen from the system setting is not written to the preference, which stays
        // null.
        assertNull(Prefs.getCaptionsLanguage(player));
    }

    @Test
    @Config(qualifiers = "television")
    public void aSecondTapOnTheChosenRowLeavesTheSelectorWorking() throws Exception
    {
        final CoreVideoPlayerActivity player = playCaptioned();
        final SessionRecorder recorder = record(player);
        // The television layout's captions button has its own id, img_cc, unlike cc_image on the
        // default layout.
        final View cc = player.findViewById(AppResources.id.img_cc);
        await("the captions button", () -> cc.getVisibility() == View.VISIBLE && recorder.last() == PlaybackStateCompat.STATE_PLAYING);

        cc.performClick();
        await("the track selector", () -> selector(player) != null && row(selector(player), "French") != null);
        // The row is rebound only on the next layout, so a second tap reaches the selected row.
        final View french = clickable(row(selector(player), "French"));
        french.performClick();
        // recorder.captions keeps every caption language seen, so "fr" stays in it after captions
        // are later switched off.
        await("French captions", () -> recorder.captions.contains("fr"));
        // Tapping the same French row a second time must leave the selector usable, which the
        // following "None" tap confirms.
        french.performClick();
        clickable(row(selector(player), "None")).performClick();

        await("French then none", () -> recorder.captions.contains("fr") && recorder.activeCaptions() == null);
        // Choosing "None" leaves no stored caption language, even though French was chosen first.
        assertNull(Prefs.getCaptionsLanguage(player));
    }
}
