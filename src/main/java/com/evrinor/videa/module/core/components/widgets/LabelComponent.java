package com.evrinor.videa.module.core.components.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.async.UiThread;
import com.evrinor.holder.ValueHolder;
import com.evrinor.ui.views.typefaces.FontEditText;
import com.evrinor.ui.views.typefaces.FontManager;
import com.evrinor.ui.views.typefaces.FontTextView;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.statechange.StateChangeListener;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.List;

/**
 * <p>A {@link com.evrinor.videa.module.core.components.BaseComponent} that renders a {@link
 * android.widget.TextView}. The text is resolved through a {@link DataBinder} and is refreshed
 * whenever the subscribed state changes. If a link is configured, the text is wrapped in an HTML
 * link.</p>
 *
 * <h4>Configuration</h4>
 * <table style="width:100%">
 * <thead>
 * <th>Field</th>
 * <th>Type</th>
 * <th>Required?</th>
 * <th>Description</th>
 * </thead>
 * <tbody>
 * <tr>
 * <td>value</td>
 * <td>String</td>
 * <td>No</td>
 * <td>The text the label will display, resolved through the data binder. Leaving this blank or
 * null will cause no text to be rendered.</td>
 * </tr>
 * <tr>
 * <td>numberOfLines</td>
 * <td>int</td>
 * <td>No</td>
 * <td>When greater than zero, sets how many lines high this text will be. Text beyond this is
 * ellipsized at the end.</td>
 * </tr>
 * <tr>
 * <td>maxLines</td>
 * <td>int</td>
 * <td>No</td>
 * <td>When greater than zero, caps how many lines the text can span.</td>
 * </tr>
 * <tr>
 * <td>link</td>
 * <td>String</td>
 * <td>No</td>
 * <td>If present, the text is rendered as an HTML link to this address.</td>
 * </tr>
 * <tr>
 * <td>textSelectable</td>
 * <td>boolean</td>
 * <td>No</td>
 * <td>Whether the user is allowed to select the text. Defaults to false.</td>
 * </tr>
 * <tr>
 * <td>followLinks</td>
 * <td>boolean</td>
 * <td>No</td>
 * <td>Whether links in the text react to taps. Defaults to true when a link is set.</td>
 * </tr>
 * </tbody>
 * </table>
 */
public final class LabelComponent extends BaseComponent {
    private final String valueTemplate;
    private final int numberOfLines;
    private final int maxLines;
    private final String link;
    private final boolean textSelectable;
    private final boolean followLinks;

    /**
     * Holds the subscription ticket from buildView and is also the lock used by nextInstanceId.
     */
    private final ValueHolder<Long> pendingRequest = new ValueHolder<>(null);

    private FontTextView labelView;
    private int defaultColor;
    private Integer textColorOverride = null;

    public LabelComponent(@NonNull final JsonObject config, @NonNull final BaseComponent parent) throws InvalidConfigurationException {
        super(config, parent);

        valueTemplate = JsonUtils.getString(config, VALUE_FIELD);
        numberOfLines = JsonUtils.getIntOrDefault(config, NUMBER_OF_LINES_FIELD, 0);
        maxLines = JsonUtils.getIntOrDefault(config, MAX_LINES_FIELD, 0);
        link = JsonUtils.getString(config, LINK_FIELD);
        textSelectable = JsonUtils.getBooleanOrDefault(config, TEXT_SELECTABLE_FIELD, false);
        // Defaults to true only when a link is configured. An explicit false keeps a link as
        // styled text that does not react to taps.
        followLinks = JsonUtils.getBooleanOrDefault(config, FOLLOW_LINKS_FIELD, link != null);

        defaultColor = Color.WHITE;
        textColorOverride = null;
    }

    @NonNull
    @Override
    protected final ComponentStyle createStyle(@NonNull final JsonObject styleConfig) throws InvalidConfigurationException {
        return new LabelStyle(styleConfig);
    }

    @Override
    protected final void buildView(@NonNull final Context context, @NonNull final ContentStateLayout contentStateLayout, @NonNull final Bindable bindable) {
        contentStateLayout.setContentView(labelView = new FontTextView(context));
        // The override wins over the style colour. Before any style is applied, defaultColor is
        // white.
        labelView.setTextColor(textColorOverride != null ? textColorOverride : defaultColor);

        // setLines fixes both the minimum and maximum height. A positive maxLines applied after it
        // replaces that maximum. Zero or negative values leave the TextView defaults.
        if(numberOfLines > 0) {
            labelView.setLines(numberOfLines);
        }
        if(maxLines > 0) {
            labelView.setMaxLines(maxLines);
        }
        // Always set, but it only shows once a line limit above cuts the text.
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setTextIsSelectable(textSelectable);

        if(followLinks) {
            labelView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // A null or empty template never subscribes and the label stays blank. Otherwise the
        // ticket is stored so release can unsubscribe it.
        if(!TextUtils.isEmpty(valueTemplate)) {
            // subscribe to the valueTemplate
            pendingRequest.set(ConfigManager.getInstance().getStateChangeManager().bind(this, valueTemplate));

            // The first text is resolved through post instead of inline. Later text arrives
            // through refreshLabel on each state change.
            postToMain(new Runnable() {
                @Override
                public void run() {
                    nextInstanceId();
                }
            });
        }
    }

    @Override
    protected final void applyStyle(@NonNull View view, @NonNull ComponentStyle style) {
        super.applyStyle(view, style);

        if(style instanceof LabelStyle) {
            LabelStyle labelStyle = (LabelStyle)style;

            defaultColor = labelStyle.getColor();

            if(labelView != null) {
                labelStyle.applyTo(labelView);
            }

            // applyTo above has just set the style colour on the view, so this reapplies
            // textColorOverride on top of it. Without this call, an override set through
            // setTextColor would be lost whenever the style is applied again.
            refreshLabelFormat();
        }
    }

    @Override
    protected final boolean isFilledFromStyle() {
        return true;
    }

    @Override
    protected final void onStateChanged(boolean isActive) {
        refreshLabelFormat();
    }

    @Override
    public final void onDestroy(@NonNull final Context context) {
        super.onDestroy(context);

        if(!TextUtils.isEmpty(valueTemplate)) {
            // getAndSet(null) hands the ticket out once, so unsubscribe runs at most once per
            // subscription even if release is called again.
            Long pendingTicket = pendingRequest.getAndSet(null);
            if(pendingTicket != null) {
                ConfigManager.getInstance().getStateChangeManager().unbind(pendingTicket);
            }
        }

        // Cleared after unsubscribing, so any update already in flight finds null and is skipped.
        labelView = null;
    }

    private void nextInstanceId() {
        if(!TextUtils.isEmpty(valueTemplate)) {
            // Holding pendingRequest's lock serializes resolves. Posting to the main thread
            // inside the lock means concurrent state changes apply their text in the order they
            // took the lock, never interleaved.
            synchronized(pendingRequest) {
                Bindable contextSnapshot = getBindable();
                DataBinder dataBinder = new DataBinder.Builder().withComponent(this).withContext(contextSnapshot).build();
                String valueToBind = dataBinder.resolve(valueTemplate);

                final CharSequence text; // if link is set we must use fromHtml() which returns a CharSequence instead of just a String
                // With a link, the resolved value becomes the anchor text of the link.
                if(link != null) {
                    // this creates an Android HTML link
                    text = Html.fromHtml("<a href='"+link+"'>"+TextUtils.htmlEncode(String.valueOf(valueToBind))+"</a>");
                } else {
                    // this just leaves it plain text
                    text = valueToBind;
                }

                // must run on main thread since we are setting a TextView's text
                // Resolution above runs on the calling thread; only setText moves to the main
                // thread, posted without waiting so the lock is never held across a main-thread wait.
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // release may null labelView between the resolve and this main-thread
                        // run. The update is then dropped with a warning.
                        if(labelView == null) {
                            Logger.warn(tag, "Could not update label; view has been destroyed!");
                        } else {
                            Logger.verbose(tag, "Setting label text to "+ "\"" + text + "\"");
                            labelView.setText(text);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected final void handleEvents(@Nullable List<Pair<StateChangeListener.StateType, Object[]>> currentState) {
        super.handleEvents(currentState);

        nextInstanceId();
    }

    /**
     * Passing null clears the override and falls back to the style colour.
     */
    public final void setTextColor(Integer colorValue) {
        textColorOverride = colorValue;
        refreshLabelFormat();
    }

    /**
     * Does nothing before buildView or after release; buildView applies the same colour rule
     * itself.
     */
    private void refreshLabelFormat() {
        if(labelView != null) {
            labelView.setTextColor(textColorOverride != null ? textColorOverride : defaultColor);
        }
    }

    public static class LabelStyle extends ComponentStyle {
        private enum Alignment {
            LEFT("left", android.view.View.TEXT_ALIGNMENT_TEXT_START), // 2
            CENTER("center", android.view.View.TEXT_ALIGNMENT_CENTER), // 4
            RIGHT("right", android.view.View.TEXT_ALIGNMENT_TEXT_END); // 3

            private final String label;
            private final int value;
            private Alignment(final String labelName, final int alignmentValue) {
                label = labelName;
                value = alignmentValue;
            }

            public String getLabel() {
                return label;
            }

            public int getValue() {
                return value;
            }

            /**
             * Case-insensitive match. Null or an unrecognized name falls back to LEFT, e.g.
             * "Center" gives CENTER and "justify" gives LEFT.
             */
            public static Alignment fromLabel(final String alignmentName) {
                for(Alignment alignment : values()) {
                    if(alignment.getLabel().equalsIgnoreCase(alignmentName)) {
                        return alignment;
                    }
                }

                return LEFT; // unknown
            }
        }

        private final float size;
        private final String family;
        private final int color;
        private final Alignment alignment;

        /**
         * Without a "font" object every field takes its default: 14, no family, gray, LEFT. Any
         * RuntimeException during parsing is rethrown as InvalidConfigurationException, so a
         * malformed style fails config loading.
         */
        protected LabelStyle(@NonNull final JsonObject config) throws InvalidConfigurationException {
            super(config);

            try {
                JsonObject fontConfig = JsonUtils.getObject(config, "font");

                if(fontConfig != null) {
                    size = JsonUtils.getFloatOrDefault(fontConfig, "size", 14f);
                    family = JsonUtils.getString(fontConfig, "family");

                    JsonObject colorConfig = JsonUtils.getObject(fontConfig, "color");

                    color = JsonUtils.getColorOrDefault(colorConfig, "value", Color.GRAY);
                    alignment = Alignment.fromLabel(JsonUtils.getString(fontConfig, "alignment"));
                } else {
                    size = 14f;
                    family = null;
                    color = Color.GRAY;
                    alignment = Alignment.LEFT;
                }
            } catch(RuntimeException e) {
                throw new InvalidConfigurationException("Failed to parse label style", e);
            }
        }

        public final int getColor() {
            return color;
        }

        /**
         * Derived from the text colour, so hints follow whatever colour the style sets.
         */
        private int getHintColor() {
            return Utils.adjustLightness(getColor(), 0.2f);
        }

        public final float getSize() {
            return size;
        }

        public final String getFamily() {
            return family;
        }

        public final int getAlignmentValue() {
            return alignment.getValue();
        }

        public final void applyTo(@NonNull final TextView view) {
            view.setTextColor(getColor());
            view.setHintTextColor(getHintColor());
            // size is treated as dp and converted to pixels here, then set in px so TextView does
            // no further scaling. For example, 14 at density 2.0 gives 28 px. The system
            // font-scale setting therefore does not change it.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.dpToPx(view.getContext(), getSize()));

            // FontTextView is checked first; the EditText branch only covers other TextViews.
            if(view instanceof FontTextView) {
                ((FontTextView)view).setFont(FontManager.getFont(getFamily()));
            } else if(view instanceof EditText) {
                if(view instanceof FontEditText) {
                    ((FontEditText)view).setFont(FontManager.getFont(getFamily()));
                }

                // AppCompatEditText takes a tint list for its background. Other EditTexts get
                // their background drawable recoloured with SRC_IN, which keeps the drawable's
                // shape and replaces its colour.
                if(view instanceof AppCompatEditText) {
                    ((AppCompatEditText)view).setSupportBackgroundTintList(ColorStateList.valueOf(getColor()));
                } else {
                    view.getBackground().setColorFilter(getColor(), PorterDuff.Mode.SRC_IN);
                }

                // also set the color for the cursor
                try {
                    // Reflection on a private TextView field. Any failure is only logged, and the
                    // remaining styling still applies.
                    Field cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
                    cursorField.setAccessible(true);
                    cursorField.set(view, 0);
                } catch(Exception e) {
                    Logger.warn(logTag, "Failed to set color for cursor drawable of EditText", e);
                }
            }

            // Applied to every view type, after the type-specific branches.
            view.setTextAlignment(getAlignmentValue());
        }

        /**
         * Applies the padding and margin of this style to the view.
         */
        public final void applyViewStyle(@NonNull final View view) {
            applyPadding(view);
            applyMargin(view);
        }

        /**
         * Uses the same hint colour as applyTo, derived from the text colour.
         */
        public final void applyToInputLayout(@NonNull final TextInputLayout view) {
            view.setTypeface(FontManager.getFont(getFamily()).toTypeface(view.getContext()));
            applyCollapsedColor(view, getHintColor());
        }

        /**
         * Sets fields defaultHintTextColor and focusedTextColor to the same colour in that order. A
         * failure looking up focusedTextColor leaves defaultHintTextColor already changed; errors are
         * only logged.
         */
        public static void applyCollapsedColor(@NonNull TextInputLayout inputLayout, int color) {
            // sets the hint colour fields of the layout through reflection
            try {
                Field expandedColorField = TextInputLayout.class.getDeclaredField("defaultHintTextColor");
                expandedColorField.setAccessible(true);
                expandedColorField.set(inputLayout, ColorStateList.valueOf(color));

                Field collapsedColorField = TextInputLayout.class.getDeclaredField("focusedTextColor");
                collapsedColorField.setAccessible(true);
                collapsedColorField.set(inputLayout, ColorStateList.valueOf(color));
            } catch(Exception e) {
                Logger.warn(Logger.getTag(LabelStyle.class), "Failed to set color for collapsed state of TextInputLayout", e);
            }
        }
    }

    private static final String VALUE_FIELD = "value";
    private static final String NUMBER_OF_LINES_FIELD = "numberOfLines";
    private static final String MAX_LINES_FIELD = "maxLines";
    private static final String LINK_FIELD = "link";
    private static final String TEXT_SELECTABLE_FIELD = "textSelectable";
    private static final String FOLLOW_LINKS_FIELD = "followLinks";
}
