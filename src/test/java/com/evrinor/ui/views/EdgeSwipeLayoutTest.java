/*
 * Robolectric tests that drive an EdgeSwipeLayout with synthetic touch gestures on a 400x300
 * child, then check where the child comes to rest and which listener callbacks fired. setUp
 * attaches the layout to a fresh activity and idles the main looper so the child has real bounds.
 * It then gives the layout one edge entry, 0, with a half-width threshold, and a listener that
 * logs direction and settle callbacks into the shared events list. swipe plays one slow drag and
 * release, then steps the settle animation to its end. There is no @Before, so each test calls
 * setUp itself before its first swipe.
 */
package com.evrinor.ui.views;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EdgeSwipeLayoutTest {
    /**
     * Filled only by the listener in call order; tests compare its toString, so any extra or
     * missing callback changes the expected text.
     */
    private final List<String> events = new ArrayList<>();

    private EdgeSwipeLayout layout;
    private View child;

    private void setUp() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        this.layout = new EdgeSwipeLayout(activity);
        this.child = new View(activity);
        this.layout.addView(this.child, new ViewGroup.LayoutParams(400, 300));
        activity.setContentView(this.layout, new ViewGroup.LayoutParams(400, 300));
        shadowOf(getMainLooper()).idle();

        // Only edge 0 has a threshold; 0.5 of the child's 400 px width is 200 px, which the first
        // test's 100 px and 250 px drags fall either side of.
        this.layout.setEdgeThresholds(new int[]{0}, new EdgeSwipeLayout.EdgeThreshold[]{new EdgeSwipeLayout.MinPercentThreshold(0.5f)});
        this.layout.setListener(new EdgeSwipeLayout.DragListener() {
            @Override
            public void onDragStateChanged(EdgeSwipeLayout host, View view, int state) {
            }

            @Override
            public void onEdgeDirectionChanged(EdgeSwipeLayout host, View view, int edge) {
                events.add("direction " + edge);
            }

            @Override
            public void onEdgeSettled(EdgeSwipeLayout host, View view, int edge) {
                events.add("settled " + edge);
            }

            @Override
            public boolean shouldCaptureView(View view) {
                // Returning true lets the layout take any touched view, so the touch at (300, 150)
                // always grabs the child.
                return true;
            }
        });
    }

    /** Drags from x 300 to toX slowly, releases, and lets the settle animation run out. */
    private void swipe(int toX) {
        // Every event of one gesture shares this down time, as MotionEvent expects for a single
        // touch stream.
        final long down = SystemClock.uptimeMillis();
        this.layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 150, 0));
        for (int i = 1; i <= 10; i++) {
            // Advancing the clock 100 ms before each move keeps the drag slow, so the release is
            // judged by distance rather than by a fling.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // Ten equal steps from x 300 to toX: for toX 200, step 1 is at 290 and step 10 at 200.
            this.layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 300 + (toX - 300) * i / 10f, 150, 0));
        }
        this.layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, 150, 0));
        // About 1.6 s of 16 ms frames; computeScroll is called by hand each frame because nothing
        // redraws the layout here to step the settle animation.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            this.layout.computeScroll();
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void swipePastTheThresholdDismissesTowardTheEdge() {
        setUp();

        // 100 px of 400 is short of half: the child springs back
        swipe(200);
        assertEquals(0, this.child.getLeft());

        // 250 px: the child settles a full width to the left
        swipe(50);
        assertEquals(-400, this.child.getLeft());
        // Callbacks from both swipes build up in the list, and only one settled entry is expected
        // across them.
        assertEquals("[direction 0, direction -1, direction 0, settled 0]", this.events.toString());
    }

    @Test
    public void dragTowardADisabledEdgeIsClamped() {
        setUp();

        // Moves 90 px to the right, away from edge 0, the only edge given a threshold.
        swipe(390);
        assertEquals(0, this.child.getLeft());
        // A clamped drag fires neither a direction nor a settle callback.
        assertEquals("[]", this.events.toString());
    }

    @Test
    public void dragTowardADisabledEdgeKeepsAnOffsetChildInPlace() {
        setUp();
        ((ViewGroup.MarginLayoutParams) this.child.getLayoutParams()).leftMargin = 20;
        this.child.requestLayout();
        // Runs the requested layout so the child sits at x 20 before the drag starts.
        shadowOf(getMainLooper()).idle();

        swipe(390);
        // The clamp keeps the child at its margin offset instead of pulling it back to x 0.
        assertEquals(20, this.child.getLeft());
        assertEquals("[]", this.events.toString());
    }
}
