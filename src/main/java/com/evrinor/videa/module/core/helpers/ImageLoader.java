package com.evrinor.videa.module.core.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cache.media.OfflineImageTable;

/**
 * Static helper class for handling image loading and error handling for views that
 * download images from the web.
 */

public final class ImageLoader {
    /**
     * Lets the caller veto the loaded image; returning false skips the crossfade.
     */
    public interface ImageLoadListener {
        boolean shouldSetImage(final GlideDrawable response, final GlideAnimation<? super GlideDrawable> transition);
    }

    /**
     * Receives the decoded bitmap. Failures go only to the separate error listener.
     */
    public interface BitmapCallback {
        void onBitmapReady(final Bitmap response, final GlideAnimation<? super Bitmap> transition);
    }

    private static final String             TAG                     = Logger.getTag(ImageLoader.class);
    /**
     * Cached config_shortAnimTime; -1 means it has not been read from resources yet.
     */
    private static int                      shortAnimDuration       = -1;

    /**
     * Crossfades images on a target view using both the image originally in the
     * target view (if any) and the new image to crossfade.
     * @param target The target view.
     * @param incoming The incoming drawable to crossfade.
     */
    public static void crossFadeDrawable(final ImageView target, final Drawable incoming) {
        Drawable d = target.getDrawable();

        if (d instanceof TransitionDrawable) {
            final TransitionDrawable previous = (TransitionDrawable) d;
            d = previous.getDrawable(previous.getNumberOfLayers() - 1);
        }

        if (d == null) {
            // TransitionDrawable needs two layers. A transparent first layer makes the image fade
            // in from nothing.
            d = new ColorDrawable(Color.TRANSPARENT);
        }

        Drawable[] layers = new Drawable[] { d, incoming };
        TransitionDrawable td = new TransitionDrawable(layers);
        // With cross-fade on, the old layer fades out as the new one fades in, so transparent
        // areas of the incoming image do not show the old one.
        td.setCrossFadeEnabled(true);

        int duration = shortAnimDuration;

        if (duration < 0) {
            Resources res = target.getContext().getResources();
            // Read once from whichever view arrives first. A concurrent first call only repeats
            // the same read.
            shortAnimDuration = res.getInteger(android.R.integer.config_shortAnimTime);
            duration = shortAnimDuration;
        }

        td.startTransition(duration);
        // If the current drawable was an earlier TransitionDrawable, only its final layer became the
        // first layer.
        target.setImageDrawable(td);
    }

    /**
     * Pulls a locally cached (offline) image from the local cache (if present) and
     * provides the byte data for Glide's loading of the image instead of using the URL.
     * @param imageUrl A String must represent the image's url.
     * @return The locally stored byte data or null if the data could not be read/is not available.
     */
    private static byte[] readLocalImageBytes(final String imageUrl){
        byte[] imageBytes = null;

        if (imageUrl != null) {
            // A stored row for this exact URL string is preferred over the network. A null URL
            // skips the lookup.
            final OfflineImageTable localImageProvider = OfflineImageTable.createTable();
            final OfflineImageTable.ImageRow imageRow = localImageProvider.getImage(imageUrl);

            if (imageRow != null) {
                imageBytes = imageRow.getImage();
            }
        }

        return imageBytes;
    }

    /**
     * Executes a Glide load on the supplied URL, crossfading the result into the target. Defined
     * for convenience and consistency.
     * @param context The Context reference.
     * @param imageUrl The image URL.
     * @param target The target imageview.
     */
    public static void loadImage(final Context context, final String imageUrl, final ImageView target) {
        loadImageWithPlaceholder(context, imageUrl, null, target);
    }

    /**
     * Executes a Glide load on the supplied URL using the supplied placeholder image, crossfading the
     * result into the target. Defined for convenience and consistency.
     * @param context The Context reference.
     * @param imageUrl The image URL.
     * @param placeholder The placeholder image
     * @param target The target imageview.
     */
    public static void loadImageWithPlaceholder(final Context context, final String imageUrl, final Drawable placeholder, final ImageView target) {
        loadImageWithCallbacks(context, imageUrl, placeholder, target, null, null);
    }

    /**
     * Executes a Glide load on the supplied URL using the supplied placeholder image (also used as the error
     * and fallback image). The loaded image is crossfaded into the target unless the callback declines it.
     * Optionally, a load callback and an error listener can be applied; these are called asynchronously upon
     * the given events.
     * @param context The Context reference.
     * @param imageUrl The image URL.
     * @param placeholder The placeholder drawable.
     * @param target The ImageView target (may be null).
     * @param callback An optional callback deciding whether the loaded image is set.
     * @param errorListener An optional error listener.
     */
    public static void loadImageWithCallbacks(
            final Context context,
            final String imageUrl,
            final Drawable placeholder,
            final ImageView target,
            final ImageLoadListener callback,
            final Response.ErrorListener errorListener) {
        final SimpleTarget<GlideDrawable> glideTarget
                = new SimpleTarget<GlideDrawable>() {
            @Override
            public final void onResourceReady(final GlideDrawable response, final GlideAnimation<? super GlideDrawable> transition) {
                boolean setImage = true;

                // Without a callback, the image is always set.
                if (callback != null && !callback.shouldSetImage(response, transition)) {
                    setImage = false;
                }

                // A null target lets callers use the load only to run the callback.
                if (target != null && setImage) {
                    crossFadeDrawable(target, response);
                }
            }

            @Override
            public final void onLoadFailed(final Exception e, final Drawable errorDrawable) {
                if (errorListener != null) {
                    // The failure is wrapped in a VolleyError so callers can reuse their Volley
                    // error listeners.
                    errorListener.onErrorResponse(new VolleyError(e));
                }
            }
        };

        // The local lookup runs on the calling thread before any Glide request starts.
        final byte[] localImageBytes = readLocalImageBytes(imageUrl);

        try {
            if (localImageBytes != null) {
                Logger.debug(TAG, "Using local image (loadNoScaling): " + imageUrl);
                Glide.with(context)
                        .load(localImageBytes)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .fallback(placeholder)
                        .into(glideTarget);
            }

            else {
                Glide.with(context)
                        .load(imageUrl)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .fallback(placeholder)
                        .into(glideTarget);
            }
        }

        catch (IllegalArgumentException e) {
            // A setup failure is only logged; neither the callback nor the error listener is told.
            Logger.error(TAG, "Failed to load image", e);
        }
    }

    /**
     * Provides access to core Glide image data and simply passes on data to the given callback when ready. This may be
     * helpful in a widget where we want to disregard Glide View/Picture targets and just deal with image data.
     *
     * @param context The Context reference.
     * @param imageUrl The image URL.
     * @param callback The callback interface to use when the image data is available.
     * @param errorListener An optional error listener.
     */
    public static void loadBitmap(
            final Context context,
            final String imageUrl,
            final BitmapCallback callback,
            final Response.ErrorListener errorListener) {
        // Unlike loadImageWithCallbacks, this path uses no placeholder.
        final SimpleTarget<Bitmap> glideTarget
                = new SimpleTarget<Bitmap>() {
            @Override
            public final void onResourceReady(final Bitmap response, final GlideAnimation<? super Bitmap> transition) {
                // The callback must be non-null; it is invoked without a check.
                callback.onBitmapReady(response, transition);
            }

            @Override
            public final void onLoadFailed(final Exception e, final Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                if (errorListener != null) {
                    errorListener.onErrorResponse(new VolleyError(e));
                }
            }
        };

        final byte[] localImageBytes = readLocalImageBytes(imageUrl);

        try {
            if (localImageBytes != null) {
                Logger.debug(TAG, "Using local image (loadAsBitmap): " + imageUrl);
                Glide.with(context)
                        .load(localImageBytes)
                        .asBitmap()
                        .into(glideTarget);
            }

            else {
                Glide.with(context)
                        .load(imageUrl)
                        .asBitmap()
                        .into(glideTarget);
            }
        }

        catch (IllegalArgumentException e) {
            // A setup failure is only logged; the error listener is not told.
            Logger.error(TAG, "Failed to load image", e);
        }
    }

}
