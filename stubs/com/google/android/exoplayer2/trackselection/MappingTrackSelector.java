// Stand-in for ExoPlayer 2 (r2.1 API shape): written from the calls in this project; a plain renderer, no decoding.
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the groups to renderers and applies the per-renderer disabled flags and overrides. Without
 * an override, a text renderer selects nothing (no captions) and other renderers their first group.
 */
public abstract class MappingTrackSelector extends TrackSelector {

    public static final class SelectionOverride {

        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
            this.length = tracks.length;
        }
    }

    public static final class MappedTrackInfo {

        public final int length;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(TrackGroupArray[] trackGroups) {
            this.trackGroups = trackGroups;
            this.length = trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return this.trackGroups[rendererIndex];
        }
    }

    private final SparseBooleanArray rendererDisabledFlags = new SparseBooleanArray();
    private final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new SparseArray<>();
    private MappedTrackInfo currentMappedTrackInfo;

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return this.currentMappedTrackInfo;
    }

    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        if (this.rendererDisabledFlags.get(rendererIndex) != disabled) {
            this.rendererDisabledFlags.put(rendererIndex, disabled);
            invalidate();
        }
    }

    public final boolean getRendererDisabled(int rendererIndex) {
        return this.rendererDisabledFlags.get(rendererIndex);
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        Map<TrackGroupArray, SelectionOverride> overrides = this.selectionOverrides.get(rendererIndex);
        if (overrides == null) {
            overrides = new HashMap<>();
            this.selectionOverrides.put(rendererIndex, overrides);
        }
        overrides.put(groups, override);
        invalidate();
    }

    public final SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        Map<TrackGroupArray, SelectionOverride> overrides = this.selectionOverrides.get(rendererIndex);
        return overrides != null ? overrides.get(groups) : null;
    }

    @Override
    public final TrackSelectionArray selectTracks(int[] rendererTypes, TrackGroupArray[] rendererTrackGroups) {
        this.currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroups);
        TrackSelection[] selections = new TrackSelection[rendererTypes.length];
        for (int i = 0; i < rendererTypes.length; i++) {
            TrackGroupArray groups = rendererTrackGroups[i];
            if (getRendererDisabled(i) || groups.length == 0) {
                continue;
            }
            SelectionOverride override = getSelectionOverride(i, groups);
            // The override's factory and track indices are ignored and its whole group becomes a
            // FixedTrackSelection, whereas ExoPlayer has the override's factory build a selection
            // of just the listed tracks in that group.
            if (override != null && override.groupIndex < groups.length) {
                selections[i] = new FixedTrackSelection(groups.get(override.groupIndex));
            } else if (rendererTypes[i] != C.TRACK_TYPE_TEXT) {
                selections[i] = new FixedTrackSelection(groups.get(0));
            }
        }
        return new TrackSelectionArray(selections);
    }
}
