// Stand-in for ExoPlayer 2 (r2.1 API shape): written from the calls in this project; a plain renderer, no decoding.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.util.List;

/** A source of media. The two methods are the stand-in's own plumbing between the sources and the player. */
public interface MediaSource {

    /** Reads the media as far as the player needs (blocking, off the main thread): its duration in ms, or C.TIME_UNSET when live or unknown. */
    long readDurationMs() throws IOException;

    /** Adds the formats of the text tracks this source carries. */
    void addTextFormats(List<Format> formats);
}
