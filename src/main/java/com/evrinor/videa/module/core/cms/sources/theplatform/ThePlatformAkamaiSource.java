/*
 * Account CMS source whose items are parsed with a ThePlatformAssetParser. The account fields, the
 * sync handler and its registration on the given authentication provider all come from
 * AccountCmsSource.
 */
package com.evrinor.videa.module.core.cms.sources.theplatform;

import android.app.Application;

import com.evrinor.videa.module.core.cms.models.parsers.theplatform.ThePlatformAssetParser;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.google.gson.JsonObject;

public final class ThePlatformAkamaiSource extends AccountCmsSource
{
    public ThePlatformAkamaiSource(Application application, JsonObject configuration, AuthenticationProvider authProvider) throws InvalidConfigurationException
    {
        super(application, configuration, authProvider, new ThePlatformAssetParser());
    }
}
