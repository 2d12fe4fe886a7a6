/*
 * Checkbox view that tints its button from a ToggleStyle.
 */
package com.evrinor.videa.module.core.components.widgets.toggle;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatCheckBox;

import com.evrinor.ui.views.ViewResources;

final class CheckBoxView extends AppCompatCheckBox implements BaseToggleComponent.ToggleView {
    CheckBoxView(Context context) {
        super(context);
    }

    @Override
    public final void applyStyle(BaseToggleComponent.ToggleStyle componentStyle) {
        Resources res = this.getResources();

        // A ColorStateList uses the first row whose states all match, so the disabled row must
        // come first; a focused checked box, for example, gets the activated color from the second
        // row. A minus sign means the state must be absent, and the empty set at the end matches
        // any state.
        this.setSupportButtonTintList(new ColorStateList(new int[][]{
                {-android.R.attr.state_enabled},
                {android.R.attr.state_focused, android.R.attr.state_checked},
                {android.R.attr.state_focused, -android.R.attr.state_checked},
                {android.R.attr.state_checked},
                {-android.R.attr.state_checked},
                {}
        }, new int[]{res.getColor(ViewResources.color.switch_tint_disabled), componentStyle.getActivatedColor(),
                componentStyle.getDeactivatedColor(), componentStyle.getActivatedColor(),
                componentStyle.getDeactivatedColor(), componentStyle.getActivatedColor()}));
    }
}
