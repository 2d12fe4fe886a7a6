/*
 * Represents the root MPD element: it parses its Periods with their start times chained one after
 * another, serializes the tree back to XML, and can prune each audio and video AdaptationSet to a
 * single Representation chosen by bandwidth. parseMpd gives each Period the end of the previous
 * one as its default start. Afterwards it requires that an open-ended Period be the only Period,
 * and gives that Period the presentation's duration. selectRepresentations changes the parsed
 * lists in place and returns this same object.
 */
package com.briridor.dash.mpd;

import com.briridor.exoplayer.com.google.android.exoplayer.util.a_2;
import com.briridor.virtuososdk.internal.interfaces.mpd.IMpdManifest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Mpd extends MpdNode implements IMpdManifest {

    static final String TAG = Mpd.class.getSimpleName();

    public final long mediaPresentationDuration;
    public final String baseUrl;
    public final List<Period> periods;
    /**
     * The base URL passed into parseMpd, before any BaseURL child is applied; baseUrl holds the
     * resolved one.
     */
    public final String sourceUrl;

    Mpd(String pAttributes, String text, long mediaPresentationDuration,
        String baseUrl, String sourceUrl, List<MpdNode> children, List<Period> periods) {
        super("MPD", pAttributes, text, children);
        this.baseUrl = baseUrl;
        this.periods = periods;
        this.sourceUrl = sourceUrl;
        this.mediaPresentationDuration = mediaPresentationDuration;
    }

    @Override
    protected String writeChildren(final int indentCount) {
        StringBuffer strBuffer = new StringBuffer();
        for(Period prod: periods) {
            strBuffer.append(prod.writeXml(indentCount));
        }
        return strBuffer.toString();
    }

    /**
     * For each audio or video set, keeps the representation whose bandwidth equals the request,
     * else the highest one strictly below it, else the lowest overall. Example: with bandwidths
     * 300, 800 and 1500, a request of 1000 keeps 800 and a request of 200 keeps 300.
     */
    public final Mpd selectRepresentations(int video_bw, int audio_bw) {
        Representation chosenVideo = null;
        Representation closestVideo = null;
        Mpd ret = this;
        Representation lowestVideo = null;

        for(Period p: this.periods) {
            for(AdaptationSet as: p.adaptationSets) {
                // only audio (3) and video (2) sets are reduced to one representation
                if(as.contentType == 3 || as.contentType == 2) {
                    // These are reset for every set so that a choice from one set never carries
                    // over into the next.
                    chosenVideo = null;
                    closestVideo = null;
                    lowestVideo = null;
                    for(Representation repre: as.representations) {
                        //find exact
                        if((as.contentType == 3 && audio_bw == repre.bandwidth) ||
                                (as.contentType == 2 && video_bw == repre.bandwidth)) {
                            chosenVideo = repre;
                            break;
                        }

                        //find the highest below the requested bandwidth
                        if((closestVideo == null || repre.bandwidth > closestVideo.bandwidth) &&
                                repre.bandwidth < ((as.contentType == 3) ? audio_bw : video_bw)) {
                            closestVideo = repre;
                        }

                        //find the lowest
                        if(lowestVideo == null || repre.bandwidth < lowestVideo.bandwidth) {
                            lowestVideo = repre;
                        }
                    }

                    if(chosenVideo == null) {
                        if (closestVideo != null) {
                            chosenVideo = closestVideo;
                        } else {
                            chosenVideo = lowestVideo;
                        }
                    }
                    // retainAll changes the set's own list. This needs a modifiable list, which
                    // parseAdaptationSet supplies as an ArrayList.
                    List<Representation> singlelist = Arrays.asList(chosenVideo);
                    as.representations.retainAll(singlelist);
                }
            }
        }
        return ret;
    }

    public static Mpd parseMpd(XmlPullParser xpp, String baseUrl) throws IOException, XmlPullParserException {
        String attributes = readAttributes(xpp);
        long mediaPresentationDuration = a_2.b(xpp, "mediaPresentationDuration", -1L);
        // Passed to the next Period as its default start. It becomes -1 after a Period that has no
        // duration.
        long nextPeriodStartMs = 0;
        int lastPeriodIndex = -1;
        List<Period> periods = new ArrayList<>();
        List<MpdNode> children = new ArrayList<>();
        String innerTxt = null;
        String currentBaseUrl = baseUrl;
        boolean isFirstBase = true;
        do {
            xpp.next();
            if (a_2.b(xpp, "BaseURL")) {
                if (isFirstBase) {
                    currentBaseUrl = parseBaseUrl(xpp, currentBaseUrl, children);
                    isFirstBase = false;
                }
            } else if (a_2.b(xpp, "Period")) {
                Period period = Period.parsePeriod(xpp, currentBaseUrl, nextPeriodStartMs);
                // Example: a Period starting at 0 with duration 60000 makes 60000 the next
                // Period's default start.
                nextPeriodStartMs = (period.durationMs != -1) ? (period.startMs + period.durationMs) : -1;
                if (nextPeriodStartMs == -1) {
                    lastPeriodIndex = periods.size();
                }
                periods.add(period);
            } else if (a_2.b(xpp)) {
                innerTxt = xpp.getText();
            } else if (a_2.a(xpp)) {
                children.add(parseNode(xpp));
            }
        } while (!a_2.a(xpp, "MPD"));

        // An open-ended Period is accepted only when it is the sole Period. It then takes
        // mediaPresentationDuration, which may itself be -1.
        if (periods.isEmpty()) {
            throw new ParserException("No periods found.");
        }else if (lastPeriodIndex >= 0) {
            if (periods.size() != 1) {
                throw new ParserException("Unable to determine start of period " + lastPeriodIndex);
            }
            Period lastPeriod = periods.get(0);
            lastPeriod.durationMs = mediaPresentationDuration;
        }
        return new Mpd(attributes, innerTxt, mediaPresentationDuration,
                currentBaseUrl, baseUrl, children, periods);
    }


}
