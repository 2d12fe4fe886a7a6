/*
 * Wraps an MPX entertainment JSON asset and resolves its CMS source from the "MPX-Entertainment"
 * configuration key, which must hold a ThePlatformSource. Playback info is built by the same
 * AbsPlatformAsset routine as the standard variant. For entertainment payloads that usually means
 * the "model" branch: its first element's publicUrl becomes an HLS source. The "runtime" string
 * becomes the duration, for example "90" gives 90000. If a "content" field is also present, it
 * wins and the model branch is skipped.
 */
package com.evrinor.videa.module.core.cms.models.assets.theplatform;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cms.models.parsers.Parser;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.sources.theplatform.ThePlatformSource;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.BindableParcelCreator;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents the base data representation of MPX-CMS entertainment content.
 */
public final class ThePlatformEntertainmentAsset extends AbsPlatformAsset {
    /* **********************************************************************************************
     * BEGIN Field Declarations
     * **********************************************************************************************
     */

    private static final String logTag = Logger.getTag(ThePlatformEntertainmentAsset.class);

    /**
     * Creator object that can automatically unmarshall this class from a {@link Parcel}.
     */
    public static final Parcelable.Creator<ThePlatformEntertainmentAsset> CREATOR = new BindableParcelCreator() {

        @Override
        public ThePlatformEntertainmentAsset[] newArray(int size) {
            // Delegates to createArray so the typed array allocation lives in one place.
            return this.createArray(size);
        }

        @Override
        protected final ThePlatformEntertainmentAsset createBindable(Bindable.BindableType type, Parcel source) throws Parser.ParserException {
            // The type argument is ignored; the parcel is always read as an entertainment asset.
            return new ThePlatformEntertainmentAsset(source);
        }

        public final ThePlatformEntertainmentAsset[] createArray(int size) {
            return new ThePlatformEntertainmentAsset[size];
        }

    };


    /* **********************************************************************************************
     * BEGIN Constructors
     * **********************************************************************************************
     */

    public ThePlatformEntertainmentAsset(JsonObject json) {
        super(json);
    }

    /**
     * Used by CREATOR when unparcelling; parse failures surface as ParserException from the
     * superclass.
     */
    public ThePlatformEntertainmentAsset(Parcel source) throws Parser.ParserException {
        super(source);
    }

    /**
     * Reads the JSON body from the stream; read errors propagate as IOException.
     */
    public ThePlatformEntertainmentAsset(InputStream jsonStream) throws IOException {
        super(jsonStream);
    }

    /* **********************************************************************************************
     * BEGIN Public Inherited Method
     * **********************************************************************************************
     */

    @Override
    public AbstractCmsSource getProvider() {
        // Goes through getPlatformProvider, so it inherits that method's null and
        // ClassCastException outcomes.
        return getPlatformProvider();
    }

    /**
     * @return The CMS provider configured for the "MPX-Entertainment" type.
     */
    public final ThePlatformSource getPlatformProvider() {
        AbstractCmsSource provider = ConfigManager.getInstance()
                .getCmsProvider("MPX-Entertainment");

        // Null passes through unchanged; only a provider configured under this key with a
        // different class raises ClassCastException.
        if(provider != null && !(provider instanceof ThePlatformSource)){
            throw new ClassCastException("Failed to get proper CMS provider from type: MPX-Entertainment");
        }

        return (ThePlatformSource) provider;
    }

    @Override
    protected final VideoDataFetchFactory.PlayableAssetInfo createPlayableInfo() {
        // Returns null when neither the content nor the model branch yields fields that pass build
        // validation, for example when runtime is not an integer.
        return buildPlayableAssetInfo();
    }

    /* **********************************************************************************************
     * BEGIN Defined Inherited Method
     * **********************************************************************************************
     */

    @Override
    public final Bindable.BindableType getType() {
        // Lets bindable consumers tell this variant apart from THE_PLATFORM assets, whose JSON is
        // handled by the same base class.
        return Bindable.BindableType.THE_PLATFORM_ENTERTAINMENT;
    }

    @Override
    protected final String getLogTag() {
        // Consumed by base class logging, so warnings from the shared playback builder carry this
        // class's tag.
        return logTag;
    }

}
