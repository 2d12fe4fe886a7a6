// Stand-in for the Google IMA SDK (v3 API shape): written from the calls in this project; a plain ad service.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
