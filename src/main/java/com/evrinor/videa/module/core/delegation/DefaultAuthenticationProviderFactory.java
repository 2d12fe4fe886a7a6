/*
 * Chooses one of three authentication provider classes by type key and constructs it with the
 * application context and JSON configuration. getAuthenticationTypes returns the static set
 * holding exactly the keys the switch handles.
 */
package com.evrinor.videa.module.core.delegation;

import android.app.Application;

import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.evrinor.videa.module.core.identity.authentication.akamai.AkamaiAuthProvider;
import com.evrinor.videa.module.core.identity.authentication.basic.BasicAuthProvider;
import com.evrinor.videa.module.core.identity.authentication.simplehash.SimpleHashAuthenticationProvider;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

final class DefaultAuthenticationProviderFactory implements AuthenticationProviderFactory {
    private final static Set<String> supportedTypes = new HashSet<>();

    static {
        supportedTypes.add("Akamai");
        supportedTypes.add("Basic");
        supportedTypes.add("LocalPassphrase");
    }

    @Override
    public final AuthenticationProvider createAuthenticationProvider(final Application context, final String authType, final JsonObject config) throws InvalidConfigurationException {
        // Matching is exact and case-sensitive; an unmatched key falls out of the switch to the
        // exception, while a null key throws NullPointerException from the switch. Exceptions from
        // provider constructors are not wrapped here.
        switch (authType) {
            case "Akamai":
                return new AkamaiAuthProvider(context, config);
            case "Basic":
                return new BasicAuthProvider(context, config);
            case "LocalPassphrase":
                return new SimpleHashAuthenticationProvider(context, config);
        }
        throw new InvalidConfigurationException("We do not support the provided authentication provider type: " + authType);
    }

    @Override
    public final Set<String> getAuthenticationTypes() {
        // The same set instance is returned on every call.
        return supportedTypes;
    }
}
