/*
 * Parses one Period element, resolving its first BaseURL, its segment base and its AdaptationSets,
 * and writes the last two back after the generic children. Its start defaults to a value the
 * caller computes from the previous Period. Its duration stays mutable so that Mpd.parseMpd can
 * fill it in for a single open-ended Period.
 */
package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.a_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Period extends MpdNode{

    public final String baseUrl;
    public final long startMs;
    /**
     * -1 when the Period has no duration and Mpd.parseMpd supplied none.
     */
    public long durationMs;
    public final SegmentBase segmentBase;
    public final List<AdaptationSet> adaptationSets;

    Period(String attribs, String text, String baseUrl, long startMs, long durationMs, List<MpdNode> children,
           List<AdaptationSet> adaptationSets, SegmentBase segmentBase) {
        super("Period", attribs, text, children);
        this.baseUrl = baseUrl;
        this.adaptationSets = adaptationSets;
        this.segmentBase = segmentBase;
        this.startMs = startMs;
        this.durationMs = durationMs;
    }

    @Override
    protected  String writeChildren(final int indentCount) {
        StringBuffer strBuffer = new StringBuffer();
        if(segmentBase != null)
            strBuffer.append(segmentBase.writeXml(indentCount));
        for(AdaptationSet as:adaptationSets) {
            strBuffer.append(as.writeXml(indentCount));
        }
        return strBuffer.toString();
    }


    public long getDurationUs() {
        // Example: 60000 ms gives 60000000 µs. An unknown duration of -1 becomes -1000, not -1.
        return durationMs * 1000;
    }

    public static Period parsePeriod(XmlPullParser xpp, String baseUrl, long defaultStartMs) throws IOException, XmlPullParserException {
        String attribs = readAttributes(xpp);
        long startMs = a_2.b(xpp, "start", defaultStartMs);
        long durationMs = a_2.b(xpp, "duration", -1L);
        String innerTxt = null;
        List<MpdNode> children = new ArrayList<>();
        List<AdaptationSet> adaptationSets = new ArrayList<AdaptationSet>();
        // AdaptationSets parsed before any Segment* element get null. Those parsed after one get
        // that element's value.
        SegmentBase segmentBase = null;
        String currentBaseUrl = baseUrl;
        boolean isFirstBase = true;

        do {
            xpp.next();
            if (a_2.b(xpp, "BaseURL")) {
                if (isFirstBase) {
                    currentBaseUrl = parseBaseUrl(xpp, currentBaseUrl, children);
                    isFirstBase = false;
                }
            } else if (a_2.b(xpp, "AdaptationSet")) {
                adaptationSets.add(AdaptationSet.parseAdaptationSet(xpp, currentBaseUrl, segmentBase));
            } else if (a_2.b(xpp, "SegmentBase")) {
                // Each Segment* child here starts from null and replaces any earlier one, so only
                // the last is kept.
                segmentBase = SingleSegmentBase.parse(xpp, currentBaseUrl, (SingleSegmentBase) null);
            } else if (a_2.b(xpp, "SegmentList")) {
                segmentBase = SegmentList.parse(xpp, currentBaseUrl, (SegmentList) null);
            } else if (a_2.b(xpp, "SegmentTemplate")) {
                segmentBase = SegmentTemplate.parse(xpp, currentBaseUrl, (SegmentTemplate) null);
            } else if (a_2.b(xpp)) {
                innerTxt = xpp.getText();
            } else if (a_2.a(xpp)) {
                children.add(parseNode(xpp));
            }
        } while (!a_2.a(xpp, "Period"));
        return new Period(attribs, innerTxt, currentBaseUrl, startMs, durationMs,
                children, adaptationSets, segmentBase);
    }
}
