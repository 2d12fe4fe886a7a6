/*
 * A horizontal strip of tab views for bottom navigation, filled from the current configuration's
 * BottomNavigationConfig. Setup builds the tab components on a background thread, then attaches
 * their views on the main thread and indexes the tabs by component id. As the screen stack
 * changes, onScreensChanged marks as selected the tab whose id matches a screen. A gradient strip
 * above the top edge is painted in onDraw. destroy() sets a flag that the setup steps,
 * setActionHandler and onScreensChanged check, so work still queued after it does nothing.
 */
package com.evrinor.videa.module.core.config.navigation.bottom;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.activities.screens.BottomNavigationActivity;
import com.evrinor.videa.module.core.activities.screens.ScreenStackActivity.ScreenEntry;
import com.evrinor.videa.module.core.activities.screens.ScreenStackActivity.ScreenStackListener;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.actions.ActionVisitor;
import com.evrinor.videa.module.core.components.widgets.IconLabelComponent;
import com.evrinor.videa.module.core.config.ConfigManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class BottomNavigationView extends LinearLayout implements ScreenStackListener
{
    private static final String TAG = Logger.getTag(BottomNavigationView.class);

    /**
     * Stored so that tabs attached after this is set still receive it.
     */
    private ActionVisitor actionHandler;

    private boolean destroyed = false;
    private IconLabelComponent selectedItem = null;

    private final List<IconLabelComponent> items = new LinkedList<>();
    /**
     * Holds only tabs with a non-empty component id, so only those tabs can become selected.
     */
    private final Map<String, IconLabelComponent> itemsByKey = new ArrayMap<>();
    /**
     * Fades from transparent (0) at the top to black at the bottom; its bounds are set in init and
     * onSizeChanged.
     */
    private final GradientDrawable indicator = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, Color.BLACK});
    private final Rect indicatorBounds = new Rect();

    public BottomNavigationView(Context context)
    {
        super(context);
        this.init(context);
    }

    public BottomNavigationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.init(context);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    @TargetApi(21)
    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init(context);
    }

    private void init(final Context context)
    {
        // Skipped in a layout editor preview, so there the view is a plain LinearLayout with no
        // tabs.
        if(!this.isInEditMode())
        {
            // A negative top, with bottom left at 0, places the gradient above the view's own top
            // edge; with a fade height of 8 px it covers y from -8 to 0.
            this.indicatorBounds.top = -context.getResources().getDimensionPixelOffset(AppResources.dimen.bottom_nav_fade_height);
            this.indicator.setBounds(this.indicatorBounds);
            // A LinearLayout skips onDraw by default; without this call the indicator would never
            // be painted.
            this.setWillNotDraw(false);
            this.setOrientation(HORIZONTAL);
            this.setGravity(Gravity.CENTER_HORIZONTAL);
            final BottomNavigationConfig config = (BottomNavigationConfig)ConfigManager.getInstance().getCurrentConfig().getNavigation();

            if(config == null)
            {
                Logger.error(TAG, "Attempt to create a BottomNavigationView with a null navigation provider!");
            }
            else
            {
                // getHintColor returns the style's background drawable.
                this.setBackground(config.getStyle().getHintColor());

                UiThread.runInBackground(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // Checked here and again on the main thread, since destroy() may run while
                        // the components are being built.
                        if(!destroyed)
                        {
                            //we have to make the components in the background so we don't block the main thread when loading them.
                            final List<IconLabelComponent> comps = config.createComponents();

                            UiThread.postToMain(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(!destroyed)
                                    {
                                        items.addAll(comps);

                                        if(items.size() == 0)
                                        {
                                            Logger.warn(TAG, "No components generated for this navigation view");
                                        }
                                        else
                                        {
                                            final boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

                                            //prevent overstretching by specifying the max width that the icont label component can become.
                                            final int width = portrait ? 0 : context.getResources().getDimensionPixelSize(AppResources.dimen.bottom_nav_button_max_width);

                                            for(final IconLabelComponent comp : items)
                                            {
                                                // setActionHandler may have run while items was
                                                // still empty, so the handler it stored is applied
                                                // here.
                                                if(actionHandler != null)
                                                {
                                                    comp.setActionContext(actionHandler);
                                                }

                                                final LinearLayout.LayoutParams lp;

                                                final String id = comp.getComponentId();

                                                if(!TextUtils.isEmpty(id))
                                                {
                                                    itemsByKey.put(id, comp);
                                                }

                                                // In portrait, a width of 0 with weight 1 splits the
                                                // row equally: four tabs on a 1080 px row get 270 px
                                                // each. In landscape, each tab gets the fixed
                                                // maximum width and no weight.
                                                lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);

                                                if(portrait)
                                                {
                                                    //if we don't have a max width we have to assign the items equal weight
                                                    lp.weight = 1.0f;
                                                }

                                                final View compView = comp.createView(context, null, lp);
                                                final IconLabelComponent c = comp;
                                                
                                                // Every tab starts unselected.
                                                c.applySelection(false);
                                                // Views are added in tab order, so the first tab
                                                // comes first in the row.
                                                addView(compView);
                                            }
                                        }

                                        final Activity a = UiUtils.getActivity(BottomNavigationView.this);

                                        if(a instanceof BottomNavigationActivity)
                                        {
                                            ((BottomNavigationActivity)a).isHomeScreen();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps the indicator as wide as the view; its left and bottom stay 0, and its top stays
        // at the fade offset.
        this.indicatorBounds.right = w;
        this.indicator.setBounds(this.indicatorBounds);
    }

    public final void setActionHandler(ActionVisitor handler)
    {
        // After destroy() the handler is ignored, so it is not reattached to tabs that were
        // already cleared.
        if(!this.destroyed)
        {
            this.actionHandler = handler;

            for(final BaseComponent comp : this.items)
            {
                comp.setActionContext(this.actionHandler);
            }
        }
    }

    public final void destroy()
    {
        // Set first, so background and posted setup steps that are still pending see it and do
        // nothing.
        this.destroyed = true;

        for(final IconLabelComponent comp : this.items)
        {
            comp.onDestroy(this.getContext());
            comp.setActionContext((ActionVisitor)null);
        }

        this.items.clear();
        this.itemsByKey.clear();
        this.actionHandler = null;
    }

    @Override
    public final void onScreensChanged(List<ScreenEntry> currentScreens)
    {
        // Scans screens in list order and selects the tab of the first screen whose id is a tab
        // key; a null entry ends the scan. For screens [X, B, C], where only B and C are tab ids,
        // B's tab is selected. If nothing matches, the previous selection is kept.
        if(!this.destroyed)
        {
            final IconLabelComponent prevItem = this.selectedItem;

            for(final ScreenEntry entry : currentScreens)
            {
                if(entry == null)
                {
                    break;
                }
                else if(this.itemsByKey.containsKey(entry.getScreenId()))
                {
                    this.selectedItem = this.itemsByKey.get(entry.getScreenId());

                    break;
                }
            }

            // Selection states are touched only when the chosen tab changes, so repeated
            // notifications for the same screen do nothing.
            if(this.selectedItem != null && this.selectedItem != prevItem)
            {
                if(prevItem != null)
                {
                    prevItem.setSelected(false);
                }

                this.selectedItem.setSelected(true);
            }
        }
    }

    @Override
    protected final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Uses the bounds last set in onSizeChanged; before the first size change the right edge
        // is 0, so nothing shows.
        this.indicator.draw(canvas);
    }
}
