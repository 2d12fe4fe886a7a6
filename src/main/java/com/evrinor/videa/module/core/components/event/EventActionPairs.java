package com.evrinor.videa.module.core.components.event;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.components.actions.Action;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses event-to-action pairs from JSON.
 */
public final class EventActionPairs
{
    // ////////
    // INTERNAL CLASSES
    // ////////
    
    /** Basic class for binding events to actions. */
    public static final class EventActionPair
    {
        private final EventType event;
        private final Action action;

        public EventActionPair(final EventType event, final Action action)
        {
            this.event = event;
            this.action = action;
        }

        public final EventType getEvent() { return this.event; }
        public final Action getAction() { return this.action; }
    }

    // ////////
    // STATIC METHODS
    // ////////

    /**
     * Given the input array, iterate through each entry and parse it into a EventActionPair
     *
     * @param actionPairArray Array defining collection of mappings from events to actions
     *
     * @throws InvalidConfigurationException Thrown if there is an issue parsing the input data
     */
    public static List<EventActionPair> parseAll(final JsonArray actionPairArray)
            throws InvalidConfigurationException
    {
        // now iterate through each action pair and add it to the list
        final List<EventActionPair> actionPairs = new ArrayList<>(actionPairArray.size());

        // Runtime failures anywhere in the batch are wrapped with a batch-level message.
        try
        {
            for(final JsonElement actionPairElement : actionPairArray)
            {
                // An element that is not an object fails the whole batch. No partial list is
                // returned, and pairs keep the array order.
                final JsonObject actionPair = actionPairElement.getAsJsonObject();
                actionPairs.add(EventActionPairs.parsePair(actionPair));
            }

            return actionPairs;
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException("Failed to parse event action pairs", e);
        }
    }

    /**
     * Parse a single json object into an event action pair.
     *
     * @param actionPairObject Object to parse
     *
     * @throws InvalidConfigurationException Thrown if there is an issue parsing the input data
     */
    private static EventActionPair parsePair(final JsonObject actionPairObject)
            throws InvalidConfigurationException
    {
        try
        {
            final JsonObject eventObject = JsonUtils.getObject(actionPairObject, "event");
            final String eventTypeString = JsonUtils.getString(eventObject,"type");
            // The event type is resolved before the action is created, so an unknown type fails
            // before createAction runs.
            final EventType eventType = EventType.fromLabel(eventTypeString);
            // Gson returns null for an absent "action" key, and that null is passed to
            // createAction. A non-object value throws ClassCastException, which is wrapped below.
            final JsonObject actionObject = actionPairObject.getAsJsonObject("action");

            return new EventActionPair(eventType, DelegateManager.getInstance().createAction(actionObject));
        }
        catch(RuntimeException e)
        {
            // Runtime failures while reading the event or action are reported as configuration
            // errors.
            throw new InvalidConfigurationException(e);
        }

    }
}
