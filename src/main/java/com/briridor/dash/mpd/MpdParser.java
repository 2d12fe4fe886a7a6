/*
 * Builds XmlPullParsers from one factory created at construction and turns an input stream into an
 * Mpd. A document whose root is not an MPD start tag is rejected. XmlPullParserException is
 * rewrapped as ParserException, so callers handle only IOException.
 */
package com.briridor.dash.mpd;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MpdParser extends DefaultHandler {

    private final String baseUrl;
    private final XmlPullParserFactory factory;

    public MpdParser() {
        this(null);
    }

    public MpdParser(String baseUrl) {
        this.baseUrl = baseUrl;
        try {
            // A failure here is rethrown unchecked, so no instance exists without a factory.
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Couldn't create XmlPullParserFactory instance", e);
        }
    }

    public Mpd parse(String location,  InputStream inputStream) throws IOException {
        try {
            XmlPullParser xpp = factory.newPullParser();
            // A null encoding lets the parser detect the encoding from the stream.
            xpp.setInput(inputStream, null);

            if ( xpp.next() != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName()) ) {
                throw new ParserException("inputStream does not contain a valid media presentation description");
            }
            // The location argument, not the constructor's baseUrl field, becomes the base URL for
            // parsing.
            return parseMpd( xpp, location );
        } catch (XmlPullParserException e) {
            throw new ParserException(e);
        }
    }

    protected Mpd parseMpd(XmlPullParser xpp, String contentId) throws IOException, XmlPullParserException {
        return Mpd.parseMpd(xpp, contentId);
    }

}
