package com.briridor.virtuososdk.internal.interfaces.mpd;

/**
 * A parsed DASH manifest.
 */
public interface IMpdManifest {
}
