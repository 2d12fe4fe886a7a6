/*
 * Removes list items whose model field does not match an expected value. The field name and the
 * expected value come from "field" and "value", and both are first resolved against the component
 * and the outer bindable. Each item's field is then read through its own single-token DataBinder
 * under the key "model.<field>". The passed list is edited in place and returned.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.AbstractList;
import java.util.ListIterator;

public final class FieldFilter
{
    private final String fieldName;
    private final String expectedValue;
    
    public FieldFilter(JsonObject json) throws InvalidConfigurationException
    {
        try
        {
            // A missing key or a non-string value throws a runtime error, which is wrapped as a
            // configuration error.
            this.fieldName = json.get("field").getAsString();
            this.expectedValue = json.get("value").getAsString();
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    public final AbstractList<? extends Bindable> filter(BaseComponent component, Bindable bindable, AbstractList<? extends Bindable> items)
    {
        final ListIterator<? extends Bindable> it = items.listIterator();
        final DataBinder mainBinder = new DataBinder.Builder().withComponent(component).withContext(bindable).build();
        // A field resolving to "title" gives the per-item key "model.title".
        final String key = "model." + mainBinder.resolve(this.fieldName);
        final String value = mainBinder.resolve(this.expectedValue);

        while(it.hasNext())
        {
            final Bindable cms = it.next();
            // A new binder is built for each item, with that item as the context.
            final DataBinder itemBinder = new DataBinder.Builder().withComponent(component).withContext(cms).withSingleToken(true).build();
            final String actualValue = itemBinder.resolve(key);

            // field == value?
            // if FALSE, remove the item from the iterator
            if(!value.equals(actualValue))
            {
                // An item is kept only when its value equals the expected one, so a null value is
                // removed; the list must support removal through its iterator.
                it.remove();
            }
        }

        return items;
    }
}
