/*
 * Provides a component whose content is a bare Android View with nothing drawn in it. buildView
 * places that empty View in the ContentStateLayout, and createStyle parses the configuration into
 * a container style. After the base styling runs, applyStyle hands that style to the layout
 * through bindContent.
 */
package com.evrinor.videa.module.core.components.widgets;

import android.content.Context;
import android.view.View;

import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.ItemContainer;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

/**
 * Empty component that shows a blank view.
 */
public final class BlankComponent extends BaseComponent {
    public BlankComponent(final JsonObject conf, final BaseComponent parent) throws InvalidConfigurationException {
        super(conf, parent);
    }

    @Override
    protected final ComponentStyle createStyle(final JsonObject conf) throws InvalidConfigurationException {
        return new BlankComponentData(conf);
    }
    @Override
    protected final boolean isFilledFromStyle() {
        return false;
    }

    @Override
    protected final void buildView(final Context c, final ContentStateLayout parent, final Bindable bindable) {
        parent.setContentView(new View(c));
    }

    @Override
    protected final void applyStyle(final View v, final ComponentStyle s) {
        super.applyStyle(v, s);

        // The style is bound only when it is the container style built by createStyle and the view
        // is the layout itself; any other pairing gets just the base styling.
        if ((s instanceof BlankComponentData) && (v instanceof ContentStateLayout)) {
            ((ContentStateLayout) v).bindContent(this, (BlankComponentData) s);
        }
    }

    private static final class BlankComponentData extends ItemContainer.ContainerStyle {
        protected BlankComponentData(final JsonObject conf) throws InvalidConfigurationException {
            super(conf);
        }
    }
}
