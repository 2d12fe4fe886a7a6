/*
 * Base class for components that bind a checkable view to a boolean in BooleanTable. The
 * constructor splits the "value" binding into a store path and key. buildView() asks the subclass
 * for a view and wires user changes to storage. It then subscribes to table changes and schedules
 * a first sync. Storage and view meet in two places: onCheckedChanged writes to the table, and
 * syncToggleState() copies the stored value back onto the view on the main thread.
 */
package com.evrinor.videa.module.core.components.widgets.toggle;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;

import com.evrinor.async.UiThread;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cache.Table;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.LocalStorageBindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.store.booleans.BooleanTable;
import com.google.gson.JsonObject;

/**
 * T must be both an Android View, so it can be placed and animated, and a ToggleView, so it can be
 * checked and styled.
 */
abstract class BaseToggleComponent<T extends View & BaseToggleComponent.ToggleView> extends BaseComponent implements Table.Listener {
    // Used to coordinate access to the boolean value (such as pre-seeding, etc.)
    private final Object stateLock = new Object();

    private T toggleView;

    /**
     * The path names the stored boolean that is read and written; the key is passed along only
     * when saving.
     */
    private final String storePath, storeKey;

    BaseToggleComponent(JsonObject config, BaseComponent parent) throws InvalidConfigurationException {
        super(config, parent);

        final Pair<String, String> storePathKeyPair;

        try {
            // A missing or non-string "value" throws a RuntimeException here, which becomes
            // InvalidConfigurationException below.
            storePathKeyPair = LocalStorageBindable.getInstance().extractPath(config.get("value").getAsString());

            // Validation
            if (storePathKeyPair.first == null) {
                throw new InvalidConfigurationException("Could not extract path for toggle boolean value");
            }
        } catch(RuntimeException ex) {
            throw new InvalidConfigurationException(ex);
        }

        // Only a non-null path is guaranteed; the key may be whatever extractPath() returned as
        // the second element.
        this.storePath = storePathKeyPair.first;
        this.storeKey = storePathKeyPair.second;
    }

    /* ********** Abstract Method Definitions ********** */

    protected abstract T createView(Context context, Bindable context2);

    /* ********** View Construction/Styling Methods ********** */

    @Override
    protected final boolean hasListeners() {
        return true;
    }

    @Override
    protected final ComponentStyle createStyle(JsonObject config) throws InvalidConfigurationException {
        return new ToggleStyle(config);
    }

    @Override
    protected final boolean isFilledFromStyle() {
        return true;
    }

    @Override
    protected final void buildView(Context context, ContentStateLayout frame, Bindable context2) {
        this.toggleView = this.createView(context, context2);

        frame.setContentView(this.toggleView);

        this.toggleView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked() inside syncToggleState() also fires this listener, but the value
                // then already equals the stored one, so nothing is saved; without this check each
                // sync would write back and trigger another table change.
                if(isChecked != BooleanTable.getInstance().isTrue(BaseToggleComponent.this.storePath)) {
                    BooleanTable.getInstance().save(BaseToggleComponent.this.storePath, BaseToggleComponent.this.storeKey, isChecked);
                }
            }
        });

        // Registered here and removed in onDestroy(). Every table change triggers a resync from
        // storage.
        BooleanTable.getInstance().addListener(this);

        // The first sync is posted instead of waiting for a table change, so the view reflects the
        // stored value right after it is built.
        this.postToMain(new Runnable() {
            @Override
            public void run() {
                BaseToggleComponent.this.syncToggleState();
            }
        });
    }

    @Override
    protected final void applyStyle(View changedView, ComponentStyle newStyle) {
        super.applyStyle(changedView, newStyle);

        // Styles that arrive before the view exists or after destruction are dropped for the view;
        // only the base styling above runs.
        if((this.toggleView != null) && (newStyle instanceof ToggleStyle)) {
            this.toggleView.applyStyle((ToggleStyle)newStyle);
        }
    }

    @Override
    public final void applySelection(boolean newSelectedValue) {
        if(this.toggleView != null){
            // Selection enlarges the view to 110% and deselection returns it to 100%, both
            // animated.
            this.toggleView.animate().scaleX(newSelectedValue ? 1.1f : 1).scaleY(newSelectedValue ? 1.1f : 1).start();
        }
    }

    private void syncToggleState() {
        // The lock keeps concurrent syncs from interleaving their read-and-apply steps.
        synchronized (this.stateLock) {
            // The stored value is read on the calling thread, before the main-thread hop, so the
            // UI runnable only applies a fixed result.
            final boolean storedValue = BooleanTable.getInstance().isTrue(this.storePath);

            try {
                // Blocks until the main thread has set the state, so a sync counts as done only
                // after the view shows the value.
                UiThread.runOnMainAndWait(new Runnable() {
                    @Override
                    public void run() {
                        if(BaseToggleComponent.this.toggleView == null) {
                            Logger.warn(BaseToggleComponent.this.tag, "Could not update toggle value; view has been destroyed!");
                        } else {
                            Logger.verbose(BaseToggleComponent.this.tag, "Binding value to toggle: " + BaseToggleComponent.this.toggleView.isChecked() + " -> " + storedValue);

                            BaseToggleComponent.this.toggleView.setChecked(storedValue);
                        }
                    }
                });
            } catch(InterruptedException ex) {
                Logger.warn(this.tag, "Interrupted while updating toggle value", ex);
            }
        }
    }

    @Override
    public final void onDestroy(Context context) {
        super.onDestroy(context);

        // The listener must be removed here, or table changes would keep calling back into a
        // destroyed component.
        BooleanTable.getInstance().removeListener(this);

        this.toggleView = null;
    }

    /* ********** Table.Listener Implementation ********** */

    @Override
    public final void onChanged(Table table, int batchSize, int position) {
        // The batch size and position are ignored; any table change triggers a full resync from
        // storage.
        this.syncToggleState();
    }

    /* ********** View Definition Class ********** */

    interface ToggleView extends Checkable {
        /**
         * Subclass views supply their own tinting from the shared activated and deactivated
         * colors.
         */
        void applyStyle(BaseToggleComponent.ToggleStyle componentStyle);
        void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener);
    }

    /* ********** Style Implementation ********** */

    static final class ToggleStyle extends ComponentStyle {
        private final int activatedColor, deactivatedColor;

        ToggleStyle(JsonObject config) throws InvalidConfigurationException {
            super(config);

            try {
                // The activated color is required: if the object or its "value" is missing, the
                // exception is rethrown as InvalidConfigurationException.
                this.activatedColor = Color.parseColor(config.getAsJsonObject("activatedColor").get("value").getAsString());
                // Color.GRAY is the default given to getColorOrDefault for the deactivated color.
                this.deactivatedColor = JsonUtils.getColorOrDefault(JsonUtils.getObject(config, "deactivatedColor"), "value", Color.GRAY);
            } catch(RuntimeException ex) {
                throw new InvalidConfigurationException("Failed to parse colors for toggle", ex);
            }
        }

        public final int getActivatedColor() {
            return this.activatedColor;
        }

        public final int getDeactivatedColor() {
            return this.deactivatedColor;
        }
    }
}
