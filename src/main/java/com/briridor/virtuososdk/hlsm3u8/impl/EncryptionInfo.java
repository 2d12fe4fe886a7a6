package com.briridor.virtuososdk.hlsm3u8.impl;

import java.net.URI;

/**
 * The #EXT-X-KEY in force for a media segment.
 */
public interface EncryptionInfo {

    URI getURI();

    String getMethod();

    /**
     * @return the attributes after the URI (IV and others), or null
     */
    String getExtra();

    boolean isEqual(EncryptionInfo info);
}
