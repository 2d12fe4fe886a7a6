/*
 * Builds a horizontally paging carousel whose pages are child components, with an optional dot
 * indicator and optional timed auto-scrolling. Rendering creates a hidden pager inside a root
 * layout chosen from the pagination settings. Later, populateLayout attaches a CarouselAdapter
 * over the member components, wrapping it for endless paging when there are more than three
 * members. The pager, indicator and AutoScroller are shared state: render and populate set them,
 * and clearLayout and onDestroy tear them down. Touch, activity and state changes all pass through
 * updateAutoScroll, which starts or stops the AutoScroller; its timer posts each page change back
 * to the main thread.
 */
package com.evrinor.videa.module.core.components.containers;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.percent.PercentFrameLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evrinor.support.async.LooperThread;
import com.evrinor.async.UiThread;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.ui.views.pager.DotIndicator;
import com.evrinor.ui.views.pager.InfiniteViewPager;
import com.evrinor.ui.views.pager.transform.BaseTransformer;
import com.evrinor.ui.views.pager.transform.CompositePageTransformer;
import com.evrinor.ui.views.pager.transform.FadeTransformer;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A specialized component container that uses a {@link com.evrinor.videa.module.core.components.BaseComponent} as the content for each page of a
 * {@link android.support.v4.view.ViewPager ViewPager}. Note that this component does not support dynamic styles directly.
 */
public final class CarouselContainer extends ItemContainer {
    /*========================================================================================
     * Class Definition
     *========================================================================================*/
    /* Private Data Members */
    private final long scrollDelayMs = 1000L;
    /**
     * Set only when pagination is visible and otherwise stays null, so code that uses it checks
     * for null first.
     */
    private DotIndicator indicator;
    private InfiniteViewPager pager;
    /**
     * Exists only after populateLayout finds more than one member and a positive
     * autoScrollDuration; destroyAdapter releases and nulls it.
     */
    private AutoScroller autoScroller;
    /**
     * True while a finger is on the pager, meaning the last event was neither up nor cancel; while
     * true, updateAutoScroll keeps auto-scrolling stopped.
     */
    private boolean touching = false;

    /*========================================================================================
     * Protected API
     *========================================================================================*/
    /*----------------------------------------------------------------------------------------
     * Inherited from ItemContainer and BaseComponent
     *----------------------------------------------------------------------------------------*/
    /* CONSTRUCTION */
    /**
     * Creates a new carousel container.
     *
     * @param configuration The JSON configuration that created this component.
     * @param parent        This component's parent, if available.
     *
     * @throws InvalidConfigurationException if required fields are missing in the JSON configuration, or other configuration errors occur.
     */
    public CarouselContainer(final JsonObject configuration, final BaseComponent parent) throws InvalidConfigurationException {
        super(configuration, parent);

        // The warning is only logged; construction still succeeds.
        if (this.hasDynamicStyles()) {
            Logger.warn(this.tag, "CarouselContainer does not support dynamic styles directly.");
        }
    }

    /* STYLE CREATION */
    /**
     * {@inheritDoc}
     * <br><br>
     * This subclass will always produce an {@link CarouselConfig} instance.
     */
    @Override
    protected ComponentStyle createStyle(final JsonObject configuration) throws InvalidConfigurationException {
        // getDefaultStyle is cast to CarouselConfig throughout this class, which relies on the
        // style coming from here.
        return new CarouselConfig(configuration);
    }

    /* RENDER */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected final void onRenderLayout(@NonNull final Context context, @NonNull final ContentStateLayout layout, @NonNull final Bindable parentBindable) {
        // Every setting has a default for when there is no config or no pagination block:
        // indicator visible, white dots, centred, drawn inside the pager.
        final CarouselConfig config = (CarouselConfig) this.getDefaultStyle();
        final Pagination pagination = ((config == null) ? null : config.getPagination());

        final boolean visible = ((pagination == null) || pagination.isVisible());
        final int selectedColor = ((pagination == null) ? Color.WHITE : pagination.getSelectedColor());
        final int unselectedColor = ((pagination == null) ? Color.WHITE : pagination.getUnselectedColor());
        final int gravity = ((pagination == null) ? Gravity.CENTER : pagination.getGravity());
        final Pagination.PaginationLocation location = ((pagination == null) ? Pagination.PaginationLocation.INSIDE : pagination.getLocation());

        // The pager stays invisible until populateLayout fades it in once members exist.
        final InfiniteViewPager pager = new InfiniteViewPager(context);
        pager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        pager.setVisibility(View.INVISIBLE);

        final ViewGroup root;
        if (visible) {
            // OUTSIDE stacks the pager and indicator in a vertical LinearLayout, so the dots sit
            // below the pages; INSIDE uses a FrameLayout, so the dots overlay the pages.
            final boolean outside = location.equals(Pagination.PaginationLocation.OUTSIDE);
            if (outside) {
                LinearLayout paginationLayout = new LinearLayout(context);
                paginationLayout.setOrientation(LinearLayout.VERTICAL);
                root = paginationLayout;
            } else {
                final FrameLayout paginationLayout = new FrameLayout(context);
                root = paginationLayout;
            }

            final DotIndicator indicator = new DotIndicator(context);
            indicator.setDotSizes(Utils.dpToPx(context, 9), Utils.dpToPx(context, 5), Utils.dpToPx(context, 1) / 2);
            indicator.setAnimationTimeMs(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
            indicator.setColors(selectedColor, unselectedColor);

            // The layout params must match the root's type: LinearLayout params with the
            // configured gravity, or FrameLayout params pinned to the bottom edge and combined
            // with that gravity.
            if (outside) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = gravity;
                indicator.setLayoutParams(params);
            } else {
                indicator.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | gravity
                ));
            }

            // Without a pagination block the indicator gets a 4dp margin on every side; the cast
            // works because both param types extend MarginLayoutParams.
            if (pagination != null) {
                pagination.applyPadding(indicator);
                pagination.applyMargin(indicator);
            } else {
                final int margin = Utils.dpToPx(context, 4);
                ((ViewGroup.MarginLayoutParams)indicator.getLayoutParams()).setMargins(margin, margin, margin, margin);
            }

            this.indicator = indicator;
        } else {
            // With the indicator hidden, a plain FrameLayout holds just the pager.
            final FrameLayout wrapper = new FrameLayout(context);
            root = wrapper;
        }

        this.pager = pager;
        // The pager is added before the indicator, so in a FrameLayout the dots draw over the
        // pages and in the vertical LinearLayout they come below them.
        root.addView(pager);

        // Returning false leaves the event for the pager to handle; the listener only records
        // whether a touch is in progress and re-evaluates auto-scrolling, so scrolling pauses
        // while the user drags.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public final boolean onTouch(final View v, final MotionEvent event) {
                CarouselContainer.this.touching = ((event.getAction() != MotionEvent.ACTION_CANCEL) && (event.getAction() != MotionEvent.ACTION_UP));
                CarouselContainer.this.updateAutoScroll();
                return false;
            }
        });

        if (visible) {
            root.addView(this.indicator);
        }

        // Determine if we need to be scaling child views or not
        if ((config != null) && (config.getItemScale() < 1)) {
            // With itemScale below 1 several pages show at once, and the transformer gets one less
            // than the visible count; for example, itemScale 0.4 gives ceil(2.5) = 3, so it passes
            // 2.
            pager.setPageTransformer(false, new FadeTransformer(BaseTransformer.Curve.LINEAR, 0.5f, this.getVisibleCount() - 1));
            // The root is narrowed to itemScale of the wrapper's width and centred, leaving side
            // areas where neighbouring pages show.
            final PercentFrameLayout wrapper = new PercentFrameLayout(context);
            final PercentFrameLayout.LayoutParams params = new PercentFrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            params.getPercentLayoutInfo().widthPercent = config.getItemScale();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            wrapper.addView(root, params);

            // Touches on the wrapper, including the side areas outside the narrowed pager, are
            // forwarded to the pager. From a down until the next up, events go to the pager, the
            // parent is asked not to intercept them, and the listener consumes them so the side
            // areas do not trigger clicks.
            wrapper.setOnTouchListener(new View.OnTouchListener() {
                private boolean handling = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            handling = true;
                            pager.dispatchTouchEvent(event);
                            break;

                        case MotionEvent.ACTION_UP:
                            handling = false;
                            pager.dispatchTouchEvent(event);
                            break;

                        default:
                            if (handling) {
                                pager.dispatchTouchEvent(event);
                            }
                            break;
                    }

                    //prevent scrolling
                    wrapper.requestDisallowInterceptTouchEvent(handling);

                    //prevent clicking
                    return handling;
                }
            });

            // Clipping is turned off on all three levels so that pages drawn outside the narrowed
            // root stay visible.
            this.pager.setClipChildren(false);
            wrapper.setClipChildren(false);
            root.setClipChildren(false);

            layout.setContentView(wrapper);
        } else {
            layout.setContentView(root);
        }
    }

    /**
     * Number of pages visible at once, computed as ceil(1 / itemScale): 1.0 gives 1, 0.5 gives 2
     * and 0.3 gives ceil(3.33) = 4; it is 1 when there is no config.
     */
    private int getVisibleCount() {
        final CarouselConfig config = (CarouselConfig) this.getDefaultStyle();
        return ((config == null) ? 1 : (int)Math.ceil(1.0f / config.getItemScale()));
    }

    /* DESTROY */
    @Override
    public final void onDestroy(final Context context) {
        // destroyAdapter runs before the fields are nulled because it needs the pager to reach the
        // adapter and the auto-scroller.
        super.onDestroy(context);

        this.destroyAdapter(context);
        this.indicator = null;
        this.pager = null;
    }

    /**
     * Unwraps an InfiniteAdapter to reach the CarouselAdapter, destroys the component views it
     * holds, releases the auto-scroller and detaches the adapter. With no pager it does nothing,
     * and any auto-scroller is then left as it is.
     */
    private void destroyAdapter(final Context c) {
        if (this.pager != null) {
            final PagerAdapter adapter;
            final PagerAdapter temp = this.pager.getAdapter();
            if (temp instanceof InfiniteViewPager.InfiniteAdapter) {
                adapter = ((InfiniteViewPager.InfiniteAdapter)temp).getDelegate();
            } else {
                adapter = temp;
            }

            if (adapter instanceof CarouselAdapter) {
                ((CarouselAdapter)adapter).destroyViews(c);
            } else {
                Logger.error(this.tag, "Could not destroy adapter attached to this carousel");
            }

            if (this.autoScroller != null) {
                this.autoScroller.release();
                this.autoScroller = null;
            }

            this.pager.setAdapter(null);
        }
    }

    /* STATE */
    @Override
    public final void setActive(final boolean active) {
        // Each of these state hooks lets the base class update first and then re-evaluates whether
        // auto-scrolling should run.
        super.setActive(active);
        this.updateAutoScroll();
    }

    @Override
    protected final void onStateChanged(final boolean populated) {
        super.onStateChanged(populated);
        this.updateAutoScroll();
    }

    @Override
    protected final void onChildStateChanged(BaseComponent child, boolean populated) {
        super.onChildStateChanged(child, populated);
        this.updateAutoScroll();
    }

    /**
     * Auto-scrolling stops while a touch is in progress, while this container is focusable or
     * holds a focused descendant, or while getState() returns 2. Otherwise it restarts, which also
     * resets its timer. Nothing happens until an AutoScroller exists.
     */
    private void updateAutoScroll() {
        if (this.autoScroller != null) {
            if (this.touching || this.isFocusable() || this.hasFocusedDescendant() || (this.getState() == 2)) {
                this.autoScroller.stop();
            } else {
                this.autoScroller.start();
            }
        }
    }

    /* DATA */
    @Override
    protected final List<BaseComponent> nextInstanceId() {
        // Returns the component of each member held by the pager's adapter, in page order. Returns
        // null when there is no pager or when its adapter is not a CarouselAdapter.
        final List<Pair<BaseComponent, Bindable>> items = this.getItemPairs();
        final List<BaseComponent> instanceIds;
        if (items != null) {
            instanceIds = new ArrayList<>(items.size());
            for (Pair<BaseComponent, Bindable> pair : items) {
                instanceIds.add(pair.first);
            }
        } else {
            instanceIds = null;
        }
        return instanceIds;
    }

    /**
     * Reads the member list straight from the adapter, unwrapping an InfiniteAdapter first; the
     * list returned is the same one the adapter was built with.
     */
    private List<Pair<BaseComponent, Bindable>> getItemPairs() {
        List<Pair<BaseComponent, Bindable>> members = null;
        if (this.pager != null) {
            final PagerAdapter adapter;
            final PagerAdapter temp = this.pager.getAdapter();
            if (temp instanceof InfiniteViewPager.InfiniteAdapter) {
                adapter = ((InfiniteViewPager.InfiniteAdapter)temp).getDelegate();
            } else {
                adapter = temp;
            }

            if (adapter instanceof CarouselAdapter) {
                members = ((CarouselAdapter)adapter).getItems();
            } else {
                Logger.error(this.tag, "Could not determine type of adapter attached to this carousel");
            }
        }

        return members;
    }

    @Override
    protected final void populateLayout(@NonNull final ContentStateLayout layout, @NonNull final Bindable parentBindable, @NonNull final List<Pair<BaseComponent, Bindable>> members) {
        // Rendering must have run first; without a pager the members are ignored.
        if (this.pager != null) {
            int size = members.size();

            // The page transformer, whether alone or inside a composite, is given the member count
            // as its limit.
            final ViewPager.PageTransformer transformer = this.pager.getPageTransformer();
            if (transformer instanceof BaseTransformer) {
                ((BaseTransformer)transformer).setLimit(size);
            } else if (transformer instanceof CompositePageTransformer) {
                for (final BaseTransformer t : ((CompositePageTransformer)transformer).getTransformers()) {
                    t.setLimit(size);
                }
            }

            final CarouselAdapter carouselAdapter = new CarouselAdapter(members);
            final PagerAdapter adapter;
            // Endless paging is used only above three members: four members get an
            // InfiniteAdapter, while three or fewer use the plain adapter.
            if (size > 3) {
                adapter = new InfiniteViewPager.InfiniteAdapter(carouselAdapter);
            } else {
                adapter = carouselAdapter;
            }

            this.pager.setAdapter(adapter);
            // Keeps as many pages on each side as are visible at once, so partly shown neighbours
            // are already laid out.
            this.pager.setOffscreenPageLimit(this.getVisibleCount());
            if (this.indicator != null) {
                this.indicator.setViewPager(this.pager);
            }

            final CarouselConfig config = (CarouselConfig) this.getDefaultStyle();
            // Auto-scroll needs at least two members and a positive autoScrollDuration, which is
            // used as milliseconds with the 1000 ms floor: 500 becomes 1000, and 3000 stays 3000.
            if ((config != null) && (size > 1)) {
                final long duration = config.getAutoScrollDuration();
                if (duration > 0) {
                    this.autoScroller = new AutoScroller(Math.max(scrollDelayMs, duration));
                    this.autoScroller.start();
                }
            }

            this.fadeIn(this.pager);
        }
    }

    @Override
    protected final void clearLayout(@NonNull final ContentStateLayout layout) {
        // Clearing tears down the adapter and the auto-scroller but keeps the pager for the next
        // populateLayout.
        this.destroyAdapter(layout.getContext());
    }

    /* PAGER */
    private void scrollToNextPage() {
        // Advances one page and wraps to the first page after the last. The count is the real
        // member count when an InfiniteAdapter is attached. With 4 members, item 2 goes to 3 and
        // item 3 goes to 0.
        if ((this.pager != null) && (this.pager.getAdapter() != null)) {
            final int count;
            if (this.pager.getAdapter() instanceof InfiniteViewPager.InfiniteAdapter) {
                count = ((InfiniteViewPager.InfiniteAdapter)this.pager.getAdapter()).getRealCount();
            } else {
                count = this.pager.getAdapter().getCount();
            }

            final int currentItem = this.pager.getCurrentItem();
            // A current item of -2 or lower is logged, and the pager stays where it is.
            if (currentItem <= -2) {
                Logger.error(this.tag, "Could not move to next page; no current position defined");
            } else {
                final int nextItem = ((currentItem + 1) >= count) ? 0 : currentItem + 1;
                this.pager.setCurrentItem(nextItem, true);
            }
        }
    }

    /**
     * Timer that repeatedly posts scrollToNextPage to the main thread. Each run reschedules itself
     * while scrolling is set, so start and stop control the loop. release also ends the
     * LooperThread, and destroyAdapter drops the reference afterwards.
     */
    private final class AutoScroller implements Runnable {
        /**
         * Checked after each run to decide whether to reschedule; stop clears it, so a run already
         * in progress does not schedule another.
         */
        private final AtomicBoolean scrolling = new AtomicBoolean(false);
        private final LooperThread handler = new LooperThread();
        private final long delayMs;

        public AutoScroller(final long delayMs) {
            this.delayMs = delayMs;
        }

        @Override
        public final void run() {
            UiThread.postToMain(new Runnable() {
                @Override
                public void run() {
                    CarouselContainer.this.scrollToNextPage();
                }
            });

            // Checked after posting, so a stop issued in the meantime ends the loop instead of
            // scheduling another run.
            if (this.scrolling.get()) {
                this.schedule();
            }
        }

        public final void start() {
            // Stopping first cancels any pending run, so repeated start calls leave exactly one
            // run scheduled, with a fresh delay.
            this.stop();
            this.scrolling.set(true);
            this.schedule();
        }

        private void schedule() {
            this.handler.postDelayed(this, this.delayMs);
        }

        public final void stop() {
            this.scrolling.set(false);
            this.handler.cancel(this);
        }

        public final void release() {
            // Stops first so no further run is scheduled, then quits the looper thread.
            this.stop();
            this.handler.quitSafely();
        }
    }

    /*----------------------------------------------------------------------------------------
     * APIs provided by this class
     *----------------------------------------------------------------------------------------*/
    protected static final class Pagination extends ComponentStyle {
        private final boolean visible;
        private final int selectedColor;
        private final int unselectedColor;
        private final PaginationAlignment alignment;
        private final PaginationLocation location;

        /**
         * Reads the pagination block. A missing or unknown alignment falls back to CENTER and a
         * missing or unknown location to INSIDE, and visibility defaults to true. Each colour is
         * read from the value field of its own nested object, defaulting to white.
         */
        protected Pagination(@NonNull final JsonObject configuration) throws InvalidConfigurationException {
            super(configuration);

            this.alignment = PaginationAlignment.parse(JsonUtils.getString(configuration, "alignment"));
            this.location = PaginationLocation.parse(JsonUtils.getString(configuration, "location"));
            this.visible = JsonUtils.getBooleanOrDefault(configuration, "visible", true);
            this.selectedColor = JsonUtils.getColorOrDefault(JsonUtils.getObject(configuration, "selectedColor"), "value", Color.WHITE);
            this.unselectedColor = JsonUtils.getColorOrDefault(JsonUtils.getObject(configuration, "unselectedColor"), "value", Color.WHITE);
        }

        public final int getGravity() {
            return this.alignment.getGravity();
        }

        public final PaginationLocation getLocation() {
            return this.location;
        }

        public final boolean isVisible() {
            return this.visible;
        }

        public final int getSelectedColor() {
            return this.selectedColor;
        }

        public final int getUnselectedColor() {
            return this.unselectedColor;
        }

        protected enum PaginationLocation {
            INSIDE("inside"),
            OUTSIDE("outside");

            private final String label;

            PaginationLocation(final String label) {
                this.label = label;
            }

            /**
             * Matches case-insensitively; a null or unrecognised label returns INSIDE, since
             * equalsIgnoreCase(null) is false.
             */
            public static PaginationLocation parse(final String label) {
                for (final PaginationLocation l : values()) {
                    if (l.label.equalsIgnoreCase(label)) {
                        return l;
                    }
                }

                return INSIDE;
            }
        }

        protected enum PaginationAlignment {
            /**
             * Left and right map to START and END, so the dots follow the layout direction.
             */
            LEFT("left", Gravity.START),
            CENTER("center", Gravity.CENTER),
            RIGHT("right", Gravity.END);

            private final String label;
            private final int gravity;

            PaginationAlignment(final String label, final int gravity) {
                this.label = label;
                this.gravity = gravity;
            }

            public final int getGravity() {
                return this.gravity;
            }

            /**
             * Uses the same case-insensitive lookup and falls back to CENTER.
             */
            public static PaginationAlignment parse(final String label) {
                for (final PaginationAlignment a : values()) {
                    if (a.label.equalsIgnoreCase(label)) {
                        return a;
                    }
                }

                return CENTER;
            }
        }
    }

    public static final class CarouselConfig extends ItemContainer.ContainerStyle {
        private final float itemScale;
        private final Pagination pagination;
        private final int autoScrollDuration;

        /**
         * itemScale defaults to 1 and must lie in (0, 1], so 0 or 1.5 throws while 0.75 is kept. A
         * missing pagination object leaves pagination null, which onRenderLayout treats as all
         * defaults. autoScrollDuration defaults to 0, which turns auto-scrolling off.
         */
        protected CarouselConfig(@NonNull final JsonObject configuration) throws InvalidConfigurationException {
            super(configuration);

            final float scale = JsonUtils.getFloatOrDefault(configuration, "itemScale", 1.0f);
            if ((scale <= 0) || (scale > 1.0f)) {
                throw new InvalidConfigurationException("itemScale must be greater than 0 and less than or equal to 1");
            }
            this.itemScale = scale;

            final JsonObject paginationJson = JsonUtils.getObject(configuration, "pagination");
            if (paginationJson != null) {
                this.pagination = new Pagination(paginationJson);
            } else {
                this.pagination = null;
            }

            this.autoScrollDuration = JsonUtils.getIntOrDefault(configuration, "autoScrollDuration", 0);
        }

        public final float getItemScale() {
            return this.itemScale;
        }

        public final Pagination getPagination() {
            return this.pagination;
        }

        public final int getAutoScrollDuration() {
            return this.autoScrollDuration;
        }
    }

    /*========================================================================================
     * Private Adapter class
     *========================================================================================*/
    private static final class CarouselAdapter extends PagerAdapter {
        /**
         * Member list in page order; views and counts are indexed by the same real position.
         */
        private final List<Pair<BaseComponent, Bindable>> items;
        /**
         * Cached component and its created view for each position; a slot is null until
         * instantiated and again after destruction.
         */
        private final Pair<BaseComponent, View>[] views;
        /**
         * Number of instantiate calls for each position that have not yet been matched by a
         * destroy.
         */
        private final int[] counts;

        private static final String TAG = Logger.getTag(CarouselAdapter.class);

        @SuppressWarnings("unchecked")
        public CarouselAdapter(final List<Pair<BaseComponent, Bindable>> items) {
            this.items = items;
            this.views = new Pair[this.items.size()];
            this.counts = new int[this.items.size()];
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object o) {
            return (view == o);
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            final View item;

            // The view for a position is created and added to the container only on the first
            // request; later requests reuse it and just raise the count. For example, two
            // instantiate calls give count 2, and one destroy then leaves the view in place.
            synchronized (this.views) {
                if (this.views[position] == null) {
                    final Pair<BaseComponent, Bindable> pair = this.items.get(position);
                    item = pair.first.createView(container.getContext(), pair.second, new ViewPager.LayoutParams());
                    this.views[position] = new Pair<>(pair.first, item);
                    container.addView(item);
                } else {
                    item = this.views[position].second;
                }

                ++this.counts[position];
            }

            return item;
        }

        @Override
        public final void destroyItem(final ViewGroup container, final int position, final Object object) {
            synchronized (this.views) {
                // When the count reaches zero, the component is destroyed and the view removed. A
                // null slot at that point means it was already destroyed, and the count is reset
                // to 0 so it cannot stay negative.
                --this.counts[position];
                if (this.counts[position] <= 0) {
                    if (this.views[position] != null) {
                        this.views[position].first.onDestroy(container.getContext());
                        this.views[position] = null;
                    } else {
                        Logger.warn(TAG, "This adapter attempted to destroy a view twice.");
                        this.counts[position] = 0;
                    }

                    container.removeView((View)object);
                }
            }
        }

        @Override
        public final int getItemPosition(final Object object) {
            // POSITION_NONE makes the ViewPager treat every page as removed whenever a data set
            // change is notified, so all pages are rebuilt.
            return POSITION_NONE;
        }

        /**
         * Destroys every cached component and clears all counts but does not remove the views from
         * their container; destroyAdapter uses it when the whole adapter is torn down.
         */
        public final void destroyViews(final Context c) {
            synchronized (this.views) {
                for (int i = 0; i < this.views.length; ++i) {
                    if (this.views[i] != null) {
                        this.views[i].first.onDestroy(c);
                        this.views[i] = null;
                    }
                    this.counts[i] = 0;
                }
            }
        }

        public final List<Pair<BaseComponent, Bindable>> getItems() {
            return this.items;
        }
    }
}
