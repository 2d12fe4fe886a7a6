/*
 * A ViewPager that adds nothing of its own: both constructors hand their arguments straight to
 * ViewPager, so it behaves exactly like one.
 */
package com.evrinor.ui.views.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The base of the library's view pagers.
 */
public class ViewPagerBase extends ViewPager {
    public ViewPagerBase(final Context context) {
        super(context);
    }

    public ViewPagerBase(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
