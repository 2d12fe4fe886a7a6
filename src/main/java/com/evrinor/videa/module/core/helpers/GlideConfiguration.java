/*
 * Configures Glide as it sets itself up: applyOptions asks Glide to prefer ARGB_8888 decoding, and
 * registerComponents leaves Glide's default components unchanged.
 */
package com.evrinor.videa.module.core.helpers;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public final class GlideConfiguration implements GlideModule {
    @SuppressWarnings("EmptyMethod")
    @Override
    public final void registerComponents(Context context, Glide glide) {

    }

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 keeps an alpha channel at four bytes per pixel, so decoded bitmaps use twice
        // the memory of RGB_565.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
}
