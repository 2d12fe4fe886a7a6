// Stand-in for ExoPlayer 2 (r2.1 API shape): written from the calls in this project; a plain renderer, no decoding.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;

/** A progressive MP4 file: the stand-in reads the duration from the movie header box (moov/mvhd). */
public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;

    /**
     * The extractors factory is ignored here: this stub only walks MP4 box headers, where the
     * library uses the factory to pick an extractor for the container.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /**
     * Only a failure while reading the duration reaches the listener, posted to the handler if
     * both are set, and the exception is still rethrown.
     */
    @Override
    public long readDurationMs() throws IOException {
        try {
            return readMovieDuration();
        } catch (final IOException e) {
            if (this.eventHandler != null && this.eventListener != null) {
                this.eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(e);
                    }
                });
            }
            throw e;
        }
    }

    private long readMovieDuration() throws IOException {
        DataSourceInputStream stream = new DataSourceInputStream(this.dataSourceFactory.createDataSource(), new DataSpec(this.uri));
        try {
            DataInputStream in = new DataInputStream(stream);
            while (true) {
                long size;
                int type;
                try {
                    size = in.readInt() & 0xffffffffL;
                    type = in.readInt();
                } catch (EOFException e) {
                    throw new ParserException("No movie header found in " + this.uri);
                }
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                if (type == 0x6d6f6f76) {
                    // moov: its children follow
                    continue;
                }
                if (type == 0x6d766864) {
                    // mvhd
                    int version = in.readInt() >>> 24;
                    long timescale;
                    long duration;
                    if (version == 1) {
                        skip(in, 16);
                        timescale = in.readInt() & 0xffffffffL;
                        duration = in.readLong();
                    } else {
                        skip(in, 8);
                        timescale = in.readInt() & 0xffffffffL;
                        duration = in.readInt() & 0xffffffffL;
                    }
                    if (timescale <= 0) {
                        throw new ParserException("Bad movie header in " + this.uri);
                    }
                    return duration * 1000L / timescale;
                }
                if (size < header) {
                    throw new ParserException("Bad box size in " + this.uri);
                }
                skip(in, size - header);
            }
        } finally {
            stream.close();
        }
    }

    private static void skip(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /**
     * Empty body: this stub reports no text tracks from the media file itself, even ones an MP4
     * may carry.
     */
    @Override
    public void addTextFormats(List<Format> formats) {
    }

    @Override
    public String toString() {
        return "ExtractorMediaSource[" + this.uri + "]";
    }
}
