/*
 * Draws one row of dots for the pages of a bound ViewPager and marks the current page by selecting
 * and scaling its dot. setViewPager stores the pager and adapter, registers a page listener and
 * builds the dots; each page event then goes through setSelectedPosition, which posts animateDots
 * to the main thread. The setters for sizes and colors post updateRunnable, so rebuildDots runs
 * again with the new values. For an InfiniteViewPager.InfiniteAdapter, page positions are reduced
 * modulo getRealCount, so dot indexes match the real items.
 */
package com.evrinor.ui.views.pager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evrinor.support.Utils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * A utility class for providing simple pager-dots indicating current position within a {@link android.support.v4.view.ViewPager}
 *
 */
public class DotIndicator extends LinearLayout {

    /** A reference to the most recently bound {@link android.support.v4.view.ViewPager} */
    private ViewPager pager;
    /** A reference to the most recently bound {@link android.support.v4.view.PagerAdapter} */
    private PagerAdapter adapter;
    /** The listener registered on the most recently bound {@link android.support.v4.view.ViewPager} */
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Bound to the main looper, so rebuilds and animations that are posted here touch views on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            DotIndicator.this.rebuildDots();
        }
    };
    /** Shared color for dot (normal state) */
    private int dotColor;
    /** Shared color for selected dot */
    private int selectedDotColor;
    /** Current size (diameter) of selected dots */
    private int dotSize;
    /** Current padding between each dot */
    private int dotMargin;
    /** Current size (diameter) of unselected dots */
    private int animationTimeMs;
    /** Current scale amount for selected dots */
    private float selectedScale;
    /** Current milliseconds to take for transitions between selected and unselected dots */
    private int animationDurationMs;

    /** The currently selected position (for animations), if any */
    private final AtomicInteger selectedPosition = new AtomicInteger(-1);
    /** Container for all dots in the view pager */
    private final ArrayList<View> dots = new ArrayList<>();

    public DotIndicator(final Context context) {
        super(context);
        this.initDimens();
    }

    /**
     * animationTimeMs holds a diameter in pixels, not a time. It is the inner size of each dot and
     * the divisor for selectedScale. Defaults are 10dp containers, 5dp dots, 2dp margins and white in both
     * states.
     */
    private void initDimens() {
        this.animationTimeMs = Utils.dpToPx(this.getContext(), 5.0f);
        this.dotSize = Utils.dpToPx(this.getContext(), 10.0f);
        this.dotMargin = Utils.dpToPx(this.getContext(), 2.0f);
        // With the defaults this is 10dp / 5dp = 2.0, so the selected dot grows to fill its whole
        // container.
        this.selectedScale = (float) this.dotSize / (float) this.animationTimeMs;

        // Lets a scaled dot draw outside its container's bounds.
        this.setClipChildren(false);

        this.dotColor = Color.WHITE;
        this.selectedDotColor = Color.WHITE;

        // Uses the platform's short animation time as the default duration for the scale
        // animations.
        this.animationDurationMs = this.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Only changes the duration that the next animateDots call uses; it posts no rebuild.
     */
    public void setAnimationTimeMs(int amount) {
        this.animationDurationMs = amount;
    }

    public void setDotSizes(int dotSize, int selectedDiameter, int dotMargin) {
        this.dotSize = dotSize;
        this.animationTimeMs = selectedDiameter;
        this.dotMargin = dotMargin;

        // Guards the division below: a zero selected diameter gives a scale of 0 rather than the
        // infinity that float division by zero would give.
        if (this.animationTimeMs == 0) {
            this.selectedScale = 0;
        } else {
            this.selectedScale = (float) this.dotSize / (float) this.animationTimeMs;
        }

        // The dots already built keep their old size until the posted rebuild runs on the main
        // thread.
        this.handler.post(this.updateRunnable);
    }

    public void setDotColor(int dotColor) {
        this.setColors(this.selectedDotColor, dotColor);
    }

    public void setSelectedDotColor(int selectedColor) {
        this.setColors(selectedColor, this.dotColor);
    }

    public void setColors(int selectedDotColor, int dotColor) {
        this.dotColor = dotColor;
        this.selectedDotColor = selectedDotColor;

        this.handler.post(this.updateRunnable);
    }

    public void setViewPager(ViewPager pager) {
        // The adapter is read only here, so an adapter set on the pager later is not seen.
        if (pager.getAdapter() == null) {
            throw new IllegalArgumentException("An adapter must be registered to the provided ViewPager.");
        }

        // Unregisters the previously bound pager's listener, so that only the newest pager drives
        // the dots.
        if (this.pager != null && this.pageChangeListener != null) {
            this.pager.removeOnPageChangeListener(this.pageChangeListener);
        }

        this.pager = pager;
        this.adapter = this.pager.getAdapter();

        this.pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // Moves the selection to the next dot once the scroll is at least halfway. For
                // example, position 3 with offset 0.6 selects dot 4, and with offset 0.4 it
                // selects dot 3.
                if (positionOffset >= 0.5) {
                    DotIndicator.this.setSelectedPosition(this.getRealPosition(position) + 1);
                } else {
                    DotIndicator.this.setSelectedPosition(this.getRealPosition(position));
                }
            }

            @Override
            public void onPageSelected(final int position) {
                DotIndicator.this.setSelectedPosition(this.getRealPosition(position));
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                // no-op, not used
            }

            // For example, with 5 real items, position 5002 maps to dot 2.
            private int getRealPosition(final int position) {
                if (DotIndicator.this.adapter instanceof InfiniteViewPager.InfiniteAdapter) {
                    return position % (((InfiniteViewPager.InfiniteAdapter) DotIndicator.this.adapter)
                            .getRealCount());
                }

                return position;
            }
        };
        this.pager.addOnPageChangeListener(this.pageChangeListener);

        if (this.adapter != null) {
            // Starts at dot 0 when there is at least one real item and at -1 when there are none,
            // before the dots are built.
            this.selectedPosition
                    .set((this.adapter instanceof InfiniteViewPager.InfiniteAdapter) ? ((
                            (InfiniteViewPager.InfiniteAdapter) this.adapter).getRealCount() > 0 ? 0 : -1) :
                            ((this.adapter).getCount() > 0) ? 0 : -1);
            this.rebuildDots();
        }
    }

    /**
     * Ignores -1 and any position equal to the current one, so the frequent onPageScrolled calls
     * only start an animation when the dot changes.
     */
    private synchronized void setSelectedPosition(final int newPosition) {
        if (newPosition != -1) {
            final int oldPosition = this.selectedPosition.get();

            if (oldPosition == -1 || oldPosition != newPosition) {
                this.selectedPosition.set(newPosition);

                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DotIndicator.this.animateDots(oldPosition, newPosition);
                    }
                });
            }
        }
    }

    /**
     * Resets the old dot to scale 1 and unselected, then grows the new dot to selectedScale.
     * Indexes outside dots are skipped, for example when a position arrives before the dots are
     * rebuilt.
     */
    private synchronized void animateDots(final int oldPosition, final int newPosition) {
        if (oldPosition > -1 && this.dots.size() > oldPosition) {
            final View oldDot = this.dots.get(oldPosition);
            oldDot.setSelected(false);
            oldDot.animate().scaleX(1).scaleY(1).setDuration(this.animationDurationMs).start();
        }

        if (newPosition > -1 && this.dots.size() > newPosition) {
            final View newDot = this.dots.get(newPosition);
            newDot.setSelected(true);
            newDot.animate().scaleX(this.selectedScale).scaleY(this.selectedScale)
                    .setDuration(this.animationDurationMs).start();
        }
    }

    private synchronized void rebuildDots() {
        if (this.pager != null && this.adapter != null) {
            this.removeAllViews();
            this.dots.clear();

            // The count is the real item count for an infinite adapter, because its getCount
            // reports Integer.MAX_VALUE.
            int count =
                    (this.adapter instanceof InfiniteViewPager.InfiniteAdapter) ? (
                            (InfiniteViewPager.InfiniteAdapter) this.adapter).getRealCount() : (this.adapter)
                            .getCount();

            for (int i = 0; i < count; ++i) {
                final FrameLayout dotContainer = new FrameLayout(this.getContext());
                // Lets the scaled dot draw into the container's padding.
                dotContainer.setClipToPadding(false);
                final LayoutParams containerLayoutParams =
                        new LayoutParams(this.dotSize, this.dotSize);
                containerLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                containerLayoutParams.setMargins(this.dotMargin, this.dotMargin, this.dotMargin,
                        this.dotMargin);
                dotContainer.setLayoutParams(containerLayoutParams);
                // Shrinks the dot inside its container. For example, at 2x density a 20px
                // container with a 10px dot gets 5px of padding on each side, and a scale of 2.0
                // grows the dot back to 20px.
                final int padding = (this.dotSize - this.animationTimeMs) / 2;
                dotContainer.setPadding(padding, padding, padding, padding);

                final ShapeDrawable dotSelected = new ShapeDrawable(new OvalShape());
                dotSelected.getPaint().setColor(this.selectedDotColor);

                final ShapeDrawable dotNormal = new ShapeDrawable(new OvalShape());
                dotNormal.getPaint().setColor(this.dotColor);

                final StateListDrawable selector = new StateListDrawable();
                // The selected state shows selectedDotColor and every other state shows dotColor,
                // so setSelected in animateDots switches the color without rebuilding.
                selector.addState(new int[] { android.R.attr.state_selected }, dotSelected);
                selector.addState(new int[] { -android.R.attr.state_selected }, dotNormal);

                final View dot = new View(this.getContext());
                final FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                dot.setLayoutParams(dotLp);
                dot.setBackground(selector);

                dotContainer.addView(dot);

                this.dots.add(dot);
                this.addView(dotContainer);
            }

            // Resets the position to -1 first so that setSelectedPosition sees a change and
            // re-selects and scales the matching new dot. Because the old value is -1, no old dot
            // is reset.
            int temp = this.selectedPosition.get();
            this.selectedPosition.set(-1);
            this.setSelectedPosition(temp);
        }
    }
}
