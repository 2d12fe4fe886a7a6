/*
 * Horizontal scroll container that filters the focus candidates it reports, keeping only
 * descendants whose focused rect lies entirely within a window around the scroll position.
 * onAttachedToWindow sizes the window from the display, and addFocusables moves it by the scroll
 * offset before filtering. Attachment must therefore happen first, or the window is empty.
 */
package com.evrinor.videa.module.core.background;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.evrinor.ui.base.UiUtils;
import com.evrinor.ui.views.ListeningHorizontalScrollView;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * A {@link ListeningHorizontalScrollView} that only offers the focusables whose focused rect lies
 * within a display-sized area around the current scroll position.
 */
public final class FocusClipLayout extends ListeningHorizontalScrollView {
    
    /**
     * Evaluates to 3310, the lower bound for each half of the window.
     */
    private static final int minSlop = ((int)(Math.sqrt(Integer.MAX_VALUE) / 14.0d));
    
    private final Rect focusedRect = new Rect();
    private final Rect clipRect = new Rect();
    private final Rect visibleRect = new Rect();
    
    public FocusClipLayout(Context context) {
        super(context);
        
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // A 1280 by 720 display gives 3310 for both halves, so the window spans (-3310, -3310) to
        // (3310, 3310).
        int clipWidth = Math.max(minSlop, UiUtils.getDisplayWidth(getContext()));
        int clipHeight = Math.max(minSlop, UiUtils.getDisplayHeight(getContext()));
        this.clipRect.set(-clipWidth, -clipHeight, clipWidth, clipHeight);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        ArrayList<View> nestedViews = new ArrayList<>();
        super.addFocusables(nestedViews, direction, focusableMode);
        
        ListIterator<View> iterator = nestedViews.listIterator();

        this.visibleRect.set(this.clipRect);
        // With scrollX 4000, the window covers x from 690 to 7310 in this view's coordinates.
        this.visibleRect.offset(getScrollX(), getScrollY());
        
        while (iterator.hasNext()) {
            View next = iterator.next();
            // Null entries and this view itself are kept without a bounds check.
            if (next != null && next != this) {
                next.getFocusedRect(this.focusedRect);
                offsetDescendantRectToMyCoords(next, this.focusedRect);
                if (!this.visibleRect.contains(this.focusedRect))
                    iterator.remove();
            }
        }
        
        views.addAll(nestedViews);
    }
}
