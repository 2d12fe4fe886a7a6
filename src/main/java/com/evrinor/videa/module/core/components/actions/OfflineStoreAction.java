package com.evrinor.videa.module.core.components.actions;

import android.content.Context;
import android.webkit.ValueCallback;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Offline store action representation.
 */

public final class OfflineStoreAction extends Action
{
	private static final String TAG = Logger.getTag(OfflineStoreAction.class);

	private final PlaybackAction playbackInfo; // The playback description for playing offline
	private final JsonArray images; // The list of images that should also be persisted offline with the stored item
    private final String group; // The group description to group the media under in offline storage.

	/**
	 * The "images" array is read for every action type, while playback info and group are read
	 * only for "SaveOffline".
	 */
	public OfflineStoreAction(JsonObject pJSON) throws InvalidConfigurationException
	{
		super(pJSON);

		// For "SaveOffline" the same JSON is parsed again as a PlaybackAction, so it must also
		// carry title, description, source and format.
		if (this.getActionType().equals("SaveOffline")) {
            this.playbackInfo = new PlaybackAction(pJSON);
            this.group = JsonUtils.getString(pJSON, "group");
        }
        else {
		    this.playbackInfo = null;
		    this.group = null;
        }

        this.images = JsonUtils.getArray(pJSON, "images");
	}

    /**
     * Resolves the set of images that are to be saved offline with the asset being stored
     *
     * @param pSource The component that is initiating the action
     * @param pBindable The Bindable which is currently bound to this component.
     * @return An array containing the resolved string paths for all the images to be included.
     */
    public final ArrayList<String> resolveImages(BaseComponent pSource, Bindable pBindable)
    {
        // With no configured images the result is an empty list, never null.
        ArrayList<String> result = new ArrayList<>(this.images != null ? this.images.size() : 0);

        if (this.images != null)
        {
            DataBinder dataBinder = new DataBinder.Builder().withComponent(pSource).withContext(pBindable).build();

            for (JsonElement m_strImageElement : this.images)
            {
                // Each image entry must be a JSON primitive; anything else throws while resolving.
                result.add(dataBinder.resolve(m_strImageElement.getAsString()));
            }
        }

        return result;
    }

    /**
     * Exposes the playback action that is the predefined playback for stored content of this item.
     * @return the playback action as it was parsed from configuration
     */
    public final PlaybackAction getPlaybackInfo() {
        return this.playbackInfo;
    }

    /**
     * Resolves the group
     *
     * @param pSource The component that is initiating the action
     * @param pBindable The Bindable which is currently bound to this component.
     * @return A string containing the evaluated group value or null if it could not be evaluated
     */
    public final String resolveGroup(BaseComponent pSource, Bindable pBindable)
    {
        // An explicit group wins; otherwise the bound asset's description is used, and any other
        // bindable gives null.
        if (this.group != null)
        {
            DataBinder dataBinder = new DataBinder.Builder().withComponent(pSource).withContext(pBindable).build();
            return dataBinder.resolve(this.group);
        }
        else if (pBindable instanceof CMSAsset)
        {
            return ((CMSAsset)pBindable).getDescription();
        }

        return null;
    }

	@Override
	public final void execute(ActionVisitor pVisitor, Context pContext, BaseComponent pSource, ValueCallback<Boolean> pCallback)
	{
		Logger.debug(TAG, "Reacting to offline store action: " + this.toString());

		// A null source counts the same as a source with no bound CMSAsset.
		if(!((pSource != null ? pSource.getBindable() : null) instanceof CMSAsset))
		{
			Logger.error(TAG, this.getActionType() + " requires a bound CMSAsset in order to function!");
			// The visitor is skipped and the callback, if any, is told false.
			if(pCallback != null) pCallback.onReceiveValue(false);
		}
		else
		{
			pVisitor.visit(pContext, pSource, this, pCallback);
		}
	}
}
