package com.briridor.virtuososdk.hlsm3u8.impl;

/**
 * The attributes of an #EXT-X-STREAM-INF variant entry.
 */
public interface PlaylistInfo {

    int getProgramId();

    int getBandWitdh();

    String getCodecs();

    String getSubtitles();

    String getAudio();

    String getResolution();

    /**
     * @return the original #EXT-X-STREAM-INF line
     */
    String getLine();
}
