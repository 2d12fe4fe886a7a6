package com.briridor.virtuososdk.hlsm3u8.impl;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Utility class contains general constants for file process
 * and M3U8 specific constants used during implementation.
 *
 */
public final class M3uConstants {

    /**
     * tag for uri
     */
    public static final String URI_TAG = "URI_TAG";

    private M3uConstants() {
        throw new AssertionError("Not allowed");
    }

    /**
     * In the media and stream-inf patterns, each KEY=VALUE pair adds a key group and a value
     * group, and quoted values keep their quotes. Media lines capture at most 11 pairs and
     * stream-inf lines at most 9; further pairs get no groups.
     */
    static class HlsTagPatterns {

        /**
         *
         * @param tag tag to get pattern for
         * @return returns  pattern of tag.
         */
        private static String tagRegex(String tag){
            // Allows whitespace around the tag and the colon. For example, tagRegex("#EXTINF")
            // yields "\s*#EXTINF\s*:\s*".
            return "\\s*" + tag + "\\s*:\\s*";
        }

        /**
         * Returns the program date parsed from the given line.
         *
         * @param txt line to parse
         * @param lineNum line number
         *
         * @return program date
         *
         * @throws ParseException if an error occurred while parsing
         */
        @SuppressLint("SimpleDateFormat")
        static long parseProgramDate(final String txt, int lineNum) throws ParseException {
            //pattern to get program date
            Pattern programDatePattern = Pattern.compile(tagRegex("#EXT-X-PROGRAM-DATE-TIME") + "(.*)");
            Matcher m = programDatePattern.matcher(txt);

            // The whole line must be the tag followed by a value. Group 1 is everything after the
            // colon.
            if (m.find() && m.matches() && m.groupCount() >= 1) {
                     /*
                    Date-time first without, then with milliseconds,
                    e.g. "2010-02-19T14:54:23.031+0800" ->  "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
                     */
                long progDate;

                // Seconds-only form first. For example, "2010-02-19T14:54:23+0800" parses here,
                // while "...:23.031+0800" fails at the '.' and falls through to the millisecond
                // form.
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                System.out.println(dateformat.format(new Date()));
                String date = m.group(1);
                try {
                    progDate = dateformat.parse(date).getTime();
                } catch (java.text.ParseException e) {
                    //lets try another format
                    try {
                        dateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        System.out.println(dateformat.format(new Date()));
                        progDate = dateformat.parse(date).getTime();
                    } catch (java.text.ParseException pe1) {
                        // Both forms failed. The exception keeps the full line and its line
                        // number, and the cause is the second parse failure.
                        throw new ParseException(txt, lineNum, pe1);
                    }
                }

                // Milliseconds since the epoch. The zone offset in the text is applied, so the
                // device's time zone does not shift the result.
                return progDate;
            }
            // Reached when the line does not have the #EXT-X-PROGRAM-DATE-TIME layout at all.
            throw new ParseException(txt, lineNum, " must specify date-time");
        }

        /*
         * pattern for ext inf
         * DURATION is an integer or decimal number specifying duration of a segment in seconds.
         * TITLE is any string, typically used name of the segment
         */
        static final Pattern extInfPattern = Pattern
                .compile(tagRegex("#EXTINF") + "\\s*(-1|[0-9]*(?:\\.[0-9]*)?)\\s*(?:,((.*)))?");

        /*
         * pattern for media tag
         */
        static final Pattern mediaTagPattern = Pattern
                .compile("^#EXT-X-MEDIA\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");

        /*
         * pattern for stream inf
         */
        static final Pattern streamInfPattern = Pattern
                .compile("^#EXT-X-STREAM-INF\\s*:\\s*([^=]*)[=](([\"][^\"]*[\"])|([^,]+))" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?" +
                        "([\\s,]*([^=]*)[=](([\"][^\"]*[\"])|([^,]+)))?");

        /*
         * pattern for key inf
         * METHOD= attribute is an enumerated-string that  indicates specifies if encryption is enabled
         *
         * URI=" is  a URI that specifies how to obtain the key.
         * IV=  attribute specifies a hexadecimal-sequence of arbitrary length
         */
        static final Pattern keyPattern = Pattern.compile(tagRegex("#EXT-X-KEY")
                + "METHOD=([0-9A-Za-z\\-]*)(,URI=\"([^\\\\\"]*)\")?" +
                "(?:,((?!IV=)(?:(?!,IV=).)*))?" +
                "(?:,IV=(.*))?");

        /*
         * pattern for target Duration
         */
        static final Pattern targetDurationPattern = Pattern.compile(tagRegex("#EXT-X-TARGETDURATION")
                + "([0-9]*)");

        /*
         * pattern for mediaSequence
         */
        static final Pattern mediaSequencePattern = Pattern
                .compile(tagRegex("#EXT-X-MEDIA-SEQUENCE") + "([0-9]*)");

        /*
         * pattern for media time
         */
        static final Pattern mediaTimePattern = Pattern
                .compile(tagRegex("#EXT-X-MEDIA-TIME") + "([0-9]*\\.[0-9]*)");

        /*
         * pattern for program date.
         */
        static final Pattern programDatePattern = Pattern.compile(tagRegex("#EXT-X-PROGRAM-DATE-TIME") + "(.*)");

    }
}
