// Stand-in for the Cast Companion Library (CCL 2.x API shape; not served): written from the calls in this project; a plain cast device.
package com.google.android.libraries.cast.companionlibrary.widgets;

public interface IMiniController {

    void setTitle(String title);

    void setSubtitle(String subtitle);

    /** A MediaStatus player state and idle reason. */
    void setPlaybackStatus(int state, int idleReason);

    void setProgress(int progress, int duration);

    void setVisibility(int visibility);
}
