// Stand-in for Google Play services (play-services-base): the cast image a URL names, Parcelable
// as the player's asset info carries it.
package com.google.android.gms.common.images;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class WebImage implements Parcelable {

    public static final Creator<WebImage> CREATOR = new Creator<WebImage>() {
        @Override
        public WebImage createFromParcel(Parcel in) {
            return new WebImage(Uri.parse(in.readString()));
        }

        @Override
        public WebImage[] newArray(int size) {
            return new WebImage[size];
        }
    };

    private final Uri url;

    /**
     * Only the URL is kept here; Play services' WebImage also holds a width and height, both zero
     * for a URL alone.
     */
    public WebImage(Uri url) {
        if (url == null) {
            throw new IllegalArgumentException("url cannot be null");
        }
        this.url = url;
    }

    public Uri getUrl() {
        return this.url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url.toString());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WebImage && ((WebImage) other).url.equals(this.url);
    }

    @Override
    public int hashCode() {
        return this.url.hashCode();
    }

    @Override
    public String toString() {
        return "WebImage[" + this.url + "]";
    }
}
