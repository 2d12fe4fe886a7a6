/*
 * Draws colourable widgets into bitmaps and checks pixel colours, and checks that an edit-text
 * layout passes its three colours on to its child. render makes each view the activity's content
 * at a fixed size, idles the main looper, then draws the view into an ARGB_8888 bitmap. The tests
 * then read single pixels from that bitmap.
 */
package com.evrinor.ui.views.colorable;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.evrinor.ui.views.R;
import com.evrinor.ui.views.typefaces.FontEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorableViewsTest {
    private static Bitmap render(Activity activity, View view, int width, int height) {
        // attached, so that the views' posted tint passes run
        activity.setContentView(view, new ViewGroup.LayoutParams(width, height));
        shadowOf(getMainLooper()).idle();
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void progressIsTintedFromTheXmlColour() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        // The tint comes only from the customColor attribute, opaque green, on the platform's
        // horizontal bar style.
        final ColorableProgressBar bar = new ColorableProgressBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.customColor, "#FF00FF00").build(), android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // Full progress makes the middle pixel sampled below part of the progress fill.
        bar.setProgress(100);
        final Bitmap bitmap = render(activity, bar, 200, 20);
        assertEquals(Color.GREEN, bitmap.getPixel(100, 10));
    }

    @Test
    public void markersAreDrawnAtTheirPositions() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final MarkableSeekBar bar = new MarkableSeekBar(activity);
        // Zero padding stretches the track over all 200 px, so each unit of the 0..100 range is 2
        // px.
        bar.setPadding(0, 0, 0, 0);
        bar.setColor(Color.BLUE);
        bar.setMax(100);
        bar.setProgress(0);
        bar.setRoundedMarkers(false);
        // A point marker at 50 and a range marker from 10 spanning 20 units, each with its own
        // colour.
        bar.addMarkers(Arrays.asList(new MarkableSeekBar.RawMarker(50, 0, Color.RED),
                new MarkableSeekBar.RawMarker(10, 20, Color.YELLOW)));
        final Bitmap bitmap = render(activity, bar, 200, 40);

        // 50 of 100 on a 200 px track is x 100.
        assertEquals(Color.RED, bitmap.getPixel(100, 20));
        // the range marker covers 10..30 of 100, 20 to 60 px
        assertEquals(Color.YELLOW, bitmap.getPixel(40, 20));
        // Sampled inside the range rather than at its 60 px end.
        assertEquals(Color.YELLOW, bitmap.getPixel(58, 20));
        // the rest of the track takes the bar's tint
        assertEquals(Color.BLUE & 0xFFFFFF, bitmap.getPixel(150, 20) & 0xFFFFFF);
    }

    @Test
    public void editTextLayoutColoursItsChild() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final ColorableFontEditTextLayout layout = new ColorableFontEditTextLayout(activity);
        final FontEditText editText = new FontEditText(activity);
        layout.addView(editText);
        // The arguments are text, hint and background tint colours, in the order the asserts below
        // check them.
        layout.setColors(Color.RED, Color.GREEN, Color.BLUE);

        assertEquals(Color.RED, editText.getCurrentTextColor());
        assertEquals(Color.GREEN, editText.getCurrentHintTextColor());
        assertEquals(Color.BLUE, editText.getSupportBackgroundTintList().getDefaultColor());
        // The layout's own hint colour follows the hint argument as well.
        assertEquals(Color.GREEN, layout.getDefaultHintTextColor().getDefaultColor());
    }
}
