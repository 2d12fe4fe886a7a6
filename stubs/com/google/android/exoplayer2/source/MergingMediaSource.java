// Stand-in for ExoPlayer 2 (r2.1 API shape): written from the calls in this project; a plain renderer, no decoding.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

import java.io.IOException;
import java.util.List;

/** Plays its sources together: the duration is the first source's, the text tracks are all of theirs. */
public final class MergingMediaSource implements MediaSource {

    private final MediaSource[] mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public long readDurationMs() throws IOException {
        long duration = this.mediaSources[0].readDurationMs();
        for (int i = 1; i < this.mediaSources.length; i++) {
            this.mediaSources[i].readDurationMs();
        }
        return duration;
    }

    @Override
    public void addTextFormats(List<Format> formats) {
        for (MediaSource source : this.mediaSources) {
            source.addTextFormats(formats);
        }
    }
}
