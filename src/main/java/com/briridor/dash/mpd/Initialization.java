/*
 * Parses an Initialization element, keeping its sourceURL apart from the other attributes and
 * turning its byte range into a start and a length; the source URL is then resolved against the
 * base URL passed in.
 */
package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.a_2;
import com.briridor.exoplayer.com.google.android.exoplayer.util.b;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Initialization extends MpdNode {

    public final String baseUrl;
    public final String sourceUrl;
    public final long rangeStart;
    /**
     * Stays -1 when there is no range attribute or the range has no end.
     */
    public final long rangeLength;

    private Initialization(String attributes, String text, List<MpdNode> children, String baseUrl, String sourceUrl,
                          long rangeStart, long rangeLength) {
        super("Initialization",attributes, text, children);
        this.baseUrl = baseUrl;
        this.sourceUrl = sourceUrl;
        this.rangeStart = rangeStart;
        this.rangeLength = rangeLength;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getResolvedUrl() {
        return b.a(baseUrl, sourceUrl);
    }

    static Initialization parseInitialization(XmlPullParser xpp,String baseUrl) throws IOException, XmlPullParserException {
        String innerTxt = null;
        // sourceURL is left out of the stored attribute string because it is held in its own
        // field.
        String attributes = readAttributes(xpp, "sourceURL");
        String sourceURL = xpp.getAttributeValue(null, "sourceURL");
        long rangeStart = 0;
        long rangeLength = -1;

        String temp = xpp.getAttributeValue(null, "range");
        if (temp != null) {
            // Example: range "100-199" gives start 100 and length 199-100+1 = 100, since both ends
            // are inclusive. "100" alone gives start 100 and length -1. A non-numeric part throws
            // NumberFormatException.
            String[] parts = temp.split("-");
            rangeStart = Long.parseLong(parts[0].trim());
            if (parts.length == 2) {
                rangeLength = Long.parseLong(parts[1].trim())-rangeStart+1;
            }
        }

        List<MpdNode> children = new ArrayList<>();
        do {
            xpp.next();
            if (a_2.b(xpp)) {
                innerTxt = xpp.getText();
            } else if (a_2.a(xpp)) {
                children.add(parseNode(xpp));
            }
        } while (!a_2.a(xpp,"Initialization"));
        return new Initialization(attributes, innerTxt, children, baseUrl,
                sourceURL,rangeStart,rangeLength);
    }
}
