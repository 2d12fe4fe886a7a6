/*
 * Parses an HLS playlist from a stream in one pass, turning each URI line into an element built
 * from the tags collected since the previous URI line. A single ElementBuilder gathers duration,
 * title, variant attributes, program date and raw tags, and is reset after every build. The
 * current encryption stays in force across segments until the next #EXT-X-KEY. Each #EXT-X-MEDIA
 * entry becomes an element at once through a separate builder, so it does not disturb the pending
 * segment. Target duration, version and type are kept as playlist-wide values.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HLS playlist (master or media) read line by line.
 * <p>
 * Media segments and variant entries become elements. Every other tag in front of a media segment
 * (the header tags for the first one, #EXTINF, #EXT-X-DISCONTINUITY...) is kept as a raw element
 * of that segment, so the playlist can be written out again.
 */
public final class Playlist {

    private final List<Element> elements;
    private final int targetDuration;
    private final String version;
    private final String type;
    private final boolean endSet;

    private Playlist(List<Element> elements, int targetDuration, String version, String type, boolean endSet) {
        // Callers get a read-only view; parse creates the list and keeps no other reference to it.
        this.elements = Collections.unmodifiableList(elements);
        this.targetDuration = targetDuration;
        this.version = version;
        this.type = type;
        this.endSet = endSet;
    }

    public List<Element> getElements() {
        return elements;
    }

    public int getTargetDuration() {
        return targetDuration;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public static Playlist parse(InputStream in) throws ParseException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        List<Element> elements = new ArrayList<Element>();
        ElementBuilder builder = new ElementBuilder();
        EncryptionInfo encryption = null;
        int targetDuration = 0;
        String version = null;
        String type = null;
        boolean endSet = false;
        // Set only by #EXT-X-STREAM-INF, so while it is true the next URI line closes a variant
        // entry and the encryption in force is not attached to it.
        boolean pendingSegment = false;
        int lineNum = 0;
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Counted before blank lines are skipped, so the numbers in errors match the
                // physical lines of the input.
                lineNum++;
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (lineNum == 1 && line.charAt(0) == '\uFEFF') {
                    line = line.substring(1);
                }
                if (!line.startsWith("#")) {
                    // a URI line ends a variant entry or a media segment
                    URI uri = toUri(line, lineNum);
                    builder.setUri(uri);
                    if (!pendingSegment && encryption != null) {
                        builder.setEncryptionInfo(encryption);
                    }
                    // Tags after the last URI line are never built, so they do not appear in any
                    // element.
                    elements.add(builder.build());
                    builder.reset();
                    pendingSegment = false;
                    continue;
                }
                String tag = tagOf(line);
                String data = dataOf(line);
                if ("#EXTINF".equals(tag)) {
                    if (data == null) {
                        throw new ParseException(line, lineNum, "#EXTINF needs a duration");
                    }
                    int comma = data.indexOf(',');
                    // For example, "#EXTINF:9.97,Intro" gives duration 10 (rounded) and title
                    // "Intro"; "#EXTINF:9.97" with no comma gives a null title.
                    String duration = (comma < 0 ? data : data.substring(0, comma)).trim();
                    try {
                        builder.setDuration((int) Math.round(Double.parseDouble(duration)));
                    } catch (NumberFormatException e) {
                        throw new ParseException(line, lineNum, e);
                    }
                    builder.setTitle(comma < 0 ? null : data.substring(comma + 1));
                    builder.addElement(tag, data);
                } else if ("#EXT-X-STREAM-INF".equals(tag)) {
                    Map<String, String> attrs = attributes(data);
                    // A missing PROGRAM-ID or BANDWIDTH becomes -1; a non-integer value throws
                    // ParseException.
                    builder.setPlaylistInfo(intAttr(attrs, "PROGRAM-ID", -1, line, lineNum),
                            intAttr(attrs, "BANDWIDTH", -1, line, lineNum),
                            attrs.get("CODECS"), attrs.get("SUBTITLES"), attrs.get("AUDIO"),
                            attrs.get("RESOLUTION"), line);
                    pendingSegment = true;
                } else if ("#EXT-X-MEDIA".equals(tag)) {
                    Map<String, String> attrs = attributes(data);
                    String uri = attrs.get("URI");
                    // a rendition without URI lives in the variant streams: its URI stays empty
                    elements.add(new ElementBuilder().setMediaInfo(attrs.get("TYPE"), attrs.get("GROUP-ID"),
                            attrs.get("NAME"), attrs.get("AUTOSELECT"), attrs.get("DEFAULT"),
                            attrs.get("LANGUAGE"), uri != null ? uri : "", line).build());
                } else if ("#EXT-X-KEY".equals(tag)) {
                    Map<String, String> attrs = attributes(data);
                    String method = attrs.get("METHOD");
                    // METHOD=NONE in any letter case, or a missing METHOD, clears the key, so
                    // later segments get no encryption info.
                    if (method == null || "NONE".equalsIgnoreCase(method)) {
                        encryption = null;
                    } else {
                        String uri = attrs.get("URI");
                        StringBuilder extra = new StringBuilder();
                        // The extra string keeps every other attribute in input order, with quotes
                        // already removed: METHOD=AES-128,URI="k.key",IV=0x1A gives the extra
                        // string "IV=0x1A".
                        for (Map.Entry<String, String> e : attrs.entrySet()) {
                            if ("METHOD".equals(e.getKey()) || "URI".equals(e.getKey())) {
                                continue;
                            }
                            if (extra.length() > 0) {
                                extra.append(',');
                            }
                            extra.append(e.getKey()).append('=').append(e.getValue());
                        }
                        encryption = new ElementImpl.EncryptionInfoImpl(uri == null ? null : toUri(uri, lineNum),
                                method, extra.length() > 0 ? extra.toString() : null);
                    }
                } else if ("#EXT-X-PROGRAM-DATE-TIME".equals(tag)) {
                    builder.setProgramDate(M3uConstants.HlsTagPatterns.parseProgramDate(line, lineNum));
                    builder.addElement(tag, data);
                } else if ("#EXT-X-TARGETDURATION".equals(tag)) {
                    try {
                        // A tag without ":" leaves data null; the resulting NullPointerException
                        // is caught here too and turned into ParseException.
                        targetDuration = (int) Math.round(Double.parseDouble(data.trim()));
                    } catch (Exception e) {
                        throw new ParseException(line, lineNum, e);
                    }
                    builder.addElement(tag, data);
                } else if ("#EXT-X-VERSION".equals(tag)) {
                    version = data;
                    builder.addElement(tag, data);
                } else if ("#EXT-X-PLAYLIST-TYPE".equals(tag)) {
                    type = data;
                    builder.addElement(tag, data);
                } else if ("#EXT-X-ENDLIST".equals(tag)) {
                    // written by the SDK itself when the playlist is served again
                    endSet = true;
                } else if (tag.startsWith("#EXT")) {
                    // Unknown #EXT tags are kept raw, in input order, on the next element that is
                    // built.
                    builder.addElement(tag, data);
                }
                // other lines starting with # are comments
            }
        } catch (IOException e) {
            // After a read failure the line text is unknown, so it is empty and the number is that
            // of the last line read.
            throw new ParseException("", lineNum, e);
        }
        return new Playlist(elements, targetDuration, version, type, endSet);
    }

    /**
     * The tag is the text before the first colon, or the whole line; "#EXT-X-ENDLIST" has no
     * colon, so dataOf returns null for it.
     */
    private static String tagOf(String line) {
        int colon = line.indexOf(':');
        return (colon < 0 ? line : line.substring(0, colon)).trim();
    }

    private static String dataOf(String line) {
        int colon = line.indexOf(':');
        return colon < 0 ? null : line.substring(colon + 1).trim();
    }

    private static URI toUri(String text, int lineNum) throws ParseException {
        try {
            // Spaces are escaped first, so "seg 1.ts" becomes "seg%201.ts"; other illegal
            // characters still throw and become ParseException.
            return URI.create(text.replace(" ", "%20"));
        } catch (IllegalArgumentException e) {
            throw new ParseException(text, lineNum, e);
        }
    }

    /**
     * Returns def only when the attribute is absent; a value that is present but blank or not an
     * integer throws.
     */
    private static int intAttr(Map<String, String> attrs, String name, int def, String line, int lineNum) throws ParseException {
        String value = attrs.get(name);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ParseException(line, lineNum, e);
        }
    }

    /**
     * Attribute list NAME=value,NAME="quoted, value"; quotes are removed from the values.
     */
    static Map<String, String> attributes(String data) {
        // LinkedHashMap keeps input order, which the #EXT-X-KEY extra string relies on; a repeated
        // name keeps its first position but takes the last value.
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        if (data == null) {
            return attrs;
        }
        int i = 0;
        int n = data.length();
        while (i < n) {
            int eq = data.indexOf('=', i);
            // Parsing stops where no "=" lies ahead, so trailing text without one is ignored and
            // empty data gives an empty map.
            if (eq < 0) {
                break;
            }
            String name = data.substring(i, eq).trim();
            int j = eq + 1;
            String value;
            // For example, CODECS="avc1.4d401f,mp4a.40.2",RESOLUTION=640x360 yields CODECS with
            // its inner comma intact and RESOLUTION as 640x360; quoted values are not trimmed.
            if (j < n && data.charAt(j) == '"') {
                int close = data.indexOf('"', j + 1);
                if (close < 0) {
                    // An unclosed quote takes the rest of the data as the value.
                    close = n;
                }
                value = data.substring(j + 1, close);
                j = close + 1;
                int comma = data.indexOf(',', j);
                // Any text between the closing quote and the next comma is skipped.
                j = comma < 0 ? n : comma + 1;
            } else {
                int comma = data.indexOf(',', j);
                value = data.substring(j, comma < 0 ? n : comma).trim();
                j = comma < 0 ? n : comma + 1;
            }
            attrs.put(name, value);
            i = j;
        }
        return attrs;
    }
}
