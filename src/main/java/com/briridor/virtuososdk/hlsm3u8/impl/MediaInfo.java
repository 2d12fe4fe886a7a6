package com.briridor.virtuososdk.hlsm3u8.impl;

/**
 * The attributes of an #EXT-X-MEDIA entry.
 */
public interface MediaInfo {

    String getType();

    String getGroupID();

    String getName();

    String getAutoselect();

    String getDefault();

    String getLanguage();

    String getURI();

    /**
     * @return the original line with its URI value replaced by {@link M3uConstants#URI_TAG}
     */
    String getLineWithUriTag();
}
