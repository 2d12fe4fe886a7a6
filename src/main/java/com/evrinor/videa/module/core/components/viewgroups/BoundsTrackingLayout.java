/*
 * Caches the view's drawing rect and hands it to subclasses through onBoundsChanged. Size changes,
 * measures and layout-param changes each post one shared Runnable, so the rect is read once the
 * current pass has finished; subclasses read the same cached Rect through getBoundsRect.
 */
package com.evrinor.videa.module.core.components.viewgroups;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;

/**
 * Basic BoundsTrackingLayout only performs drawable bounds tracking.
 */
@SuppressWarnings("WeakerAccess")
public class BoundsTrackingLayout extends DefaultDrawFrameLayout {
    /**
     * Refreshes the cached rect, notifies subclasses with it, then invalidates so drawables
     * resized in onBoundsChanged get repainted.
     */
    private final Runnable boundsUpdater = new Runnable() {
        @Override
        public void run() {
            getDrawableBounds();
            onBoundsChanged(boundsRect);
            invalidate();
        }
    };

    private OnSizeChangedListener sizeListener;

    /**
     * Used for tracking and caching view bounds so that we are not creating new beans all
     * of the time.
     */
    private final Rect boundsRect = new Rect();

    protected BoundsTrackingLayout(Context context) {
        super(context);
    }

    /**
     * Receives the shared cached Rect, which is overwritten on each update, so a reference kept by
     * a subclass changes with it.
     */
    protected void onBoundsChanged(Rect boundsRect) {

    }

    protected final Rect getBoundsRect() {
        return boundsRect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        post(boundsUpdater);

        if (sizeListener != null) {
            // Called synchronously, before the posted bounds update runs, so getBoundsRect may
            // still hold the old size here.
            sizeListener.onSizeChanged2(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        post(boundsUpdater);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        post(boundsUpdater);
    }

    private void getDrawableBounds() {
        getDrawingRect(boundsRect);
    }

    public final void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.sizeListener = listener;
    }

    //=========================================================================
    // Listener
    //=========================================================================

    public interface OnSizeChangedListener {
        void onSizeChanged2(int w, int h, int oldw, int oldh);
    }
}
