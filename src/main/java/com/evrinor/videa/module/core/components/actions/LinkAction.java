package com.evrinor.videa.module.core.components.actions;

import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * LinkAction opens the configured link, after data binding it, outside of the current screen.
 */
@SuppressWarnings("WeakerAccess")
public final class LinkAction extends Action
{
    private final String link;

    public LinkAction(JsonObject config) throws InvalidConfigurationException
    {
        super(config);

        // A missing "link" key makes get return null and getAsString throw. That, and a value that
        // cannot be read as a string, both surface as InvalidConfigurationException, so link is
        // never null after construction.
        try
        {
            this.link = config.get("link").getAsString();
        }
        catch(RuntimeException error)
        {
            throw new InvalidConfigurationException(error);
        }
    }

    @Override
    public final String toString()
    {
        return super.toString() + ", mLink=" + this.link;
    }

    @Override
    public final void execute(final ActionVisitor visitor, final Context context, final BaseComponent component, final ValueCallback<Boolean> resultCallback)
    {
        Logger.debug(tag, "Reacting to link action: " + this.toString());

        //Pass the event to the visitor for processing
        visitor.visit(context, component, this, resultCallback);
    }

    /**
     * Resolves the link used by this action against the provided bindable and component.
     *
     * @param component The immediate source component with which the action is interacting, needed for data binding
     *                  context.
     * @param bindable  The current bindable context being interacted with
     *
     * @return Returns a {@code Uri} that represents the result of the binding & resolution for the internal link
     * configuration.
     */
    public final Uri resolveUri(BaseComponent component, Bindable bindable)
    {
        // The link is bound on every call, so the Uri follows the current component and bindable
        // rather than the raw configured text.
        DataBinder dataBinder = new DataBinder.Builder().withComponent(component).withContext(bindable).build();

        return Uri.parse(dataBinder.resolve(this.link));
    }
}
