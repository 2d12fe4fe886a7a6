/*
 * Scroll container that filters the focus candidates it reports, keeping only descendants whose
 * focused rect lies wholly inside a window around the current scroll position. onAttachedToWindow
 * sizes that window from the display, and addFocusables shifts it by the scroll offset before
 * filtering. Attachment therefore has to come first for the window to be non-empty.
 */
package com.evrinor.videa.module.core.background;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.evrinor.ui.base.UiUtils;
import com.evrinor.ui.views.ListeningNestedScrollView;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * A {@link ListeningNestedScrollView} that only offers the focusables whose focused rect lies
 * within a display-sized area around the current scroll position.
 */
public final class FocusClipFrame extends ListeningNestedScrollView {
    
    /**
     * Evaluates to 3310, the smallest half-width and half-height the window can have.
     */
    private static final int minSlop = ((int)(Math.sqrt(Integer.MAX_VALUE) / 14.0d));

    private final Rect focusedRect = new Rect();
    private final Rect clipRect = new Rect();
    private final Rect visibleRect = new Rect();
    
    
    public FocusClipFrame(Context context) {
        super(context);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // On a 1920 by 1080 display both halves become 3310, so the window spans (-3310, -3310) to
        // (3310, 3310).
        int clipWidth = Math.max(minSlop, UiUtils.getDisplayWidth(getContext()));
        int clipHeight = Math.max(minSlop, UiUtils.getDisplayHeight(getContext()));
        this.clipRect.set(-clipWidth, -clipHeight, clipWidth, clipHeight);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        final ArrayList<View> nestedViews = new ArrayList<>();
        super.addFocusables(nestedViews, direction, focusableMode);

        final ListIterator<View> iterator = nestedViews.listIterator();

        this.visibleRect.set(this.clipRect);
        // With scrollY 500, the window runs from -2810 to 3810 vertically in this view's
        // coordinates.
        this.visibleRect.offset(getScrollX(), getScrollY());

        View next;
        while (iterator.hasNext()) {
            next = iterator.next();
            // Null entries and this view itself pass through without the bounds check.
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
