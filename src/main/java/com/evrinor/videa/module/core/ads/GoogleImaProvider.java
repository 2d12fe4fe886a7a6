/*
 * Builds an IMA ads provider from its JSON config by reading the required adTagUrl and parsing it
 * once into a Uri. Loading fetches nothing, so load only marks the provider loaded, and
 * getAdTagUri hands out the stored Uri.
 */
package com.evrinor.videa.module.core.ads;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * Ads played by the IMA SDK from a VAST/VMAP ad tag: {"type": "GoogleIMA", "adTagUrl": "..."}.
 */
public class GoogleImaProvider extends VideoAdsProvider
{
    public static final String TYPE = "GoogleIMA";

    private final Uri adTagUri;

    public GoogleImaProvider(final JsonObject config) throws InvalidConfigurationException
    {
        super(config);

        final String adTagUrl = JsonUtils.getString(config, "adTagUrl");
        // TextUtils.isEmpty rejects both null and "", so an empty value fails here instead of
        // becoming an empty Uri.
        if(TextUtils.isEmpty(adTagUrl))
        {
            throw new InvalidConfigurationException("The IMA ads provider needs an \"adTagUrl\"");
        }
        this.adTagUri = Uri.parse(adTagUrl);
    }

    @Override
    public boolean load(final Application context)
    {
        // Loading completes synchronously and always reports success; the context is not used.
        this.setLoaded(true);
        return true;
    }

    @Override
    public Uri getAdTagUri()
    {
        return this.adTagUri;
    }
}
