/*
 * Wraps a standard MPX JSON asset and ties it to the CMS source configured under the "MPX" key,
 * which must be a ThePlatformAkamaiSource. Playback info comes from the shared
 * buildPlayableAssetInfo in AbsPlatformAsset. That method reads title and description, then
 * prefers the "content" array and its url, giving a SMIL format with duration in seconds times
 * 1000. It falls back to the "model" array for HLS. Instances are rebuilt from a Parcel through
 * CREATOR, which calls the Parcel constructor.
 */
package com.evrinor.videa.module.core.cms.models.assets.theplatform;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cms.models.parsers.Parser;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.sources.theplatform.ThePlatformAkamaiSource;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.BindableParcelCreator;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents the base data representation of MPX-CMS content.
 */
public final class ThePlatformAsset extends AbsPlatformAsset {
    /* **********************************************************************************************
     * BEGIN Field Declarations
     * **********************************************************************************************
     */

    private static final String logTag = Logger.getTag(ThePlatformAsset.class);

    /**
     * Creator object that can automatically unmarshall this class from a {@link Parcel}.
     */
    public static final Parcelable.Creator<ThePlatformAsset> CREATOR = new BindableParcelCreator() {

        // Delegates to createArray so the typed array allocation lives in one place.
        @Override
        public ThePlatformAsset[] newArray(int size) {
            return this.createArray(size);
        }

        @Override
        protected final ThePlatformAsset createBindable(Bindable.BindableType type, Parcel source) throws Parser.ParserException {
            // The type argument is ignored; the rest of the parcel is always read as a
            // ThePlatformAsset.
            return new ThePlatformAsset(source);
        }

        public final ThePlatformAsset[] createArray(int size) {
            return new ThePlatformAsset[size];
        }
    };

    /* **********************************************************************************************
     * BEGIN Constructors
     * **********************************************************************************************
     */

    public ThePlatformAsset(JsonObject json) {
        super(json);
    }

    /**
     * Used by CREATOR when unparcelling; parse failures surface as ParserException from the
     * superclass.
     */
    public ThePlatformAsset(Parcel source) throws Parser.ParserException {
        super(source);
    }

    /**
     * Reads the JSON body from the stream; read errors propagate as IOException.
     */
    public ThePlatformAsset(InputStream jsonStream) throws IOException {
        super(jsonStream);
    }

    /* **********************************************************************************************
     * BEGIN Public Inherited Method
     * **********************************************************************************************
     */

    @Override
    public AbstractCmsSource getProvider() {
        // Narrowed through getPlatformProvider, so a misconfigured "MPX" entry raises
        // ClassCastException here, and a missing one yields null.
        return getPlatformProvider();
    }

    /**
     * @return The CMS provider configured for the "MPX" type.
     */
    public final ThePlatformAkamaiSource getPlatformProvider() {
        AbstractCmsSource provider = ConfigManager.getInstance()
                .getCmsProvider("MPX");

        // A null provider passes this check and is returned as null; only a configured provider of
        // another class fails.
        if(provider != null && !(provider instanceof ThePlatformAkamaiSource)){
            throw new ClassCastException("Failed to get proper CMS provider from type: MPX");
        }

        return (ThePlatformAkamaiSource) provider;
    }

    @Override
    protected final VideoDataFetchFactory.PlayableAssetInfo createPlayableInfo() {
        // Yields null when the builder rejects the collected fields, because
        // buildPlayableAssetInfo catches the IllegalStateException from build.
        return buildPlayableAssetInfo();
    }

    /* **********************************************************************************************
     * BEGIN Defined Inherited Method
     * **********************************************************************************************
     */

    @Override
    public final Bindable.BindableType getType() {
        // Distinguishes this asset from the entertainment variant, which shares the same base
        // class and JSON handling.
        return Bindable.BindableType.THE_PLATFORM;
    }

    @Override
    protected final String getLogTag() {
        // The base class uses this per-class tag when it logs a failed free-tag check or failed
        // playback extraction.
        return logTag;
    }
}
