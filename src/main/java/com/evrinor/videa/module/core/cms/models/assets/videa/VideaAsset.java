/*
 * Wraps content from CMS sources that use the Videa JSON payload, tied to the provider configured
 * under the "Videa" key, which must be a JsonCmsProvider. Unlike the MPX assets, it extends
 * SimpleJsonAsset directly. It never offers playback info and always reports itself as
 * unprotected. It does not override authenticate, so the free-tag shortcut of the MPX assets does
 * not apply. CREATOR rebuilds instances from a Parcel through the Parcel constructor.
 */
package com.evrinor.videa.module.core.cms.models.assets.videa;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cms.models.assets.SimpleJsonAsset;
import com.evrinor.videa.module.core.cms.models.parsers.Parser;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.json.provider.JsonCmsProvider;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.BindableParcelCreator;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of an asset type for CMS providers that provide content using a standard Videa payload structure.
 */
public final class VideaAsset extends SimpleJsonAsset {
    /* **********************************************************************************************
     * BEGIN Field Declarations
     * **********************************************************************************************
     */

    private static final String logTag = Logger.getTag(VideaAsset.class);

    /**
     * Creator object that can automatically unmarshall this class from a {@link Parcel}.
     */
    public static final Parcelable.Creator<VideaAsset> CREATOR = new BindableParcelCreator() {

        @Override
        public VideaAsset[] newArray(int size) {
            // Delegates to createArray so the typed array allocation lives in one place.
            return this.createArray(size);
        }

        @Override
        protected final VideaAsset createBindable(Bindable.BindableType type, Parcel source) throws Parser.ParserException {
            // The type argument is ignored; the parcel is always read as a VideaAsset.
            return new VideaAsset(source);
        }

        public final VideaAsset[] createArray(int size) {
            return new VideaAsset[size];
        }
    };


    /* **********************************************************************************************
     * BEGIN Constructors
     * **********************************************************************************************
     */

    public VideaAsset(JsonObject json) {
        super(json);
    }

    /**
     * Used by CREATOR when unparcelling; parse failures surface as ParserException from the
     * superclass.
     */
    public VideaAsset(Parcel source) throws Parser.ParserException {
        super(source);
    }

    /**
     * Reads the JSON body from the stream; read errors propagate as IOException.
     */
    public VideaAsset(InputStream jsonStream) throws IOException {
        super(jsonStream);
    }

    /* **********************************************************************************************
     * BEGIN Public Inherited Method
     * **********************************************************************************************
     */

    @Override
    public AbstractCmsSource getProvider() {
        // Delegates to getVideaProvider, so callers may receive null when no "Videa" source is
        // configured.
        return getVideaProvider();
    }

    /**
     * Always returns null.
     */
    @Override
    protected final VideoDataFetchFactory.PlayableAssetInfo createPlayableInfo() {
        return null;
    }

    /**
     * Fixed at false for every instance, whatever the JSON holds.
     */
    @Override
    public final boolean isProtected() {
        return false;
    }

    /**
     * Looks up the "Videa" source in the configuration singleton and narrows it to
     * JsonCmsProvider.
     */
    public final JsonCmsProvider getVideaProvider() {
        AbstractCmsSource provider = ConfigManager.getInstance().getCmsProvider("Videa");

        // A missing provider returns null rather than failing; a provider of another class raises
        // ClassCastException, so the cast below cannot fail.
        if(provider != null && !(provider instanceof JsonCmsProvider)){
            throw new ClassCastException("Failed to get proper CMS provider from type: Videa");
        }

        return (JsonCmsProvider) provider;
    }

    /* **********************************************************************************************
     * BEGIN Defined Inherited Method
     * **********************************************************************************************
     */

    @Override
    public final Bindable.BindableType getType() {
        // Identifies this as the Videa variant for bindable consumers.
        return Bindable.BindableType.VIDEA;
    }

    @Override
    protected final String getLogTag() {
        // One static tag shared by all instances, handed to the superclass for its logging.
        return logTag;
    }
}
