package com.evrinor.videa.module.core.components.actions;

import android.content.Context;
import android.webkit.ValueCallback;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.screens.ScreenCMSAssetCollectionBindableResolver;
import com.evrinor.videa.module.core.components.containers.screens.ScreenNavigationBindableResolver;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * Navigation action representation.
 */

public final class NavigationAction extends Action
{
	/**
	 * Null when only a screen within the current UI is targeted; the constructors allow either id
	 * to be null, but never both.
	 */
	private final String configId;										// The configId of the UI that this navigation action targets.
	private final String screenId;										// The screenId of the screen within the specified UI that this navigation action targets.
	/**
	 * Null when the JSON has no "collection" object or when create() is passed null.
	 */
	private final ScreenNavigationBindableResolver resolver;			// If non-null, this action should pass the results of this resolver as the bindable/context when attempting to resolve the navigation.

	/**
	 * Constructor - handles initialization for the properties of this class based on the JSON submitted.
	 * @param pJSON : The JSON containing our initialization data
	 * @throws InvalidConfigurationException if the configId and screenId are both null (no destination)
	 */
	public NavigationAction(JsonObject pJSON) throws InvalidConfigurationException
	{
		// The base constructor runs first, so the base type's own parsing happens before the
		// destination is checked.
		super(pJSON);

		try
		{
			this.configId = JsonUtils.getString(pJSON, "configId");
			this.screenId = JsonUtils.getString(pJSON, "screenId");

			// A missing destination is rejected here rather than when the action is executed.
			if(this.configId == null && this.screenId == null)
			{
				throw new InvalidConfigurationException("At least one of configId or screenId must be defined for this action type");
			}

			// Only a "collection" object is read here, and it always yields the CMS asset
			// collection resolver.
			JsonObject resolverJSON = JsonUtils.getObject(pJSON, "collection");

			if(resolverJSON != null)
			{
				this.resolver = new ScreenCMSAssetCollectionBindableResolver(resolverJSON);
			}
			else
			{
				this.resolver = null;
			}
		}
		catch(RuntimeException e)
		{
			// Any runtime failure while reading the fields, including from the resolver's
			// constructor, is reported as a configuration error.
			throw new InvalidConfigurationException(e);
		}
	}

	/**
	 * Private constructor - may be used as a concrete navigation action implementation.
	 * @param pConfigId : The configId of the UI that this navigation action targets.
	 * @param pScreenId : The screenId of the screen within the specified UI that this navigation action targets.
	 * @param pResolver : If non-null, this action should pass the results of the resolver as the bindable/context when attempting to resolve the navigation.
	 * @throws InvalidConfigurationException if the configId and screenId are both null (no destination)
	 */
	private NavigationAction(String pConfigId, String pScreenId, ScreenNavigationBindableResolver pResolver) throws InvalidConfigurationException
	{
		// Programmatic instances always carry the "Navigation" action type, whatever the JSON path
		// would have read.
		super("Navigation");

		this.screenId = pScreenId;
		this.configId = pConfigId;
		this.resolver = pResolver;

		// Same destination rule as the JSON constructor, so create() cannot build an action with
		// no target.
		if(this.configId == null && this.screenId == null)
		{
			throw new InvalidConfigurationException("At least one of configId or screenId must be defined for this action type");
		}
	}

	public final String getConfigId()
	{
		return this.configId;
	}

	public final String getScreenId()
	{
		return this.screenId;
	}

	public final ScreenNavigationBindableResolver getResolver()
	{
		return this.resolver;
	}

	@Override
	public final String toString()
	{
		 // The resolver is left out of this text.
		 return super.toString() + ", mTargetUIConfigId=" + this.configId + ", mTargetScreenId=" + this.screenId;
	}

	@Override
	public final void execute(ActionVisitor pVisitor, Context pContext, BaseComponent pSource, ValueCallback<Boolean> pCallback)
	{
		Logger.debug(this.tag, "Reacting to navigation action: " + this.toString());
		// The visitor overload is picked by the static type NavigationAction; the visitor decides
		// what navigation means and reports through the callback.
		pVisitor.visit(pContext, pSource, this, pCallback);
	}

	/**
	 * Alternate constructor override for constructing a concrete navigation action programmatically.
	 * @param pConfigId : The configId of the UI that this navigation action targets.
	 * @param pScreenId : The screenId of the screen within the specified UI that this navigation action targets.
	 * @param pResolver : If non-null, this action should pass the results of the resolver as the bindable/context when attempting to resolve the navigation.
	 * @return a new NavigationAction object
	 * @throws InvalidConfigurationException if the configId and screenId are both null (no destination)
	 */
	public static NavigationAction create(String pConfigId, String pScreenId, ScreenNavigationBindableResolver pResolver) throws InvalidConfigurationException
	{
		return new NavigationAction(pConfigId, pScreenId, pResolver);
	}
}
