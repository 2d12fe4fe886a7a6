/*
 * Base node of the parsed MPD tree. It stores a tag, a raw attribute string, trimmed text and an
 * unmodifiable child list, parses any element generically, and writes nodes back to tab-indented
 * XML. Subclasses keep their typed content out of children and emit it through writeChildren.
 * writeXml and toXml call writeChildren after the generic children unless avoidLogs is set.
 * parseBaseUrl records a BaseURL as a plain child and returns the resolved URL for nested parsing.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.exoplayer.com.google.android.exoplayer.util.a_2;
import com.briridor.exoplayer.com.google.android.exoplayer.util.b;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * MPD information rewrite routines.
 */

public class MpdNode extends XmlElement implements Cloneable {

    /**
     * Wraps the caller's list in an unmodifiable view; null becomes the shared empty list.
     */
    public final List<MpdNode> children;

    protected MpdNode(String tagName, String attributes, List<MpdNode> children) {
        this(tagName, attributes, null, children);
    }

    protected MpdNode(String tagName, String attributes, String text, List<MpdNode> children) {
        super(tagName, attributes, text);
        if (children == null) {
            this.children = Collections.emptyList();
        } else {
            this.children = Collections.unmodifiableList(children);
        }
    }

    /**
     * @return a copy of this node that shares its fields' values
     */
    @Override
    protected MpdNode clone() {
        try {
            // The clone is shallow, so it shares the same children list and other field values.
            return (MpdNode) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }


    public static MpdNode parseNode(XmlPullParser xpp) throws IOException, XmlPullParserException {
        String name = xpp.getName();
        String attributes = readAttributes(xpp);
        // Overwritten on each matching step, so only the last value survives; an element with none
        // keeps "".
        String txt = "";

        // Stays null until a first child appears; the constructor turns null into an empty list.
        List<MpdNode> children = null;
        do {
            xpp.next();
            if ( a_2.b(xpp)) {
                txt = xpp.getText();
            } else if ( a_2.a(xpp)) {
                if (children == null) {
                    children = new ArrayList<>();
                }
                // Recursion handles unknown elements nested to any depth.
                children.add(parseNode(xpp));
            }
        } while (!a_2.a(xpp, name));
        return new MpdNode(name, attributes, txt, children);
    }

    protected static String parseBaseUrl( XmlPullParser xpp, String parentBaseUrl, List<MpdNode> children) throws IOException, XmlPullParserException {
        String attributes = readAttributes(xpp);
        // Reads the text right after the start tag. The stored child keeps that raw text, while
        // the return value is resolved against the parent URL.
        xpp.next();
        String base = xpp.getText();
        children.add(new MpdNode("BaseURL", attributes, base, null));
        return b.a(parentBaseUrl, base);
    }

    /**
     * Shorthand used by getBaseUrl. avoidLogs is true, so only generic children are written and
     * the named tag is skipped.
     */
    public String toXml(String skip) {
        return toXml(true, skip);
    }

    public String toXml(boolean avoidLogs) { return toXml(avoidLogs, null);}

    /**
     * Writes only this node's children, not its own tag. skipTag is honoured at this level and
     * inside each child, but deeper levels go through writeXml(int), which skips nothing.
     */
    public String toXml(boolean avoidLogs, String skipTag) {
        StringBuffer strBuffer = new StringBuffer();
        for(MpdNode node: children) {
            if ((!TextUtils.isEmpty(skipTag)) && node.tagName.equals(skipTag))
                continue;

            strBuffer.append(node.writeXml(0, avoidLogs, skipTag));
        }
        if (!avoidLogs) {
            String strTemp = writeChildren(0);
            if(!TextUtils.isEmpty(strTemp))
                strBuffer.append(strTemp);
        }
        return strBuffer.toString();
    }

    public String getBaseUrl() {
        return toXml("BaseURL");
    }

    /**
     * Each level adds one tab and each line ends with CRLF. Text is HTML-encoded, and the
     * attributes are appended as stored, already encoded and starting with a space.
     */
    public String writeXml(final int indentCount, boolean avoidLogs, String skipTag) {
        StringBuffer strBuffer = new StringBuffer();
        String strTab = "";
        for(int i=0;i< indentCount;++i)
            strTab += "\t";

        strBuffer.append(strTab).append("<").append(tagName);
        if(!TextUtils.isEmpty(attributes))
            strBuffer.append(attributes);
        strBuffer.append(">").append("\r\n");

        if(!TextUtils.isEmpty(text)) {
            strBuffer.append(strTab).append("\t").append(TextUtils.htmlEncode(text)).append("\r\n");
        }
        for(MpdNode node: children) {
            if ((!TextUtils.isEmpty(skipTag)) && node.tagName.equals(skipTag))
                continue;

            // Children are written with avoidLogs false and no skip tag, so those settings apply
            // only to this level.
            strBuffer.append(node.writeXml(indentCount+1));
        }

        if(!avoidLogs) {
            String strTemp = writeChildren(indentCount + 1);
            if (!TextUtils.isEmpty(strTemp))
                strBuffer.append(strTemp);
        }

        strBuffer.append(strTab).append("</").append(tagName).append(">").append("\r\n");
        return strBuffer.toString();
    }

    public String writeXml(final int indentCount) {
        return writeXml(indentCount, false, null);
    }

    /**
     * Returns null here. Subclasses return their typed content, and callers treat null or empty as
     * nothing to add.
     */
    protected String writeChildren(int indent) {
        return null;
    }
}
