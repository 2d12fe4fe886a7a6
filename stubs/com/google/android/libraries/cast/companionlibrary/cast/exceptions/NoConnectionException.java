// Stand-in for the Cast Companion Library (CCL 2.x API shape; not served): written from the calls in this project; a plain cast device.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {

    public NoConnectionException() {
        super("Not connected to a cast device");
    }
}
