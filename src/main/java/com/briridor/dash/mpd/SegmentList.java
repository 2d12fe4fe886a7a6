package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.exoplayer.com.google.android.exoplayer.util.a_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * List of URLs for multiple files in a single media resource.
 */
class SegmentList extends MultiSegmentBase {
    
	List<SegmentUrl> segmentUrls;
	
	private SegmentList(String id, String text, List<MpdNode> children, long timescale, long presentationTimeOffset, Initialization initialization, int startNumber, long duration , List<TimelineElement> segmentTimeline , List<SegmentUrl> segmentUrls, String mediaUrl )
	{
		super("SegmentList", id, text, children, timescale, presentationTimeOffset, initialization, startNumber, duration ,segmentTimeline, mediaUrl);
		this.segmentUrls = segmentUrls;
	}
	
	/**
	 * The copy has copies of the segment urls, so a base url set on it leaves this list's as they are.
	 */
	@Override
	protected SegmentList clone()
	{
		SegmentList copy = (SegmentList) super.clone();
		if( null != this.segmentUrls )
		{
			copy.segmentUrls = new ArrayList<>();
			for( SegmentUrl url : this.segmentUrls )
				copy.segmentUrls.add((SegmentUrl) url.clone());
		}
		return copy;
	}

	@Override
	public SegmentUrl getSegment(int i)
	{
        return segmentUrls != null && segmentUrls.size() > i && i >= 0 ? segmentUrls.get(i) : null;
	}
	
	@Override
	public boolean isList()
	{
		return true;
	}

	@Override
	protected String writeChildren(int indent)
	{
		//call the parent implementation first 
		//adds the initialaization data before were add the url segments 
		StringBuffer strBuffer = new StringBuffer();
		String ret = super.writeChildren(indent);
		if( !TextUtils.isEmpty(ret) )
		{
			strBuffer.append(ret);
		}
		if( null != this.segmentUrls )
		{
			for( SegmentUrl mseg : this.segmentUrls )
				strBuffer.append(mseg.writeXml(indent));
		}
		return strBuffer.toString();
	}
	

    /**
     * Gets the number of media segments.
     *
     * @param periodDurationUs The duration of the enclosing period, in microseconds, or -1 if not
     *     known.
     * @return The number of media segments.
     */
    public int getSegmentCount(long periodDurationUs) {
        return segmentUrls == null ? 0 : segmentUrls.size();
    }

    /**
     * Retrieves the URL for the segment at {@code index}.
     *
     * @param index The index of the segment to retrieve.
     * @return The URL for the segment at {@code index}.
     */
    public String getSegmentUrl(int index) {
        return segmentUrls.get(index-startNumber).getMediaUrl();
    }

    /**
     * Gets the index of the last segment.
     *
     * @param periodDurationUs The duration of the enclosing period, in microseconds, or -1 if not
     *     known.
     * @return The index of the last segment.
     */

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
            urls.add(getSegmentUrl(i));
        }
        return urls;
    }

    /**
     * Parses segments
     * @throws IOException
     * @throws XmlPullParserException
     */
    static SegmentBase parse(XmlPullParser xpp, String baseUrl, SegmentList parent) throws IOException, XmlPullParserException {
        String id = readAttributes(xpp);

        long timescale = a_2.a(xpp, "timescale", parent!=null ? parent.timescale : 1);
        long presentationTimeOffset = a_2.a(xpp, "presentationTimeOffset", parent!=null ? parent.presentationTimeOffset : 0);
        long duration = a_2.a(xpp, "duration", parent!=null ? parent.duration : -1);
        int startNumber = a_2.a(xpp, "startNumber", parent!=null ? parent.startNumber : 1);

        List<TimelineElement> timeline = null;
        List<MpdNode> children = new ArrayList<MpdNode>();
        List<SegmentUrl> segmentUrls = null;
        Initialization initialization = null;
        if( parent != null ) {
            initialization = parent.initialization;
        }
        String text = null;
        do {
            xpp.next();
            if ( a_2.b(xpp, "Initialization") ) {
                initialization = Initialization.parseInitialization(xpp, baseUrl);
            }
            else if (a_2.b(xpp,"SegmentURL") ) {
                if (segmentUrls == null) {
                    segmentUrls = new ArrayList<>();
                }
                segmentUrls.add(SegmentUrl.parseSegmentUrl(xpp,baseUrl));
            } else if (a_2.b(xpp, "SegmentTimeline")) {
                timeline = parseSegmentTimeline(xpp, children);
            } else if (a_2.b(xpp)) {
                text = xpp.getText();
            } else {
                if(a_2.a(xpp)) {
                    children.add(parseNode(xpp));
                }
            }
        } while (!a_2.a(xpp, "SegmentList"));

        if( null != parent ) {
            if( null == initialization ) {
                initialization = parent.initialization;
            }
            if( null == timeline ) {
                timeline = parent.segmentTimeline;
            }
            if( null == segmentUrls ) {
                segmentUrls = parent.segmentUrls;
            }
        }

        return new SegmentList(id, text, children, timescale, presentationTimeOffset, initialization, startNumber, duration, timeline, segmentUrls,baseUrl);
    }
}
