/*
 * Account CMS source whose items are parsed with a ThePlatformEntertainmentParser. Everything
 * else, including reading accountID and PID and setting up a sync handler for an
 * AkamaiAuthProvider, is inherited from AccountCmsSource.
 */
package com.evrinor.videa.module.core.cms.sources.theplatform;

import android.app.Application;

import com.evrinor.videa.module.core.cms.models.parsers.theplatform.ThePlatformEntertainmentParser;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.google.gson.JsonObject;

public final class ThePlatformSource extends AccountCmsSource
{
    public ThePlatformSource(Application application, JsonObject configuration, AuthenticationProvider authProvider) throws InvalidConfigurationException
    {
        super(application, configuration, authProvider, new ThePlatformEntertainmentParser());
    }
}
