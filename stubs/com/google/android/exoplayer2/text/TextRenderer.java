// Stand-in for ExoPlayer 2 (r2.1 API shape): written from the calls in this project; a plain renderer, no decoding.
package com.google.android.exoplayer2.text;

import java.util.List;

public final class TextRenderer {

    public interface Output {
        void onCues(List<Cue> cues);
    }

    private TextRenderer() {
    }
}
