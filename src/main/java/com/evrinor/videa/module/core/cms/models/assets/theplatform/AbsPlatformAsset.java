package com.evrinor.videa.module.core.cms.models.assets.theplatform;

import android.os.Parcel;

import com.evrinor.support.Logger;
import com.evrinor.async.AuthorizationProvider;
import com.evrinor.videa.module.core.cms.models.assets.SimpleJsonAsset;
import com.evrinor.videa.module.core.cms.models.parsers.Parser;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.videoplayers.StreamingType;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.Future;

/**
 * Provides base functionality for the ThePlatform asset type that is common across all variants; should not be used on its own.
 */
abstract class AbsPlatformAsset<T extends AbstractCmsSource> extends SimpleJsonAsset<T> {
    protected AbsPlatformAsset(JsonObject json) {
        super(json);
    }

    protected AbsPlatformAsset(Parcel source) throws Parser.ParserException {
        super(source);
    }

    protected AbsPlatformAsset(InputStream jsonStream) throws IOException {
        super(jsonStream);
    }

    @Override
    public final boolean isProtected() {
        return false;
    }

    @Override
    public final Future<Boolean> authenticate(boolean refresh) {
        // Assets tagged free skip the superclass authentication entirely and get an
        // AuthorizationProvider built from true. All other assets defer to the superclass.
        return hasFreeTag() ? new AuthorizationProvider<>(true) : super.authenticate(refresh);
    }

    /**
     * @return Indicates whether this represents a free asset and is generally playable without authorization.
     */
    private boolean hasFreeTag() {
        try{
            // Several cases throw into the catch below and so count as not free: a missing "tags"
            // array, a non-object entry, or an entry without a string title.
            Iterator<JsonElement> tags = getJson().getAsJsonArray("tags").iterator();
            while(tags.hasNext()) {
                JsonObject tag = tags.next().getAsJsonObject();

                // The match is exact and case-sensitive, so "Free" or " free" does not mark the
                // asset as free.
                if(tag.get("title").getAsString().equals("free")){
                    return true;
                }
            }
        } catch(Exception e){
            Logger.error(getLogTag(), "Failed to determine if this asset is free");
        }

        return false;
    }

    /**
     * Builds together the appropriate {@link com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo} representation of this MPX asset. The returned information will have been validated prior to being returned.
     * <p/>
     * If the information cannot be turned into {@link com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo}, null will be returned (as it is assumed that the typical reason for this is that the content is simply not playable).
     * <p/>
     * This implementation is accurate for both entertainment and standard theplatform assets.
     *
     * @return The {@link com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo} representation of this MPX content if possible, null otherwise.
     */
    protected final VideoDataFetchFactory.PlayableAssetInfo buildPlayableAssetInfo() {
        PlayableAssetInfo.Builder builder = new PlayableAssetInfo.Builder(this);

        try{
            String title = bindValue("model.title");
            // Title and description are both required. Throwing here jumps to the outer catch, so
            // neither playback path runs and no field at all is put on the builder.
            if(title == null) throw new NullPointerException("Could not extract " + "title");
            String description = bindValue("model.description");
            if(description == null) throw new NullPointerException("Could not extract " + "description");

            builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_TITLE", title);
            builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_DESCRIPTION", description);

            //set once the standard asset's playback information has been filled in
            boolean hasContent = false;

            try{
                //grab the content field
                String content = bindValue("model.content");

                if(content != null) {
                    //the content field is present, so we assume that this is a standard asset, and get the playback information
                    //the content field is actually stored as a string containing an array
                    JsonArray jarr = new JsonParser().parse(content).getAsJsonArray();
                    // Only the first array element is read. An empty array throws
                    // IndexOutOfBoundsException, which the catch below logs.
                    final JsonObject contentObj = jarr.get(0).getAsJsonObject();

                    // The duration is in seconds and is stored in milliseconds, so 90 becomes
                    // 90000. The int multiplication overflows above 2147483 seconds.
                    builder.setDuration(contentObj.get("duration").getAsInt() * 1000);
                    builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_SOURCE", contentObj.get("url").getAsString());
                    builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_FORMAT", StreamingType.SMIL.getPrimaryMimeType());
                    // This is set only after duration, source and format are all put. If "url" is
                    // missing, the duration is already set and the entertainment path below may
                    // overwrite it.
                    hasContent = true;
                }
            } catch(RuntimeException e){
                Logger.warn(getLogTag(), "Failed to determine playback availability of standard MPX asset", e);
            }

            // The entertainment payload is tried only when the standard content field is absent or
            // failed to parse.
            if(!hasContent) {
                try{
                    //grab the model field
                    String model = bindValue("model.model");

                    if(model != null) {
                        //the model field is present, so we assume that this is an entertainment asset, and get the playback information
                        //the model field is actually stored as a string containing an array
                        JsonArray jarr = new JsonParser().parse(model).getAsJsonArray();
                        final JsonObject modelObj = jarr.get(0).getAsJsonObject();

                        // Runtime comes from "model.runtime", not from the model array, and is
                        // converted from seconds to milliseconds. A missing value makes parseInt
                        // throw NumberFormatException, which the catch below logs.
                        builder.setDuration(
                                Integer.parseInt(bindValue("model.runtime")) * 1000
                        );
                        builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_SOURCE", modelObj.get("publicUrl").getAsString());
                        builder.putField("VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_FORMAT", StreamingType.HLS.getPrimaryMimeType());
                    }
                } catch(RuntimeException e){
                    Logger.warn(getLogTag(), "Failed to determine playback availability of entertainment MPX asset", e);
                }
            }
        } catch(RuntimeException e){
            Logger.warn(getLogTag(), "Failed to extract required information", e);
        }

        PlayableAssetInfo info = null;

        try{
            // Only IllegalStateException from build becomes a null result. Any other runtime
            // exception propagates to the caller.
            info = builder.build();
        } catch (IllegalStateException e){
            Logger.verbose(getLogTag(), "Failed to generate playback info; this asset may not be playable", e);
        }

        return info;
    }
}
