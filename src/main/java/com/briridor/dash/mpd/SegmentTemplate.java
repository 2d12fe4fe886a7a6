package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.a_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A {@link SegmentBase} that defines segments using a URL template.
 */
class SegmentTemplate extends MultiSegmentBase  {
    final com.briridor.exoplayer.com.google.android.exoplayer.util.c mediaTemplate;
    final com.briridor.exoplayer.com.google.android.exoplayer.util.c initializationTemplate;

    private SegmentTemplate(String id, String text, List<MpdNode> children, long timescale,
                            long presentationTimeOffset, Initialization initialization, int startNumber,
                            long duration, List<TimelineElement> segmentTimeline,
                            com.briridor.exoplayer.com.google.android.exoplayer.util.c mediaTemplate,
                           com.briridor.exoplayer.com.google.android.exoplayer.util.c initializationTemplate, String mediaUrl) {
        super("SegmentTemplate", id, text, children, timescale, presentationTimeOffset, initialization,
                startNumber, duration, segmentTimeline, mediaUrl);
        this.mediaTemplate = mediaTemplate;
        this.initializationTemplate = initializationTemplate;

    }

    /**
     * Gets the number of media segments.
     *
     * @param periodDurationUs The duration of the enclosing period, in microseconds, or -1 if not
     *     known.
     * @return The number of media segments.
     */
    @Override
    public int getSegmentCount(long periodDurationUs) {
        return segmentTimeline != null ? segmentTimeline.size() :
                (int) com.briridor.exoplayer.com.google.android.exoplayer.util.d.a(periodDurationUs, duration * 1000000L / timescale);
    }

    @Override
    public boolean isTemplate()
    {
        return true;
    }

    /**
     * Retrieves the URL for the segment at {@code index}.
     *
     * @param index The index of the segment to retrieve.
     * @return The URL for the segment at {@code index}.
     */
    @Override
    public String getSegmentUrl(int index) {
        long time = 0;
        if( null != segmentTimeline )
        {
            time=segmentTimeline.get(index-startNumber).time;
        } else
        {
            time=(index-startNumber)*duration;
        }
        return mediaTemplate.a(representationId, index, bandwidth, time);
    }

    /**
     * Gets the index of the last segment.
     *
     * @param periodDurationUs The duration of the enclosing period, in microseconds, or -1 if not
     *     known.
     * @return The index of the last segment.
     */
    @Override
    public int getLastSegmentIndex(long periodDurationUs) {
        return getSegmentCount(periodDurationUs) + startNumber - 1;
    }

    /**
     * Gets the first valid segment number
     *
     * @return The first valid segment number.
     */
    @Override
    public int getFirstSegmentNumber() {
        return startNumber;
    }

    /**
     * Gets the complete set of media URLs for this adaptation set
     *
     * @param periodDurationUs The duration of the enclosing period, in microseconds, or -1 if not known.
     * @return The set of media URLs
     */
    @Override
    public List<String> getSegmentUrls(long periodDurationUs) {
        List<String> urls = new ArrayList<>();
        int last = getLastSegmentIndex(periodDurationUs);
        for( int i = getFirstSegmentNumber() ; i <= last ; i++ ) {
            urls.add(com.briridor.exoplayer.com.google.android.exoplayer.util.b.a(mediaUrl, getSegmentUrl(i)));
        }
        return urls;
    }

    @Override
    public String getInitializationUrl() {
        if (initializationTemplate != null) {
            String urlString = initializationTemplate.a(representationId, 0, bandwidth, 0L);
            return com.briridor.exoplayer.com.google.android.exoplayer.util.b.a(mediaUrl, urlString);
        } else {
            return super.getInitializationUrl();
        }
    }

    static com.briridor.exoplayer.com.google.android.exoplayer.util.c parseUrlTemplate(XmlPullParser xpp, String name,
                                          com.briridor.exoplayer.com.google.android.exoplayer.util.c defaultValue) {
        String valueString = xpp.getAttributeValue(null, name);
        if (valueString != null) {
            return com.briridor.exoplayer.com.google.android.exoplayer.util.c.a(valueString);
        } else {
            return defaultValue;
        }
    }

    static SegmentBase parse(XmlPullParser xpp, String baseUrl, SegmentTemplate parent) throws IOException, XmlPullParserException {
        String id = readAttributes(xpp);

        List<MpdNode> children = new ArrayList<MpdNode>();

        long timescale = a_2.a(xpp, "timescale", parent!=null ? parent.timescale : 1);
        long presentationTimeOffset = a_2.a(xpp, "presentationTimeOffset", parent!=null ? parent.presentationTimeOffset : 0);
        long duration = a_2.a(xpp, "duration", parent!=null ? parent.duration : -1);
        int startNumber = a_2.a(xpp, "startNumber", parent!=null ? parent.startNumber : 1);

        List<TimelineElement> timeline = null;
        com.briridor.exoplayer.com.google.android.exoplayer.util.c mediaUrl_templ = parseUrlTemplate(xpp, "media", parent!=null ? parent.mediaTemplate : null);
        com.briridor.exoplayer.com.google.android.exoplayer.util.c initializationUrl_templ = parseUrlTemplate(xpp, "initialization", parent!=null ? parent.initializationTemplate : null);

        Initialization initialization = null;
        if( parent != null ) {
            initialization = parent.initialization;
        }
        String text = null;
        do {
            xpp.next();
            if ( a_2.b(xpp, "Initialization") ) {
                initialization = Initialization.parseInitialization(xpp, baseUrl);
            } else if (a_2.b(xpp, "SegmentTimeline")) {
                timeline = parseSegmentTimeline(xpp, children);
            } else if (a_2.b(xpp)) {
                text = xpp.getText();
            } else {
                if(a_2.a(xpp)) {
                    children.add(parseNode(xpp));
                }
            }
        } while (!a_2.a(xpp, "SegmentTemplate"));

        if( null != parent ) {
            if( null == initialization ) {
                initialization = parent.initialization;
            }
            if( null == timeline ) {
                timeline = parent.segmentTimeline;
            }
        }

        return new SegmentTemplate(id, text, children, timescale, presentationTimeOffset, initialization, startNumber, duration, timeline, mediaUrl_templ, initializationUrl_templ, baseUrl);
    }

}
