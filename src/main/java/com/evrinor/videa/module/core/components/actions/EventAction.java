/*
 * Wraps a configured event id taken from the action's JSON and hands itself to an ActionVisitor,
 * whose EventAction overload decides what happens; the action only carries the id and adds it to
 * its string form.
 */
package com.evrinor.videa.module.core.components.actions;

import android.content.Context;
import android.webkit.ValueCallback;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * Action type which drives an event
 */

public final class EventAction extends Action
{
    private final String eventId;

    public EventAction( final JsonObject json ) throws InvalidConfigurationException
    {
        super(json);

        try
        {
            // A missing "event" key makes get return null, so getAsString throws; a non-string
            // value also throws, and both end up as InvalidConfigurationException.
            this.eventId = json.get("event").getAsString();
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    @Override
    final public void execute( final ActionVisitor visitor, final Context context, final BaseComponent component, final ValueCallback<Boolean> callback )
    {
        // The static type of this selects the visitor's EventAction overload.
        visitor.visit(context, component, this, callback);
    }

    /**
     * Gets the String identifier for the event associated with this action.
     */

    public final String getEventId()
    {
        return eventId;
    }

    @Override
    public String toString()
    {
        return super.toString() + ", mEventId=" + eventId;
    }
}
