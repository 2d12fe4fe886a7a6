package com.evrinor.ui.views.pager.transform;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.LinkedList;

/**
 * A simple extension to {@link android.support.v4.view.ViewPager.PageTransformer} for the purposes of
 * allowing for combination of multiple transformations as a merged instance for simple
 * application to a view pager.
 */
public final class CompositePageTransformer implements ViewPager.PageTransformer {

    /**
     * A list of all transformers being run
     */
    private final LinkedList<BaseTransformer> transformers = new LinkedList<>();

    /**
     * @return this object's contained list of transformers
     */
    public final LinkedList<BaseTransformer> getTransformers() {
        // Returns the live list, so changes to the returned list affect which transformers run.
        return this.transformers;
    }

    /**
     * For all configured transformers, triggers transformation upon all views based on current position
     * for each transformer in sequence.
     *
     * @param view     The view being slid upon
     * @param position The slide position
     */
    @Override
    public void transformPage(final View view, final float position) {
        // Transformers run in list order. When two set the same property on the view, the later
        // one wins.
        synchronized (this.transformers) {
            for (final BaseTransformer transformer : this.transformers) {
                transformer.transformPage(view, position);
            }
        }
    }
}
