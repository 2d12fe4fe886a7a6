/*
 * Advances a GIF decoder one frame at a time, loads each frame as a Bitmap through a Glide
 * request, and shows it once it is due. a() starts the loop and e() requests one frame. a_2 keeps
 * the loaded bitmap and posts message 1 on the handler for the frame's due time. The handler's
 * callback then calls a(a_2), which makes that frame current, notifies the listener, clears the
 * old frame and requests the next. b() stops the loop, and c() also drops the current frame, so
 * frames that arrive later are cleared rather than shown.
 */
package com.bumptech.glide.load.resource.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Key;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Loads the frames of an animation one after another and hands each loaded frame to a listener at the time it is due.
 */
class f {
    private final b a;

    private final com.bumptech.glide.gifdecoder.GifDecoder b;
    private final Handler c;
    /**
     * Request reused for every frame; a(Transformation) replaces it, so only frames requested
     * afterwards are transformed.
     */
    private GenericRequestBuilder<com.bumptech.glide.gifdecoder.GifDecoder, com.bumptech.glide.gifdecoder.GifDecoder, Bitmap, Bitmap> f_3;

    /**
     * Target of the frame being shown; null before the first frame arrives and after c().
     */
    private a_2 g;

    /**
     * True while a frame request is in flight; e() starts no new request until a(a_2) resets it,
     * so at most one frame loads at a time.
     */
    private boolean e = false;
    private boolean d = false;
    /**
     * Set by c() and reset by a(); while set, arriving frames are cleared instead of shown.
     */
    private boolean h;

    /**
     * An interface for accepting loaded frames.
     */
    public interface b {
        /**
         * Called whenever a newly loaded frame becomes the current frame.
         */
        void a(int index);
    }

    /**
     * Runs on the handler's looper. Message 1 carries a loaded frame to show; message 2 passes a
     * frame to Glide.clear and is reported as not handled.
     */
    private class c implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = false;
            if (msg.what == 1) {
                final a_2 target = (a_2) msg.obj;
                f.this.a(target);
                handled = true;
            } else if (msg.what == 2) {
                Glide.clear((a_2) msg.obj);
            }
            return handled;
        }

    }

    f(b listener, com.bumptech.glide.gifdecoder.GifDecoder gifDecoder, Handler handler,
            GenericRequestBuilder<com.bumptech.glide.gifdecoder.GifDecoder, com.bumptech.glide.gifdecoder.GifDecoder, Bitmap, Bitmap> requestBuilder) {
        // A handler passed in is used as it is, so the c callback is installed only on the default
        // main-looper handler.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), new c());
        }
        this.a = listener;
        this.b = gifDecoder;
        this.c = handler;
        this.f_3 = requestBuilder;
    }

    public f(Context context, b listener, com.bumptech.glide.gifdecoder.GifDecoder gifDecoder, int width, int height) {
        this(listener, gifDecoder, null, a(context, gifDecoder, width, height,
                Glide.get(context).getBitmapPool()));
    }

    public void a(com.bumptech.glide.load.Transformation<Bitmap> frameTransformation) {
        if (frameTransformation == null) {
            throw new NullPointerException("Transformation must not be null");
        }
        this.f_3 = f_3.transform(new com.bumptech.glide.load.Transformation[]{frameTransformation});
    }

    public void a() {
        // A second call while running returns here, so it cannot start a second chain of requests.
        if (d) {
            return;
        }
        d = true;
        h = false;
        e();
    }

    /**
     * Only clears the running flag: a request already in flight still delivers its frame through
     * a(a_2), which then requests nothing more because e() sees the flag off.
     */
    public void b() {
        d = false;
    }

    public void c() {
        b();
        if (g != null) {
            Glide.clear(g);
            g = null;
        }
        // Set after the current frame is cleared, so a frame still in flight is cleared on arrival
        // rather than shown.
        h = true;
    }

    public Bitmap d() {
        return g != null ? g.a() : null;
    }

    private void e() {
        if (!d || e) {
            return;
        }
        e = true;
        // The decoder advances before the request, so the index and delay read below belong to the
        // frame being loaded; e.g. uptime 10000 ms and delay 100 ms give a due time of 10100 ms.
        b.advance();
        final long targetTime = SystemClock.uptimeMillis() + b.getNextDelay();
        final a_2 next = new a_2(c, b.getCurrentFrameIndex(), targetTime);
        // A new random signature per request keeps two frames from the same decoder model from
        // sharing one result key.
        f_3.signature(new d()).into(next);
    }

    void a(a_2 frame) {
        if (h) {
            c.obtainMessage(2, frame).sendToTarget();
            return;
        }

        final a_2 oldFrame = g;
        g = frame;

        // g already points to the new frame here, so d() called from the listener returns the new
        // bitmap.
        a.a(frame.b);

        if (oldFrame != null) {
            // The replaced frame is cleared later through message 2 on the handler's looper, not
            // inside this call.
            c.obtainMessage(2, oldFrame).sendToTarget();
        }

        // Resetting the pending flag lets e() request the next frame; if b() was called, e()
        // returns without one.
        e = false;
        e();
    }

    private static GenericRequestBuilder<com.bumptech.glide.gifdecoder.GifDecoder, com.bumptech.glide.gifdecoder.GifDecoder, Bitmap, Bitmap>
    a(Context context, com.bumptech.glide.gifdecoder.GifDecoder gifDecoder, int width, int height,
            com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool) {
        GifFrameResourceDecoder frameDecoder = new GifFrameResourceDecoder(bitmapPool);
        GifFrameModelLoader modelLoader = new GifFrameModelLoader();
        Encoder<com.bumptech.glide.gifdecoder.GifDecoder> encoder = com.bumptech.glide.load.resource.NullEncoder.get();

        // Frames bypass the memory and disk caches and are decoded at the given width and height.
        return Glide.with(context).using(modelLoader, com.bumptech.glide.gifdecoder.GifDecoder.class).load(gifDecoder).as(Bitmap.class)
                .sourceEncoder(encoder)
                .decoder(frameDecoder)
                .skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .override(width, height);
    }

    /**
     * A key that is unique per instance.
     */
    static class d implements Key {
        private final UUID a;

        public d() {
            this(UUID.randomUUID());
        }

        d(UUID uuid) {
            this.a = uuid;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof d) {
                d other = (d) o;
                return other.a.equals(a);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return a.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest md) {
            throw new UnsupportedOperationException("Not implemented");
        }

    }

    static class a_2 extends com.bumptech.glide.request.target.SimpleTarget<Bitmap> {
        private final Handler a;
        private final int b;
        private final long c;
        private Bitmap d;

        public a_2(Handler handler, int frameIndex, long targetTime) {
            this.a = handler;
            this.b = frameIndex;
            this.c = targetTime;
        }

        public Bitmap a() {
            return d;
        }

        @Override
        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
            // The bitmap is stored before posting so a(a_2) can read it; the message is delivered
            // at the uptime due time from e(), or as soon as possible if that time has passed.
            this.d = resource;
            final Message msg = a.obtainMessage(1, this);
            a.sendMessageAtTime(msg, c);
        }
    }
}
