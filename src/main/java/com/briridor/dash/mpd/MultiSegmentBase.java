package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.a_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class MultiSegmentBase extends SegmentBase {

    final int startNumber;

    final long duration;
    final List<TimelineElement> segmentTimeline;

    String mediaUrl;



    protected MultiSegmentBase(String name, String id,  String text, List<MpdNode> children, long timescale, long presentationTimeOffset, Initialization initialization, int startNumber, long duration, List<TimelineElement> segmentTimeline, String mediaUrl)
    {
        super(name, id, text, children, timescale, presentationTimeOffset, initialization);
        this.startNumber = startNumber;
        this.duration = duration;
        this.segmentTimeline = segmentTimeline;
        this.mediaUrl = mediaUrl;
    }

    /**
     * Returns the media url for the list. being set in the Representation parsing
     * @return
     */
    public String getMediaUrl() {
        return mediaUrl;
    }


    /**
     * Parses <SegmentTimeline> and additional <S> elements.
     *
     *
     * @param xpp The parser which contains data.
     * @param children List of child MpdNodes.
     *
     * @return The parsed timeline.
     *
     * @throws XmlPullParserException If there is a problem parsing.
     * @throws IOException If there is a problem parsing.
     */
    static List<TimelineElement> parseSegmentTimeline(XmlPullParser xpp, List<MpdNode> children) throws IOException, XmlPullParserException {
        String id = readAttributes(xpp);
        String name = xpp.getName();

        List<MpdNode> mpdChildren = new ArrayList<MpdNode>();
        List<TimelineElement> elements = new ArrayList<TimelineElement>();

        long time = 0;
        do {
            xpp.next();
            if ( a_2.b(xpp, "S") ) {
                time  =  a_2.a(xpp,"t", time);
                long duration = a_2.d(xpp,"d");
                int repeatCount = a_2.a(xpp,"r", 0);
                mpdChildren.add(new MpdNode("S", readAttributes(xpp), null));
                for (int index = 0; index <= repeatCount; ++index) {
                    elements.add(new TimelineElement(time, duration));
                    time += duration;
                }
            }
        } while (!a_2.a(xpp, "SegmentTimeline"));

        children.add(new MpdNode(name, id, mpdChildren));

        return elements;
    }


}
