/*
 * Models a representation whose media is one resource at a single URL, plus an optional index byte
 * range and initialization data. The parse method reads a SegmentBase element and takes timescale,
 * presentation time offset, index range and initialization from the parent passed in, unless the
 * element gives its own. The segment methods describe exactly one segment, numbered 0, whose URL
 * is the base URL.
 */
package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.a_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * {@link SegmentBase} for SegmentBase@indexRange
 */
class SingleSegmentBase extends SegmentBase {

    /**
     * Byte offset where the index starts; 0 when neither the element nor a parent gives one.
     */
    public final long indexStart;
    /**
     * Length in bytes of the index; -1 when no range end was parsed or inherited.
     */
    public final long indexLength;
    /**
     * Left non-final because Representation.parse overwrites it on a clone when the Representation
     * has its own BaseURL.
     */
    public String baseUrl;
    SingleSegmentBase(String id,  String text, List<MpdNode> children, long timescale, long presentationTimeOffset, Initialization initialization, String mediaUrl, long indexStart, long indexLength) {
        super("SegmentBase", id, text, children, timescale, presentationTimeOffset, initialization);
        this.baseUrl = mediaUrl;
        this.indexStart = indexStart;
        this.indexLength = indexLength;
    }

    @Override
    public String getMediaUrl() {
        return baseUrl;
    }

    @Override
    public List<String> getSegmentUrls(long periodDurationUs) {
        return Arrays.asList(baseUrl);
    }

    @Override
    public int getSegmentCount(long periodDurationUs) {
        return 1;
    }

    @Override
    public String getSegmentUrl(int index) {
        return baseUrl;
    }

    /**
     * The first and last index are both 0, so a loop from first to last yields exactly one URL.
     */
    @Override
    public int getLastSegmentIndex(long periodDurationUs) {
        return 0;
    }

    @Override
    public int getFirstSegmentNumber() {
        return 0;
    }

    static SegmentBase parse(XmlPullParser xpp, String baseUrl, SingleSegmentBase parent) throws IOException, XmlPullParserException {
        String id = readAttributes(xpp);
        long timescale = a_2.a(xpp, "timescale", parent!=null ? parent.timescale : 1);
        long presentationTimeOffset = a_2.a(xpp, "presentationTimeOffset", parent!=null ? parent.presentationTimeOffset : 0);

        long indexStart = parent != null ? parent.indexStart : 0;
        long indexLength = parent != null ? parent.indexLength : -1;
        String indexRange = xpp.getAttributeValue(null, "indexRange");

        // Example: "100-499" gives indexStart 100 and indexLength 499 - 100 + 1 = 400. A value
        // with no dash, such as "100", sets only the start.
        if (indexRange != null) {
            String[] indexRangeText = indexRange.split("-");
            indexStart = Long.parseLong(indexRangeText[0].trim());
            if (indexRangeText.length == 2) {
                indexLength = Long.parseLong(indexRangeText[1].trim()) - indexStart + 1;
            }
        }

        String text = null;
        List<MpdNode> children = new ArrayList<MpdNode>();

        // Starts from the parent's initialization, so a nested Initialization element replaces it.
        Initialization initialization = parent != null ? parent.initialization : null;
        do {
            xpp.next();
            if ( a_2.b(xpp, "Initialization") ) {
                initialization = Initialization.parseInitialization(xpp, baseUrl);
            } else if (a_2.b(xpp)) {
                text = xpp.getText();
            } else {
                if(a_2.a(xpp)) {
                    children.add(parseNode(xpp));
                }
            }
        } while (!a_2.a(xpp, "SegmentBase"));

        return new SingleSegmentBase(id, text, children, timescale, presentationTimeOffset, initialization, baseUrl, indexStart, indexLength);
    }
}
