/*
 * Shows a ColorableProgressBar whose color comes from two places. buildView first colors the new
 * bar with the progress bar color of the current global configuration and then places it in the
 * ContentStateLayout. applyStyle later replaces that color with the one parsed from the
 * component's own style. The style can reach applyStyle paired with either the bar itself or the
 * layout wrapping it, so both cases are resolved down to the bar.
 */
package com.evrinor.videa.module.core.components.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.evrinor.support.JsonUtils;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

public final class ColorableProgressBarComponent extends BaseComponent {
    // Lifecycle
    public ColorableProgressBarComponent(final JsonObject conf, final BaseComponent parent) throws
            InvalidConfigurationException {
        super(conf, parent);
    }

    // Styling
    @Override
    protected final ComponentStyle createStyle(final JsonObject conf) throws InvalidConfigurationException {
        return new ColorableProgressData(conf);
    }

    @Override
    protected final boolean isFilledFromStyle() {
        return true;
    }

    @Override
    protected final void buildView(final Context c, final ContentStateLayout parent, final Bindable
            bindable) {
        final ColorableProgressBar v = new ColorableProgressBar(c);

        final ConfigManager cm = ConfigManager.getInstance();
        // This is only the starting color; the per-component style color replaces it once
        // applyStyle runs.
        v.setColor(cm.getCurrentConfig().getProgressBarColor(c));

        parent.setContentView(v);
    }

    @Override
    protected final void applyStyle(final View v, final ComponentStyle s) {
        super.applyStyle(v, s);

        if (s instanceof ColorableProgressData) {
            if (v instanceof ColorableProgressBar) {
                final ColorableProgressBar cpv = (ColorableProgressBar) v;
                cpv.setColor(((ColorableProgressData) s).getColor());
            } else if (v instanceof ContentStateLayout) {
                final ContentStateLayout layout = (ContentStateLayout) v;
                final View content = layout.getContentView();

                if (content instanceof ColorableProgressBar) {
                    final ColorableProgressBar cpv = (ColorableProgressBar) content;
                    cpv.setColor(((ColorableProgressData) s).getColor());
                }
            }
        }
    }

    // Data Models
    public static final class ColorableProgressData extends ComponentStyle {
        private final int color;

        protected ColorableProgressData(final JsonObject conf) throws InvalidConfigurationException {
            super(conf);

            // Reads the value field of the color object, with Color.GRAY passed as the fallback.
            this.color = JsonUtils.getColor(JsonUtils.getObject(conf, "color"), "value", Color.GRAY);
        }

        public final int getColor() {
            return this.color;
        }
    }
}
