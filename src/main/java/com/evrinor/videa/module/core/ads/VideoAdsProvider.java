package com.evrinor.videa.module.core.ads;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.evrinor.videa.module.core.config.LoadableConfig;
import com.evrinor.videa.module.core.helpers.LocaleResolver;
import com.evrinor.videa.module.core.helpers.Prefs;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * The video ads source of a UIConfig ("videoAdsProvider"); the ad players ask it for the ad tag.
 */
public abstract class VideoAdsProvider extends LoadableConfig<JsonObject>
{
    protected VideoAdsProvider(final JsonObject config)
    {
        super(config);
    }

    /**
     * @return the ad tag the ads are requested from
     */
    public abstract Uri getAdTagUri();

    /**
     * @return the locale ads are requested in: the chosen captions language, else the device's
     */
    public Locale getLocale(final Context context)
    {
        final String code = Prefs.getCaptionsLanguage(context);
        return TextUtils.isEmpty(code) ? Locale.getDefault() : LocaleResolver.getLocale(code);
    }
}
