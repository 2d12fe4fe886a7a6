/*
 * Switch view that tints both the thumb and the track from a ToggleStyle. The thumb uses the style
 * colors as given. The track uses the same state order with lightness-shifted copies, except in
 * the disabled state, which shares one resource color with the thumb.
 */
package com.evrinor.videa.module.core.components.widgets.toggle;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.v7.widget.SwitchCompat;

import com.evrinor.support.Utils;
import com.evrinor.ui.views.ViewResources;

final class SwitchView extends SwitchCompat implements BaseToggleComponent.ToggleView {
    SwitchView(Context context) {
        super(context);
    }

    @Override
    public final void applyStyle(BaseToggleComponent.ToggleStyle componentStyle) {
        Resources res = this.getResources();

        // The first matching row wins, so the disabled row must precede the checked and unchecked
        // rows; the empty set at the end matches any state.
        this.setThumbTintList(new ColorStateList(new int[][]{
                {-android.R.attr.state_enabled},
                {android.R.attr.state_focused, android.R.attr.state_checked},
                {android.R.attr.state_focused, -android.R.attr.state_checked},
                {android.R.attr.state_checked},
                {-android.R.attr.state_checked},
                {}
        }, new int[]{res.getColor(ViewResources.color.switch_tint_disabled), componentStyle.getActivatedColor(),
                componentStyle.getDeactivatedColor(), componentStyle.getActivatedColor(),
                componentStyle.getDeactivatedColor(), componentStyle.getActivatedColor()}));

        // For the track, a color that Utils.isBright counts as bright at the 0.7 threshold is shifted
        // by -0.1 lightness, and any other color by +0.1. This keeps the track distinct from a
        // thumb of the same base color.
        boolean activatedColorIsBright = Utils.isBright(componentStyle.getActivatedColor(), 0.7f);
        boolean deactivatedColorIsBright = Utils.isBright(componentStyle.getDeactivatedColor(), 0.7f);

        // The rows are in the same order as the thumb list, so each state pairs its thumb color
        // with a shifted version of the same base color.
        this.setTrackTintList(new ColorStateList(new int[][]{
                {-android.R.attr.state_enabled},
                {android.R.attr.state_focused, android.R.attr.state_checked},
                {android.R.attr.state_focused, -android.R.attr.state_checked},
                {android.R.attr.state_checked},
                {-android.R.attr.state_checked},
                {}
        }, new int[]{res.getColor(ViewResources.color.switch_tint_disabled),
                Utils.adjustLightness(componentStyle.getActivatedColor(), activatedColorIsBright ? -0.1f : 0.1f),
                Utils.adjustLightness(componentStyle.getDeactivatedColor(), deactivatedColorIsBright ? -0.1f : 0.1f),
                Utils.adjustLightness(componentStyle.getActivatedColor(), activatedColorIsBright ? -0.1f : 0.1f),
                Utils.adjustLightness(componentStyle.getDeactivatedColor(), deactivatedColorIsBright ? -0.1f : 0.1f),
                Utils.adjustLightness(componentStyle.getActivatedColor(), activatedColorIsBright ? -0.1f : 0.1f)
        }));
    }
}
