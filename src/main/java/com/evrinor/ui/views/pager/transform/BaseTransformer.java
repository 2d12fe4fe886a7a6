package com.evrinor.ui.views.pager.transform;

import android.support.v4.view.ViewPager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.evrinor.animation.ExponentialInterpolator;

/**
 * A base {@link android.support.v4.view.ViewPager.PageTransformer} to which other transforms can extend to provide
 * some basic calculation types for distributing animations over some range
 */
public abstract class BaseTransformer implements ViewPager.PageTransformer {

    /**
     * The type of scale curve used to calculate the transformation animation for
     * the reported position value from the scrolling
     */
    public enum Curve {
        /**
         * Simple linear behavior where a point in a path will always keep its relative location based on distance
         */
        LINEAR(new LinearInterpolator()),

        /**
         * A quadratic distribution such that an entity starts off slow and picks up speed as it progresses along the transition
         */
        QUADRATIC(new AccelerateInterpolator(1.0f)),

        /**
         * A exponential distribution such that an entity starts off fast and slows down as it progresses along the transition
         */
        EXPONENTIAL(new ExponentialInterpolator(8.0f));

        /**
         * A reference to the underlying {@link android.view.animation.Interpolator} associated with this Curve
         */
        private final Interpolator interpolator;

        /**
         * Basic constructor
         *
         * @param interpolator the Interpolator to use with this Curve
         */
        Curve(final Interpolator interpolator) {
            // Each enum constant holds one interpolator, shared by every transformer that uses
            // that curve.
            this.interpolator = interpolator;
        }

        /**
         * @return the underlying {@link android.view.animation.Interpolator} that this Curve
         * uses
         */
        private Interpolator getInterpolator() {
            return this.interpolator;
        }
    }

    /**
     * Internal flag indicating that the limit was configured for the pager; we need to base some calculations upon this
     */
    private boolean limitSet = false;

    /**
     * Internal limit value to respect the size of the pager and ensure a smooth transformation
     */
    private int limit = 0;

    /**
     * The {@link com.evrinor.ui.views.pager.transform.BaseTransformer.Curve} instance defining the behavior
     * of the pager's transformation
     */
    private final Curve curve;

    /**
     * Until the shifting value is this amount from 0.0f, it will scale
     */
    final int duration;

    /**
     * Minimum scale percentage a view is allowed to reach
     */
    private final float minScale;

    /**
     * Basic constructor for fully defining the default behavior of a transformation
     *
     * @param curve              The type of {@link com.evrinor.ui.views.pager.transform.BaseTransformer.Curve} to use
     * @param minScaleFactor     The minimum scale percentage to adhere to
     * @param distancePx         The amount needed to be traversed by the user before the transformation completes
     */
    BaseTransformer(final Curve curve, final float minScaleFactor, final int distancePx) {
        this.curve = curve;
        this.minScale = minScaleFactor;
        this.duration = distancePx;
    }

    /**
     * Informs this {@link android.support.v4.view.ViewPager.PageTransformer} that the underlying {@link android.support.v4.view.ViewPager}
     * will wrap content cyclically. This signals to the internal calculation methods how best to handle the shifts
     * in position when {@link #transformPage(android.view.View, float)} is called.
     *
     * @param pageCount The number of pages in the underlying {@link android.support.v4.view.ViewPager}
     */
    public final void setLimit(final int pageCount) {
        // Once set, the limit stays in effect for the life of this transformer.
        this.limitSet = true;
        this.limit = pageCount;
    }

    /**
     * @return the underlying duration (number of pixels) associated with this {@link android.support.v4.view.ViewPager.PageTransformer} instance
     */
    protected final int getDuration() {
        return this.duration;
    }

    /**
     * Computes the transformation percentage value to apply to views being scrolled on adjacent to the current view
     *
     * @param position The current position of the pager (negative values indicate move to the left)
     * @return The calculated scale percentage to apply to fo view(s)
     */
    protected final float getScale(float position) {
        // With a limit set, positions at or beyond the page count are wrapped back into range.
        // With a limit of 5, 7 becomes 2. For -7, 7 % 5 = 2, then 5 - 2 = 3, giving -3.
        if (this.limitSet && (position >= this.limit || position <= -this.limit)) {
            final boolean negative = position < 0;
            float temp = Math.abs(position);

            if (negative) {
                temp = temp % this.limit;
                temp = (this.limit - temp);
            }

            temp = temp % this.limit;
            position = (negative ? (-1 * temp) : temp);
        }

        // Maps distance to a value that starts at 1 and falls toward minScale as the curve
        // advances. Example: minScale 0.5, LINEAR and position / duration of 0.5 give 0.5 + 0.5 *
        // 0.5 = 0.75.
        return this.minScale + ((1.0f - this.minScale) * (1.0f - (this.curve.getInterpolator()
                .getInterpolation(Math.abs(position / this.getDuration())))));
    }
}
