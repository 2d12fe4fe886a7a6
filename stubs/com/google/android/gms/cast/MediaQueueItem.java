// Stand-in for the Google Cast SDK (play-services-cast, 9.x API shape): written from the calls in this project.
package com.google.android.gms.cast;

public final class MediaQueueItem {

    public static final int INVALID_ITEM_ID = 0;

    private MediaQueueItem() {
    }
}
