/*
 * Checks that BitmapTrimmer cuts away borders of a given colour on the sides that each mode picks.
 * The input is a 10x10 white bitmap with a red block at x 2..7 and y 3..5, so the expected sizes
 * follow from those bounds. Trimming every side leaves the 6 by 3 block, trimming the start sides
 * leaves x 2..9 and y 3..9 (8 by 7), and trimming the end sides leaves x 0..7 and y 0..5 (8 by 6).
 */
package com.evrinor.support;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapTrimmerTest {
    /** 10x10 white with a red block over x 2..7 and y 3..5. */
    private static Bitmap source() {
        final Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 2; x <= 7; x++) {
            for (int y = 3; y <= 5; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        return bitmap;
    }

    @Test
    public void trimsTheChosenBorders() {
        // The third argument false asks that the source not be recycled.
        final Bitmap centre = BitmapTrimmer.trim(source(), Color.WHITE, false, BitmapTrimmer.TrimMode.MODE_CENTER);
        assertEquals(6, centre.getWidth());
        assertEquals(3, centre.getHeight());
        // The top-left pixel of the trimmed result is the block's corner at (2, 3) in the source.
        assertEquals(Color.RED, centre.getPixel(0, 0));

        final Bitmap start = BitmapTrimmer.trim(source(), Color.WHITE, false, BitmapTrimmer.TrimMode.MODE_START);
        assertEquals(8, start.getWidth());
        assertEquals(7, start.getHeight());

        final Bitmap end = BitmapTrimmer.trim(source(), Color.WHITE, false, BitmapTrimmer.TrimMode.MODE_END);
        assertEquals(8, end.getWidth());
        assertEquals(6, end.getHeight());

        final Bitmap sides = source();
        // With the recycle flag set to true, the source is recycled once the trimmed copy exists.
        final Bitmap leftRight = BitmapTrimmer.trim(sides, Color.WHITE, true, BitmapTrimmer.TrimMode.MODE_LEFT_RIGHT);
        assertEquals(6, leftRight.getWidth());
        assertEquals(10, leftRight.getHeight());
        assertTrue(sides.isRecycled());

        // nothing to cut from an immutable source: the source itself comes back and is not recycled
        final int[] red = new int[16];
        java.util.Arrays.fill(red, Color.RED);
        // A bitmap built from an int array is immutable, and since every pixel is red there is no
        // white border to cut.
        final Bitmap plain = Bitmap.createBitmap(red, 4, 4, Bitmap.Config.ARGB_8888);
        assertSame(plain, BitmapTrimmer.trim(plain, Color.WHITE, true, BitmapTrimmer.TrimMode.MODE_CENTER));
        assertTrue(!plain.isRecycled());
    }
}
