package com.evrinor.videa.module.core.components.actions;

import android.content.Context;
import android.webkit.ValueCallback;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * Base class for all actions.
 */
public abstract class Action
{
    // ////////
    // LOGGING
    // ////////
    protected final String tag = Logger.getTag(this);
    
    // ////////
    // PROPERTIES
    // ////////
    private final String actionType;                     // Type of this action
    /**
     * Can be null, either when built with the type-only constructor or when the JSON has no "data"
     * object.
     */
    private final JsonObject data;                       // Json data from which this action was constructed
    
    // ////////
    // ACCESSORS
    // ////////

    /** Accessor method for private property `actionType` */
    public final String getActionType() { return this.actionType; }
    
    /** Accessor method for private property `data` */
    public final JsonObject getData() { return this.data; }
    
    // ////////
    // CONSTRUCTION
    // ////////
    
    /**
     * Creates a new action from its json definition, reading the type and the optional data object.
     */
    protected Action(final JsonObject json) throws InvalidConfigurationException
    {
        try
        {
            // A missing "type" fails here in get() and is reported as the configuration error
            // below.
            this.actionType = json.get("type").getAsString();
            this.data = JsonUtils.getObject(json, "data");
        }
        catch(Exception e)
        {
            // Any failure, including one from the data lookup, becomes this one message. The
            // caught exception is not chained.
            throw new InvalidConfigurationException("Failed to get action type");
        }
    }

    /**
     * Creates a new action of the specified type
     */
    protected Action(final String actionType, final JsonObject data)
    {
        this.actionType = actionType;
        this.data = data;
    }

    /**
     * Creates a new action of the specified type with no json data
     */
    protected Action(final String actionType)
    {
        // Actions built this way return null from getData().
        this(actionType, null);
    }

    // ////////
    // EVENTS
    // ////////
    
    /**
     * Given an ActionVisitor, display context, source component, and result callback... then execute this action.
     *
     * @param actionVisitor ActionVisitor that will handle this visitation
     * @param context       Display context that should be used in the course of executing this action
     * @param originator    Originating component providing this action to the workflow
     * @param resultCallback Optional callback to invoke upon execution completion (if applicable)
     */
    public abstract void execute(final ActionVisitor actionVisitor,
                                 final Context context,
                                 final BaseComponent originator,
                                 final ValueCallback<Boolean> resultCallback);

    /**
     * Standard Object method
     */
    @Override
    public String toString()
    {
        // Shows only the type; the data object is left out.
        return "mActionType=" + actionType;
    }
}
