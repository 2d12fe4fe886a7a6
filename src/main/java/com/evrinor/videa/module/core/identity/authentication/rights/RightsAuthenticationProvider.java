package com.evrinor.videa.module.core.identity.authentication.rights;

import java.util.concurrent.Future;

/**
 * An authentication provider that can check access rights by their ids, besides by asset.
 */
public interface RightsAuthenticationProvider
{
    /**
     * Checks the access rights with the given ids, refreshing them from the server when needed.
     *
     * @return a {@link Future} that yields whether access is granted
     */
    Future<Boolean> refreshResourceAccessForCodes(boolean refreshIfNeeded, String... resourceIds);
}
