package com.evrinor.support;

import android.graphics.Bitmap;

/**
 * Removes color or alpha bounds from Bitmaps so that only significant content area is displayed.
 */
public class BitmapTrimmer
{
    private static final String TAG = Logger.getTag(BitmapTrimmer.class);

    private BitmapTrimmer()
    {

    }

    /**
     * START trims left and top; END trims right and bottom. MODE_CENTER and any unknown mode trim
     * all four sides.
     */
    public static enum TrimMode
    {
        MODE_START,
        MODE_END,
        MODE_LEFT_RIGHT,
        MODE_TOP_BOTTOM,
        MODE_CENTER
    }

    /*
    **
    ** Trimming Methods
    **
     */

    /**
     * Trims a Bitmap based on a single color removal.
     *
     * @param p_Source    - The bitmap to trim.
     * @param p_TrimColor - The single color value to remove (no partial transparency support).
     * @param p_Recycle   - If true and a Bitmap copy is generated, the source Bitmap will be recycled.
     * @param p_Mode      - Selects which borders are trimmed.
     * @return The original Bitmap if no trimming was done, or a smaller Bitmap containing only the areas left after trimming.  @see Bitmap#createBitmap(Bitmap,
     * int, int, int, int).
     */
    public static Bitmap trim(final Bitmap p_Source, final int p_TrimColor, final boolean p_Recycle, final TrimMode p_Mode)
    {
        // A null mode throws NullPointerException here.
        switch(p_Mode)
        {
            case MODE_START:
                return trimEdges(p_Source, p_TrimColor, p_Recycle, true, false, true, false);

            case MODE_END:
                return trimEdges(p_Source, p_TrimColor, p_Recycle, false, true, false, true);

            case MODE_LEFT_RIGHT:
                return trimEdges(p_Source, p_TrimColor, p_Recycle, true, true, false, false);

            case MODE_TOP_BOTTOM:
                return trimEdges(p_Source, p_TrimColor, p_Recycle, false, false, true, true);

            case MODE_CENTER:
            default:
                return trimEdges(p_Source, p_TrimColor, p_Recycle, true, true, true, true);
        }
    }

    /**
     * Trims a Bitmap based on a single color removal.
     *
     * @param p_Source    - The bitmap to trim.
     * @param p_TrimColor - The single color value to remove (no partial transparency support).
     * @param p_Recycle   - If true and a Bitmap copy is generated, the source Bitmap will be recycled.
     * @param p_Left      - If true, the left border will be trimmed.
     * @param p_Right     - If true, the right border will be trimmed.
     * @param p_Top       - If true, the top border will be trimmed.
     * @param p_Bottom    - If true, the bottom border will be trimmed.
     * @return The original Bitmap if no trimming was done, or a smaller Bitmap containing only the areas left after trimming.  @see Bitmap#createBitmap(Bitmap,
     * int, int, int, int).
     */
    public static Bitmap trimEdges(final Bitmap p_Source, final int p_TrimColor, final boolean p_Recycle, final boolean p_Left, final boolean p_Right,
            final boolean p_Top, final boolean p_Bottom)
    {
        // When no side is selected the source is returned as is and is never recycled.
        if(p_Left || p_Right || p_Top || p_Bottom)
        {
            final int height = p_Source.getHeight();
            final int width = p_Source.getWidth();
            int top = 0;
            int bottom = 0;
            int left = 0;
            int right = 0;

            // Finds the first column holding any pixel whose exact ARGB value differs from
            // p_TrimColor. If every pixel matches, all bounds stay 0 and the result is the 1x1
            // pixel at (0, 0).
            if(p_Left)
            {
                leftFound:
                {
                    for(int x = 0; x < width; ++x)
                    {
                        for(int y = 0; y < height; ++y)
                        {
                            if(p_Source.getPixel(x, y) != p_TrimColor)
                            {
                                left = x;
                                break leftFound;
                            }
                        }
                    }
                }
            }

            if(p_Right)
            {
                rightFound:
                {
                    for(int x = width - 1; x >= 0; --x)
                    {
                        for(int y = 0; y < height; ++y)
                        {
                            if(p_Source.getPixel(x, y) != p_TrimColor)
                            {
                                right = x;
                                break rightFound;
                            }
                        }
                    }
                }
            }
            else
            {
                // A side that is not trimmed keeps its full extent; max() keeps the bound at 0 for
                // a zero-width source.
                right = Math.max(width - 1, 0);
            }

            if(p_Top)
            {
                topFound:
                {
                    for(int y = 0; y < height; ++y)
                    {
                        for(int x = 0; x < width; ++x)
                        {
                            if(p_Source.getPixel(x, y) != p_TrimColor)
                            {
                                top = y;
                                break topFound;
                            }
                        }
                    }
                }
            }

            if(p_Bottom)
            {
                bottomFound:
                {
                    for(int y = height - 1; y >= 0; --y)
                    {
                        for(int x = 0; x < width; ++x)
                        {
                            if(p_Source.getPixel(x, y) != p_TrimColor)
                            {
                                bottom = y;
                                break bottomFound;
                            }
                        }
                    }
                }
            }
            else
            {
                bottom = Math.max(height - 1, 0);
            }

            // Clamps the bounds so the crop is at least one row or column tall or wide.
            if(top > bottom)
            {
                Logger.warn(TAG, "Calculated trim height is out of range, defaulting to 0 height");
                bottom = top;
            }
            if(left > right)
            {
                Logger.warn(TAG, "Calculated trim width is out of range, defaulting to 0 width");
                right = left;
            }

            // Bounds are inclusive: left 2 and right 7 give a width of 6.
            final Bitmap newBitmap = Bitmap.createBitmap(p_Source, left, top, right - left + 1, bottom - top + 1);
            // createBitmap can return the source itself when nothing was cut away; that bitmap
            // must not be recycled.
            if(p_Recycle && (newBitmap != p_Source))
            {
                p_Source.recycle();
            }
            return newBitmap;
        }

        return p_Source;
    }
}
