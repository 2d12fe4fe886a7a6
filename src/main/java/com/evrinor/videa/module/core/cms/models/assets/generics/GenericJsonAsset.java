/*
 * Concrete JSON asset whose provider is the CMS source registered in ConfigManager under the key
 * "JSON", which must be a CollectionCmsSource. It is never protected and never playable:
 * createPlayableInfo returns null, so the inherited getPlayableInfo throws NotPlayableException.
 * Its GENERIC_JSON type is the marker the inherited writeToParcel writes, and CREATOR rebuilds the
 * asset from the JSON payload.
 */
package com.evrinor.videa.module.core.cms.models.assets.generics;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cms.models.assets.SimpleJsonAsset;
import com.evrinor.videa.module.core.cms.models.parsers.Parser;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.sources.generic.CollectionCmsSource;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.BindableParcelCreator;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("unused")
public final class GenericJsonAsset extends SimpleJsonAsset {

    private static final String TAG = Logger.getTag(GenericJsonAsset.class);

    @SuppressWarnings("WeakerAccess")
    public GenericJsonAsset(JsonObject jsonObject) {

        super(jsonObject);
    }

    public GenericJsonAsset(Parcel from) throws Parser.ParserException {

        super(from);
    }

    public GenericJsonAsset(InputStream is) throws IOException {

        super(is);
    }

    /**
     * Returning null makes the first getPlayableInfo call set the failure flag and throw, and
     * later calls throw straight away.
     */
    @Override
    protected final VideoDataFetchFactory.PlayableAssetInfo createPlayableInfo() {

        return null;
    }

    @Override
    public final boolean isProtected() {

        return false;
    }

    @Override
    public AbstractCmsSource getProvider() {

        return this.getJsonProvider();
    }

    /**
     * Looks the provider up on every call instead of caching it. When no source is registered the
     * result is null, so the inherited getRawName and getRawDescription return null. A registered
     * source of any other class throws ClassCastException.
     */
    @SuppressWarnings("SameParameterValue")
    public final CollectionCmsSource getJsonProvider() {

        final ConfigManager configManager = ConfigManager.getInstance();
        final CollectionCmsSource result;
        final String sourceKey = "JSON";

        final AbstractCmsSource cmsSource = configManager.getCmsProvider(sourceKey);

        if (cmsSource == null) {

            //no provider listed; just return null
            result = null;

        } else if (cmsSource instanceof CollectionCmsSource) {

            result = (CollectionCmsSource) cmsSource;

        } else {

            throw new ClassCastException("Failed to get proper CMS provider from type: " + sourceKey);
        }

        return result;
    }

    @Override
    protected final String getLogTag() {

        return TAG;
    }

    @Override
    public final BindableType getType() {

        // This marker goes into the parcel ahead of the JSON text, so it must stay distinct from
        // the plain JSON type.
        return BindableType.GENERIC_JSON;
    }

    public static final Parcelable.Creator<GenericJsonAsset> CREATOR =
            new BindableParcelCreator<GenericJsonAsset>() {

                @Override
                protected GenericJsonAsset createBindable(BindableType type, Parcel from) throws Parser.ParserException {

                    return new GenericJsonAsset(from);
                }

                @Override
                public final GenericJsonAsset[] newArray(int size) {

                    return new GenericJsonAsset[size];
                }
            };
}
