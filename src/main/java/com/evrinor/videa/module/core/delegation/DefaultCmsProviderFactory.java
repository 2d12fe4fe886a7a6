/*
 * Creates the content source for a CMS type key, handing the authentication provider on only to
 * the two MPX variants. supportedTypes reports the four keys that the switch recognizes. Unknown
 * keys yield InvalidConfigurationException rather than a null source.
 */
package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.sources.generic.CollectionCmsSource;
import com.evrinor.videa.module.core.cms.sources.theplatform.ThePlatformAkamaiSource;
import com.evrinor.videa.module.core.cms.sources.theplatform.ThePlatformSource;
import com.evrinor.videa.module.core.cms.json.provider.JsonCmsProvider;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

final class DefaultCmsProviderFactory implements CmsProviderFactory {
    private final static Set<String> supportedTypes = new HashSet<>();

    static {
        supportedTypes.add("MPX");
        supportedTypes.add("MPX-Entertainment");
        supportedTypes.add("Videa");
        supportedTypes.add("JSON");
    }

    @Override
    public final AbstractCmsSource createCmsProvider(final Application context, final String type, final JsonObject config, final AuthenticationProvider authenticationProvider) throws InvalidConfigurationException {
        // Assigned exactly once on every switch path, which the final declaration makes the
        // compiler check.
        final AbstractCmsSource cmsSource;

        // Only the two MPX keys pass authenticationProvider on; the "Videa" and "JSON" sources are
        // built from context and config alone.
        switch (type) {
            case "MPX":
                cmsSource = new ThePlatformAkamaiSource(context, config, authenticationProvider);
                break;
            case "MPX-Entertainment":
                cmsSource = new ThePlatformSource(context, config, authenticationProvider);
                break;
            case "Videa":
                cmsSource = new JsonCmsProvider(context, config);
                break;
            case "JSON":
                cmsSource = new CollectionCmsSource(context, config);
                break;
            default:
                cmsSource = null;
                break;
        }

        // Constructors cannot yield null, so this check fires only for the default branch; e.g.
        // type "Json" differs in case from "JSON" and lands here.
        if (cmsSource == null) {
            throw new InvalidConfigurationException("Failed to determine cms provider from type: " + type);
        }

        return cmsSource;
    }

    @Override
    public final Set<String> supportedTypes() {
        return supportedTypes;
    }
}
