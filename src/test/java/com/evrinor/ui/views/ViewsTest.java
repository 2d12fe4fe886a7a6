/*
 * Robolectric checks for several small views in this package: an aspect-ratio frame's measurement,
 * a ripple foreground that follows touches, scroll views that fan each scroll out to several
 * listeners, and a RecyclerView spacing decoration. Each test builds its own activity. Tests that
 * need real bounds set the view as content and idle the main looper, so measure and layout have
 * run before the asserts.
 */
package com.evrinor.ui.views;

import android.app.Activity;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Shorthand used by the measurement test to build width and height specs.
     */
    private static int spec(int size, int mode) {
        return View.MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void aspectRatioDerivesTheFreeDimension() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        // The attribute set carries an aspectRatio of 1.5, width over height, as the asserts below
        // show.
        final AspectRatioFrameLayout layout = new AspectRatioFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatio, "1.5").build());
        layout.addView(new View(activity), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With the width fixed at 300, the height becomes 300 / 1.5 = 200, which fits within the
        // AT_MOST bound of 1000.
        layout.measure(spec(300, View.MeasureSpec.EXACTLY), spec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, layout.getMeasuredWidth());
        assertEquals(200, layout.getMeasuredHeight());
        // The MATCH_PARENT child is measured to the derived height, not to the 1000 px bound.
        assertEquals(200, layout.getChildAt(0).getMeasuredHeight());

        // With the height fixed at 100, the width becomes 100 * 1.5 = 150.
        layout.measure(spec(1000, View.MeasureSpec.AT_MOST), spec(100, View.MeasureSpec.EXACTLY));
        assertEquals(150, layout.getMeasuredWidth());

        // neither fixed: the measured 400x400 is too tall for 1.5, so the height follows the width
        layout.measure(spec(400, View.MeasureSpec.AT_MOST), spec(400, View.MeasureSpec.AT_MOST));
        assertEquals(400, layout.getMeasuredWidth());
        // 400 / 1.5 is 266.67 and comes out as 266.
        assertEquals(266, layout.getMeasuredHeight());
    }

    @Test
    public void rippleFollowsTouches() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final RippleFrameLayout layout = new RippleFrameLayout(activity);
        activity.setContentView(layout, new ViewGroup.LayoutParams(200, 200));
        shadowOf(getMainLooper()).idle();
        // The cast fails unless the layout installs a RippleDrawable as its own foreground.
        final RippleDrawable ripple = (RippleDrawable) layout.getForeground();

        final long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 60, 0));
        // The state array is the failure message, so a failing run shows which states were set.
        assertTrue(Arrays.toString(ripple.getState()), contains(ripple.getState(), android.R.attr.state_pressed));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 60, 0));
        // After the up event the ripple holds no states at all, not just no pressed state.
        assertEquals(0, ripple.getState().length);

        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 60, 0));
        // resetRipple clears the pressed state while a touch is still down.
        layout.resetRipple();
        assertEquals(0, ripple.getState().length);
    }

    /**
     * Linear scan; the drawable's state array is short and unsorted.
     */
    private static boolean contains(int[] states, int state) {
        for (int s : states) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void scrollViewsTellEveryListener() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> heard = new ArrayList<>();

        final ListeningHorizontalScrollView horizontal = new ListeningHorizontalScrollView(activity);
        final View wide = new View(activity);
        wide.setMinimumWidth(1000);
        horizontal.addView(wide);
        // One listener object, added twice below.
        final ListeningHorizontalScrollView.ScrollListener listener = new ListeningHorizontalScrollView.ScrollListener() {
            @Override
            public void onScrolled(HorizontalScrollView view, int x, int y, int oldX, int oldY) {
                heard.add("h " + x + " from " + oldX);
            }
        };
        horizontal.addListener(listener);
        // Adding the same listener again must not add a second registration: the expected list
        // holds a single "h 120" entry.
        horizontal.addListener(listener);
        activity.setContentView(horizontal, new ViewGroup.LayoutParams(200, 100));
        shadowOf(getMainLooper()).idle();
        // Within the 1000 - 200 = 800 px scroll range, so the view really moves and notifies.
        horizontal.scrollTo(120, 0);
        assertTrue(horizontal.removeListener(listener));
        // After one removal nothing hears this scroll, so no "h 10" entry appears.
        horizontal.scrollTo(10, 0);

        final ListeningNestedScrollView nested = new ListeningNestedScrollView(activity);
        final View tall = new View(activity);
        tall.setMinimumHeight(1000);
        nested.addView(tall);
        // Two separate listeners, each tagging its entries with its own name, so both are shown to
        // hear the same scroll.
        for (final String name : new String[]{"a", "b"}) {
            nested.addListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int x, int y, int oldX, int oldY) {
                    heard.add(name + " " + y);
                }
            });
        }
        activity.setContentView(nested, new ViewGroup.LayoutParams(100, 200));
        shadowOf(getMainLooper()).idle();
        // 300 lies within the 1000 - 200 = 800 px range, so both listeners report y 300.
        nested.scrollTo(0, 300);

        // Sorted by natural order so the assert does not depend on the order in which listeners
        // are called.
        heard.sort(null);
        assertEquals("[a 300, b 300, h 120 from 0]", heard.toString());
        try {
            // The platform's single-listener setter is refused with a RuntimeException, even for
            // null.
            nested.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void spacingSeparatesItems() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The asserts show the arguments as left 1, top 2, right 3 and bottom 4 pixels around each
        // item.
        recycler.addItemDecoration(new SpacingItemDecoration(1, 2, 3, 4));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three 50 px items fit in the 400 px list, so all three are laid out as children.
                return 3;
            }
        });
        activity.setContentView(recycler, new ViewGroup.LayoutParams(100, 400));
        shadowOf(getMainLooper()).idle();

        assertEquals(3, recycler.getChildCount());
        final View first = recycler.getChildAt(0);
        final View second = recycler.getChildAt(1);
        // The first item starts below its 2 px top spacing.
        assertEquals(2, first.getTop());
        assertEquals(1, first.getLeft());
        // 100 px list width minus 1 px left and 3 px right gives 96.
        assertEquals(96, first.getWidth());
        // The gap between items is the first item's 4 px bottom plus the second's 2 px top, 6 px.
        assertEquals(first.getBottom() + 4 + 2, second.getTop());
    }
}
