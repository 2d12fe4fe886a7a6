package com.evrinor.ui.views.pager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.evrinor.support.Logger;

/**
 * <p>A {@link com.evrinor.ui.views.pager.ViewPagerBase} instance that can enable infinite paging behavior for the user for any given implementation
 * of {@link android.support.v4.view.PagerAdapter} that wraps items beyond the first and last positions around for the user to
 * be able to page to them again. Should be used in conjunction with {@link com.evrinor.ui.views.pager.InfiniteViewPager.InfiniteAdapter}.</p>
 * 
 * <p>NOTE: This view pager will resort to an offscreen limit of <code>list_size / 2 - 1</code> should it exceed that number</p>
 *
 */
public class InfiniteViewPager extends ViewPagerBase {

    private static final String TAG = Logger.getTag(InfiniteViewPager.class);

    /** A reference to the most recently bound {@link android.support.v4.view.ViewPager.PageTransformer}, if any */
    private ViewPager.PageTransformer pageTransformer = null;

    /**
     * Basic constructor for enabling paging ui and custom offscreen page limit
     * 
     * @param context The context to use for this object
     */
    public InfiniteViewPager(final Context context) {
        super(context);
    }

    /**
     * Sets the provided {@link PagerAdapter} to this view pager.
     * 
     * @param adapter The adapter to set
     */
    @Override
    public void setAdapter(final PagerAdapter adapter) {
        // The adapter must be set before setCurrentItem(0) so the infinite branch can see it. From
        // raw index 0, that call jumps to the middle offset so the user can also page backwards.
        super.setAdapter(adapter);
        this.setCurrentItem(0);
        this.adjustOffscreenLimit();
    }

    /**
     * This is a bit of a trick - we need to keep hold of the {@link android.support.v4.view.ViewPager.PageTransformer} that the super
     * class gets for internal use so that we can potentially call it ourselves.
     * 
     * @param reverseDrawingOrder A flag to indicate if the drawing order should be reversed from defaults; this is a pass-through value
     * @param transformer A reference to the {@link android.support.v4.view.ViewPager.PageTransformer} that should be applied to underlying content views. Pass null as a transformer
     *            to clear a previously applied {@link android.support.v4.view.ViewPager.PageTransformer}.
     */
    @Override
    public void setPageTransformer(final boolean reverseDrawingOrder, final ViewPager.PageTransformer transformer) {
        // Kept so that addView can reapply the transformer later.
        super.setPageTransformer(reverseDrawingOrder, transformer);
        this.pageTransformer = transformer;
    }

    /**
     * @return a reference to the most recently bound {@link android.support.v4.view.ViewPager.PageTransformer}, if any
     */
    public final ViewPager.PageTransformer getPageTransformer() {
        return this.pageTransformer;
    }

    /**
     * Overridden to ensure that transformation being applied to the contained {@link android.view.View}s despite adding them at a point later than
     * when the transformation is applied.
     * 
     * @param child The view to add to the implementing <code>ViewGroup</code>
     * @param index The 0-based index to add the view to
     * @param params Any params to use for internal layout info
     */
    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        // A page added after scrolling has settled would otherwise keep untransformed properties.
        // The reapply is posted so it runs after this add has completed.
        super.addView(child, index, params);
        if (this.pageTransformer != null) {
            this.post(new Runnable() {
                @Override
                public void run() {
                    InfiniteViewPager.this.onPageScrolled(InfiniteViewPager.super.getCurrentItem(), 0.0f, 0);
                }
            });
        }
    }

    /**
     * Sets the offscreen page limit for this view pager to the given amount (probably). Note, however, that to
     * provide infinite scrolling to the {@link android.support.v4.view.ViewPager} it will resort to an offscreen limit of <code>list_size / 2 - 1</code>
     * should it exceed that number
     * 
     * @param limit The amount to set the offscreen page limit to
     */
    @Override
    public void setOffscreenPageLimit(final int limit) {
        // The base call stores the requested limit first; adjustOffscreenLimit then lowers it if
        // needed.
        super.setOffscreenPageLimit(limit);
        this.adjustOffscreenLimit();
    }

    /**
     * For an infinite adapter the limit is capped at realCount / 2 - 1. That keeps the at most 2 *
     * limit + 1 live pages on distinct real items. Example: 10 items with a limit of 6 is lowered
     * to 4. An empty adapter is left as is; 1 to 3 items gives a cap of 0 or less and throws. super is called directly to
     * avoid re-entering the override.
     */
    private void adjustOffscreenLimit() {
        final PagerAdapter adapter = this.getAdapter();

        if (adapter instanceof InfiniteAdapter) {
            final int currentLimit = this.getOffscreenPageLimit();

            final int itemCount = ((InfiniteAdapter) adapter).getRealCount();
            if (itemCount > 0 && (itemCount / 2) - 1 < currentLimit) {
                final int actualLimit = (itemCount / 2) - 1;
                if (actualLimit > 0) {
                    Logger.error(
                            TAG,
                            "Size of adapter (" + itemCount + ") is too small for requested offscreen page limit (" +
                                    currentLimit
                                    + "); forcing smaller limit (" + actualLimit + ")");
                    super.setOffscreenPageLimit(actualLimit);
                } else {
                    throw new IllegalStateException("An " + TAG + " with an " + Logger.getTag(InfiniteAdapter.class) +
                                                    " must have at least 4 items in order to work correctly");
                }
            }
        }
    }

    /**
     * Overloaded to simply indicate a non-smooth scrolling transition for the underlying view pager
     * 
     * @param item The item to snap to. This should be a value bound between 0 and {@link PagerAdapter#getCount()} - 1
     */
    @Override
    public void setCurrentItem(final int item) {
        // Always snaps, with no scroll animation.
        this.setCurrentItem(item, false);
    }

    /**
     * Overloaded to ensure we're getting the real position where needed versus what was set
     * 
     * @param item The item to scroll to. This should be a value bound between 0 and {@link PagerAdapter#getCount()} - 1
     * @param smoothScroll True to indicate that the view pager should snap towards the given item, false to immediately set the current item
     */
    @Override
    public void setCurrentItem(final int item, final boolean smoothScroll) {
        final PagerAdapter adapter = this.getAdapter();

        if (adapter != null) {
            // An empty adapter is passed straight through, which also avoids taking a modulo by a
            // zero real count below.
            if (adapter.getCount() == 0) {
                super.setCurrentItem(item, smoothScroll);
            } else {
                if (adapter instanceof InfiniteAdapter) {
                    // First grab our current item
                    final int previousItem = super.getCurrentItem();

                    // Raw index 0 leaves no room to page backwards, so this jumps to a large
                    // multiple of the real count instead.
                    if (item == 0 && previousItem == 0) {
                        int safeMid = this.getOffsetAmount();
                        super.setCurrentItem(safeMid, smoothScroll);

                        return;
                    }

                    // Infinite
                    final int rSum = ((InfiniteAdapter) adapter).getRealCount();
                    // item is reduced modulo the real count; the +1 on both sides cancels out in
                    // the difference.
                    final int a = item % rSum + 1;
                    final int b = previousItem % rSum + 1;

                    // The distance to step back from the current raw index to reach the target
                    // item.
                    int candidate = b - a;

                    // Takes the shorter way round the cycle. With 5 items, moving from raw 5004
                    // (real 4) to item 0 gives a candidate of 4, which exceeds 2. It becomes -1,
                    // so the pager moves to 5005, one page forward instead of four back.
                    if (Math.abs(candidate) > (((InfiniteAdapter) adapter).getRealCount() / 2)) {
                        candidate =
                                (Integer.signum(candidate) * -1) *
                                        (((InfiniteAdapter) adapter).getRealCount() - Math.abs(candidate));
                    }

                    super.setCurrentItem(previousItem - candidate, smoothScroll);
                } else {
                    // Non-infinite
                    super.setCurrentItem(item, smoothScroll);
                }
            }
        }
    }

    /**
     * Overloaded to ensure we're getting the real position where needed versus what the internal view pager has stored
     * 
     * @return Overloaded to provide remapped position based on the internal adapter - returns -2 if no adapter is registered
     */
    @Override
    public int getCurrentItem() {
        final PagerAdapter adapter = this.getAdapter();

        if (adapter == null) {
            // -2 signals that no adapter is set, distinct from any real position and from -1.
            return -2;
        }

        if (adapter.getCount() == 0) {
            return super.getCurrentItem();
        }

        final int current = super.getCurrentItem();

        // Callers see the real position, never the raw index into the repeated range.
        return (adapter instanceof InfiniteAdapter) ? (current % ((InfiniteAdapter) adapter).getRealCount()) : super
                .getCurrentItem();
    }

    private int getOffsetAmount() {
        final PagerAdapter adapter = this.getAdapter();

        if (adapter == null || adapter.getCount() == 0) {
            return 0;
        }

        if (adapter instanceof InfiniteAdapter) {
            // A multiple of the real count, so the raw index maps to real item 0: 5 items gives
            // 5000. This leaves about a thousand cycles of room in each direction.
            return ((InfiniteAdapter) adapter).getRealCount() * 1000;
        }

        return 0;
    }

    /**
     * Presents the delegate as a near-endless sequence by repeating its items. Raw positions are
     * mapped back modulo the real count.
     */
    public static class InfiniteAdapter extends PagerAdapter {

        /** The backing adapter that provides the adapter functionality being wrapped within */
        private final PagerAdapter delegate;

        /**
         * Basic constructor for enabling the wrapping of an underlying {@link android.support.v4.view.PagerAdapter}
         * 
         * @param delegate The adapter to be wrapped
         */
        public InfiniteAdapter(final PagerAdapter delegate) {
            this.delegate = delegate;
        }

        @Override
        public int getCount() {
            // Zero when the delegate is empty, so the pager creates no pages at all.
            return this.getRealCount() == 0 ? 0 : Integer.MAX_VALUE;
        }

        /**
         * @return the real/actual backing size of the underlying {@link android.support.v4.view.PagerAdapter}
         */
        public int getRealCount() {
            return this.delegate.getCount();
        }

        /**
         * @return the backing {@link android.support.v4.view.PagerAdapter} that this adapter is wrapping
         */
        public final PagerAdapter getDelegate() {
            return this.delegate;
        }

        /**
         * Performs want {@link android.support.v4.view.PagerAdapter#instantiateItem(ViewGroup, int)}, with
         * position's value wrapped to be bound between 0 and the adapter's real size
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // With 5 real items, raw position 5003 instantiates delegate position 3.
            return this.delegate.instantiateItem(container, position % this.getRealCount());
        }

        /**
         * Performs want {@link android.support.v4.view.PagerAdapter#destroyItem(ViewGroup, int, Object)}, with
         * position's value wrapped to be bound between 0 and the adapter's real size
         */
        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            this.delegate.destroyItem(container, position % this.getRealCount(), object);
        }

        @Override
        public void finishUpdate(final ViewGroup container) {
            this.delegate.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return this.delegate.isViewFromObject(view, object);
        }

        @Override
        public void restoreState(final Parcelable state, final ClassLoader loader) {
            this.delegate.restoreState(state, loader);
        }

        @Override
        public Parcelable saveState() {
            return this.delegate.saveState();
        }

        @Override
        public void startUpdate(final ViewGroup container) {
            this.delegate.startUpdate(container);
        }

        /**
         * Performs want {@link android.support.v4.view.PagerAdapter#getPageTitle(int)}, with
         * position's value wrapped to be bound between 0 and the adapter's real size
         */
        @Override
        public CharSequence getPageTitle(final int position) {
            final int realPosition = position % this.getRealCount();

            return this.delegate.getPageTitle(realPosition);
        }

        @Override
        public float getPageWidth(final int position) {
            return this.delegate.getPageWidth(position % this.getRealCount());
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            this.delegate.setPrimaryItem(container, position % this.getRealCount(), object);
        }

        @Override
        public void unregisterDataSetObserver(final DataSetObserver observer) {
            this.delegate.unregisterDataSetObserver(observer);
        }

        @Override
        public void registerDataSetObserver(final DataSetObserver observer) {
            // Observers attach to the delegate, so changes it reports reach the pager directly.
            this.delegate.registerDataSetObserver(observer);
        }

        @Override
        public void notifyDataSetChanged() {
            this.delegate.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(final Object object) {
            return this.delegate.getItemPosition(object);
        }
    }
}
