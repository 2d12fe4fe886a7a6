package com.evrinor.videa.module.core.components.event;

import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;

/**
 * Enum defining supported event type classifications.
 */
public enum EventType
{
    // ////////
    // CONSTANTS
    // ////////
    SELECT("Select"),
    /**
     * The label differs from the constant name: "LongSelect" maps to LONG_PRESS. Configuration
     * must use the label, not the name.
     */
    LONG_PRESS("LongSelect");
    
    private final String label;

    // ////////
    // CONSTRUCTION
    // ////////
    EventType(final String label)
    {
        this.label = label;
    }
    
    // ////////
    // STATIC METHODS
    // ////////
    
    /**
     * Given a label, find and return the matching enum (case-insensitive).
     *
     * @return The EventType associated with the given label.
     *
     * @throws InvalidConfigurationException Thrown if there was an issue parsing the label
     */
    public static EventType fromLabel(final String typeLabel) throws InvalidConfigurationException
    {
        // find a deserialized event type based on what we were given
        for(final EventType event : EventType.values())
        {
            // Case-insensitive match on the label. A null label never matches and ends in the
            // exception below.
            if(event.label.equalsIgnoreCase(typeLabel))
            {
                return event;
            }
        }
        
        // Unknown labels are a configuration error, not a null result.
        throw new InvalidConfigurationException("Could not determine event type: " + typeLabel);
    }
}
