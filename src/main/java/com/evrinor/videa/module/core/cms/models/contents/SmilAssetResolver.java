/*
 * Turns a SMIL URL into playback info and merges that info over an asset's existing info.
 * fetchSmilInfo sends one XML request through the shared request queue, signed by the asset
 * provider's AuthSyncHandler when there is one. It then blocks the calling thread on a latch until
 * the success or error listener has run. The success listener walks the pull-parser events,
 * copying the first video tag's attributes and each textstream tag into a builder that the caller
 * reads after the wait. mergeSmilInfo fetches from the base info's playback URI, then lays the
 * SMIL source, format and captions over the base info.
 */
package com.evrinor.videa.module.core.cms.models.contents;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.sources.AuthSyncHandler;
import com.evrinor.videa.module.core.network.RequestFactory;
import com.evrinor.videa.module.core.network.RequestQueueHolder;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A helper class that resolves Smil URLs into playable content information. Also provides for merging those results.
 */
public final class SmilAssetResolver {
    /* **********************************************************************************************
     * BEGIN Static Methods
     * **********************************************************************************************
     */

    /**
     * Merges a base asset info with the resolved SMIL info to return a new object; the source, format and captions of the SMIL info override those of the base object, and its description is used if the base object has none.
     *
     * @param asset The asset the information belongs to.
     * @param baseInfo The unresolved asset info.
     * @return The merged information.
     */
    public static PlayableAssetInfo mergeSmilInfo(CMSAsset asset, PlayableAssetInfo baseInfo) throws InterruptedException {
        // Blocks until the SMIL request finishes; the result is unvalidated, so its fields may be
        // missing.
        final PlayableAssetInfo infoToMerge = fetchSmilInfo(asset, baseInfo.getPlaybackUri());

        // Starts from baseInfo and the asset; the puts below replace the matching fields.
        PlayableAssetInfo.Builder builder = new PlayableAssetInfo.Builder(baseInfo, asset);

        builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_SOURCE", infoToMerge.getSource().toString());

        //we assume that the format payload of the merge info is correct, thus we always use it
        builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_FORMAT", infoToMerge.getStreamFormat());

        //we also assume that the merge info contains the playable captions to apply
        builder.addAllCaptions(infoToMerge.getCaptions());

        //fill in the description
        if(baseInfo.getDescription() == null){
            // Used only when the base has no description; for example, a null base description and
            // a SMIL abstract of "Pilot" give "Pilot".
            builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_DESCRIPTION", infoToMerge.getDescription());
        }

        // Unlike fetchSmilInfo, this validates, so an incomplete merge can surface as
        // IllegalStateException to the caller.
        return builder.build();
    }

    /**
     * Fetches the information to be used from the supplied Smil URL.
     *
     * @param smilUrl The url of the smil information to parse.
     * @return The parsed smil information.
     * @throws java.lang.InterruptedException If interrupted while waiting for the response.
     */
    public static PlayableAssetInfo fetchSmilInfo(CMSAsset asset, final Uri smilUrl) throws InterruptedException {
        // Shared with the response listener, which fills it on the callback thread; it is read
        // only after the latch is released.
        final PlayableAssetInfo.Builder builder = new PlayableAssetInfo.Builder(asset);
        // A count of one is enough because exactly one of the two listeners runs per request. The
        // listeners must run on a thread other than the caller's, or await below never returns.
        final CountDownLatch latch = new CountDownLatch(1);

        AbstractCmsSource theSource = asset != null ? asset.getProvider() : null;
        // A null asset or provider skips authorization, so the raw URL is requested with no extra
        // headers.
        AuthSyncHandler syncHandler = theSource != null ? theSource.getSyncHandler() : null;

        // The URL is passed through authorizeUrl and the handler's auth headers are attached only
        // when a sync handler exists.
        RequestQueueHolder.enqueue(new Request[]{
                RequestFactory.createXmlRequest(syncHandler != null ? syncHandler.authorizeUrl(smilUrl.toString()) : smilUrl.toString(), syncHandler != null ? syncHandler.getAuthHeaders() : null, new Response.Listener<XmlPullParser>() {
                    @Override
                    public void onResponse(XmlPullParser xml) {
                        try{
                            // start the parsing loop
                            String tagName;
                            // Ensures only the first video tag's attributes reach the builder.
                            boolean hasVideoTag = false;

                            // Visits every parser event until END_DOCUMENT, including children of
                            // unknown tags; only START_TAG events do any work.
                            for(int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()){
                                switch(eventType){
                                    case XmlPullParser.START_TAG:
                                        tagName = xml.getName();

                                        // Container tags such as the document root reach the
                                        // default branch and are only logged.
                                        switch (tagName){
                                            case "video":
                                                //we only support the parsing of a single video tag
                                                if(hasVideoTag){
                                                    // Leaves the tag switch, so a second or later video
                                                    // tag contributes nothing.
                                                    break;
                                                }else{
                                                    hasVideoTag = true;
                                                }

                                                // Maps each known attribute name to one builder
                                                // field; unknown names are logged and skipped.
                                                for(int i = 0; i < xml.getAttributeCount(); i++){
                                                    switch(xml.getAttributeName(i)){
                                                        case "src":
                                                            builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_SOURCE", xml.getAttributeValue(i));
                                                            break;
                                                        case "abstract":
                                                            builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_DESCRIPTION", xml.getAttributeValue(i));
                                                            break;
                                                        case "title":
                                                            builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_TITLE", xml.getAttributeValue(i));
                                                            break;
                                                        case "type":
                                                            builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_FORMAT", xml.getAttributeValue(i));
                                                            break;
                                                        case "alt":
                                                            builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_ALTERNATE_TEXT", xml.getAttributeValue(i));
                                                            break;
                                                        case "dur":
                                                            final String duration = xml.getAttributeValue(i);

                                                            try{
                                                                // Drops the last two characters before parsing, so
                                                                // "1500ms" becomes 1500; a value shorter than two
                                                                // characters or non-numeric throws and is caught
                                                                // below.
                                                                builder.setDuration(Long.parseLong(duration.substring(0, duration.length() - 2)));
                                                            }catch(Exception e){
                                                                // A bad duration leaves the duration unset while the
                                                                // remaining attributes are still read.
                                                                Logger.error(logTag, "Failed to parse duration from smil entity: " + duration);
                                                            }

                                                            break;
                                                        default:
                                                            Logger.warn(logTag, "Encountered unparsed field '" + xml.getAttributeValue(i) + "\" in \"" + tagName + " tag");
                                                    }
                                                }

                                                break;
                                            case "textstream":
                                                // A fresh builder per textstream tag, so each tag
                                                // yields at most one caption entry.
                                                final PlayableAssetInfo.CaptionsData.CaptionsBuilder textstreamBuilder = new PlayableAssetInfo.CaptionsData.CaptionsBuilder();

                                                for(int i = 0; i < xml.getAttributeCount(); i++) {
                                                    switch(xml.getAttributeName(i)){
                                                        case "src":
                                                            final String attr = xml.getAttributeValue(i);

                                                            try{
                                                                //re-encode the url so that non-ascii characters are escaped
                                                                Uri u = Uri.parse(attr);

                                                                // The multi-part URI constructor quotes illegal
                                                                // characters, and toASCIIString then percent-encodes
                                                                // non-ASCII ones, so a path segment "é" becomes
                                                                // "%C3%A9".
                                                                URI uu = new URI(u.getScheme(),u.getAuthority(), u.getPath(),u.getQuery(),u.getFragment());
                                                                textstreamBuilder.setLocation(uu.toASCIIString());
                                                            }catch(URISyntaxException e){
                                                                // The location stays unset, which can make the
                                                                // caption fail validation at build below.
                                                                Logger.error(logTag, "Failed to parse textstream src url: " + attr);
                                                            }

                                                            break;
                                                        case "type":
                                                            textstreamBuilder.setFormat(xml.getAttributeValue(i));
                                                            break;
                                                        case "alt":
                                                            textstreamBuilder.setLabel(xml.getAttributeValue(i));
                                                            break;
                                                        default:
                                                            Logger.warn(logTag, "Encountered unparsed field '" + xml.getAttributeValue(i) + "\" in \"" + tagName + " tag");
                                                    }
                                                }

                                                try{
                                                    // build rejects captions missing required fields;
                                                    // catching that drops only this caption and lets
                                                    // parsing continue.
                                                    builder.addCaptions(textstreamBuilder.build());
                                                }catch(IllegalStateException e){
                                                    Logger.warn(logTag, "Could not build captions data; missing required fields", e);
                                                }

                                                break;
                                            default:
                                                // The tag itself is skipped, but its children are
                                                // still visited by the event loop.
                                                Logger.warn(logTag, "Encountered unparsed tag '" + tagName + "\"");
                                        }

                                        break;
                                }
                            }

                            // Reached only when the whole document parsed without an exception.
                            Logger.debug(logTag, "Finished parsing Smil values: " + builder.toString());
                        }catch(IOException | XmlPullParserException e){
                            // A parse error stops the loop but keeps whatever fields were already
                            // put; the latch below is still released.
                            Logger.warn(logTag, "Failed to properly parse the Smil response", e);
                        }

                        //release the latch
                        latch.countDown();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the builder keeps only what the asset seeded, so the
                        // unvalidated result has no SMIL source.
                        latch.countDown();
                    }
                })
        });

        //wait for the callback to execute
        latch.await();

        //build without validation
        return builder.buildUnvalidated();
    }


    /* **********************************************************************************************
     * BEGIN Field Declarations & Definitions
     * **********************************************************************************************
     */

    private static final String logTag = Logger.getTag(SmilAssetResolver.class);
}
