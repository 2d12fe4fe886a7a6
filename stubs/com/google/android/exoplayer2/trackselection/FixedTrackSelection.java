// Stand-in for ExoPlayer 2 (r2.1 API shape): written from the calls in this project; a plain renderer, no decoding.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

/** The selection of one track group. */
public final class FixedTrackSelection implements TrackSelection {

    private final TrackGroup group;

    public FixedTrackSelection(TrackGroup group) {
        this.group = group;
    }

    @Override
    public TrackGroup getTrackGroup() {
        return this.group;
    }
}
