/*
 * Parses one menu entry from JSON. Title, priority and a non-empty image are required. "visible"
 * is parsed into a conditional expression that defaults to "true", and "listeners" into an
 * event-action list that is empty when absent. Items compare by priority, with the smaller value
 * first.
 */
package com.evrinor.videa.module.core.config.navigation.menu;

import android.text.TextUtils;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.components.event.EventActionPairs;
import com.evrinor.videa.module.core.components.event.EventActionPairs.EventActionPair;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalExpression;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

public final class NavigationItem implements Comparable<NavigationItem>
{
    private final String image;
    private final ConditionalExpression visibility;
    private final int priority;
    private final String title;
    private final List<EventActionPair> listeners;

    public NavigationItem(JsonObject o) throws InvalidConfigurationException
    {
        // A missing title or priority makes get return null, and a value of the wrong type makes
        // the getter throw; either runtime exception is rethrown as InvalidConfigurationException.
        try
        {
            this.title = o.get("title").getAsString();
            this.priority = o.get("priority").getAsInt();
            this.image = JsonUtils.getString(o, "image");
            
            if(TextUtils.isEmpty(this.image)) { throw new InvalidConfigurationException("Image source cannot be empty"); }
            
            final String visibility = JsonUtils.getString(o, "visible");

            try
            {
                // An absent "visible" key parses the literal expression "true".
                this.visibility = ConditionalExpression.parse(visibility != null ? visibility : "true");
            }
            catch(ConditionalBindingParserException e)
            {
                throw new InvalidConfigurationException(e);
            }

            final JsonArray l = JsonUtils.getArray(o, "listeners");

            if(l != null)
            {
                // Wrapped read-only, so the list cannot be changed through getListeners.
                this.listeners = Collections.unmodifiableList(EventActionPairs.parseAll(l));
            }
            else
            {
                this.listeners = Collections.unmodifiableList(Collections.<EventActionPair>emptyList());
            }
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    @Override
    public int compareTo(NavigationItem another)
    {
        return this.comparePriority(another);
    }

    public final ConditionalExpression getVisibility()
    {
        return this.visibility;
    }

    public final String getImage()
    {
        return this.image;
    }

    public final List<EventActionPair> getListeners()
    {
        return this.listeners;
    }

    public final String getTitle()
    {
        return title;
    }

    /**
     * Negative when this item's priority is smaller: priorities 2 and 5 give -3, so the item with
     * priority 2 sorts first.
     */
    public final int comparePriority(NavigationItem item)
    {
        return this.priority - item.priority;
    }
}
