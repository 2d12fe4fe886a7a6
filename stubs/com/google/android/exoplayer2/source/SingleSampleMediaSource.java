// Stand-in for ExoPlayer 2 (r2.1 API shape): written from the calls in this project; a plain renderer, no decoding.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.List;

/** A side-loaded sample (captions): it adds its one text track; the stand-in does not load its cues. */
public final class SingleSampleMediaSource implements MediaSource {

    private final Uri uri;
    private final Format format;
    private final long durationUs;

    public SingleSampleMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Format format, long durationUs) {
        this.uri = uri;
        this.format = format;
        this.durationUs = durationUs;
    }

    @Override
    public long readDurationMs() {
        return this.durationUs / 1000L;
    }

    @Override
    public void addTextFormats(List<Format> formats) {
        formats.add(this.format);
    }

    @Override
    public String toString() {
        return "SingleSampleMediaSource[" + this.uri + "]";
    }
}
