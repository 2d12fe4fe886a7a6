/*
 * Parses one AdaptationSet element into an immutable node that holds its content type, language,
 * mime type, base URL, segment base and Representation list, and writes those back out as XML.
 * parseAdaptationSet advances the parser one step at a time. It hands each position to BaseURL,
 * Representation, segment-base or generic child parsing, and passes the current base URL and
 * segment base down to each Representation. The content type comes from the contentType attribute
 * first, then from the set's mimeType, then from the first Representation's mimeType.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.exoplayer.com.google.android.exoplayer.util.a_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdaptationSet extends MpdNode {
    /**
     * Codes used here: 3 for audio, 2 for video, 5 for text, and -1 when no type could be derived.
     */
    public final int contentType;
    public final String lang;
    public final SegmentBase segmentBase;
    /**
     * This is the list built during parsing, not a copy. Mpd.selectRepresentations shrinks it in
     * place with retainAll, so it must stay modifiable.
     */
    public final List<Representation> representations;
    public final String mimeType;
    public final String baseUrl;

    AdaptationSet(String pattribs, String text, String baseUrl, int mediaContentType, String lang, String mimeType,
                  List<MpdNode> children, List<Representation> representations, SegmentBase segmentBase) {
        super("AdaptationSet",pattribs, text, children);
        this.contentType = mediaContentType;
        this.baseUrl = baseUrl;
        this.lang = lang;
        this.mimeType = mimeType;
        this.representations = representations;
        this.segmentBase = segmentBase;
    }

    @Override
    protected  String writeChildren(final int indentCount) {
        StringBuffer strBuffer = new StringBuffer();
        // The segment base, which may have been inherited from the Period, is written before every
        // representation and after the generic children emitted by writeXml.
        if(segmentBase != null)
            strBuffer.append(segmentBase.writeXml(indentCount));
        for(Representation rep: representations) {
            strBuffer.append(rep.writeXml(indentCount));
        }
        return strBuffer.toString();
    }

    public static AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl, SegmentBase parentBase) throws IOException, XmlPullParserException {
        String attribs = readAttributes(xpp);
        int contentType = contentTypeFromAttribute(xpp);
        String lang = a_2.e(xpp, "lang");
        String mimeType = a_2.e(xpp, "mimeType");
        String innerTxt = null;
        List<MpdNode> children = new ArrayList<>();
        List<Representation> representations = new ArrayList<Representation>();
        // parentBase is the Period's segment base and seeds the one used here, so a Segment* child
        // of this set refines it. Representations parsed before such a child receive the parent
        // value.
        SegmentBase segmentBase = parentBase;
        String currentBaseUrl = baseUrl;
        // Only the first BaseURL is resolved and recorded through parseBaseUrl. Later ones change
        // neither currentBaseUrl nor the children list.
        boolean isFirstBase = true;

        do {
            xpp.next();
            if (a_2.b(xpp, "BaseURL")) {
                if (isFirstBase) {
                    currentBaseUrl = parseBaseUrl(xpp, currentBaseUrl, children);
                    isFirstBase = false;
                }
            } else if (a_2.b(xpp, "Representation")) {
                // Each Representation gets the URL and segment base as they stand at this point. A
                // BaseURL or Segment* element that appears after it does not affect it.
                representations.add(Representation.parse(xpp, currentBaseUrl, mimeType, lang, segmentBase));
            } else if (a_2.b(xpp, "SegmentBase")) {
                // The cast assumes the current segment base is null or a SingleSegmentBase. Any
                // other kind raises ClassCastException, and the same holds for the two casts
                // below.
                segmentBase = SingleSegmentBase.parse(xpp, currentBaseUrl,  (SingleSegmentBase)segmentBase);
            } else if (a_2.b(xpp, "SegmentList")) {
                segmentBase = SegmentList.parse(xpp, currentBaseUrl, (SegmentList)segmentBase);
            } else if (a_2.b(xpp, "SegmentTemplate")) {
                segmentBase = SegmentTemplate.parse(xpp, currentBaseUrl, (SegmentTemplate)segmentBase);
            } else if ( a_2.b(xpp)) {
                innerTxt = xpp.getText();
            } else if ( a_2.a(xpp)) {
                children.add(parseNode(xpp));
            }
        } while (!a_2.a(xpp,"AdaptationSet"));

        // calculatedMime keeps the set's own mimeType unless the fallback below takes the first
        // representation's type.
        String calculatedMime = mimeType;

        // Example: with no contentType attribute, mimeType "video/mp4" gives 2. With no mimeType
        // and a first representation of "audio/mp4", the stored mime becomes "audio/mp4" and the
        // type becomes 3. The fallback applies only when that representation's mime is non-empty
        // and differs from the set's.
        if(contentType == -1) {
            contentType = contentTypeFromMime(mimeType);
            if(contentType == -1 && representations.size() > 0) {
                String temp_mimeType = representations.get(0).mimeType;
                if(!TextUtils.isEmpty(temp_mimeType) && !temp_mimeType.equals(mimeType)) {
                    calculatedMime = temp_mimeType;
                    contentType = contentTypeFromMime(temp_mimeType);
                }
            }
        }
        return new AdaptationSet(attribs, innerTxt, currentBaseUrl, contentType, lang, calculatedMime, children, representations, segmentBase);
    }

    protected static int contentTypeFromMime(String mimeType) {
        int type = -1;
        if(!TextUtils.isEmpty(mimeType)) {
            // Only the prefix is tested, so "audio/mp4" maps to 3. A null or empty mime gives -1.
            if (mimeType.startsWith("audio", 0)) {
                type = 3;
            } else if (mimeType.startsWith("video", 0)) {
                type = 2;
            } else if (mimeType.startsWith("text", 0)) {
                type = 5;
            }
        }
        return type;
    }

    protected static int contentTypeFromAttribute(XmlPullParser xpp) {
        int ret = -1;
        // Unlike contentTypeFromMime, the whole value must match exactly and with the same case,
        // so "Audio" gives -1.
        String strValue = xpp.getAttributeValue(null, "contentType");
        if(!TextUtils.isEmpty(strValue)) {
            if ("audio".equals(strValue)) {
                ret = 3;
            } else if ("video".equals(strValue)) {
                ret = 2;
            } else if ("text".equals(strValue)) {
                ret = 5;
            }
        }
        return ret;
    }
}
