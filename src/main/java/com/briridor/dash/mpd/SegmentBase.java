package com.briridor.dash.mpd;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

public abstract class SegmentBase extends MpdNode {

    final long timescale;
    final long presentationTimeOffset;
    final Initialization initialization;
    String representationId;
    int bandwidth;
    /**
     * Constructor
     * @param name the name of this mpd node
     * @param id identifier
     * @param text the text
     * @param children the mpdnode children
     * @param timescale the segment timescale
     * @param presentationTimeOffset the presentation time offset
     * @param initialization initialization data, can be null depending on type
     */
    protected SegmentBase(String name, String id,  String text, List<MpdNode> children, long timescale, long presentationTimeOffset, Initialization initialization) {
        super(name, id, text, children);
        this.timescale = timescale;
        this.presentationTimeOffset = presentationTimeOffset;
        this.initialization = initialization;
    }

	@Override
	protected String writeChildren(int indent)
	{
		StringBuffer strBuffer = new StringBuffer();
		if( null != this.initialization )
		{
			strBuffer.append(this.initialization.writeXml(indent));
		}
		return strBuffer.toString();
	}

    /**
     * Sets the Representation ID used when building media URLs.
     * @param id the representation id
     * @return this fo chaining
     */
    public SegmentBase setRepresentationId(String id) {
        representationId = id; return this;
    }

    /**
     * Sets the Representation bandwidth used when building media URLs.
     * @param bandwidth the representation bandwidth
     * @return this fo chaining
     */
    public SegmentBase setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth; return this;
    }

    //urls
    public SegmentUrl getSegment(int i) { return null; }
    //type checks
    public boolean isTemplate() { return false; }
    public boolean isList() { return false; }
    //media urls
    public String getMediaUrl() { return null; }
    public int getSegmentCount(long duration) { return 0; }
    public String getSegmentUrl(int number) { return null; }
    public int getLastSegmentIndex(long duration) { return 0; }
    public int getFirstSegmentNumber(){ return 0; }
    public List<String> getSegmentUrls(long duration){ return Collections.emptyList(); }
    public Initialization getInitialization(){ return initialization; }
    public String getInitializationUrl(){ return (initialization != null && !TextUtils.isEmpty(initialization.getSourceUrl())) ? initialization.getResolvedUrl() : null; }
}
