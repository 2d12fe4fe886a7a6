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
import com.google.gson.JsonObject;

/**
 * UID storage action representation.
 */

public final class UidStorageAction extends Action
{
    private final String path; // The path to the key where the UID should be placed
    private final String group; // The group creates a sub-key within the key specified by path

	public UidStorageAction(JsonObject pJSON) throws InvalidConfigurationException
	{
		super(pJSON);

        try
        {
            String strPathValue = pJSON.get("path").getAsString();
            // The dot is escaped because split takes a regex, e.g. "favourites.movies" gives path
            // "favourites" and group "movies".
            String[] pathParts = strPathValue.split("\\.");

            this.path = pathParts[0];
            // An explicit "group" key overrides the dotted suffix, and parts after the second are
            // dropped, so "a.b.c" gives group "b".
            this.group = JsonUtils.getStringOrDefault(pJSON, "group", pathParts.length > 1 ? pathParts[1] : null);
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
	}

    /**
     * Unlike the JSON constructor, nothing here is checked; path and group are stored as given.
     */
    private UidStorageAction(String pActionType, String pPath, String pGroup)
    {
        super(pActionType);

        this.path = pPath;
        this.group = pGroup;
    }

    /**
     * Resolves the key for which the UID should be placed
     *
     * @param pSource The component that is initiating the action
     * @param pBindable The Bindable which is currently bound to this component.
     * @return A string containing the evaluated key value or null if it could not be evaluated
     */
    public final String resolvePath(BaseComponent pSource, Bindable pBindable)
    {
        // The path is resolved on every call, so its result follows the current component and
        // bindable.
        DataBinder dataBinder = new DataBinder.Builder().withComponent(pSource).withContext(pBindable).build();
        return dataBinder.resolve(this.path);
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
    public String toString()
    {
        return super.toString() + ", mPath=" + this.path + ", mGroup=" + this.group;
    }

	@Override
	public final void execute(ActionVisitor pVisitor, Context pContext, BaseComponent pSource, ValueCallback<Boolean> pCallback)
	{
		Logger.debug(this.tag, "Reacting to UID storage action: " + this.toString());

		// A null source counts the same as a source with no bound CMSAsset.
		if(!((pSource != null ? pSource.getBindable() : null) instanceof CMSAsset))
		{
			Logger.error(this.tag, this.getActionType() + " requires a bound CMSAsset in order to function!");
			// The visitor is skipped and the callback, if any, is told false.
			if(pCallback != null) pCallback.onReceiveValue(false);
		}
		else
		{
			pVisitor.visit(pContext, pSource, this, pCallback);
		}
	}

	/**
	 * Alternate constructor override for constructing a concrete UID storage action programmatically.
	 * @param pPath The path to the key where the UID should be placed
	 * @param pGroup The group is placed below the path as a sub-group and is used for name-spacing within the
     *              dictionary of content
	 * @return a new UidStorageAction object
	 */
	public static UidStorageAction create(String pActionType, String pPath, String pGroup)
    {
		return new UidStorageAction(pActionType, pPath, pGroup);
	}
}
