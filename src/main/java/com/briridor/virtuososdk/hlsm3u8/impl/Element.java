package com.briridor.virtuososdk.hlsm3u8.impl;

import java.net.URI;
import java.util.List;

/**
 * Represents a Element read from a PlayList
 *
 */
public interface Element extends Iterable<Element>{

    /**
     *
     * @return title of element
     */
    String getTitle();

    /**
     *
     * @return duration of element
     */
    int getDuration();

    /**
     *
     * @return true if its media
     */
    boolean isMedia();

    /**
     *
     * @return returns uri of element
     */
    URI getURI();

    /**
     *
     * @return true if element has raw elements
     */
    boolean hasRawElements();

    /**
     *
     * @return list of raw elements
     */
    List<Element> rawElements();

    /**
     *
     * @return true if element is encrypred
     */
    boolean isEncrypted();

    /**
     *
     * @return true if element is play list
     */
    boolean isPlayList();

    /**
     *
     * @return returns media info
     */
    MediaInfo getMediaInfo();

    /**
     *
     * @return returns  Encryption info
     */
    EncryptionInfo getEncryptionInfo();

    /***
     *
     * @return returns  play listInfo
     */
    PlaylistInfo getPlayListInfo();

    /***
     * gets program date
     *
     * @return long value of Program date.
     */
    long getProgramDate();

    /**
     *
     * @return returns data of element
     */
    String getData();

    /**
     * tag of element
     * @return returns starting tag of element
     */
    String getTag();
}
