package com.evrinor.ui.views;

/**
 * The resources of the views library, under the names of its {@link R}.
 */
public final class ViewResources {
    private ViewResources() {
    }

    public static final class color {
        public static final int switch_tint_disabled = R.color.switch_tint_disabled;

        private color() {
        }
    }
}
