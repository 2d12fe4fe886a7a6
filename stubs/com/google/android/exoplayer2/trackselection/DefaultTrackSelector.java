// Stand-in for ExoPlayer 2 (r2.1 API shape): written from the calls in this project; a plain renderer, no decoding.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends MappingTrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
    }
}
