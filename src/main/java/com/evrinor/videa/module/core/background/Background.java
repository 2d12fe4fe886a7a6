/*
 * Exposes a configured background as an Android Drawable for views to draw.
 */
package com.evrinor.videa.module.core.background;

import android.graphics.drawable.Drawable;

public interface Background {
    Drawable getDrawable();
}
