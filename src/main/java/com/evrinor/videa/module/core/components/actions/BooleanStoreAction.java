package com.evrinor.videa.module.core.components.actions;

import android.content.Context;
import android.webkit.ValueCallback;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * Represents a simple boolean storage event, where a boolean value is stored at a key in the provided storage provider.
 */

public final class BooleanStoreAction extends Action
{
    private final String path;
    private final String group;
    private final boolean value;

    public BooleanStoreAction( final JsonObject json ) throws InvalidConfigurationException
    {
        super(json);

        try
        {
            // path and value are required. A missing key gives null from get, and that failure,
            // like a wrong type, is rethrown as InvalidConfigurationException. A string value is
            // parsed by Gson, so "yes" becomes false rather than failing.
            this.path = json.get("path").getAsString();
            this.group = JsonUtils.getString(json, "group");
            this.value = json.get("value").getAsBoolean();
        }
        catch(RuntimeException e )
        {
            throw new InvalidConfigurationException(e);
        }
    }

    private BooleanStoreAction( final String path, final String group, final boolean value )
    {
        // Programmatic instances skip JSON parsing and take the fixed type name "SaveBoolean".
        // This is the path create uses, as the undo snackbar does.
        super("SaveBoolean");

        this.path = path;
        this.group = group;
        this.value = value;
    }

    /**
     * Gets the path for the item to be stored as a boolean.
     *
     * @return The item path.
     */

    public final String getPath()
    {
        return this.path;
    }

    /**
     * Gets the group for the item to be stored as a boolean (optional).
     *
     * @return The item group.
     */

    public final String getGroup()
    {
        return this.group;
    }

    /**
     * Gets the value for this boolean store action.
     *
     * @return The item value.
     */

    public final boolean getValue()
    {
        return this.value;
    }

    @Override
    public String toString()
    {
        return super.toString() + ", mPath=" + path + ", mGroup=" + group + ", mValue=" + value;
    }

    @Override
    public void execute( final ActionVisitor visitor, final Context context, final BaseComponent component, ValueCallback<Boolean> callback )
    {
        Logger.debug(this.tag, "Reacting to boolean store action: "+this.toString());
        visitor.visit(context, component, this, callback);
    }

    /**
     * Creates a boolean store action that fully encapsulates all of the information necessary
     * to store the given value.
     *
     * @param path The path at which to store the boolean.
     * @param group The (optional) group to which the item belongs for storage purposes.
     * @param value The value to store.
     * @return The fully configured boolean store action.
     */

    public static BooleanStoreAction create( final String path, final String group, final boolean value )
    {
        return new BooleanStoreAction(path, group, value);
    }

}
