// Stand-in for the Google Cast SDK (play-services-cast, 9.x API shape): written from the calls in this project.
package com.google.android.gms.cast;

public final class MediaTrack {

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_VIDEO = 3;

    public static final int SUBTYPE_NONE = 0;
    public static final int SUBTYPE_SUBTITLES = 1;
    public static final int SUBTYPE_CAPTIONS = 2;

    public static final class Builder {

        private final MediaTrack track;

        /**
         * Any track type is taken here; the Cast SDK's Builder throws IllegalArgumentException for
         * a type it does not define.
         */
        public Builder(long trackId, int trackType) {
            this.track = new MediaTrack(trackId, trackType);
        }

        public Builder setContentId(String contentId) {
            this.track.contentId = contentId;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.track.contentType = contentType;
            return this;
        }

        public Builder setName(String name) {
            this.track.name = name;
            return this;
        }

        public Builder setLanguage(String language) {
            this.track.language = language;
            return this;
        }

        /**
         * Any subtype is stored here; the Cast SDK's setSubtype throws IllegalArgumentException
         * for an invalid one.
         */
        public Builder setSubtype(int subtype) {
            this.track.subtype = subtype;
            return this;
        }

        public MediaTrack build() {
            return this.track;
        }
    }

    private final long id;
    private final int type;
    private String contentId;
    private String contentType;
    private String name;
    private String language;
    private int subtype = SUBTYPE_NONE;

    private MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return this.id;
    }

    public int getType() {
        return this.type;
    }

    public int getSubtype() {
        return this.subtype;
    }

    public String getContentId() {
        return this.contentId;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getName() {
        return this.name;
    }

    public String getLanguage() {
        return this.language;
    }

    @Override
    public String toString() {
        return "MediaTrack[" + this.id + ", " + this.name + ", " + this.language + ", " + this.contentId + "]";
    }
}
