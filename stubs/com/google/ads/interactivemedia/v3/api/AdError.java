// Stand-in for the Google IMA SDK (v3 API shape): written from the calls in this project; a plain ad service.
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {

    AdError(String message, Throwable cause) {
        super(message, cause);
    }
}
