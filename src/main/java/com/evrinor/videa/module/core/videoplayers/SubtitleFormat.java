/*
 * Identifies subtitle formats, currently only WebVTT, whose toString yields its MIME type. parse
 * accepts a content name or a MIME type and returns null for null or unrecognised input.
 */
package com.evrinor.videa.module.core.videoplayers;

public enum SubtitleFormat
{
    WEBVTT;

    @Override
    public String toString()
    {
        String s;

        switch (this)
        {
            case WEBVTT:
                s = "text/vtt";
                break;
            default:
                s = "";
        }

        return s;
    }

    private static SubtitleFormat matchMimeType(final String mimeType)
    {
        final String lower = mimeType.toLowerCase();

        // Substring match, so a value like "text/vtt; charset=utf-8" still resolves to WEBVTT.
        if (lower.contains("text/vtt"))
        {
            return WEBVTT;
        }

        return null;
    }

    private static SubtitleFormat matchContentName(final String contentName)
    {
        if (contentName.toLowerCase().contains("webvtt"))
        {
            return WEBVTT;
        }

        return null;
    }

    public static SubtitleFormat parse(final String s)
    {
        SubtitleFormat format;

        if (s == null)
        {
            format = null;
        }
        else
        {
            // The name check runs first and ignores case, e.g. "English.WebVTT" matches through
            // "webvtt".
            format = matchContentName(s);

            if (format == null)
            {
                format = matchMimeType(s);
            }
        }

        return format;
    }
}
