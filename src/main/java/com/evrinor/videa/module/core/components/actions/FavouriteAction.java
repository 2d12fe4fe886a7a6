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
 * FavouriteAction provides the basic configuration that links to the appropriate implementation logic within the body
 * of an {@link ActionVisitor} capable of handling the visit for a {@code FavouriteAction} instance.
 */
@SuppressWarnings("WeakerAccess")
public final class FavouriteAction extends Action
{
    private final String group;

    public FavouriteAction(JsonObject config) throws InvalidConfigurationException
    {
        super(config);

        // Any RuntimeException from reading "group" is rethrown as InvalidConfigurationException,
        // so a bad config fails construction. A missing group stays null.
        try
        {
            //Read the optional group
            this.group = JsonUtils.getStringOrDefault(config, "group", (String) null);
        }
        catch(RuntimeException error)
        {
            throw new InvalidConfigurationException(error);
        }
    }

    /**
     * Reached only through create, which builds the action without a JSON config; group may be
     * null here.
     */
    private FavouriteAction(String actionType, String group)
    {
        super(actionType);

        this.group = group;
    }

    @Override
    public final String toString() {
        // The group is appended only when one was configured.
        return (this.group != null) ? super.toString() + ", group=" + this.group : super.toString();
    }

    @Override
    public final void execute(final ActionVisitor visitor, final Context context, final BaseComponent component, final ValueCallback<Boolean> resultCallback)
    {
        Logger.debug(tag, "Reacting to favourite store action: " + this.toString());

        //A bound asset is required in order to properly store favourites
        Bindable bindable = (component != null) ? component.getBindable() : null;

        // A null component gives a null bindable, which also fails this check. The visitor is then
        // never called and the callback gets false.
        if(!(bindable instanceof CMSAsset))
        {
            Logger.error(tag, getActionType() + " requires a bound CMSAsset in order to function!");
            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }
        }
        else
        {
            //Pass the event to the visitor for processing
            visitor.visit(context, component, this, resultCallback);
        }
    }

    /**
     * Generates a {@link DataBinder} instance using the action's internal resolution value of the group
     * condition value (if exists), or the asset configured description, and does the data binding
     * to determine what the group condition value is when used with this particular action.
     *
     * @param component The immediate source component with which the action is interacting, needed for data binding
     *                  context.
     * @param bindable  The current bindable context being interacted with
     *
     * @return Returns a {@code String} that represents the result of the binding & resolution for the internal group
     * configuration.
     */
    public final String resolveGroup(BaseComponent component, Bindable bindable)
    {
        // A configured group wins and is data-bound against the component and bindable. Otherwise
        // the asset's description is the group, and without a CMSAsset the result is null.
        if(group != null)
        {
            return new DataBinder.Builder().withComponent(component).withContext(bindable).build().resolve(group);
        }
        else if(bindable instanceof CMSAsset)
        {
            return ((CMSAsset)bindable).getDescription();
        }

        return null;
    }

    public static FavouriteAction create(String actionType, String group)
    {
        return new FavouriteAction(actionType, group);
    }
}
