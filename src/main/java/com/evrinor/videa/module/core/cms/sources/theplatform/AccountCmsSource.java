/*
 * Base for account-scoped JSON CMS sources. Besides the common fields, it requires "accountID" and
 * "PID" in the configuration. When given an AkamaiAuthProvider, it builds a ThePlatformSyncHandler
 * from them and registers that handler as a listener on the same provider. Subclasses only choose
 * the parser.
 */
package com.evrinor.videa.module.core.cms.sources.theplatform;

import android.app.Application;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.cms.sources.AuthSyncHandler;
import com.evrinor.videa.module.core.cms.sources.JsonCmsSource;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.models.parsers.Parser;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.evrinor.videa.module.core.identity.authentication.akamai.AkamaiAuthProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

abstract class AccountCmsSource extends JsonCmsSource
{
    private final String accountId;
    private final String pid;

    private final AuthSyncHandler syncHandler;

    protected AccountCmsSource(Application application, JsonObject configuration, AuthenticationProvider authProvider, Parser<CMSAsset, JsonElement, JsonObject> parser) throws InvalidConfigurationException
    {
        super(application, configuration, parser);

        try
        {
            // Gson's get returns null for a missing key, so the chained getAsString throws
            // NullPointerException. The catch below rewraps that as InvalidConfigurationException,
            // so construction fails instead of leaving the id unset.
            this.accountId = configuration.get("accountID").getAsString();
            this.pid = configuration.get("PID").getAsString();


            // Construct the sync handler for Akamai authentication providers
            if(authProvider != null && (authProvider instanceof AkamaiAuthProvider))
            {
                this.syncHandler = new ThePlatformSyncHandler(
                    this.pid,
                    this.accountId,
                    (AkamaiAuthProvider)authProvider,
                    // The MPX identity service the handler signs in at, from the "identityUrl"
                    // setting beside accountID and PID.
                    JsonUtils.getStringOrDefault(configuration, "identityUrl", "https://euid.theplatform.com/idm/web/Authentication")
                );
            }
            else
            {
                // Any other provider type, or a null provider, leaves this source without a
                // handler, so getSyncHandler returns null.
                this.syncHandler = null;
            }

            if(this.syncHandler != null)
            {
                // The handler is registered on the very provider it was built around, since its
                // syncAuth rejects any other provider.
                authProvider.addListener(this.syncHandler);
            }
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    @Override
    public final AuthSyncHandler getSyncHandler()
    {
        return this.syncHandler;
    }
}
