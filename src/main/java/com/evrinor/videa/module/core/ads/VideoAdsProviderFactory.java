/*
 * Maps the config's "type" string to a concrete VideoAdsProvider. GoogleIMA is the only type
 * matched, and any other value throws UnsupportedTypeException.
 */
package com.evrinor.videa.module.core.ads;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.exceptions.UnsupportedTypeException;
import com.google.gson.JsonObject;

/**
 * Creates the video ads provider a UIConfig's "videoAdsProvider" object names by its "type".
 */
public final class VideoAdsProviderFactory
{
    /**
     * The class is only a holder for the static create method.
     */
    private VideoAdsProviderFactory()
    {
    }

    public static VideoAdsProvider create(final JsonObject config) throws InvalidConfigurationException
    {
        final String type = JsonUtils.getString(config, "type");

        if(GoogleImaProvider.TYPE.equals(type))
        {
            return new GoogleImaProvider(config);
        }
        // UnsupportedTypeException extends InvalidConfigurationException, so it fits the declared
        // throws clause; no cause is attached.
        throw new UnsupportedTypeException("Could not locate a video ads provider that supports the provided type: " + type, null);
    }
}
