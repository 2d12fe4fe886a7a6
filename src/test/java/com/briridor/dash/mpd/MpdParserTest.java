/*
 * Checks how MpdParser handles a SegmentList placed on the AdaptationSet rather than on each
 * Representation. Both representations share the segment names, and each must join them to its own
 * BaseURL.
 */
package com.briridor.dash.mpd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MpdParserTest {

    @Test
    public void representationsSharingTheSetsSegmentListKeepTheirOwnBaseUrls() throws Exception {
        // The SegmentList has timescale 1000 and duration 2000, so each segment lasts 2 s. The two
        // SegmentURLs therefore cover the whole PT4S period.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\">\n"
                + "<Period id=\"0\" duration=\"PT4S\">\n<AdaptationSet mimeType=\"video/mp4\">\n"
                + "<SegmentList timescale=\"1000\" duration=\"2000\">\n<SegmentURL media=\"1.m4s\"/>\n<SegmentURL media=\"2.m4s\"/>\n</SegmentList>\n"
                + "<Representation id=\"low\" bandwidth=\"400000\">\n<BaseURL>http://media/low/</BaseURL>\n</Representation>\n"
                + "<Representation id=\"high\" bandwidth=\"1200000\">\n<BaseURL>http://media/high/</BaseURL>\n</Representation>\n"
                + "</AdaptationSet>\n</Period>\n</MPD>\n";

        // The manifest URL is passed as the document's base, but each representation's BaseURL
        // here is absolute.
        Mpd mpd = new MpdParser().parse("http://media/movie.mpd", new ByteArrayInputStream(xml.getBytes("UTF-8")));

        List<Representation> representations = mpd.periods.get(0).adaptationSets.get(0).representations;
        assertEquals(Arrays.asList("http://media/low/1.m4s", "http://media/low/2.m4s"), representations.get(0).segmentBase.getSegmentUrls(4000000L));
        // If the set's list were bound to one representation's base, high's URLs would match low's
        // and this would fail.
        assertEquals(Arrays.asList("http://media/high/1.m4s", "http://media/high/2.m4s"), representations.get(1).segmentBase.getSegmentUrls(4000000L));
    }
}
