/*
 * Reads an image url, an optional default image url and a scale mode from JSON. It resolves both
 * urls through data binding and hosts the result in a lazily loading frame. When the frame sits
 * inside a FocusClipFrame or FocusClipLayout, it loads its image only while it lies within 56dp of
 * the screen and removes the image once it scrolls farther away. Scroll callbacks, size changes
 * and screen layout changes all call requestUpdate, which schedules checkVisibility on the main
 * thread through a 500 ms throttler. The default image loads separately and is cross-faded in when
 * the main load fails. An explicit colour filter is stored so that it survives the image view
 * being re-created.
 */
package com.evrinor.videa.module.core.components.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.Space;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrinor.async.Throttler;
import com.evrinor.async.UiThread;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.ui.views.ListeningHorizontalScrollView;
import com.evrinor.videa.module.core.background.FocusClipFrame;
import com.evrinor.videa.module.core.background.FocusClipLayout;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.screens.Screen;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.helpers.ImageLoader;
import com.google.gson.JsonObject;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Class definition for a ImageComponent
 */

public final class ImageComponent extends BaseComponent implements Screen.LayoutListener
{
    /**
     * A frame holding a zero-size anchor at its bottom-right corner, a placeholder Space, and an
     * ImageView that showImage adds and hideImage removes.
     */
    @SuppressLint("ViewConstructor")
    private static final class LazyImageView extends FrameLayout implements NestedScrollView.OnScrollChangeListener, ListeningHorizontalScrollView.ScrollListener
    {
            // attributes
        private final String logTag = Logger.getTag(LazyImageView.class);
        private final String imageUrl;
        private final String defaultImageUrl;
        private final ScaleMode scaleType;
        /**
         * Its window location gives this frame's bottom-right corner, because it is sized 0x0 with
         * BOTTOM|RIGHT gravity.
         */
        private final View anchorSpace;
        /**
         * Resized to the frame's current size whenever the image is removed, and hidden once a
         * load succeeds or fails.
         */
        private final Space placeholder;
        private final Point screenSize;
        /**
         * The margin, 56dp converted to pixels, that the view may lie outside the screen before
         * its image is unloaded.
         */
        private final int thresholdPx;
        /**
         * Set in onAttachedToWindow. A scrollHost makes checkVisibility test the vertical axis and
         * a recycleHost the horizontal axis; both can be set at once.
         */
        private FocusClipFrame scrollHost = null;
        private FocusClipLayout recycleHost = null;
        /**
         * requestUpdate only ever calls scheduleIfIdle on this throttler. Its runs are executed
         * through UiThread.postToMain, so checkVisibility always touches views on the main thread.
         */
        private final Throttler updateDebouncer = new Throttler(new Executor(){
                                                                          @Override
                                                                          public final void execute(@NonNull final Runnable command)
                                                                          {
                                                                              UiThread.postToMain(command);
                                                                          }
                                                                      },
                                                                new Runnable() {
                                                                    @Override
                                                                    public final void run()
                                                                    {
                                                                        checkVisibility();
                                                                    }
                                                                },
                                                                500,
                                                                TimeUnit.MILLISECONDS);

        /**
         * State carried between checkVisibility calls: lastWindowPos holds the previous top-left
         * corner, and currentWindowPos holds the last anchor coordinate seen on each axis where it
         * differed from the top-left.
         */
        private final int[] lastWindowPos = new int[2];
        private final int[] currentWindowPos = new int[2];

        private ImageView imageView;
        /**
         * Kept so that an ImageView created later in showImage starts with the same filter.
         */
        private PorterDuffColorFilter colorFilter;

        public LazyImageView(final Context context, final ScaleMode scaleMode, final String imageUrl, final String defaultImageUrl)
        {
            super(context);

            this.scaleType = scaleMode;
            this.imageUrl = imageUrl;
            this.defaultImageUrl = defaultImageUrl;
            this.thresholdPx = Utils.dpToPx(context, 56.0F);
            this.screenSize = UiUtils.getDisplaySize(context);
            this.anchorSpace = new Space(context);

            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

            this.anchorSpace.setLayoutParams(layoutParams);
            addView(this.anchorSpace);

            this.placeholder = new Space(getContext());
            addView(this.placeholder);
        }

        /**
         * The filter is applied at once if an image is showing; otherwise showImage applies it
         * when it creates the view.
         */
        public final void setColorFilter(final PorterDuffColorFilter porterDuffColorFilter)
        {
            this.colorFilter = porterDuffColorFilter;
            if (this.imageView != null)
            {
                this.imageView.setColorFilter(this.colorFilter);
            }
        }

        @Override
        protected final void onAttachedToWindow()
        {
            super.onAttachedToWindow();

            boolean recyclesItself = false;
            FocusClipFrame frameScrollView = null;
            FocusClipLayout glideScrollView = null;

            // Walks up through View ancestors until it reaches the root or a parent that is not a
            // View.
            View current = this;
            ViewParent parent;
            while ((parent = current.getParent()) != null && parent instanceof View)
            {
                current = (View) parent;

                // Inside a ViewPager or RecyclerView, any hosts found lower down are discarded and
                // the image is shown at once.
                if ((parent instanceof ViewPager) || (parent instanceof RecyclerView))
                {
                    // we're opting NOT to lazy load images in these components, because the components inherently handle laying out and
                    // UNLAYING out their children
                    recyclesItself = true;
                    frameScrollView = null;
                    glideScrollView = null;
                    break;
                }

                // Each FocusClipFrame found overwrites the previous one, so the outermost one
                // wins. The null check keeps the nearest FocusClipLayout.
                if (current instanceof FocusClipFrame)
                {
                    frameScrollView = (FocusClipFrame) current;
                }
                else if ((glideScrollView == null) && (current instanceof FocusClipLayout))
                {
                    glideScrollView = (FocusClipLayout) current;
                }
            }

            if (recyclesItself)
            {
                Logger.verbose(this.logTag, "Image is within a view which already recycles; not lazy loading image");
                showImage();
            }
            else if ((frameScrollView == null) && (glideScrollView == null))
            {
                Logger.verbose(this.logTag, "Could not attach to host scroll view; cannot lazy load image");
                showImage();
            }
            else
            {
                // With a host present, the image is not shown yet; the first scheduled visibility
                // check decides whether to show it.
                if (frameScrollView != null)
                {
                    this.scrollHost = frameScrollView;
                    this.scrollHost.addListener(this);
                }

                if (glideScrollView != null)
                {
                    this.recycleHost = glideScrollView;
                    this.recycleHost.addListener(this);
                }

                requestUpdate();
            }
        }

        @Override
        protected final void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);

            // A new size moves the bottom-right anchor, so visibility must be checked again.
            requestUpdate();
        }

        private void showImage()
        {
            // Does nothing while an image view already exists; after hideImage clears the field,
            // the next call builds a fresh view and reloads it.
            if (this.imageView == null)
            {
                this.imageView = new ImageView(getContext());

                addView(this.imageView);

                this.imageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                this.imageView.setAdjustViewBounds(true);
                this.imageView.setScaleType(this.scaleType.getScaleType());
                this.imageView.setColorFilter(this.colorFilter);

                // Starts as an empty wrapper that the default-image load fills in. It is handed to
                // the main load as its fallback drawable.
                android.support.v7.graphics.drawable.DrawableWrapper fallback = null;
                // Set when the main load fails before the default image has arrived.
                final boolean[] mainFailed = new boolean[1];

                // The two loads race. If the main load fails after the default bitmap arrived, the
                // error listener cross-fades the wrapper in. If the default bitmap arrives after
                // the failure, this callback does it instead.
                if (!TextUtils.isEmpty(this.defaultImageUrl))
                {
                    fallback = new android.support.v7.graphics.drawable.DrawableWrapper(null);
                    final android.support.v7.graphics.drawable.DrawableWrapper fallback2 = fallback;

                    ImageLoader.loadBitmap(getContext(),
                                           this.defaultImageUrl,
                                           new ImageLoader.BitmapCallback() {
                                               @Override
                                               public final void onBitmapReady(@NonNull final Bitmap bitmap,
                                                                               @Nullable final com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> target)
                                               {
                                                   fallback2.setWrappedDrawable(new BitmapDrawable(bitmap));
                                                   // imageView is checked again because hideImage may
                                                   // have removed the view while the bitmap was
                                                   // loading.
                                                   if (mainFailed[0] && (ImageComponent.LazyImageView.this.imageView != null))
                                                   {
                                                       ImageLoader.crossFadeDrawable(ImageComponent.LazyImageView.this.imageView, fallback2);
                                                   }
                                               }
                                           },
                                           null);
                }

                if (!TextUtils.isEmpty(this.imageUrl))
                {
                    Logger.verbose(this.logTag, "Loading image into ImageView: " + this.imageUrl + (fallback != null ? (" :: Default Image: " + this.defaultImageUrl) : ""));
                    final android.support.v7.graphics.drawable.DrawableWrapper fallback2 = fallback;

                    ImageLoader.loadImageWithCallbacks(getContext(),
                                                       this.imageUrl,
                                                       fallback,
                                                       this.imageView,
                                                       new ImageLoader.ImageLoadListener() {
                                                           // Always returns true so the loader sets the
                                                           // drawable; hiding the placeholder here makes the
                                                           // loaded image take its place.
                                                           @Override
                                                           public final boolean shouldSetImage(@NonNull final com.bumptech.glide.load.resource.drawable.GlideDrawable drawable,
                                                                                               @Nullable final com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> target)
                                                           {
                                                               ImageComponent.LazyImageView.this.placeholder.setVisibility(GONE);

                                                               return true;
                                                           }
                                                       },
                                                       new Response.ErrorListener() {
                                                           @Override
                                                           public final void onErrorResponse(final VolleyError volleyError)
                                                           {
                                                               // With no default image there is nothing to fade to,
                                                               // so the failure is only logged.
                                                               if (fallback2 != null)
                                                               {
                                                                   Logger.verbose(ImageComponent.LazyImageView.this.logTag,
                                                                                  "Failed to load image at: " + ImageComponent.LazyImageView.this.imageUrl + " :: Falling back to default image at: " + ImageComponent.LazyImageView.this.defaultImageUrl,
                                                                                  volleyError);
                                                                   // A default image still loading is cross-faded in
                                                                   // when it arrives.
                                                                   mainFailed[0] = true;
                                                                   if ((fallback2.getWrappedDrawable() != null) && (ImageComponent.LazyImageView.this.imageView != null))
                                                                   {
                                                                       ImageLoader.crossFadeDrawable(ImageComponent.LazyImageView.this.imageView, fallback2);
                                                                   }
                                                               }
                                                               else
                                                               {
                                                                   Logger.verbose(ImageComponent.LazyImageView.this.logTag,
                                                                                  "Failed to load image at: " + ImageComponent.LazyImageView.this.imageUrl,
                                                                                  volleyError);
                                                               }

                                                               // The placeholder is hidden whether or not a
                                                               // fallback exists.
                                                               ImageComponent.LazyImageView.this.placeholder.setVisibility(GONE);
                                                           }
                                                       });
                }
                else
                {
                    // A resolved url can still be empty. The ImageView stays added with no image
                    // and the placeholder keeps its state.
                    Logger.warn(this.logTag, "Request to load empty image url into ImageView");
                }
            }
        }

        private void hideImage()
        {
            // The placeholder takes the current size before the image is removed, so the frame
            // keeps its size while unloaded.
            this.placeholder.setLayoutParams(new FrameLayout.LayoutParams(LazyImageView.this.getWidth(), LazyImageView.this.getHeight()));
            this.placeholder.setVisibility(VISIBLE);

            if (this.imageView != null)
            {
                if (!TextUtils.isEmpty(this.imageUrl))
                {
                    Logger.verbose(this.logTag, "Removing image from ImageView: " + this.imageUrl);
                }

                // Clearing the bitmap and nulling the field lets the next showImage build and load
                // a new ImageView.
                this.imageView.setImageBitmap(null);
                removeView(this.imageView);
                this.imageView = null;
            }
        }

        @Override
        protected final void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();

            // Unregistering stops scroll callbacks from reaching a detached view. hideImage then
            // releases the image.
            if (this.scrollHost != null)
            {
                this.scrollHost.removeListener(this);
                this.scrollHost = null;
            }

            if (this.recycleHost != null)
            {
                this.recycleHost.removeListener(this);
                this.recycleHost = null;
            }

            hideImage();
        }

        @Override
        public final void onScrollChange(final NestedScrollView v, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY)
        {
            requestUpdate();
        }

        @Override
        public final void onScrolled(final HorizontalScrollView view, final int l, final int t, final int oldl, final int oldt)
        {
            requestUpdate();
        }

        /**
         * Scroll, size and layout changes all come through here and are batched by the throttler.
         */
        public final void requestUpdate()
        {
            this.updateDebouncer.scheduleIfIdle();
        }

        // Shows the image while this view lies within the threshold around the screen and hides it otherwise.
        // The anchor sits at the bottom-right corner; where it matches this view's position on an axis,
        // the far edge is estimated from the last known extent instead.
        private void checkVisibility()
        {
            final int[] position = new int[2];

            getLocationInWindow(position);

            final int[] anchorPosition = new int[2];

            this.anchorSpace.getLocationInWindow(anchorPosition);

            // Equal coordinates on an axis mean the anchor gives no far edge there, so the far
            // edge is estimated from stored positions. For example, if the previous top-left x was
            // 100 and the anchor x was 400, and now the top-left x is 50 with the anchor also at
            // 50, the estimate is 50 + |400 − 100| = 350.
            final boolean xIntact = (position[0] == anchorPosition[0]);
            final boolean yIntact = (position[1] == anchorPosition[1]);

            if (xIntact || yIntact)
            {
                if (xIntact)
                {
                    anchorPosition[0] = position[0] + Math.abs(this.currentWindowPos[0] - this.lastWindowPos[0]);
                }
                else
                {
                    this.currentWindowPos[0] = anchorPosition[0];
                }

                if (yIntact)
                {
                    anchorPosition[1] = position[1] + Math.abs(this.currentWindowPos[1] - this.lastWindowPos[1]);
                }
                else
                {
                    this.currentWindowPos[1] = anchorPosition[1];
                }
            }
            else
            {
                // Both axes gave a real far corner, so both are remembered for later estimates.
                System.arraycopy(anchorPosition, 0, this.currentWindowPos, 0, anchorPosition.length);
            }

            // The top-left corner is always recorded for the next call's estimate.
            System.arraycopy(position, 0, this.lastWindowPos, 0, position.length);

            // With a scrollHost, the image hides when its bottom is at least the threshold above
            // the screen or its top is at least the threshold below it. A recycleHost applies the
            // same test horizontally. For example, with a screen height of 1920 and a threshold of
            // 112, a top at 2032 hides the image and a top at 2000 shows it.
            if (((this.scrollHost != null) && ((anchorPosition[1] <= -this.thresholdPx) || (position[1] >= (this.screenSize.y + this.thresholdPx)))) ||
                ((this.recycleHost != null) && ((anchorPosition[0] <= -this.thresholdPx) || (position[0] >= (this.screenSize.x + this.thresholdPx)))))
            {
                hideImage();
            }
            else
            {
                showImage();
            }
        }

        /**
         * Tints the current view with the highlight colour when selected and with transparent
         * otherwise, using SRC_ATOP. This is not stored in colorFilter, so a re-created view gets
         * the stored filter instead.
         */
        private void applyTheme(boolean selected)
        {
            if (this.imageView != null)
            {

                int colour = selected ? ConfigManager.getInstance().getCurrentConfig().getHighlightColor(getContext()) : getContext().getResources().getColor(android.R.color.transparent);

                this.imageView.setColorFilter(
                        colour, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Maps the JSON "scale" strings to ImageView scale types.
     */
    private static enum ScaleMode
    {
        FILL("fill", ImageView.ScaleType.FIT_XY),
        ASPECT_FILL("aspectFill", ImageView.ScaleType.CENTER_CROP),
        ASPECT_FIT("aspectFit", ImageView.ScaleType.FIT_CENTER);

        private final String value;
        private final ImageView.ScaleType scaleType;

        private ScaleMode(final String value, final ImageView.ScaleType scaleType)
        {
            this.value = value;
            this.scaleType = scaleType;
        }

        public final ImageView.ScaleType getScaleType()
        {
            return this.scaleType;
        }

        /**
         * Any string that matches no value, including null, falls back to FILL.
         */
        private static ScaleMode fromValue(final String compare)
        {
            final ScaleMode[] vals = ScaleMode.values();

            for (final ScaleMode mode : vals)
            {
                if (mode.value.equals(compare))
                {
                    return mode;
                }
            }

            return ScaleMode.FILL;
        }
    }

        // attributes
    private final String imageUrl;
    private final ScaleMode scaleType;
    private final String defaultImageUrl;
    private LazyImageView imageView;

    /**
     * Constructor that takes a definition representation and may populate any fields it deems valid and/or
     * required from it.
     *
     * @param definition The json definition of the component
     * @param parentComponent the parent component that defines this image's behaviour
     * @throws InvalidConfigurationException if the definition does not provide a valid image value
     */
    public ImageComponent(@NonNull final JsonObject definition, @Nullable final BaseComponent parentComponent) throws InvalidConfigurationException
    {
        super(definition, parentComponent);

        //noinspection ConstantConditions
        final Screen screen = getScreen();

        // Without a screen, layout changes never trigger a visibility check; only scroll and size
        // events do.
        if (screen != null)
        {
            screen.addLayoutListener(this);
        }

        try
        {
            // A missing "value" key fails here and becomes an InvalidConfigurationException
            // through the RuntimeException catch.
            this.imageUrl = definition.get("value").getAsString();
            this.defaultImageUrl = JsonUtils.getString(definition, "defaultImage");
            this.scaleType = ScaleMode.fromValue(JsonUtils.getString(definition, "scale"));

            if (this.imageUrl.isEmpty())
            {
                throw new InvalidConfigurationException("A valid image url or model value must be provided");
            }
        }
        catch (final RuntimeException re)
        {
            throw new InvalidConfigurationException(re);
        }
    }

    @Override
    protected final void buildView(@NonNull final Context context, @NonNull final ContentStateLayout contentStateLayout, @NonNull final Bindable data)
    {
        // Both urls are resolved against the bound data, and every build creates a new lazy view.
        final DataBinder binder = new DataBinder.Builder().withComponent(this)
                                                          .withContext(data)
                                                          .build();

        this.imageView = new LazyImageView(context,
                                           this.scaleType,
                                           binder.resolve(this.imageUrl),
                                           this.defaultImageUrl != null ? binder.resolve(this.defaultImageUrl) : null);
        contentStateLayout.setContentView(this.imageView);
    }

    @Override
    protected final boolean isFilledFromStyle()
    {
        return true;
    }

    @Override
    public final void applySelection(boolean isSelected)
    {
        // Selection only changes the tint of the built view; before buildView or after onDestroy
        // it does nothing.
        if (this.imageView != null)
            this.imageView.applyTheme(isSelected);
    }

    @Override
    public final void onDestroy(@NonNull final Context context)
    {
        super.onDestroy(context);

        // Once the reference is dropped, setColorFilter, applySelection and onLayoutChanged have
        // no effect.
        this.imageView = null;
    }

    @Override
    public final void onLayoutChanged(final int l, final int t, final int r, final int b)
    {
        // The local copy keeps the runnable pointed at the view captured now, even if onDestroy
        // clears the field first. Posting to the view delays the check until after the current
        // layout pass.
        final LazyImageView image = this.imageView;

        if (image != null)
        {
            image.post(new Runnable() {
                @Override
                public final void run()
                {
                    image.requestUpdate();
                }
            });
        }
    }

    public final void setColorFilter(PorterDuffColorFilter filter)
    {
        // Only reaches a built view, which is why IconLabelComponent applies its style after
        // creating this component's view.
        if (this.imageView != null)
        {
            this.imageView.setColorFilter(filter);
        }
    }
}
