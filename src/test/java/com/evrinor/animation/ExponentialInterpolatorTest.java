/*
 * Checks ExponentialInterpolator with base 4 at 0, 0.5 and 1; the expected values fit (4^t − 1)/(4
 * − 1), which at 0.5 gives (2 − 1)/3 = 1/3.
 */
package com.evrinor.animation;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ExponentialInterpolatorTest {
    @Test
    public void growsExponentiallyFromZeroToOne() {
        final ExponentialInterpolator interpolator = new ExponentialInterpolator(4f);
        assertEquals(0f, interpolator.getInterpolation(0f), 0f);
        assertEquals(1f / 3f, interpolator.getInterpolation(0.5f), 1e-6f);
        assertEquals(1f, interpolator.getInterpolation(1f), 1e-6f);
    }
}
