/*
 * Checks BaseActivity's requested orientation, status bar handling, transitions and key handling
 * on a subclass that enables fade transitions. setStatusBarColor sets the window's colour and
 * turns the light-status-bar flag on for white and off for a dark colour. Starting an activity
 * queues the platform fade-in and fade-out animations. The menu key is consumed without finishing
 * the activity, while the home item finishes it. Default qualifiers give portrait, and a 720dp
 * landscape configuration gives sensor landscape.
 */
package com.evrinor.ui.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import com.evrinor.support.HomeMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Public and static so Robolectric can create it by class.
     */
    public static class FadingActivity extends BaseActivity {
        @Override
        protected boolean isFadeTransitionEnabled() {
            return true;
        }
    }

    private static int lightStatusBar(BaseActivity activity) {
        // Masks the system UI flags down to the single light-status-bar bit.
        return activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    }

    @Test
    public void statusBarColourPicksIconShadeAndStartsFade() {
        final FadingActivity activity = Robolectric.setupActivity(FadingActivity.class);
        // a phone is locked to portrait
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        activity.setStatusBarColor(Color.WHITE);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        // A white bar sets the light-status-bar flag.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, lightStatusBar(activity));
        activity.setStatusBarColor(Color.rgb(20, 20, 60));
        // A dark blue bar, rgb(20, 20, 60), clears the flag.
        assertEquals(0, lightStatusBar(activity));

        final ShadowActivity shadow = shadowOf(activity);
        // The fade is read from the shadow, where the pending enter and exit animations are
        // recorded.
        activity.startActivity(new Intent(activity, FadingActivity.class));
        assertEquals(android.R.anim.fade_in, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(android.R.anim.fade_out, shadow.getPendingTransitionExitAnimationResourceId());

        // The menu key is consumed, and the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(new HomeMenuItem()));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletIsLandscape() {
        final FadingActivity activity = Robolectric.setupActivity(FadingActivity.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }
}
