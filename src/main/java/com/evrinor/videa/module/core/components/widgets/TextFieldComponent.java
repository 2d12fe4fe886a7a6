/*
 * Shows a configurable text input whose initial text and floating hint come from data-binding
 * expressions. The constructor reads the config and fixes the input type once. buildView() creates
 * the edit text inside a focus-delegating TextInputLayout and fills the initial text
 * asynchronously. It also subscribes the hint to state changes, and handleEvents() re-resolves the
 * hint on every refresh. onDestroy() cancels that subscription and clears both view fields, so
 * every later callback and getter checks them for null.
 */
package com.evrinor.videa.module.core.components.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.evrinor.async.UiThread;
import com.evrinor.holder.ValueHolder;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.ui.views.typefaces.FontEditText;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.statechange.StateChangeListener;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.ValueProvider;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.List;

public final class TextFieldComponent extends BaseComponent implements ValueProvider {
    /**
     * Both strings are binding expressions passed to DataBinder; when one is empty, its
     * initial-text or hint step is skipped entirely.
     */
    private final String value, hint;
    /**
     * A line count of 0, the default when the key is absent, leaves the edit text's own line
     * settings in place.
     */
    private final int numberOfLines, maxLines, inputType;

    /**
     * The pending request for a subscription to the state of our hint
     */
    private final ValueHolder<Long> pendingRequest = new ValueHolder<Long>(null);

    private TextInputLayout inputLayout;
    private FontEditText editText;

    public TextFieldComponent(JsonObject config, BaseComponent parent) throws InvalidConfigurationException {
        super(config, parent);

        this.value = JsonUtils.getString(config, "value");
        this.hint = JsonUtils.getString(config, "hint");
        this.numberOfLines = JsonUtils.getIntOrDefault(config, "numberOfLines", 0);
        this.maxLines = JsonUtils.getIntOrDefault(config, "maxLines", 0);

        // Lower-casing makes the match case-insensitive, so "Password" and "PASSWORD" both pick
        // the password branch.
        String tempInputType = config.get("inputType").getAsString().toLowerCase();

        // Each name maps to an InputType class plus an optional variation or flag; for example,
        // "email" becomes TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_EMAIL_ADDRESS.
        switch (tempInputType) {
            case "password":
                this.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case "numerical":
                this.inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case "email":
                this.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case "multiline":
                this.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case "text":
                this.inputType = InputType.TYPE_CLASS_TEXT;
                break;
            // An unknown name is logged rather than thrown, so a config typo still yields a plain
            // text field.
            default:
                Logger.error(this.tag, "Unrecognized InputType '" + tempInputType + "'.  Defaulting to \"text\"");
                this.inputType = InputType.TYPE_CLASS_TEXT;
                break;
        }
    }

    @Override
    protected final ComponentStyle createStyle(JsonObject config) throws InvalidConfigurationException {
        return new TextFieldStyle(config);
    }

    @Override
    protected final boolean hasListeners() {
        return true;
    }

    @Override
    protected final void buildView(Context context, ContentStateLayout frame, Bindable context2) {
        this.editText = new FontEditText(context);
        // The layout receives the edit text up front so its focus overrides can redirect to it
        // before the edit text is added as a child.
        this.inputLayout = new FocusDelegatingInputLayout(context, this.editText);

        frame.setContentView(this.inputLayout);

        // The initial text resolves asynchronously. The callback checks editText because onDestroy()
        // may have cleared it before the result arrives.
        if(TextUtils.isEmpty(this.value) == false) {
            DataBinder.Builder builder = new DataBinder.Builder();

            builder.withComponent(this).withContext(context2);

            builder.build().resolveAsync(this.value, new DataBinder.Callback() {
                @Override
                public void onResult(String result) {
                    if(TextFieldComponent.this.editText != null) {
                        Logger.verbose(TextFieldComponent.this.tag, "Setting initial text for TextField: " + result);

                        TextFieldComponent.this.editText.setText(result);
                    } else {
                        Logger.error(TextFieldComponent.this.tag, "Failed to set initial text for TextField: " + result);
                    }
                }
            });
        }

        // Input type and line limits are applied synchronously here, so they are in place before
        // the async initial text can arrive.
        this.editText.setInputType(this.inputType);

        // Only positive counts are applied; 0 or a negative value keeps the view's defaults.
        if(this.numberOfLines > 0) {
            this.editText.setLines(this.numberOfLines);
        }

        if(this.maxLines > 0) {
            this.editText.setMaxLines(this.maxLines);
        }

        this.inputLayout.addView(this.editText);

        if(TextUtils.isEmpty(this.hint) == false) {
            // The subscription id is kept so onDestroy() can unsubscribe. handleEvents() then
            // re-resolves the hint on each state refresh.
            Long request = ConfigManager.getInstance().getStateChangeManager().bind(this, this.hint);

            // This is stored under the same object that updateHint() locks on, which keeps the id
            // and hint updates coordinated.
            this.pendingRequest.set(request);

            // The first hint is resolved on a later main-thread turn rather than waiting for the
            // first state change, so the field shows a hint immediately.
            this.postToMain(new Runnable() {
                @Override
                public void run() {
                    TextFieldComponent.this.updateHint();
                }
            });
        }
    }

    @Override
    protected final void applyStyle(View changedView, ComponentStyle newStyle) {
        super.applyStyle(changedView, newStyle);

        // Only a TextFieldStyle carries the label styling; any other style gets just the base
        // handling above.
        if(newStyle instanceof TextFieldStyle) {
            TextFieldStyle style = (TextFieldStyle)newStyle;

            // Styles can arrive before buildView() or after onDestroy(), when these fields are
            // null.
            if(this.editText != null) {
                style.applyTo(this.editText);
            }

            if(this.inputLayout != null) {
                style.applyToInputLayout(this.inputLayout);
            }
        }
    }

    @Override
    protected final boolean isFilledFromStyle() {
        return true;
    }

    @Override
    public final void applySelection(boolean newSelectedValue) {
        // Only selection moves focus to the edit text; deselection leaves focus where it is.
        if((this.editText != null) && (newSelectedValue)) {
            this.editText.requestFocus();
        }
    }

    @Override
    public final boolean isFocusable() {
        // The component also counts as focusable while the user is typing in it, even if the base
        // rules say otherwise.
        return super.isFocusable() || ((this.editText != null) && this.editText.isFocused());
    }

    @Override
    public final void onDestroy(Context context) {
        super.onDestroy(context);

        // Taking the id and clearing it in one call means a repeated onDestroy() finds null and does
        // not unsubscribe again.
        Long request = this.pendingRequest.getAndSet(null);

        // Unsubscribe from the state change manager if we still have a pending request for our hint
        if(request != null) {
            ConfigManager.getInstance().getStateChangeManager().unbind(request);
        }

        // Clearing these fields is what makes the async text callback, updateHint() and getText()
        // see a destroyed view.
        this.inputLayout = null;
        this.editText = null;
    }

    @Override
    protected final void handleEvents(final List<Pair<StateChangeListener.StateType, Object[]>> validStates) {
        super.handleEvents(validStates);
        // The hint is refreshed on every state delivery, whichever states are in the list.
        this.updateHint();
    }

    /**
     * Resolves the hint on the calling thread, then blocks until the main thread has applied it.
     */
    private void updateHint() {
        if(TextUtils.isEmpty(this.hint) == false) {
            // The lock serializes concurrent refreshes, so two resolutions cannot interleave their
            // setHint calls.
            synchronized (this.pendingRequest) {
                DataBinder.Builder builder = new DataBinder.Builder();

                builder.withComponent(this).withContext(this.getBindable());

                final String hintText = builder.build().resolve(this.hint);

                try {
                    UiThread.runOnMainAndWait(new Runnable() {
                        @Override
                        public void run() {
                            if(TextFieldComponent.this.inputLayout == null) {
                                Logger.warn(TextFieldComponent.this.tag, "Could not update TextField hint; view has been destroyed!");
                            } else {
                                Logger.verbose(TextFieldComponent.this.tag, "Setting TextField hint text to \"" + hintText + "\"");

                                TextFieldComponent.this.inputLayout.setHint(hintText);
                            }
                        }
                    });
                } catch(InterruptedException ex) {
                    Logger.warn(this.tag, "Interrupted while attempting to update TextField hint on state change", ex);
                }
            }
        }
    }

    /* ********** ValueProvider Methods ********** */

    @Override
    public Object get() {
        // The provided value is the current typed text, or null before buildView() or after
        // onDestroy().
        return this.getText();
    }

    public final String getText() {
        return (this.editText != null) ? this.editText.getText().toString() : null;
    }

    /* ********** Style Implementation ********** */

    private static class TextFieldStyle extends LabelComponent.LabelStyle {
        /**
         * Adds nothing to LabelStyle; the separate type lets applyStyle() recognize styles meant
         * for this component.
         */
        public TextFieldStyle(JsonObject config) throws InvalidConfigurationException {
            super(config);
        }
    }

    /* ********** FocusDelegatingInputLayout ********** */
    // This is needed to allow for the overall selection/focus state of the component to be managed
    // when the edit text is focused but there is no associated action for the TextFieldComponent

    @SuppressLint("ViewConstructor")
    private static final class FocusDelegatingInputLayout extends TextInputLayout {
        final FontEditText editText;

        private FocusDelegatingInputLayout(Context context, FontEditText editText) {
            super(context);
            this.editText = editText;

            // The super calls make the layout itself focusable, because the overrides below
            // redirect every later call to the edit text.
            super.setFocusable(true);
            super.setFocusableInTouchMode(true);
        }

        @Override
        public final void setFocusable(boolean focusable) {
            // Focusability requests from outside are sent to the edit text, which is the view that
            // actually holds the cursor.
            this.editText.setFocusable(focusable);
        }

        @Override
        public final void setFocusableInTouchMode(boolean focusableInTouchMode) {
            this.editText.setFocusableInTouchMode(focusableInTouchMode);
        }

        @Override
        public final void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
            // A listener set on the layout fires on the edit text's focus changes, because focus
            // lands on the edit text.
            this.editText.setOnFocusChangeListener(listener);
        }
    }
}
