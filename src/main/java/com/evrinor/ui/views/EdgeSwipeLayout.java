package com.evrinor.ui.views;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.evrinor.support.AndroidUtils;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Lets a child be dragged toward enabled edges. On release it either settles back to where it was
 * captured or, if a threshold is met, settles past that edge. Edge indices throughout: 0 left, 1
 * right, 2 top, 3 bottom, and -1 for none.
 */
public class EdgeSwipeLayout extends FrameLayout {

    //Constructors

    public EdgeSwipeLayout(Context context) {
        super(context);
        this.init(context);
    }

    /**
     * In edit mode nothing is set up: settleOffScreen stays false and dragHelper stays null.
     */
    private void init(Context context) {

        //don't run in edit mode
        if (!this.isInEditMode()) {

            this.settleOffScreen = true;
            this.defaultMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
            // 0.3f is the helper's sensitivity. The touch slop is divided by it, so a drag starts
            // only after about 3.3 times the default slop.
            this.dragHelper = ViewDragHelper.create(this, 0.3f, new DragHelperCallback());
        }
    }

    //Class Members

    //edge indices: 0 left, 1 right, 2 top, 3 bottom
    private final boolean[] edgeEnabled = new boolean[4];
    /**
     * A null entry means that edge has no distance threshold.
     */
    private final EdgeThreshold[] edgeThresholds = new EdgeThreshold[4];
    /**
     * This is consulted only when the distance threshold for the same edge is absent or not met.
     * Either one passing completes the swipe.
     */
    private final DragThreshold[] edgeVelocityThresholds = new DragThreshold[4];

    private boolean settleOffScreen;
    /**
     * The system's scaled minimum fling velocity in pixels per second, exposed so callers can
     * build thresholds from it.
     */
    private float defaultMinFlingVelocity;

    private ViewDragHelper dragHelper;

    private DragListener listener;

    //Property Accessor Methods

    public final float getDefaultMinFlingVelocity() {
        return this.defaultMinFlingVelocity;
    }

    /**
     * Sets the same velocity threshold on all four edges. A release meets it when its velocity is
     * at least the given velocity and the view was dragged at least the given fraction of its size.
     * @param minVelocityPx The velocity in pixels per second needed to complete the action.
     * @param minPercent The fraction of the view that must be dragged to complete the action.
     */
    public final void setEdgeThreshold(float minVelocityPx, float minPercent) {
        // A single instance is shared by all four edges. Its fields are final, so sharing it has
        // no side effects.
        DragThreshold percentVelocityThreshold = new MinVelocityPercentThreshold(minVelocityPx, minPercent);
        this.setEdgeVelocityThresholds(
                new int[]{0, 1, 2, 3},
                new DragThreshold[]{percentVelocityThreshold, percentVelocityThreshold, percentVelocityThreshold, percentVelocityThreshold}
        );
    }

    /**
     * Sets the velocity thresholds for the given edges. Only used if the corresponding edge is enabled
     * to be swiped in the main edge method. Pass null as a threshold to clear the threshold of that
     * edge. This method will not enable or disable swiping.
     * @param edges The edges to be updated.
     * @param thresholds The new thresholds.
     */
    public final void setEdgeVelocityThresholds(int[] edges, DragThreshold[] thresholds) {

        //verify the array sizes
        if (edges.length != thresholds.length) {
            throw new IndexOutOfBoundsException("Provided arrays must be of equal length.");
        }

        //reset all edge thresholds
        for (int i = 0; i < this.edgeVelocityThresholds.length; i++) {
            // All four edges are cleared first, so an edge left out of the arrays loses any
            // earlier velocity threshold.
            this.edgeVelocityThresholds[i] = null;
        }

        //set all thresholds provided
        for (int i = 0; i< edges.length; i++) {
            // If an edge is listed twice, the later threshold wins. Edge values must lie in 0..3.
            this.edgeVelocityThresholds[edges[i]] = thresholds[i];
        }
    }

    public final void setSettleOffScreen(boolean settleOffScreen) {
        // This affects later releases only. When false, a release that meets its threshold settles
        // back to the start position but is still reported through onEdgeSettled.
        this.settleOffScreen = settleOffScreen;
    }

    /**
     * Enables swiping for the given edges and sets their thresholds; all other edges are disabled.
     * Pass null as a threshold to enable an edge without a threshold.
     * @param edges The edges to be enabled.
     * @param thresholds The new thresholds.
     */
    public final void setEdgeThresholds(int[] edges, EdgeThreshold[] thresholds) {

        //verify the array sizes
        if (edges.length != thresholds.length) {
            throw new IndexOutOfBoundsException("Provided arrays must be of equal length.");
        }

        //reset all edges and their thresholds
        for (int i = 0; i < this.edgeEnabled.length; i++) {
            // Every edge is disabled first, so each call replaces the whole configuration. Empty
            // arrays disable swiping entirely.
            this.edgeEnabled[i] = false;
            this.edgeThresholds[i] = null;
        }

        //set all thresholds provided
        for (int i = 0; i < edges.length; i++) {
            // A listed edge is enabled even with a null threshold. Such an edge can then be
            // completed only by its velocity threshold.
            this.edgeEnabled[edges[i]] = true;
            this.edgeThresholds[edges[i]] = thresholds[i];
        }
    }

    public final void setListener(DragListener listener) {
        this.listener = listener;
    }

    public final void clearListener() {
        this.listener = null;
    }

    //General Methods

    @Override
    public final void computeScroll() {
        super.computeScroll();
        // Called while drawing. postInvalidateOnAnimation runs only while continueSettling(true) reports that the
        // settle is still in progress.
        if((this.dragHelper != null) && this.dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);

        //check to see if we should intercept the current touch event(s)
        //always allow drag helper to handle touches
        boolean shouldIntercept = this.dragHelper.shouldInterceptTouchEvent(event) || super.onInterceptTouchEvent(event);

        //handle edges and redirect touch events (1: horizontal, 2: vertical)
        final int edge = (this.hasHorizontalEdge() ? 1 : 0) | (this.hasVerticalEdge() ? 2 : 0);
        // edge is a bit mask: a left or right edge sets 1, a top or bottom edge sets 2, so all
        // four edges give 3. Manual capture is tried only on ACTION_MOVE, when nothing above
        // intercepted and the drag state is idle (0).
        if (!shouldIntercept && (this.dragHelper.getViewDragState() == 0) && (action == MotionEvent.ACTION_MOVE) && this.dragHelper.checkTouchSlop(edge)) {

            final View toCapture = this.dragHelper.findTopChildUnder((int) event.getX(), (int) event.getY());
            if ((toCapture != null) && (!this.hasHorizontalEdge() || !(ViewCompat.canScrollHorizontally(toCapture, -1) || ViewCompat.canScrollHorizontally(toCapture, 1))) && (!this.hasVerticalEdge() || !(ViewCompat.canScrollVertically(toCapture, -1) || ViewCompat.canScrollVertically(toCapture, 1)))) {

                //don't intercept events for descendant edges if this layout's drag edge is enabled as well
                this.dragHelper.captureChildView(toCapture, event.getPointerId(0));
                // Capture uses the pointer at index 0. The event is intercepted only if
                // the drag state is dragging (1) afterwards.
                shouldIntercept = this.dragHelper.getViewDragState() == 1;
            }
        }
        return shouldIntercept;
    }

    public final boolean hasHorizontalEdge() {
        return this.edgeEnabled[0] || this.edgeEnabled[1];
    }

    public final boolean hasVerticalEdge() {
        return this.edgeEnabled[2] || this.edgeEnabled[3];
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the helper. Returning false on ACTION_DOWN, when the captured view is
        // null, stops the rest of that gesture from reaching this view.
        this.dragHelper.processTouchEvent(event);
        return this.dragHelper.getCapturedView() != null;
    }

    //Inner and Anonymous Classes

    /**
     * Here is where the swipe physics are handled.
     * We're going to keep track of the last detected edge, which will allow that edge to be the only
     * edge that can move. When the user drags their finger from the edge toward the center, we
     * will allow the view to move, but it will be clamped at its initial position.
     * <p>
     * This allows the user to essentially return the view to it's original position without having
     * to take their finger off the screen.
     */
    private final class DragHelperCallback extends ViewDragHelper.Callback {

        //Constructors

        private DragHelperCallback() {
        }

        //Class Members

        private final Deque<EdgeSettle> pendingSettles = new LinkedList<>();

        /**
         * Set from onViewCaptured until the helper reports state 0. While it is set,
         * tryCaptureView refuses every child.
         */
        private View capturedView;
        /**
         * capturedLeft and capturedTop are the child's position at capture and serve as the origin
         * for clamping, distances and settling back. lastEdge is the edge of the current
         * displacement.
         */
        private int capturedTop, capturedLeft, lastEdge = -1;

        //General Methods

        @Override
        public final boolean tryCaptureView(View child, int pointerId) {

            //capture the child only if there isn't another captured view
            final DragListener listener = EdgeSwipeLayout.this.listener;
            // A listener, when set, can veto the capture. With no listener, any child can be
            // captured.
            return this.capturedView == null && ((listener == null) || listener.shouldCaptureView(child));
        }

        @Override
        public final int clampViewPositionHorizontal(View child, int left, int dx) {

            //clamp edge as appropriate
            int clampedLeft;
            // Movement is confined to one axis: once a top or bottom edge is active, horizontal
            // movement is pinned. With both side edges enabled the child moves freely. With only
            // one, it moves only toward that edge. For example, with left only and capturedLeft 0,
            // a left of -40 is kept and a left of 10 gives 0.
            if ((this.lastEdge == 2) || (this.lastEdge == 3)) {

                clampedLeft = this.capturedLeft;
            } else if (EdgeSwipeLayout.this.edgeEnabled[0] && EdgeSwipeLayout.this.edgeEnabled[1]) {

                clampedLeft = left;
            } else if (EdgeSwipeLayout.this.edgeEnabled[0]) {

                clampedLeft = (left < this.capturedLeft) ? left : this.capturedLeft;
            } else if (EdgeSwipeLayout.this.edgeEnabled[1]) {

                clampedLeft = (left > this.capturedLeft) ? left : this.capturedLeft;
            } else {

                //don't allow anything
                clampedLeft = this.capturedLeft;
            }

            return clampedLeft;
        }

        @Override
        public final int clampViewPositionVertical(View child, int top, int dy) {

            //clamp edge as appropriate
            int clampedTop;
            // This mirrors the horizontal clamp: an active left or right edge pins vertical
            // movement, and a single enabled vertical edge allows movement only toward it.
            if ((this.lastEdge == 0) || (this.lastEdge == 1)) {

                clampedTop = this.capturedTop;
            } else if (EdgeSwipeLayout.this.edgeEnabled[2] && EdgeSwipeLayout.this.edgeEnabled[3]) {

                clampedTop = top;
            } else if (EdgeSwipeLayout.this.edgeEnabled[2]) {

                clampedTop = (top < this.capturedTop) ? top : this.capturedTop;
            } else if (EdgeSwipeLayout.this.edgeEnabled[3]) {

                clampedTop = (top > this.capturedTop) ? top : this.capturedTop;
            } else {

                //don't allow anything
                clampedTop = this.capturedTop;
            }

            return clampedTop;
        }

        @Override
        public final void onViewCaptured(View capturedChild, int activePointerId) {

            //set captured values
            this.capturedView = capturedChild;
            // These are recorded once per capture, and all later comparisons use them rather than
            // the child's current position.
            this.capturedTop = capturedChild.getTop();
            this.capturedLeft = capturedChild.getLeft();

            //reset last edge
            this.lastEdge = -1;
        }

        @Override
        public final void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Horizontal displacement is checked before vertical, so a diagonal offset reports a
            // side edge. Moving toward a disabled edge gives -1.
            final int oldEdge = this.lastEdge;

            //update last edge
            if ((left == this.capturedLeft) && (top == this.capturedTop)) {

                //center--> reset last edge
                this.lastEdge = -1;
            } else if ((left > this.capturedLeft)) {
                this.lastEdge = EdgeSwipeLayout.this.edgeEnabled[1] ? 1 : -1;
            } else if (left < this.capturedLeft) {
                this.lastEdge = EdgeSwipeLayout.this.edgeEnabled[0] ? 0 : -1;
            } else if (top > this.capturedTop) {
                this.lastEdge = EdgeSwipeLayout.this.edgeEnabled[3] ? 3 : -1;
            } else if (top < this.capturedTop) {
                this.lastEdge = EdgeSwipeLayout.this.edgeEnabled[2] ? 2 : -1;
            }

            //notify if direction changed
            final DragListener listener = EdgeSwipeLayout.this.listener;
            if ((oldEdge != this.lastEdge) && (listener != null)) {
                // A direct switch between two valid edges is reported as -1 followed by the new
                // edge. For example, going from 0 to 1 notifies -1, then 1.
                if ((oldEdge != -1) && (this.lastEdge != -1)) {

                    //notify edge changed from one valid edge to another
                    listener.onEdgeDirectionChanged(EdgeSwipeLayout.this, changedView, -1);
                }
                listener.onEdgeDirectionChanged(EdgeSwipeLayout.this, changedView, this.lastEdge);
            }

            //redraw
            EdgeSwipeLayout.this.invalidate();
        }

        @Override
        public final void onViewDragStateChanged(int state) {
            // State changes that arrive with no captured view are not forwarded.
            if (this.capturedView != null) {
                final DragListener listener = EdgeSwipeLayout.this.listener;
                if (listener != null) {
                    listener.onDragStateChanged(EdgeSwipeLayout.this, this.capturedView, state);
                }

                //idle state
                if (state == 0) {
                    // State 0 is ViewDragHelper.STATE_IDLE. Queued settles are delivered only
                    // then, after the settle animation, in release order. With no listener they
                    // are discarded so the next listener never sees them.
                    if (listener != null) {

                        //notify all pending edge changes
                        EdgeSettle settle;
                        while ((settle = this.pendingSettles.poll()) != null) {
                            listener.onEdgeSettled(EdgeSwipeLayout.this, settle.getView(), settle.getEdge());
                        }
                    } else if (!this.pendingSettles.isEmpty()) {

                        //ensure stale settles do not hang around for next listener
                        this.pendingSettles.clear();
                    }

                    //reset state
                    this.capturedView = null;
                }
            }
        }

        @Override
        public final void onViewReleased(View releasedChild, float xvel, float yvel) {
            final float absXVel = Math.abs(xvel);
            final float absYVel = Math.abs(yvel);

            final int dx = AndroidUtils.absDiff(this.capturedLeft, releasedChild.getLeft());
            final int dy = AndroidUtils.absDiff(this.capturedTop, releasedChild.getTop());

            int width = releasedChild.getWidth();
            // A zero or negative size becomes Integer.MAX_VALUE, so percentage thresholds divide
            // by a huge number rather than by zero. For example, 50 / 2147483647 is about 2.3e-8,
            // which fails any positive minPercent.
            if (width <= 0) {
                width = Integer.MAX_VALUE;
            }
            int height = releasedChild.getHeight();
            if (height <= 0) {
                height = Integer.MAX_VALUE;
            }

            //handle the settle
            switch (this.lastEdge) {
                // Each case settles through settleCapturedViewAt, either to the captured origin or, with
                // settleOffScreen, a full width or height beyond it.
                case -1:

                    //no valid edge; settle to start position
                    EdgeSwipeLayout.this.dragHelper.settleCapturedViewAt(this.capturedLeft, this.capturedTop);
                    break;

                case 0:
                    // Either threshold passing completes the swipe, and an edge with neither
                    // threshold set always settles back. For example, with capture at left 0 and
                    // width 400, the off-screen target is -400.
                    if (!this.isEdgeThresholdMet(0, dx, width) && !this.isVelocityThresholdMet(0, absXVel, dx, width)) {

                        //don't allow an edge change; settle to start position
                        EdgeSwipeLayout.this.dragHelper.settleCapturedViewAt(this.capturedLeft, this.capturedTop);
                    } else {

                        //update pending settles with the appropriate edge
                        this.pendingSettles.add(new EdgeSettle(releasedChild, 0));

                        //settle off-screen to the left if applicable
                        EdgeSwipeLayout.this.dragHelper.settleCapturedViewAt(EdgeSwipeLayout.this.settleOffScreen ? this.capturedLeft - releasedChild.getWidth() : this.capturedLeft, this.capturedTop);
                    }
                    break;

                case 1:
                    // The right edge uses the same rule. With capture at 0 and width 400, the
                    // off-screen target is 400.
                    if (!this.isEdgeThresholdMet(1, dx, width) && !this.isVelocityThresholdMet(1, absXVel, dx, width)) {

                        //don't allow an edge change; settle to start position
                        EdgeSwipeLayout.this.dragHelper.settleCapturedViewAt(this.capturedLeft, this.capturedTop);
                    } else {

                        //update pending settles with the appropriate edge
                        this.pendingSettles.add(new EdgeSettle(releasedChild, 1));

                        //settle off-screen to the right if applicable
                        EdgeSwipeLayout.this.dragHelper.settleCapturedViewAt(EdgeSwipeLayout.this.settleOffScreen ? this.capturedLeft + releasedChild.getWidth() : this.capturedLeft, this.capturedTop);
                    }
                    break;
                case 2:
                    // Top and bottom use the vertical distance, the vertical velocity and the
                    // height instead.
                    if (!this.isEdgeThresholdMet(2, dy, height) && !this.isVelocityThresholdMet(2, absYVel, dy, height)) {

                        //don't allow an edge change; settle to start position
                        EdgeSwipeLayout.this.dragHelper.settleCapturedViewAt(this.capturedLeft, this.capturedTop);
                    } else {

                        //update pending settles with the appropriate edge
                        this.pendingSettles.add(new EdgeSettle(releasedChild, 2));

                        //settle off-screen to the top if applicable
                        EdgeSwipeLayout.this.dragHelper.settleCapturedViewAt(this.capturedLeft, EdgeSwipeLayout.this.settleOffScreen ? this.capturedTop - releasedChild.getHeight() : this.capturedTop);
                    }
                    break;
                case 3:
                    if (!this.isEdgeThresholdMet(3, dy, height) && !this.isVelocityThresholdMet(3, absYVel, dy, height)) {

                        //don't allow an edge change; settle to start position
                        EdgeSwipeLayout.this.dragHelper.settleCapturedViewAt(this.capturedLeft, this.capturedTop);
                    } else {

                        //update pending settles with the appropriate edge
                        this.pendingSettles.add(new EdgeSettle(releasedChild, 3));

                        //settle off-screen to the bottom if applicable
                        EdgeSwipeLayout.this.dragHelper.settleCapturedViewAt(this.capturedLeft, EdgeSwipeLayout.this.settleOffScreen ? this.capturedTop + releasedChild.getHeight() : this.capturedTop);
                    }
                    break;
            }
            EdgeSwipeLayout.this.invalidate();
        }

        //return true if threshold is present and met
        private boolean isEdgeThresholdMet(int edge, float delta, float size) {
            // A null threshold counts as not met, so on its own it never completes a swipe.
            return (EdgeSwipeLayout.this.edgeThresholds[edge] != null) && EdgeSwipeLayout.this.edgeThresholds[edge].test(edge, delta, size);
        }

        //return true if threshold is present and met
        private boolean isVelocityThresholdMet(int edge, float velocity, float delta, float size) {
            return (EdgeSwipeLayout.this.edgeVelocityThresholds[edge] != null) && EdgeSwipeLayout.this.edgeVelocityThresholds[edge].test(velocity, delta, size);
        }

        /**
         * Holds the released child and its edge until the helper reports idle.
         */
        private final class EdgeSettle {

            private final View view;
            private final int edge;

            private EdgeSettle(View view, int edge) {
                this.view = view;
                this.edge = edge;
            }

            private View getView() {
                return this.view;
            }

            private int getEdge() {
                return this.edge;
            }
        }
    }

    public interface EdgeThreshold {
        /**
         * Determines whether the swipe action is a valid action for the given delta or size.
         * @param edge The edge that triggered this event. One of 0 (left), 1 (right), 2 (top) or
         * 3 (bottom).
         * @param delta The numerical distance the view moved in the set direction.
         * @param size The total size of the view.
         * @return If this threshold is met.
         */
        boolean test(int edge, float delta, float size);
    }

    /**
     * Met when the distance is at least minPercent of the size, as a fraction of 1. For example,
     * 0.5 on a 400 px view needs 200 px.
     */
    public static final class MinPercentThreshold implements EdgeThreshold {

        //Constructors

        public MinPercentThreshold(float minPercent) {
            this.minPercent = minPercent;
        }

        //Class Members

        private final float minPercent;

        //General Methods

        @Override
        public final boolean test(int edge, float delta, float size) {
            return (delta / size) >= this.minPercent;
        }

        @Override
        public final String toString() {
            return "minPercent=" + this.minPercent;
        }
    }

    /**
     * Met when the distance reaches minPx, whatever the view's size.
     */
    public static final class MinPixelsThreshold implements EdgeThreshold {

        //Constructors

        public MinPixelsThreshold(int minPx) {
            this.minPixels = minPx;
        }


        //Class Members

        private final int minPixels;

        //General Methods

        @Override
        public final boolean test(int edge, float delta, float size) {
            return delta >= this.minPixels;
        }

        @Override
        public final String toString() {
            return "minPx=" + this.minPixels;
        }
    }

    public static final class MinVelocityPercentThreshold implements DragThreshold {

        //Constructors

        /**
         * Used in edge swipe layout to calculate settle.
         *
         * @param minVelocity The minimum pixels per second velocity required to meet this threshold.
         * @param minPercent  The percent minimum required to meet this threshold.
         */
        public MinVelocityPercentThreshold(float minVelocity, float minPercent) {
            // The minimum velocity is stored as a magnitude, and callers pass absolute velocities.
            // For example, minVelocity 1000 with minPercent 0.25 on a 400 px view needs at least
            // 1000 px/s and 100 px.
            this.minVelocity = Math.abs(minVelocity);
            this.minPercent = minPercent;
        }

        //Class Members

        private final float minVelocity, minPercent;

        //General Methods

        @Override
        public final boolean test(float velocity, float delta, float size) {
            return (velocity >= this.minVelocity) && ((delta / size) >= this.minPercent);
        }

        @Override
        public final String toString() {
            return "minVel=" + this.minVelocity + ", minPercent=" + this.minPercent;
        }
    }

    public interface DragThreshold {
        /**
         * Determines whether the swipe action is a valid action given the velocity, delta and size.
         *
         * @param velocity The numerical pixels/second the view moved in the set direction.
         * @param delta    The delta of the drag action.
         * @param size     The total size of the view.
         * @return If this threshold is met.
         */
        boolean test(float velocity, float delta, float size);
    }

    public static interface DragListener {
        /**
         * Called when the child view state changes.
         *
         * @param host  Container view that called this listener.
         * @param child Child {@link View} that is being affected.
         * @param state One of {@link ViewDragHelper#STATE_IDLE}, {@link ViewDragHelper#STATE_DRAGGING} or {@link
         *              ViewDragHelper#STATE_SETTLING}.
         */
        void onDragStateChanged(EdgeSwipeLayout host, View child, int state);

        /**
         * Called when the user switches from dragging from one edge to another.
         *
         * @param host  Container view that called this listener.
         * @param child Child {@link View} that is being affected.
         * @param state The edge being dragged. One of 0 (left), 1 (right), 2 (top) or 3 (bottom).
         *              -1 implies no valid edge.
         */
        void onEdgeDirectionChanged(EdgeSwipeLayout host, View child, int state);

        /**
         * Called when then a child view has completed animating into position at an edge.
         *
         * @param host  Container view that called this listener.
         * @param child Child {@link View} that is being affected.
         * @param edge  The edge the child view has landed on.
         */
        void onEdgeSettled(EdgeSwipeLayout host, View child, int edge);

        /**
         * Called to test whether a view should be captured.
         *
         * @param child Child {@link View} that triggered the capture event.
         * @return {@code true} if the view should be dragged.
         */
        boolean shouldCaptureView(View child);
    }

    /**
     * Default listener: every child can be captured, and all notifications are ignored.
     */
    public static class DragListenerAdapter implements DragListener {

        @Override
        public boolean shouldCaptureView(View view) {
            return true;
        }

        @Override
        public void onEdgeSettled(EdgeSwipeLayout host, View child, int edge) {
        }

        @Override
        public void onEdgeDirectionChanged(EdgeSwipeLayout host, View child, int state) {
        }

        @Override
        public void onDragStateChanged(EdgeSwipeLayout host, View child, int state) {
        }
    }
}
