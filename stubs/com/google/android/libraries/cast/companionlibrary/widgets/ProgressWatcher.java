// Stand-in for the Cast Companion Library (CCL 2.x API shape; not served): written from the calls in this project; a plain cast device.
package com.google.android.libraries.cast.companionlibrary.widgets;

public interface ProgressWatcher {
    /** Position and duration in ms. */
    void setProgress(int progress, int duration);
}
