/*
 * Toggle component shown as a checkbox. All of the binding to BooleanTable, syncing and styling
 * comes from BaseToggleComponent; this class only supplies a CheckBoxView.
 */
package com.evrinor.videa.module.core.components.widgets.toggle;

import android.content.Context;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

public final class CheckBoxComponent extends BaseToggleComponent<CheckBoxView> {
    public CheckBoxComponent(JsonObject config, BaseComponent parent) throws InvalidConfigurationException {
        super(config, parent);
    }

    @Override
    protected final CheckBoxView createView(Context context, Bindable context2) {
        return this.createCheckBoxView(context, context2);
    }

    /* ********** Protected Non-Override View Creation Method ********** */

    protected final CheckBoxView createCheckBoxView(Context context, Bindable context2) {
        // The binding context is not used; the view is built from the Android context alone.
        return new CheckBoxView(context);
    }
}
