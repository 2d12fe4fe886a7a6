/*
 * Maps video streaming formats to a display label and one or more MIME types, the first being the
 * primary type. parse turns a string that is either a label or a MIME type into a constant, trying
 * the label first and then the MIME types, and returns null when neither matches or the input is
 * null.
 */
package com.evrinor.videa.module.core.videoplayers;

public enum StreamingType
{
    HLS("hls", "application/vnd.apple.mpegurl", "application/x-mpegurl", "video/x-mpegurl"),
    SMIL("smil", "application/smil+xml"),
    PROGRESSIVE_MP4("progressive mp4", "application/mp4", "video/mp4"),
    SMOOTH_STREAMING("smooth streaming", "application/vnd.ms-sstr+xml"),
    MPEG_DASH("mpeg-dash", "application/dash+xml", "text/xml");

    private final String label;
    private final String[] mimeTypes;

    StreamingType(final String label, final String... mimeTypes)
    {
        this.label = label;
        this.mimeTypes = mimeTypes;

        // Rejects a constant with no MIME types, so getPrimaryMimeType can always read index 0;
        // because this runs during enum initialisation, a violation would make the whole enum fail
        // to load.
        if (this.mimeTypes.length == 0)
        {
            throw new IllegalStateException("At least one MIME type must be defined for this streaming type: " + label);
        }
    }

    @Override
    public String toString()
    {
        return this.label;
    }

    public final String getPrimaryMimeType()
    {
        return this.mimeTypes[0];
    }

    public final boolean supportsMimeType(final String mimeType)
    {
        boolean matches = false;

        for (final String type : this.mimeTypes)
        {
            // Exact, case-sensitive comparison; the lookups in this enum lowercase their input
            // first, and every listed type is already lowercase.
            if (type.equals(mimeType))
            {
                matches = true;
                break;
            }
        }

        return matches;
    }

    private static StreamingType matchMimeType(final String mimeType)
    {
        if (mimeType != null)
        {
            // Lowercasing lets mixed-case input match, e.g. "Application/DASH+XML" becomes
            // "application/dash+xml" and resolves to MPEG_DASH. The constants' MIME lists do not
            // overlap, so the order of checks does not change the result.
            final String lower = mimeType.toLowerCase();

            if(HLS.supportsMimeType(lower))
            {
                return HLS;
            }
            else if(SMIL.supportsMimeType(lower))
            {
                return SMIL;
            }
            else if(PROGRESSIVE_MP4.supportsMimeType(lower))
            {
                return PROGRESSIVE_MP4;
            }
            else if(MPEG_DASH.supportsMimeType(lower))
            {
                return MPEG_DASH;
            }
            else if(SMOOTH_STREAMING.supportsMimeType(lower))
            {
                return SMOOTH_STREAMING;
            }
        }

        return null;
    }

    private static StreamingType matchLabel(final String labelString)
    {
        if (labelString != null)
        {
            // Labels are compared after lowercasing, so "Progressive MP4" matches PROGRESSIVE_MP4
            // through its label "progressive mp4".
            final String lower = labelString.toLowerCase();

            if(lower.equals(HLS.toString()))
            {
                return HLS;
            }
            else if(lower.equals(SMIL.toString()))
            {
                return SMIL;
            }
            else if(lower.equals(PROGRESSIVE_MP4.toString()))
            {
                return PROGRESSIVE_MP4;
            }
            else if(lower.equals(MPEG_DASH.toString()))
            {
                return MPEG_DASH;
            }
            else if(lower.equals(SMOOTH_STREAMING.toString()))
            {
                return SMOOTH_STREAMING;
            }
        }

        return null;
    }

    public static StreamingType parse(final String fromMimeTypeOrLabel)
    {
        StreamingType streamingType = matchLabel(fromMimeTypeOrLabel);

        if (streamingType == null)
        {
            streamingType = matchMimeType(fromMimeTypeOrLabel);
        }

        return streamingType;
    }
}
