package com.evrinor.animation;

import android.view.animation.Interpolator;

/**
 * Simple animation {@link Interpolator} implementation that relies on an equation of the form {@code y = (a^x - 1) / (a -
 * 1)} to create an exponentially increasing change between the initial state and the end state of the {@link
 * android.view.animation.Animation}.
 */
public final class ExponentialInterpolator implements Interpolator {
    private final float factor;

    /**
     * Configures a new instance of this {@link ExponentialInterpolator}.
     *
     * @param factor The factor by which the exponentiality is based.
     */
    public ExponentialInterpolator(final float factor) {
        // A factor of 1 would make the denominator zero; all values up to and including 1 are
        // rejected.
        if (factor <= 1) {
            throw new IllegalArgumentException("Factor must be greater than 1");
        }

        this.factor = factor;
    }

    /**
     * Uses the exponential equation {@code y = (a^x - 1) / (a - 1)} to create an exponentially increasing change
     * between the initial animation state and the end animation state.
     *
     * @param input A value between 0 and 1.0 indicating our current point in time along the animation. 0 represents the
     *              start, and 1.0 represents the finish.
     * @return A float value representing a percentage of the change in value that should have been applied at this
     * point
     * in time. An input of 0 generally will return 0, and an input of 1.0 will generally return 1.0.
     */
    @Override
    public final float getInterpolation(final float input) {
        // With factor 2, input 0.5 gives (1.414 - 1) / 1 ≈ 0.414, and inputs 0 and 1 give 0 and 1.
        // Input is not clamped: input 2 with factor 2 gives 3.
        return (float) ((Math.pow(this.factor, input) - 1) / (this.factor - 1));
    }
}
