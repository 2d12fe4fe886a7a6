package com.evrinor.videa.module.core.cms.sources;

import android.net.Uri;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;

import java.util.Map;

/**
 * Base for per-source authentication sync. handleAction and getSyncInterval are final, so
 * subclasses only supply syncAuth, computeOffset and the URL and header decorations.
 */
public abstract class AuthSyncHandler implements AuthenticationProvider.ActionProvider
{
    protected final String TAG;

    protected AuthSyncHandler()
    {
        // Built from the runtime class, so log lines name the concrete subclass.
        this.TAG = Logger.getTag(this.getClass());
    }

    /**
     * Handle the provided authentication action from the provider. Resource access changes are
     * ignored; any other action performs a sync with the provider.
     *
     * @param provider       The authentication provider generating this action
     * @param authentication The action that should be performed due to authentication changes
     * @return Whether or not performing the appropriate action was successful
     */
    @Override
    public final boolean handleAction(AuthenticationProvider provider, AuthenticationProvider.AuthenticationListener.AuthenticationAction authentication)
    {
        boolean success;
        boolean syncFailed = false;

        try
        {
            switch(authentication)
            {
                case RESOURCE_ACCESS_CHANGE:
                    // Counted as success even though no sync runs.
                    Logger.warn(this.TAG, "Sync for " + authentication + " ignored.");
                    break;

                default:
                    if(!this.syncAuth(provider))
                    {
                        // A false result is turned into InterruptedException so it takes the same
                        // failure path as a real interruption. A RuntimeException from syncAuth is
                        // not caught here and reaches the caller.
                        syncFailed = true;
                        throw new InterruptedException("Sync returned failure response");
                    }
                    break;
            }

            success = true;
        }
        catch(InterruptedException e)
        {
            // Failures are logged and reported as false rather than rethrown. The thread's
            // interrupt flag is restored when syncAuth itself was interrupted.
            Logger.warn(this.TAG, "Failed to sync during authentication action: " + authentication, e);
            if(!syncFailed)
            {
                Thread.currentThread().interrupt();
            }
            success = false;
        }

        return success;
    }

    /**
     * Returns whether or not this authentication handler must succeed; true by default.
     *
     * @return Whether or not success is critical
     */
    @Override
    public boolean isCritical()
    {
        // Subclasses may override this to report a non-critical handler.
        return true;
    }

    /**
     * Given the unix timestamp in milliseconds of now, obtain the offset in milliseconds until the
     * next required authentication synchronization.
     * <p>
     * This method delegates to {@link #computeOffset(long)}.
     *
     * @param now A unix timestamp of now in milliseconds
     * @return The offset in milliseconds until the next synchronization
     */
    @Override
    public final long getSyncInterval(long now)
    {
        return this.computeOffset(now);
    }

    /**
     * Perform a synchronization with the provided provider.
     *
     * @param provider An authentication provider generating tokens
     * @return Whether the sync was successful
     * @throws InterruptedException If the sync fails or is interrupted
     */
    public abstract boolean syncAuth(AuthenticationProvider provider) throws InterruptedException;

    /**
     * Given the unix timestamp in milliseconds of now, compute the offset in milliseconds until the
     * next required authentication synchronization.
     *
     * @param now A unix timestamp of now in milliseconds
     * @return The offset in milliseconds until the next synchronization
     */
    protected abstract long computeOffset(long now);

    /**
     * Modify the provided URL such that it will be authorized for use.
     *
     * @param url A URL to modify such that it will be authorized
     * @return The authorized URL
     */
    public abstract String authorizeUrl(String url);

    /**
     * Identical to {@link #authorizeUrl(String)} but applied to a Uri instead.
     *
     * @param uri A Uri to modify such that it will be authorized
     * @return The authorized Uri
     */
    public abstract Uri authorizeUri(Uri uri);

    /**
     * Obtain a mapping of HTTP headers and corresponding values that should be included in
     * requests to this source.
     *
     * @return A mapping of HTTP header key-value pairs for requests to this source
     */
    public abstract Map<String, String> getAuthHeaders();
}
