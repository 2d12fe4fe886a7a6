// Stand-in for the Google Cast SDK (play-services-cast, 9.x API shape): written from the calls in this project.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public final class MediaMetadata {

    public static final int MEDIA_TYPE_GENERIC = 0;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

    private final Bundle values = new Bundle();
    private final List<WebImage> images = new ArrayList<>();

    /**
     * The media type is dropped here; the Cast SDK keeps it for getMediaType.
     */
    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        this.values.putString(key, value);
    }

    public String getString(String key) {
        return this.values.getString(key);
    }

    public void addImage(WebImage image) {
        this.images.add(image);
    }

    public List<WebImage> getImages() {
        return this.images;
    }
}
