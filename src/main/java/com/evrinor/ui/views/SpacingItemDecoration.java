/*
 * Gives every RecyclerView item the same fixed pixel offsets on all four sides.
 */
package com.evrinor.ui.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    //Constructors

    public SpacingItemDecoration(int left, int top, int right, int bottom) {
        // The arguments arrive in left, top, right, bottom order and are stored by name.
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }


    //Class Members

    private final int left, right, top, bottom;

    //General Methods

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        //set the item offsets
        outRect.top = this.top;
        // Each item gets its own offsets, so with top and bottom both 8, neighbouring items in a
        // vertical list end up 16 pixels apart.
        outRect.bottom = this.bottom;
        outRect.left = this.left;
        outRect.right = this.right;
    }

}
