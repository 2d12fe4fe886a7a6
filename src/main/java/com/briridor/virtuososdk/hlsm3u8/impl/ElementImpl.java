/*
 * Holds one immutable entry of an HLS playlist, created by ElementBuilder either as a plain
 * segment or as a tag/data entry. The three nested classes carry the key, variant-stream and
 * media-rendition attributes. The element's kind is read from which of them is non-null. A
 * top-level element may own a list of raw child elements that were built with the builder's state
 * at the time each addElement call ran.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import android.text.TextUtils;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

/**
 * Element Implementation
 *
 *
 */
final class ElementImpl implements Element{
    private final URI uri;
    private final int duration;
    private final String title;
    private final long programDate;
    private final EncryptionInfo encryptionInfo;
    private final PlaylistInfo playlistInfo;
    private final MediaInfo mediaInfo;
    private final String tag;
    private final String data;
    /**
     * Null unless the builder received at least one addElement call; child elements built that way
     * always get null here.
     */
    private final List<Element> rawElementList;

    /**
     * Only elements with neither data nor tag are validated. A tag entry such as one with tag set
     * and a null uri is accepted as is.
     */
    public ElementImpl(MediaInfo mediaInfo, PlaylistInfo playlistInfo, EncryptionInfo encryptionInfo, int duration, URI uri, String title, long programDate, String data, String tag, List<Element> rawElementList) {
        //only basic segments are validated; tag based elements carry data or a tag
        if (data == null && tag == null){
            if (uri == null)
                throw new NullPointerException("uri");

            // A duration of -1 passes, matching the -1 that the EXTINF pattern accepts; -2 or
            // lower throws, and 0 passes.
            if (duration < -1)
                throw new IllegalArgumentException();

            // The check is made on whether both objects are present, so an element built after
            // setPlaylistInfo while a key is still held by the builder fails here unless
            // clearEncryptionInfo ran first.
            if (playlistInfo != null && encryptionInfo != null) {
                throw new IllegalArgumentException("Element cannot be a encrypted playlist.");
            }
        }

        this.mediaInfo = mediaInfo;
        this.playlistInfo = playlistInfo;
        this.encryptionInfo = encryptionInfo;

        this.duration = duration;
        this.uri = uri;
        this.title = title;
        this.programDate = programDate;
        this.tag = tag;
        this.data = data;
        this.rawElementList = rawElementList;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public URI getURI() {
        return uri;
    }

    /**
     * The encryption, playlist and media flags are all derived from whether the matching info
     * object is present; nothing else decides the element's kind.
     */
    @Override
    public boolean isEncrypted() {
        return encryptionInfo != null;
    }

    @Override
    public boolean isPlayList() {
        return playlistInfo != null;
    }

    @Override
    public boolean isMedia() {
        return mediaInfo != null;
    }

    @Override
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    @Override
    public EncryptionInfo getEncryptionInfo() {
        return encryptionInfo;
    }

    @Override
    public PlaylistInfo getPlayListInfo() {
        return playlistInfo;
    }

    @Override
    public long getProgramDate() {
        return programDate;
    }

    public String toString() {
        return "ElementImpl{" +
                "playlistInfo=" + playlistInfo +
                ", encryptionInfo=" + encryptionInfo +
                ", duration=" + duration +
                ", uri=" + uri +
                ", title='" + title + '\'' +
                '}';
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getData() {
        return data;
    }

    /**
     * This hands out the raw list's own iterator, so it needs a non-null list; check
     * hasRawElements first when the element may have no raw children.
     */
    @Override
    public Iterator<Element> iterator() {
        return rawElementList.iterator();
    }

    /**
     * An empty but non-null list also counts as having no raw elements.
     */
    @Override
    public boolean hasRawElements() {
        return rawElementList != null && !rawElementList.isEmpty();
    }

    @Override
    public List<Element> rawElements() {
        return rawElementList;
    }


    /**
     * Stores the method, key URI and remaining attribute text of a key entry without parsing or
     * checking them.
     */
    static final class EncryptionInfoImpl implements EncryptionInfo {
        private final URI uri;
        private final String method;
        private final String extra;

        public EncryptionInfoImpl(URI uri, String method, String extra) {
            this.uri = uri;
            this.method = method;
            this.extra = extra;
        }

        @Override
        public URI getURI() {
            return uri;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public String getExtra() {
           return extra;
        }

        /**
         * Compares the extra text, the URI and the method in turn. Each pair matches when both
         * values are null or both are equal, so a null value on one side and a non-null value on
         * the other gives false.
         */
        public boolean isEqual(EncryptionInfo info){
            boolean result = info != null;
            result = result && ((extra != null && info.getExtra() != null && extra.equals(info.getExtra())) || (extra == null && info.getExtra() == null));
            // URIs are compared by their string forms, so "a/b" and "a/./b" count as different
            // even where they would resolve to the same resource.
            result = result && ((uri != null && info.getURI() != null && uri.toString().equals(info.getURI().toString())) || (uri == null && info.getURI() == null));
            result = result && ((method != null && info.getMethod() != null && method.equals(info.getMethod())) || (method == null && info.getMethod() == null));

            return result;
        }

        @Override
        public String toString() {
            return "EncryptionInfoImpl{" +
                    "uri=" + uri +
                    ", method='" + method + '\'' +
                    '}';
        }
    }

     /**
      * Holds one variant-stream entry's attributes together with the line it was read from, which
      * getLine returns unchanged.
      */
     static final class PlaylistInfoImpl implements PlaylistInfo {
        private final int programId;
        private final int bandWidth;
        private final String codecs;
        private final String subtitles;
        private final String audio;
         private final String originalLine;
         private final String resolution;

        /**
         * The original line comes before the resolution here, which is the reverse of
         * ElementBuilder.setPlaylistInfo's own parameters; that builder already passes them in
         * this order.
         */
        public PlaylistInfoImpl(int programId, int bandWidth, String codecs, String subtitles, String audio, String originalLine, String resolution) {
            this.programId = programId;
            this.bandWidth = bandWidth;
            this.codecs = codecs;
            this.subtitles = subtitles;
            this.audio = audio;
            this.originalLine = originalLine;
            this.resolution = resolution;
        }

        @Override
        public int getProgramId() {
            return programId;
        }

        @Override
        public int getBandWitdh() {
            return bandWidth;
        }

        @Override
        public String getCodecs() {
            return codecs;
        }

        @Override
        public String getSubtitles() {
            return subtitles;
        }

        @Override
        public String getAudio() {
            return audio;
        }

         public String getResolution() {return resolution;}

        @Override
        public String toString() {
            return "PlaylistInfoImpl{" +
                    "programId=" + programId +
                    ", bandWidth=" + bandWidth +
                    ", codec='" + codecs + '\'' +
                    ", subtitles='" + subtitles + '\'' +
                    ", audio='" + audio + '\'' +
                    ", originalLine='" + originalLine + '\'' +
                    '}';
        }

         @Override
         public String getLine() {
             return originalLine;
         }

     }

     /**
      * Holds one media-rendition entry's attributes. It also keeps a copy of the source line in
      * which the rendition URI is replaced by a placeholder.
      */
     static final class MediaInfoImpl implements MediaInfo {

        private final String type;
        private final String groupId;
        private final String name;
        private final String autoselect;
        private final String defaultValue;
        private final String language;
        private final String uri;
         /**
          * For example, a line ending URI="audio.m3u8" with uri audio.m3u8 is stored ending
          * URI="URI_TAG". The attribute itself still holds the real URI.
          */
         private final String lineWithUriTag;

         public MediaInfoImpl(String type, String groupId, String name, String autoselect, String defaultValue, String language, String uri, String line) {
             this.type = type;
             this.groupId = groupId;
             this.name = name;
             this.autoselect = autoselect;
             this.defaultValue = defaultValue;
             this.language = language;
             this.uri = uri;
             // A null or empty uri leaves the line untouched; this also avoids calling replace
             // with an empty target, which would insert the placeholder between every character.
             if(TextUtils.isEmpty(uri)){
                 lineWithUriTag = line;
             }else{
                 // Every occurrence of the uri text is replaced, including any inside other
                 // attribute values. The line must be non-null on this path.
                 lineWithUriTag = line.replace(uri,M3uConstants.URI_TAG);
             }

        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getGroupID() {
            return groupId;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAutoselect() {
            return autoselect;
        }

        @Override
        public String getDefault() {
            return defaultValue;
        }

        @Override
        public String getLanguage() {
            return language;
        }

        @Override
        public String getURI() {
            return uri;
        }

        @Override
        public String toString() {
            return "MediaInfoImpl{" +
                    "type=" + type +
                    ", group-id=" + groupId +
                    ", name=" + name +
                    ", autoselect=" + autoselect +
                    ", default=" + defaultValue +
                    ", language=" + language +
                    ", uri=" + uri +
                    ", line=" + lineWithUriTag +
                    '}';
        }

        @Override
        public String getLineWithUriTag() {
            return lineWithUriTag;
        }
    }
}
