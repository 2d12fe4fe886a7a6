/*
 * Shows a fractional progress value that is resolved at run time from a binding expression held in
 * the configuration's value field. buildView creates the subclass's view hidden, registers the
 * expression with the state change manager and then refreshes in the background; each later
 * deferred batch of state events refreshes again. A refresh resolves the expression, parses it and
 * clamps it to [0, 1], pushes it to the view on the main thread, and then shows or hides the view.
 * onDestroy unbinds the registration and clears the view reference, which the refresh paths check
 * before touching the view.
 */
package com.evrinor.videa.module.core.components.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.evrinor.async.UiThread;
import com.evrinor.holder.ValueHolder;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.statechange.StateChangeListener;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * A simple progress bar.
 * 
 * @param <T> the view that displays the progress
 * 
 *            Implementation Notes:
 *            <ul>
 *            <li>Style, Binding: value</li>
 *            </ul>
 */
public abstract class ProgressComponent<T extends View & ProgressComponent.ProgressDisplay> extends BaseComponent {
    // Private Members
    private final String valueKey;
    /**
     * Holds the id returned when the value expression is bound, or null when nothing is bound.
     * refreshProgress also locks on this holder, so refreshes from the background task and from
     * event handling run one at a time.
     */
    private final ValueHolder<Long> registrationId = new ValueHolder<>(null);
    /**
     * Set in buildView and cleared in onDestroy. It is read from both background and main threads,
     * so the refresh and styling paths check it for null first.
     */
    private T progressView;

    // Lifecycle
    private ProgressComponent(final JsonObject conf, final BaseComponent parent) throws
            InvalidConfigurationException {
        super(conf, parent);

        // A missing value field makes get return null and getAsString throw; that and any other
        // runtime failure are reported as a configuration error.
        try {
            this.valueKey = conf.get("value").getAsString();
        } catch (final RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    protected abstract T createView(Context c, Bindable bindable);

    // Styling
    @Override
    protected final ComponentStyle createStyle(final JsonObject conf) throws InvalidConfigurationException {
        return new ColorData(conf);
    }

    @Override
    protected final boolean isFilledFromStyle() {
        return true;
    }

    @Override
    protected final void buildView(final Context c, final ContentStateLayout parent, final Bindable
            bindable) {
        // Starts hidden so nothing is drawn until the first refresh has parsed a value and settled
        // visibility.
        this.progressView = createView(c, bindable);
        this.progressView.hide();

        if (!TextUtils.isEmpty(this.valueKey)) {
            // The id is kept so onDestroy can unbind it. refreshProgress waits on the main thread
            // for each view update, so the first refresh is started from a background task rather
            // than run inside buildView.
            this.registrationId.set(ConfigManager.getInstance().getStateChangeManager().bind(this, this.valueKey));
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    refreshProgress();
                }
            });
        } else {
            // With an empty key nothing is bound and no refresh runs, so the view stays hidden.
            Logger.error(tag, "Failed to set progress in progress bar; empty progress value");
        }

        parent.setContentView(this.progressView);
    }

    @Override
    protected final void applyStyle(final View v, final ComponentStyle s) {
        super.applyStyle(v, s);

        // Styles applied before buildView find no view and are skipped.
        if ((this.progressView != null) && (s instanceof ColorData)) {
            final ColorData style = (ColorData) s;
            this.progressView.setColors(style);
        }
    }

    /**
     * Resolves the value expression against this component and its bindable context, then updates
     * the view. Example: a resolved "0.4" sets progress 0.4 and shows the view, while "abc" fails
     * to parse and hides it.
     */
    private void refreshProgress() {
        if (this.progressView == null) {
            Logger.warn(tag, "Ignoring request to update progress; view has been destroyed!");
        } else {
            synchronized (this.registrationId) {
                final DataBinder binder = new DataBinder.Builder().withComponent(this).withContext
                        (getBindable()).build();
                final String progressValue = binder.resolve(this.valueKey);

                Logger.verbose(tag, "Retrieved formatted progress as String=[" + progressValue + "].");

                boolean visibility = true;

                try {
                    float progress = Float.parseFloat(progressValue);
                    Logger.verbose(tag, "Parsed formatted progress from String=[" + progressValue + "], " +
                            "Float=[" + progress + "]");

                    // apply limits to the bound value
                    if ((progress < 0) || (progress > 1)) {
                        final float delta = progress;
                        // Clamps into [0, 1], so 1.3 becomes 1 and -0.2 becomes 0; delta keeps the
                        // original value for the log.
                        progress = Math.min(1, Math.max(0, progress));

                        Logger.warn(tag, "Bound value is beyond the expected range of [0, 1]; limiting value: [" +
                                delta + " -> " + progress + "]");
                    }

                    final float setProgress = progress;

                    // Blocks until the main thread has set the progress. The view may have been
                    // destroyed in the meantime, hence the second null check.
                    UiThread.runOnMainAndWait(new Runnable() {
                        @Override
                        public void run() {
                            if (progressView != null) {
                                Logger.verbose(tag, "Setting progress: " + setProgress);
                                progressView.setProgress(setProgress);
                            } else {
                                Logger.error(tag, "Failed to update progress bar value; the view has been " +
                                        "destroyed!");
                            }
                        }
                    });
                } catch (final InterruptedException e) {
                    // An interrupted wait leaves the displayed progress unknown, so the view is
                    // hidden.
                    Logger.warn(tag, "Failed to set progress from formatted progress String: " + progressValue +
                            " in progress bar, set progress bar visibility gone.", e);
                    visibility = false;
                } catch (final NumberFormatException e) {
                    Logger.warn(tag, "Formatted progress String is not a valid float: " + progressValue);
                    visibility = false;
                } finally {
                    // Runs on success and after either catch, showing the view only when the
                    // progress was actually set.
                    final boolean setVisible = visibility;

                    try {
                        UiThread.runOnMainAndWait(new Runnable() {
                            @Override
                            public void run() {
                                if (progressView != null) {
                                    if (setVisible) {
                                        progressView.show();
                                    } else {
                                        progressView.hide();
                                    }
                                } else {
                                    Logger.warn(tag, "Failed to update progress bar visibility; the view has been " +
                                            "destroyed!");
                                }
                            }
                        });
                    } catch (final InterruptedException e) {
                        Logger.warn(tag, "Failed to update progress bar visibility.", e);
                    }
                }
            }
        }
    }

    @Override
    protected final boolean isEventDeferred() {
        return true;
    }

    @Override
    protected final void handleEvents(final List<Pair<StateChangeListener.StateType, Object[]>> events) {
        super.handleEvents(events);

        // Re-resolves the bound value after the base handling, whatever event types the batch
        // holds.
        refreshProgress();
    }

    @Override
    public void onDestroy(final Context c) {
        super.onDestroy(c);

        // Swapping in null means a second onDestroy finds no id and skips unbinding.
        final Long id = this.registrationId.getAndSet(null);
        if (id != null) {
            ConfigManager.getInstance().getStateChangeManager().unbind(id);
        }

        // Clearing the reference makes any pending refresh log and skip instead of updating a
        // destroyed view.
        this.progressView = null;
    }

    // Data Models
    private static final class ColorData extends ComponentStyle {
        private final int backgroundColor;
        private final int foregroundColor;

        protected ColorData(final JsonObject conf) throws InvalidConfigurationException {
            super(conf);

            try {
                // Both colors use a null default. A NullPointerException or
                // IllegalArgumentException while reading them is reported as a configuration
                // error.
                this.backgroundColor = JsonUtils.getColorOrDefault(
                        JsonUtils.getObject(conf, "backgroundColor"),
                        "value", (Integer) null
                );

                this.foregroundColor = JsonUtils.getColorOrDefault(
                        JsonUtils.getObject(conf, "foregroundColor"),
                        "value", (Integer) null
                );
            } catch (final NullPointerException | IllegalArgumentException npe) {
                throw new InvalidConfigurationException(npe);
            }
        }

        public final int getBackgroundColor() {
            return backgroundColor;
        }

        public final int getForegroundColor() {
            return foregroundColor;
        }
    }

    /**
     * Concrete progress component whose createView delegates to createProgressView, which supplies
     * the ProgressBarView defined below.
     */
    public static final class DefaultProgressComponent extends ProgressComponent {
        protected final ProgressBarView createProgressView(final Context c, final Bindable bindable) {
            return new ProgressBarView(c);
        }

        public DefaultProgressComponent(final JsonObject conf, final BaseComponent parent) throws
                InvalidConfigurationException {
            super(conf, parent);
        }

        @Override
        protected View createView(final Context c, final Bindable bindable) {
            return createProgressView(c, bindable);
        }
    }

    // Helper Classes
    interface ProgressDisplay {
        /**
         * Receives values already clamped to [0, 1] by refreshProgress.
         */
        void setProgress(float progress);

        void setColors(ColorData data);

        /**
         * refreshProgress calls hide and show on the main thread to reflect whether the last value
         * was set.
         */
        void hide();

        void show();
    }

    /**
     * Draws a horizontal bar inside the padding: the filled part in the foreground color from the
     * left padding up to filledRight, and the remainder in the background color up to
     * contentRight. Both paints start transparent, so nothing shows until colors are set.
     */
    private static final class ProgressBarView extends View implements ProgressDisplay {
        private final Paint filledPaint;
        private final Paint remainderPaint;

        private float progress;

        /**
         * Cached pixel edges, recomputed whenever progress, size or padding changes so that onDraw
         * only reads them.
         */
        private int contentBottom;
        private int contentRight;
        private int filledRight;

        public ProgressBarView(final Context c) {
            super(c);

            // hide and show toggle this same flag to suppress or resume drawing.
            setWillNotDraw(false);

            this.filledPaint = new Paint();
            this.filledPaint.setColor(Color.TRANSPARENT);

            this.remainderPaint = new Paint();
            this.remainderPaint.setColor(Color.TRANSPARENT);
        }

        @Override
        public final void setProgress(final float progress) {
            this.progress = progress;

            // The bounds depend on progress, so they are recomputed before the redraw is
            // requested.
            updateBounds();
            invalidate();
        }

        @Override
        public void setColors(final ColorData data) {
            this.filledPaint.setColor(data.getForegroundColor());
            this.remainderPaint.setColor(data.getBackgroundColor());

            invalidate();
        }

        @Override
        public void hide() {
            // Hiding relies on the willNotDraw flag rather than visibility, so the view keeps its
            // size and place in the layout.
            setWillNotDraw(true);
            invalidate();
        }

        @Override
        public void show() {
            setWillNotDraw(false);
            invalidate();
        }

        @Override
        protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // New dimensions move both edges, so the bounds are refreshed here as well as on
            // progress and padding changes.
            updateBounds();
        }

        @Override
        public void setPadding(final int left, final int top, final int right, final int bottom) {
            super.setPadding(left, top, right, bottom);

            updateBounds();
        }

        private void updateBounds() {
            // Example: width 200, no left padding, right padding 10 and progress 0.25 give
            // contentRight 190 and filledRight 47 (47.5 truncated). filledRight starts at the left padding.
            this.contentRight = Math.max(0, getWidth() - getPaddingRight());
            this.filledRight = getPaddingLeft()
                    + (int) (Math.max(0, this.contentRight - getPaddingLeft()) * this.progress);

            this.contentBottom = Math.max(0, getHeight() - getPaddingBottom());
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            super.onDraw(canvas);

            // The remainder is drawn first and the filled part second, from the left padding to
            // filledRight.
            canvas.drawRect(this.filledRight, getPaddingTop(), this.contentRight, this.contentBottom, this
                    .remainderPaint);
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), this.filledRight, this.contentBottom, this
                    .filledPaint);
        }
    }
}
