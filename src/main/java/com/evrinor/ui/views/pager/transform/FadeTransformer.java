package com.evrinor.ui.views.pager.transform;

import android.view.View;
import android.widget.ImageView;

/**
 * 
 * A {@link android.support.v4.view.ViewPager.PageTransformer} instance for fading {@link View} content upon sliding; intensity
 * of fade dependent upon the {@link com.evrinor.ui.views.pager.transform.BaseTransformer.Curve} specified
 *
 */
public final class FadeTransformer extends BaseTransformer {
    /**
     * Basic constructor for fully defining the fade's behavior upon sliding - the curve of the fade, how much fade depending upon slide, and when
     * the fade occurs
     * 
     * @param curve The type of {@link com.evrinor.ui.views.pager.transform.BaseTransformer.Curve} to use
     * @param minPixelPercentage The minimum scale percentage to adhere to
     * @param distancePixels The amount needed to be traversed by the user before the fade completes
     */
    public FadeTransformer(final Curve curve, final float minPixelPercentage, final int distancePixels) {
        super(curve, minPixelPercentage, distancePixels);
    }

    /**
     * Indicate that the page being slid should adhere to a fade behavior
     * 
     * @param view The view being slid upon
     * @param position The slide position
     */
    @Override
    public void transformPage(final View view, final float position) {
        // A page at rest is set exactly to full opacity, whatever the curve and minimum.
        if (position == 0.0f) {
            // ImageViews fade only their image, through setImageAlpha on a 0 to 255 scale;
            // background and padding stay opaque.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageAlpha(255);
            } else {
                view.setAlpha(1.0f);
            }
        } else {
            // The scale is converted to the 0 to 255 range with truncation: 0.5 gives image alpha
            // 127.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageAlpha((int) (255.0f * this.getScale(position)));
            } else {
                view.setAlpha(this.getScale(position));
            }
        }
    }
}
