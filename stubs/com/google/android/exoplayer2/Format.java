// Stand-in for ExoPlayer 2 (r2.1 API shape): written from the calls in this project; a plain renderer, no decoding.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.drm.DrmInitData;

/**
 * Unlike the library's Format, this stub does not override equals or hashCode, so two formats
 * built from equal values compare unequal and hash apart.
 */
public final class Format {

    public static final int NO_VALUE = -1;
    public static final long OFFSET_SAMPLE_RELATIVE = Long.MAX_VALUE;

    public final String id;
    public final String sampleMimeType;
    public final String codecs;
    public final int bitrate;
    public final int selectionFlags;
    public final String language;
    public final DrmInitData drmInitData;
    public final long subsampleOffsetUs;

    private Format(String id, String sampleMimeType, String codecs, int bitrate, int selectionFlags, String language,
            DrmInitData drmInitData, long subsampleOffsetUs) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.selectionFlags = selectionFlags;
        this.language = language;
        this.drmInitData = drmInitData;
        this.subsampleOffsetUs = subsampleOffsetUs;
    }

    public static Format createTextSampleFormat(String id, String sampleMimeType, String codecs, int bitrate,
            int selectionFlags, String language, DrmInitData drmInitData, long subsampleOffsetUs) {
        return new Format(id, sampleMimeType, codecs, bitrate, selectionFlags, language, drmInitData, subsampleOffsetUs);
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + sampleMimeType + ", " + codecs + ", " + bitrate + ", " + language + ")";
    }
}
