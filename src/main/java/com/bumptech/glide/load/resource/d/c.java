package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a source into a wrapper that holds either an animated GIF resource or a single bitmap resource.
 */
public class c implements com.bumptech.glide.load.ResourceDecoder<com.bumptech.glide.load.model.ImageVideoWrapper, com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper> {
    private static final b a = new b();
    private static final a_2 b = new a_2();
    private final com.bumptech.glide.load.ResourceDecoder<com.bumptech.glide.load.model.ImageVideoWrapper, Bitmap> c;
    private final com.bumptech.glide.load.ResourceDecoder<InputStream, com.bumptech.glide.load.resource.gif.GifDrawable> d;
    private final com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool e;
    private final b f;
    private final a_2 g;
    private String h;

    /**
     * @param streamBitmapDecoder - decodes bitmaps from the source
     * @param gifDecoder          - decodes animated GIFs from an {@code InputStream}
     * @param bitmapPool          - pool used for the bitmap of a single frame GIF
     */
    public c(com.bumptech.glide.load.ResourceDecoder<com.bumptech.glide.load.model.ImageVideoWrapper, Bitmap> streamBitmapDecoder,
            com.bumptech.glide.load.ResourceDecoder<InputStream, com.bumptech.glide.load.resource.gif.GifDrawable> gifDecoder,
            com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool) {
        this(streamBitmapDecoder, gifDecoder, bitmapPool,
                a, b);
    }

    /**
     * @param streamBitmapDecoder - decodes bitmaps from the source
     * @param gifDecoder          - decodes animated GIFs from an {@code InputStream}
     * @param bitmapPool          - pool used for the bitmap of a single frame GIF
     * @param headerParser        - determines the image type of a stream
     * @param streamFactory       - wraps the source stream in a buffered stream
     */
    c(com.bumptech.glide.load.ResourceDecoder<com.bumptech.glide.load.model.ImageVideoWrapper, Bitmap> streamBitmapDecoder,
            com.bumptech.glide.load.ResourceDecoder<InputStream, com.bumptech.glide.load.resource.gif.GifDrawable> gifDecoder,
            com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool, b headerParser,
            a_2 streamFactory) {
        this.c = streamBitmapDecoder;
        this.d = gifDecoder;
        this.e = bitmapPool;
        this.f = headerParser;
        this.g = streamFactory;
    }

    /**
     * Decodes the given source. A GIF with more than one frame is returned as a GIF resource, anything else as a
     * bitmap resource.
     *
     * @param source the source to decode
     * @param width  the desired width
     * @param height the desired height
     * @return a resource containing the decoded wrapper, or null if nothing could be decoded
     */
    @Override
    public Resource<com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper> decode(com.bumptech.glide.load.model.ImageVideoWrapper source, int width, int height)
            throws IOException {
        // The borrowed buffer goes back to the pool in the finally block, even when decoding
        // throws.
        final com.bumptech.glide.util.ByteArrayPool pool = com.bumptech.glide.util.ByteArrayPool.get();
        final byte[] tempBytes = pool.getBytes();

        com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper wrapper;
        try {
            wrapper = a(source, width, height, tempBytes);
        } finally {
            pool.releaseBytes(tempBytes);
        }
        // If nothing could be decoded the caller gets null, not a wrapper with both sides empty.
        return wrapper != null ? new com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapperResource(wrapper) : null;
    }

    private com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper a(com.bumptech.glide.load.model.ImageVideoWrapper source, int width, int height,
            byte[] bytes) throws IOException {
        // With a stream the type is sniffed first; without one only the bitmap decoder is tried.
        if (source.getStream() != null) {
            return b(source, width, height, bytes);
        } else {
            return b(source, width, height);
        }
    }

    private com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper b(com.bumptech.glide.load.model.ImageVideoWrapper source, int width, int height,
            byte[] bytes) throws IOException {
        final InputStream is = g.a(source.getStream(), bytes);
        // Header sniffing must read no more than the 2048 marked bytes, or reset() cannot rewind
        // to the start for the real decoder.
        is.mark(2048);
        final ImageHeaderParser.ImageType type = f.a(is);
        is.reset();
        com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper result = null;
        if (type == ImageHeaderParser.ImageType.GIF) {
            result = a(is, width, height);
        }
        // Decoding the gif may fail even if the type matches.
        if (result == null) {
            // The fallback reads the same buffered stream and keeps the file descriptor, so the bitmap
            // decoder sees what the GIF path saw.
            final com.bumptech.glide.load.model.ImageVideoWrapper forBitmapDecoder = new com.bumptech.glide.load.model.ImageVideoWrapper(is, source.getFileDescriptor());
            result = b(forBitmapDecoder, width, height);
        }
        return result;
    }

    private com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper a(InputStream is, int width, int height)
            throws IOException {
        final Resource<com.bumptech.glide.load.resource.gif.GifDrawable> gifResource = d.decode(is, width, height);
        com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper result = null;
        if (gifResource != null) {
            final com.bumptech.glide.load.resource.gif.GifDrawable drawable = gifResource.get();
            // Only a frame count above 1 keeps the GIF resource. A single frame becomes a bitmap
            // resource backed by pool e.
            if (drawable.getFrameCount() > 1) {
                result = new com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper(null /*bitmapResource*/, gifResource);
            } else {
                // A single frame is kept as a plain bitmap resource.
                final com.bumptech.glide.load.resource.bitmap.BitmapResource bitmapResource =
                        new com.bumptech.glide.load.resource.bitmap.BitmapResource(drawable.getFirstFrame(), e);
                result = new com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper(bitmapResource, null /*gifResource*/);
            }
        }
        return result;
    }

    private com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper b(com.bumptech.glide.load.model.ImageVideoWrapper source, int width, int height)
            throws IOException {
        final Resource<Bitmap> bitmapResource = c.decode(source, width, height);
        return bitmapResource != null
                ? new com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper(bitmapResource, null /*gifResource*/) : null;
    }

    @Override
    public String getId() {
        // Built once and cached. It joins both decoder ids, so changing either decoder changes
        // this id.
        if (h == null) {
            h = d.getId() + c.getId();
        }
        return h;
    }

    /**
     * Header parsing behind an instance; the package-private constructor accepts a replacement.
     */
    static class b {

        public ImageHeaderParser.ImageType a(InputStream is) throws IOException {
            final ImageHeaderParser imageHeaderParser = new ImageHeaderParser(is);
            return imageHeaderParser.getType();
        }
    }

    /**
     * Wraps the source in a buffered stream over the pooled byte array; the package-private
     * constructor accepts a replacement.
     */
    static class a_2 {

        public InputStream a(InputStream toWrap, byte[] buffer) {
            return new RecyclableBufferedInputStream(toWrap, buffer);
        }
    }
}
