/*
 * Parses a SegmentURL element, keeping its media attribute apart from the other attributes, and
 * resolves that media path against the base URL passed in.
 */
package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.a_2;
import com.briridor.exoplayer.com.google.android.exoplayer.util.b;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SegmentUrl extends MpdNode{

    String baseUrl;
    /**
     * The raw media attribute, null when absent.
     */
    final String media;

    private SegmentUrl(String attributes, String text, List<MpdNode> children, String baseUrl, String media) {
        super("SegmentURL",attributes, text, children);
        this.baseUrl = baseUrl;
        this.media = media;
    }

    static SegmentUrl parseSegmentUrl(XmlPullParser xpp,String baseUrl) throws IOException, XmlPullParserException {
        String innerTxt = null;
        // media is left out of the attribute string because it is held in its own field.
        String attributes = readAttributes(xpp, "media");
        List<MpdNode> children = new ArrayList<>();
        String media = xpp.getAttributeValue(null, "media");
        // Example: "0-499" gives start 0 and length 500. Unlike Initialization, the parts are not
        // trimmed, so a value such as " 0-499" throws NumberFormatException and parsing stops.
        String strTemp = xpp.getAttributeValue(null,"mediaRange");
        long rangeStart = 0,rangeLength = -1;
        if(strTemp != null) {
            String[] parts = strTemp.split("-");
            rangeStart = Long.parseLong(parts[0]);
            if (parts.length == 2) {
                rangeLength = Long.parseLong(parts[1]) - rangeStart + 1;
            }
        }
        do {
            xpp.next();
            if (a_2.b(xpp)) {
                innerTxt = xpp.getText();
            } else if (a_2.a(xpp)) {
                children.add(parseNode(xpp));
            }
        } while (!a_2.a(xpp,"SegmentURL"));
        return new SegmentUrl(attributes, innerTxt, children, baseUrl, media);
    }

    public String getMediaUrl() {
        return b.a(baseUrl, media);
    }
}
