/*
 * Holds a tag name, a serialized attribute string and trimmed text, and rebuilds the attribute
 * string from the parser's current element.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class XmlElement {

    public final String attributes;
    public final String tagName;
    public final String text;

    public XmlElement(String tagName, String attributes, String text) {
        this.tagName = tagName;
        // Null or empty attributes or text become "", so writers can test them with isEmpty alone.
        this.attributes = (TextUtils.isEmpty(attributes)) ? "" : attributes;
        this.text = (TextUtils.isEmpty(text)) ? "" : text.trim();
    }

    public static String readAttributes(XmlPullParser xpp) {
        return readAttributes(xpp, null);
    }

    public static String readAttributes(XmlPullParser xpp, String skip) {
        StringBuffer strAtt = new StringBuffer();
        String pair = null;
        int atCount = xpp.getAttributeCount();
        for(int i = 0; i < atCount; ++i) {
            pair = xpp.getAttributeName(i);
            if(!TextUtils.isEmpty(skip)) {
                if(skip.equals(pair))
                    continue;
            }
            // Each pair is written as a space, the name, ="value" and a closing quote, with the
            // value HTML-encoded, so the string can follow the tag name directly.
            strAtt.append(" ").append(pair).append("=\"").append(TextUtils.htmlEncode(xpp.getAttributeValue(i))).append("\"");
        }
        // Every parsed element's attributes are logged at debug level.
        Log.d(XmlElement.class.getName(),"Raw attributes [" + xpp.getName() + "]:" + strAtt);
        return strAtt.toString();
    }
}
