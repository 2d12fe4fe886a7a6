/*
 * Builds a tabbed view: a 48dp horizontal tab bar above a content frame that takes the remaining
 * height. populateLayout turns each child into a Tab titled from the child's "title" JSON string,
 * adds one TabButton per tab, and clicks the first button to show it. A click destroys the
 * component shown before, marks the new button selected, and places a freshly created view of its
 * component in the content frame. tabBar and contentFrame exist only between onRenderLayout and
 * onDestroy, so tabs are drawn only when onRenderLayout has already run. TabStyle supplies the
 * fill mode and the button colors.
 */
package com.evrinor.videa.module.core.components.containers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.ui.views.RippleFrameLayout;
import com.evrinor.ui.views.typefaces.FontTextView;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.components.widgets.LabelComponent;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class TabContainer extends ItemContainer
{
    /**
     * Tabs in the order their children arrived; emptied by reset.
     */
    private final List<Tab> tabs = new LinkedList<Tab>();

    /**
     * The component whose view is in the content frame; at most one is live, and it is destroyed
     * when another tab is chosen or on reset.
     */
    private BaseComponent selectedComponent;
    private TabButton selectedTab;
    private LinearLayout tabBar;
    private FrameLayout contentFrame;

    public TabContainer(JsonObject json, BaseComponent parent) throws InvalidConfigurationException
    {
        super(json, parent);

        // If we were provided with dynamic styles...
        if(this.hasDynamicStyles())
        {
            // Log a warning
            Logger.warn(tag, "TabView does not support dynamic styles directly.");
        }
    }

    @Override protected final BaseComponent.ComponentStyle createStyle(JsonObject json) throws InvalidConfigurationException
    {
        // Every tab container gets a TabStyle, which onRenderLayout and populateLayout rely on
        // when they cast the default style.
        return new TabStyle(json);
    }

    @Override protected final void onRenderLayout(Context context, ContentStateLayout baseView, Bindable ignored)
    {
        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        this.tabBar = new LinearLayout(context);
        this.tabBar.setOrientation(LinearLayout.HORIZONTAL);
        // The bar's height is fixed at 48dp, converted to pixels for the current display.
        this.tabBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Utils.dpToPx(context, 48f))
        );
        this.tabBar.setBackgroundColor(ConfigManager.getInstance().getCurrentConfig().getColor(context));

        this.contentFrame = new FrameLayout(context);
        // A height of 0 with weight 1 makes the frame take all the vertical space the bar leaves.
        final LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
        );
        contentParams.weight = 1f;
        this.contentFrame.setLayoutParams(contentParams);

        final TabStyle style = (TabStyle)getDefaultStyle();
        // With no style or with fill on, the bar is added directly so buttons can share its width;
        // otherwise it is wrapped in a HorizontalScrollView so wrap-content buttons can run past
        // the visible width.
        if((style == null) || style.isFill())
        {
            container.addView(this.tabBar);
        }
        else
        {
            final HorizontalScrollView scrollView = new HorizontalScrollView(context);
            scrollView.addView(this.tabBar);
            scrollView.setHorizontalScrollBarEnabled(false);
            container.addView(scrollView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        container.addView(this.contentFrame);
        baseView.setContentView(container);
    }

    @Override public final void onDestroy(Context context)
    {
        super.onDestroy(context);

        // reset reads tabBar and contentFrame, so it must run before they are nulled; once they
        // are null, populateLayout and the click handlers stop drawing.
        reset(context);
        this.selectedTab = null;
        this.tabBar = null;
        this.contentFrame = null;
    }

    @Override protected final List<BaseComponent> nextInstanceId()
    {
        // Builds a new list holding each tab's component, in tab order.
        final List<BaseComponent> comps = new ArrayList<BaseComponent>(this.tabs.size());

        for(Tab tab : this.tabs)
        {
            comps.add(tab.getComponent());
        }

        return comps;
    }

    @Override protected final void populateLayout(ContentStateLayout baseView, Bindable ignored, List<Pair<BaseComponent, Bindable>> components) throws InvalidConfigurationException
    {
        // Populate the tabs
        for(Pair<BaseComponent, Bindable> pair : components)
        {
            // A child without a "title" gets an empty label.
            final String title = JsonUtils.getStringOrDefault(pair.first.getJson(), "title", "");
            // Tabs are appended even when the layout check below fails, and they stay in the list
            // until reset.
            this.tabs.add(new Tab(title, pair.first, pair.second));
        }

        // if we are on a valid layout ...
        if(isCreated() && (this.tabBar != null) && (this.contentFrame != null))
        {
            // iterate over all of the tabs...
            final Context context = baseView.getContext();
            // Unlike onRenderLayout, which accepts a null style, drawing buttons requires one, so
            // a null style here is a configuration error.
            final TabStyle style = (TabStyle)getDefaultStyle();
            if(style == null)
            {
                throw new InvalidConfigurationException("Style on a TabView cannot be null");
            }
            final boolean fill = style.isFill();

            for(Tab tab : this.tabs)
            {
                // With fill, each button gets width 0 and weight 1, so three tabs each take a
                // third of the bar; otherwise each button is as wide as its content.
                final LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                        (fill) ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                if(fill)
                {
                    tabParams.weight = 1f;
                }
                // Every button shares the same TabButtonColors object from the style.
                this.tabBar.addView(new TabButton(context).bind(tab, style.getTabButtonStyle()), tabParams);
            }

            // display the initial tab
            if(this.tabs.size() > 0)
            {
                final View initialTab = this.tabBar.getChildAt(0);
                if(initialTab != null)
                {
                    // Clicking the first button runs the same selection path as a user tap, so the
                    // first tab's component is shown.
                    initialTab.callOnClick();
                }
                else
                {
                    Logger.error(tag, "Failed to move to first tab; could not find first generated view!");
                }
            }
        }
        else
        {
            // Reached when onRenderLayout has not run or onDestroy has already cleared the views.
            Logger.error(tag, "Request to draw tabs after view has been destroyed!");
        }
    }

    @Override protected final void clearLayout(ContentStateLayout baseView)
    {
        reset(baseView.getContext());
    }

    /**
     * Destroys the shown component, empties the frame and the bar, and drops all tabs, so a later
     * populateLayout starts from an empty list.
     */
    private void reset(Context context)
    {
        if(this.selectedComponent != null)
        {
            this.selectedComponent.onDestroy(context);
            this.selectedComponent = null;
        }
        if(this.contentFrame != null)
        {
            this.contentFrame.removeAllViews();
        }
        if(this.tabBar != null)
        {
            this.tabBar.removeAllViews();
        }
        this.tabs.clear();
    }

    /**
     * Holder that pairs a tab's title with its component and the bindable used when creating the
     * component's view.
     */
    private static final class Tab
    {
        private final String title;
        private final BaseComponent component;
        private final Bindable bindable;

        private Tab(String title, BaseComponent component, Bindable bindable)
        {
            this.title = title;
            this.component = component;
            this.bindable = bindable;
        }

        private String getTitle()
        {
            return this.title;
        }

        private BaseComponent getComponent()
        {
            return this.component;
        }

        private Bindable getBindable()
        {
        	return this.bindable;
        }
    }

    /**
     * Button with a centred label and a coloured strip indicatorHeight tall drawn along its bottom
     * edge; as an inner class, its click handler updates the container's selection fields
     * directly.
     */
    private final class TabButton extends RippleFrameLayout
    {
        private final int indicatorHeight;
        private final ColorDrawable indicator;
        private final FontTextView label;

        private TabStyle.TabButtonColors colors;

        private TabButton(Context context)
        {
            super(context);
            // 4dp converted to pixels for the indicator strip.
            this.indicatorHeight = Utils.dpToPx(context, 4f);
            this.indicator = new ColorDrawable();
            final FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            labelParams.gravity = Gravity.CENTER;
            this.label = new FontTextView(context);
            addView(this.label, labelParams);
        }

        @Override public void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            // If we have colors to reference...
            if(this.colors != null)
            {
                // The colour is picked from the selected state on every draw, so setSelected
                // followed by a redraw updates the strip.
                this.indicator.setColor(isSelected() ? this.colors.getSelectedColor() : this.colors.getUnselectedColor());
                this.indicator.setBounds(0, getBottom() - this.indicatorHeight, getWidth(), getBottom());
                this.indicator.draw(canvas);
            }
        }

        /**
         * Sets the label text and styling, starts the label at half alpha as unselected, and
         * installs the tab-switching click handler; returns this so the call can be chained into
         * addView.
         */
        private TabButton bind(final Tab tab, TabStyle.TabButtonColors colors)
        {
            this.label.setText(tab.getTitle());

            this.colors = colors;
            this.colors.applyTo(this.label);
            this.colors.applyViewStyle(this.label);

            this.label.setAlpha(0.5f);

            setOnClickListener(new OnClickListener()
            {
                // Clicks that arrive before onRenderLayout or after onDestroy are ignored.
                @Override
                public void onClick(View v)
                {
                    // if we are on a valid layout ...
                    if(isCreated() && (tabBar != null) && (contentFrame != null))
                    {
                        // if we're clicking on the active tab...
                        if(selectedTab == TabButton.this)
                        {
                            // ignore
                            Logger.debug(tag, "Attempt to move to the same tab; ignoring");
                            // Tapping the tab that is already active does nothing, so its
                            // component is not destroyed and rebuilt.
                            return;
                        }

                        // tear down the old component, if there was one...
                        if(selectedComponent != null)
                        {
                            // The old component is destroyed before the new view is created, so
                            // only one tab's component is live at a time.
                            selectedComponent.onDestroy(v.getContext());
                        }

                        // tear down the old tab, if there was one
                        if(selectedTab != null)
                        {
                            // Clearing the old button's selection also restores its label to half
                            // alpha.
                            selectedTab.setSelected(false);
                        }

                        // set up the new selected tab
                        selectedTab = TabButton.this;
                        selectedComponent = tab.getComponent();
                        // setSelected also resets the ripple and brings the label to full alpha.
                        TabButton.this.setSelected(true);

                        // set up the frame
                        contentFrame.removeAllViews();
                        // The frame is emptied first, so it never holds more than one child; the
                        // component's size is resolved against the frame's context to give the new
                        // view's layout params.
                        final BaseComponent.ComponentSize size = selectedComponent.getSize();
                        contentFrame.addView(selectedComponent.createView(
                                v.getContext(),
                                tab.getBindable(),
                                new FrameLayout.LayoutParams(size.getWidth(contentFrame.getContext()), size.getHeight(contentFrame.getContext()))
                        ));
                    }
                }
            });

            return this;
        }

        /**
         * Beyond the selected state, it resets the ripple and sets label alpha to 1 when selected
         * and 0.5 otherwise, matching the 0.5 set in bind.
         */
        @Override public void setSelected(boolean selected)
        {
            super.setSelected(selected);
            resetRipple();
            this.label.setAlpha(selected ? 1f : 0.5f);
        }
    }

    /**
     * Container style with a "fill" flag, false by default, and a "tabStyle" object that
     * configures the buttons.
     */
    public static final class TabStyle extends ContainerStyle
    {
        private final TabButtonColors tabButtonStyle;
        private final boolean fill;

        protected TabStyle(JsonObject json) throws InvalidConfigurationException
        {
            super(json);

            this.fill = JsonUtils.getBoolean(json, "fill", false);
            // A missing "tabStyle" is replaced by an empty object, so the button colours fall back
            // to their defaults.
            this.tabButtonStyle = new TabButtonColors(json.has("tabStyle") ? json.getAsJsonObject("tabStyle") : new JsonObject());
        }

        public final TabButtonColors getTabButtonStyle()
        {
            return this.tabButtonStyle;
        }

        public final boolean isFill()
        {
            return this.fill;
        }

        /**
         * Label style extended with the two indicator colours.
         */
        public static final class TabButtonColors extends LabelComponent.LabelStyle
        {
            private final int selectedColor;
            private final int unselectedColor;

            protected TabButtonColors(JsonObject json) throws InvalidConfigurationException
            {
                super(json);

                // Each colour is read from the "value" key of its own nested object; Color.DKGRAY
                // and Color.GRAY are the defaults handed to getColor for selected and unselected.
                this.selectedColor = JsonUtils.getColor(JsonUtils.getObject(json, "selectedColor"), "value", Color.DKGRAY);
                this.unselectedColor = JsonUtils.getColor(JsonUtils.getObject(json, "unselectedColor"), "value", Color.GRAY);
            }

            public final int getSelectedColor()
            {
                return this.selectedColor;
            }

            public final int getUnselectedColor()
            {
                return this.unselectedColor;
            }
        }
    }
}
