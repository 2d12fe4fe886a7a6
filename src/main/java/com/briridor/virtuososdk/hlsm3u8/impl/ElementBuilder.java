package com.briridor.virtuososdk.hlsm3u8.impl;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Builder that builds the Element
 *
 *
 */
class ElementBuilder {

    private String title;
    private String tag;
    private String data;
    private int duration;
    private URI uri;
    private MediaInfo mediaInfo;
    private PlaylistInfo playlistInfo;
    private EncryptionInfo encryptionInfo;
    /**
     * -1 means "no program date"; reset restores it.
     */
    private long programDate = -1;
    private List<Element> elements;

    /**
     * default constructor
     */
    public ElementBuilder() {
    }

    /**
     * set encryption info
     * @param encryptionInfo encryption info to set
     * @return ElementBuilder
     */
    public ElementBuilder setEncryptionInfo(EncryptionInfo encryptionInfo) {
        this.encryptionInfo = encryptionInfo;
        return this;
    }

    /**
     *
     * @param programDate program date  to set
     * @return ElementBuilder
     */
    public ElementBuilder setProgramDate(long programDate) {
        this.programDate = programDate;
        return this;
    }

    /**
     *
     * @param title title to set to element
     * @return ElementBuilder
     */
    public ElementBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     *
     * @param duration duration to set to element
     * @return ElementBuilder
     */
    public ElementBuilder setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /**
     *
     * @param uri  uri to set on element
     * @return  ElementBuilder
     */
    public ElementBuilder setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    /**
     *
     * @param tag  tag to set  on element
     * @param data data to set on element
     * @return ElementBuilder
     */
    public ElementBuilder addElement(String tag, String data) {
        // Created lazily, so build() passes null when no raw elements were added, and
        // hasRawElements() then reports false.
        if (elements == null) {
            elements = new ArrayList<Element>(10);
        }

        // Snapshots the builder's current media, playlist and encryption info, uri, title,
        // duration and date into the raw element. Those fields are not cleared here. Because a tag
        // or data value is supplied, the element skips segment validation unless both are null.
        elements.add(new ElementImpl(mediaInfo, playlistInfo, encryptionInfo, duration, uri, title, programDate, data, tag, null));
        return this;
    }

    /**
     *
     * @param programId program id to set to element
     * @param bandWitdh band width to set to element
     * @param codecs codecs to set to element
     * @param subtitles subtitles to set to element
     * @param audio audio to set to element
     * @param resolution resolution to set to element
     * @param originalLine originalLine to set to element
     * @return ElementBuilder
     */
    public ElementBuilder setPlaylistInfo(int programId, int bandWitdh, String codecs, String subtitles, String audio, String resolution, String originalLine) {
        // The constructor takes originalLine before resolution, the reverse of this method's
        // parameter order.
        playlistInfo = new ElementImpl.PlaylistInfoImpl(programId, bandWitdh, codecs, subtitles, audio, originalLine,resolution);
        return this;
    }

    public ElementBuilder setMediaInfo(String type, String groupID, String name, String autoselect, String aDefault, String language, String uri, String originalLine) {
        mediaInfo = new ElementImpl.MediaInfoImpl(type, groupID, name, autoselect, aDefault, language, uri, originalLine);
        // Also replaces the element uri with the media URI. The uri must be non-null, because
        // toUri does not catch the NullPointerException from URI.create.
        this.uri = toUri(uri);
        return this;
    }

    public ElementBuilder clearPlaylistInfo() {
        playlistInfo = null;
        return this;
    }

    public ElementBuilder clearMediaInfo() {
        mediaInfo = null;
        return this;
    }

    public ElementBuilder clearEncryptionInfo() {
        encryptionInfo = null;
        return this;
    }

    /**
     * The tag and data fields are only ever nulled, so build() always passes null for both and the
     * built element is always validated as a plain segment.
     */
    public ElementBuilder reset() {
        this.duration = 0;
        this.uri = null;
        this.title = null;
        this.programDate = -1;
        this.tag = null;
        this.data = null;
        this.elements = null;
        clearEncryptionInfo();
        clearPlaylistInfo();
        clearMediaInfo();

        return this;
    }

    /**
     * Hands over the builder's own list, not a copy. Calling addElement after build() without
     * reset() adds to the built element's raw list as well.
     */
    public Element build() {
        return new ElementImpl(mediaInfo, playlistInfo, encryptionInfo, duration, uri, title, programDate, data, tag, elements);
    }

    /**
     * converts uri to URI
     * @param uri uri to be converted
     * @return result URI
     */
    private URI toUri(String uri) {
        URI result ;

        try {
            // Text that is not a valid URI (for example, one containing spaces) falls back to a
            // file URI. A relative path is made absolute against the current directory.
            result = URI.create(uri);
        } catch (IllegalArgumentException e) {
            result = new File(uri).toURI();
        }
        return result;
    }

}
