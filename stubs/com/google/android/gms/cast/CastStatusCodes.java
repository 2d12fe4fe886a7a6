// Stand-in for the Google Cast SDK (play-services-cast, 9.x API shape): written from the calls in this project.
package com.google.android.gms.cast;

public final class CastStatusCodes {

    public static final int SUCCESS = 0;
    public static final int FAILED = 2100;

    private CastStatusCodes() {
    }
}
