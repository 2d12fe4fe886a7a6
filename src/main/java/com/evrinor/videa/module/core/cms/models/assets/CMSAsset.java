package com.evrinor.videa.module.core.cms.models.assets;

import com.evrinor.videa.module.core.cms.models.contents.NotPlayableException;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;

import java.util.concurrent.Future;

/**
 * Representation of the controlling interface for an asset.
 */
@SuppressWarnings("unused")
public interface CMSAsset<T extends AbstractCmsSource> extends Bindable {

    /**
     * Retrieves the AbstractCmsSource that this asset belongs to.
     *
     * @return The provider, or null.
     */
    T getProvider();

    /**
     * Retrieves the name of the asset.
     *
     * @return The asset name, or null if one cannot be determined
     */
    String getName();

    /**
     * Retrieves the textual description of the asset.
     *
     * @return The asset description, or null if one cannot be determined
     */
    String getDescription();

    /**
     * Retrieves whether the asset is protected and must pass a credential check before
     * its play action can be properly triggered.
     *
     * @return Whether the asset is protected through some form of authentication.
     */
    boolean isProtected();

    /**
     * Tests whether the authentication required for accessing this asset resource is currently
     * available or not.
     *
     * @param invalidated Whether the authentication for this asset should be considered invalid
     *                    if this is a protected asset.
     *
     * @return Whether authentication is satisfied for this asset.
     */
    Future<Boolean> authenticate(boolean invalidated);

    /**
     * Retrieves the information needed for an video player to display the content of this asset.
     *
     * @return The PlayableAssetInfo object.
     *
     * @throws NotPlayableException Thrown when the asset cannot be played.
     */
    VideoDataFetchFactory.PlayableAssetInfo getPlayableInfo() throws NotPlayableException;
}
