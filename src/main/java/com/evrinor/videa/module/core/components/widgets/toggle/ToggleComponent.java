/*
 * Toggle component shown as a switch. The binding to BooleanTable, syncing and styling come from
 * BaseToggleComponent; this class only supplies a SwitchView.
 */
package com.evrinor.videa.module.core.components.widgets.toggle;

import android.content.Context;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

public final class ToggleComponent extends BaseToggleComponent<SwitchView> {
    public ToggleComponent(JsonObject config, BaseComponent parent) throws InvalidConfigurationException {
        super(config, parent);
    }

    @Override
    protected final SwitchView createView(Context context, Bindable context2) {
        return this.createSwitchView(context, context2);
    }

    /* ********** Protected Non-Override View Creation Method ********** */

    protected final SwitchView createSwitchView(Context context, Bindable context2) {
        // The binding context is not used; the switch is built from the Android context alone.
        return new SwitchView(context);
    }
}
