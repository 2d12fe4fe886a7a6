package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.a_2;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Representation extends MpdNode {

	public final String representationId;
    public final int bandwidth;
    public final String baseUrl;
    public final String mimeType;
    public final String lang;

	public final SegmentBase segmentBase;
    static final String TAG = Representation.class.getName();

    /**
     * Constructor
     * @param id node identifier
     * @param text node text
     * @param baseUrl base url for fetching segment urls and for ultimate player consumption
     * @param mimeType segment mimetype
     * @param lang language (can be a code)
     * @param bandwidth bandwidth of this segment
     * @param children any mpdnode children parsed out
     * @param segmentBase the segment base this representation uses i.e., url based, template or single segment
     * @param representationId the representations id as declared on xml
     */
    Representation(String id,  String text, String baseUrl, String mimeType,
			String lang, int bandwidth,List<MpdNode> children, SegmentBase segmentBase, String representationId)
	{
		super("Representation", id, text, children);
        this.baseUrl = baseUrl;
        this.mimeType = mimeType;
		this.lang = lang;
		this.bandwidth = bandwidth;		
		this.segmentBase = segmentBase;
		this.representationId = representationId;
	}
	
	@Override
	protected String writeChildren(int indent)
	{
		StringBuffer strBuffer = new StringBuffer();
		if( null != this.segmentBase ) {
			strBuffer.append(this.segmentBase.writeXml(indent));
		}
		return strBuffer.toString();
	}

    /**
     *
     * @param xpp the xml parser driving the parsing
     * @param baseUrl the global baseurl which should be applied unless a local one is provided by the structure
     * @param segmentMimetype any mimetype given on the adaptation set
     * @param lang any language given on the adaptation set
     * @param segmentBase default segment base as provided by the adaptation set
     * @return the instantiated object
     * @throws IOException
     * @throws XmlPullParserException
     */
    public static Representation parse(XmlPullParser xpp, String baseUrl, String segmentMimetype, String lang, final SegmentBase segmentBase) throws IOException, XmlPullParserException {
        String id = readAttributes(xpp);
        int bandwidth = a_2.c(xpp, "bandwidth");
        String mimeType = a_2.a(xpp, "mimeType", segmentMimetype);
        lang = a_2.a(xpp, "lang", lang);
        String representationId = xpp.getAttributeValue(null ,"id");
        String text = null;
        List<MpdNode> children = new ArrayList<MpdNode>();

        //track if one was found at this level or not
        boolean foundBaseUrlAtThisLevel = false;
        //this should match the top level or inherit it if not specified at this level
        String baseUrlAttr = baseUrl;
        //in the case where none is specified here the segmentbase will be for the adaptation set
        //or failing that the whole mpd
        SegmentBase segmentBaseAttr = null;

        do {
            xpp.next();
            if ( a_2.b(xpp, "BaseURL") ) {
                //we don't add more than one, also take the first the order of the elements don't actually matter
                // so keep that consistent
                if( !foundBaseUrlAtThisLevel ) {
                    baseUrlAttr = parseBaseUrl(xpp, baseUrl,children);
                    foundBaseUrlAtThisLevel = true;
                }
            }
            else if (a_2.b(xpp,"SegmentBase") ) {
                //this should be a single segment implementation
                segmentBaseAttr = SingleSegmentBase.parse(xpp, baseUrlAttr, (SingleSegmentBase)segmentBase);
            } else if (a_2.b(xpp,"SegmentList")) {
                segmentBaseAttr = SegmentList.parse(xpp, baseUrlAttr,(SegmentList)segmentBase);
            } else if (a_2.b(xpp,"SegmentTemplate")) {
                segmentBaseAttr = SegmentTemplate.parse(xpp, baseUrlAttr,(SegmentTemplate)segmentBase);
            } else if (a_2.b(xpp)) {
                text = xpp.getText();
            } else {
                if (a_2.a(xpp)) {
                    children.add(parseNode(xpp));
                }
            }
        } while (!a_2.a(xpp, "Representation"));

        //if no segmentbase is provided and none is passed in we create a new single segment base objet
        if (null == segmentBaseAttr) {
            if (null == segmentBase) {
                //create a new default instance - no initialization info, single segment single media
                segmentBaseAttr = new SingleSegmentBase(null, null, null, 1, 0, null, baseUrlAttr, 0, -1);
            }
            else {
                //a copy of the inherited segment base takes the base url of this Representation, so the
                //other Representations that share it keep their own
                segmentBaseAttr = (SegmentBase) segmentBase.clone();
                if( segmentBaseAttr instanceof SingleSegmentBase )
                {
                    if( foundBaseUrlAtThisLevel )
                    {
                        CommonUtil.Log.d(TAG, "updating baseurl for segment");
                        ((SingleSegmentBase)segmentBaseAttr).baseUrl=baseUrlAttr;
                    }
                }
                else if( segmentBaseAttr instanceof SegmentList )
                {
                    if( foundBaseUrlAtThisLevel )
                    {
                        CommonUtil.Log.d(TAG, "updating baseurl for segment lists");
                        int count = ((SegmentList)segmentBaseAttr).segmentUrls.size();
                        ((SegmentList)segmentBaseAttr).mediaUrl = baseUrlAttr;
                        //the base url is also set on all the url elements
                        for( int i = 0; i < count; i++)
                        {
                            ((SegmentList)segmentBaseAttr).segmentUrls.get(i).baseUrl=baseUrlAttr;
                        }
                    }
                }
                //otherwise it is a segment template - use the baseUrlAttr as its media url
                else {
                    CommonUtil.Log.e(TAG, "Segment is not a Single Segment or Segment List");
                    ((SegmentTemplate)segmentBaseAttr).mediaUrl = baseUrlAttr;
                }
            }

        }

        return new Representation(id, text, baseUrlAttr,mimeType, lang ,bandwidth,  children, segmentBaseAttr, representationId);
    }

}
