/*
 * Turns the offline-downloads type name "Briridor" into a BriridorOfflineProvider, but only after
 * checking that the app holds the permissions that provider requires. A missing permission is
 * logged and thrown as PermissionsNotAvailableException on every such call, even when a provider
 * was already built, because the check runs before the cached instance is looked at.
 * getSupportedTypes exposes the names the switch accepts.
 */
package com.evrinor.videa.module.briridor.delegates;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.delegation.OfflineProviderGenerator;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.exceptions.PermissionsNotAvailableException;
import com.evrinor.videa.module.core.offlinedownloads.BaseOfflineProvider;
import com.evrinor.videa.module.briridor.BriridorOfflineProvider;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Creates the Briridor offline provider. The instance is cached per delegate, so only the first
 * configuration is used; later calls return the same provider whatever config they pass.
 */
public final class BriridorOfflineDownloadsDelegate implements OfflineProviderGenerator
    {
    private static final String logTag = Logger.getTag(BriridorOfflineDownloadsDelegate.class);
    /**
     * Lazily filled by createOfflineProvider; stays null until the first "Briridor" request made
     * while permissions are held.
     */
    private BriridorOfflineProvider offlineDownloads = null;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////// OfflineProviderGenerator ////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static final Set<String> supportedTypes = new HashSet<>();
    static
        {
        supportedTypes.add("Briridor");
        }

    @SuppressWarnings("ConstantConditions")
    @Override
    @NonNull
    public final BaseOfflineProvider createOfflineProvider(@NonNull Context context, @NonNull String type, @Nullable JsonObject offlineDownloadsConfig) throws InvalidConfigurationException
        {
        switch(type)
            {
            case "Briridor":
                // The permission check comes before the cache lookup, so a provider built earlier
                // is still withheld if permissions have since been revoked.
                if(BriridorOfflineProvider.hasRequiredPermissions(context))
                    {
                    if(offlineDownloads == null)
                        {
                        // offlineDownloadsConfig may be null; it is passed to the provider
                        // constructor as it is.
                        offlineDownloads = new BriridorOfflineProvider(offlineDownloadsConfig);
                        }
                    return offlineDownloads;
                    }
                else
                    {
                    Logger.error(logTag, "The user has not given us permissions for Briridor; we cannot instantiate it!");
                    // This exception leaves a method that declares only
                    // InvalidConfigurationException, so by Java's rules it is either a subclass of
                    // that or unchecked.
                    throw new PermissionsNotAvailableException("Missing permissions required for Briridor!");
                    }
            default:
                // Only "Briridor" is accepted; this must stay in step with supportedTypes.
                throw new InvalidConfigurationException("We do not support the provided type: " + type);
            }
        }

    @NonNull
    @Override
    public final Set<String> getSupportedTypes()
        {
        // Returns the shared static set directly, the same instance for every delegate.
        return supportedTypes;
        }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// [END] OfflineProviderGenerator ///////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    }
