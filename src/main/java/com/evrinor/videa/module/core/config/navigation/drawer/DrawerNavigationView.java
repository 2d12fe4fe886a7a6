/*
 * Builds a vertical drawer panel: a scrolling column of main components that takes the free
 * height, with a footer below it holding the optional secondary component. On creation it reads
 * the current DrawerMenuConfig and creates the components on a background thread. It then
 * attaches, wires and activates them on the main thread. The components list and
 * secondaryComponent are shared between those threads and guarded by the components lock, and the
 * destroyed flag lets release stop work still pending. setActionHandler may come before or after
 * the components exist, and release must be called to deactivate and destroy them.
 */
package com.evrinor.videa.module.core.config.navigation.drawer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.actions.ActionVisitor;
import com.evrinor.videa.module.core.config.ConfigManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DrawerNavigationView extends LinearLayout {
    private static final String TAG = Logger.getTag(DrawerNavigationView.class);

    /**
     * Set by release and never reset. Every background and main-thread step checks it before
     * touching components.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Filled by the background task and emptied by release. It also serves as the lock for itself
     * and for secondaryComponent.
     */
    private final List<BaseComponent> components = new LinkedList<>();

    /**
     * Handed to each component when it is attached, and pushed to existing ones by
     * setActionHandler. It is null after release.
     */
    private ActionVisitor actionHandler;

    private NestedScrollView scrollView;
    private LinearLayout contentLayout;
    private BaseComponent secondaryComponent;
    private FrameLayout footerLayout;

    public DrawerNavigationView(Context context) {
        super(context);
        initView(context);
    }

    public DrawerNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DrawerNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DrawerNavigationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Shared by every constructor. In the layout editor nothing is built, so the config lookup and
     * thread work never run in previews.
     */
    private void initView(final Context context) {
        if (!isInEditMode()) {
            this.setOrientation(LinearLayout.VERTICAL);
            this.setClickable(true);

            this.scrollView = new NestedScrollView(context);
            // Height 0 with weight 1 makes the scroll view fill whatever height the footer does
            // not take.
            LinearLayout.LayoutParams lSlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            lSlp.weight = (1.0f);
            this.scrollView.setLayoutParams(lSlp);

            this.contentLayout = new LinearLayout(context);
            // FrameLayout params are used because the content column sits inside the
            // NestedScrollView, which is a FrameLayout. Wrap-content height lets the column grow
            // past the visible area and scroll.
            FrameLayout.LayoutParams lClp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            this.contentLayout.setOrientation(LinearLayout.VERTICAL);
            this.contentLayout.setLayoutParams(lClp);

            this.footerLayout = new FrameLayout(context);
            LinearLayout.LayoutParams lSlp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            this.footerLayout.setLayoutParams(lSlp2);

            // Precondition: the current configuration's navigation must be a DrawerMenuConfig,
            // otherwise this cast throws ClassCastException.
            final DrawerMenuConfig menuConfig = (DrawerMenuConfig) ConfigManager.getInstance().getCurrentConfig().getNavigation();

            if (menuConfig == null) {
                Logger.error(TAG, "Attempt to create a DrawerNavigationView with a null navigation provider!");
            } else {
                // Component creation runs off the main thread, and only the view attachment below
                // is posted back to the main thread.
                UiThread.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed.get()) {
                            // Create the components to be attached
                            List<BaseComponent> created = new LinkedList<>(menuConfig.createComponents());
                            BaseComponent secondary = menuConfig.createSecondaryComponent();
                            // Published under the components lock, so setActionHandler and release
                            // see either none or all of the new components.
                            synchronized (components) {
                                components.addAll(created);
                                DrawerNavigationView.this.secondaryComponent = secondary;
                            }
                            // release() may have run while the components were being created; run it
                            // again on the main thread so they are cleaned up too.
                            if (destroyed.get()) {
                                UiThread.postToMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        release();
                                    }
                                });
                            }

                            // Posted after any release post, so if release was posted it runs
                            // first on the main thread and this step then sees destroyed and does
                            // nothing.
                            UiThread.postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (!destroyed.get()) {
                                        synchronized (components) {
                                            // With no main components the scroll view is hidden so
                                            // it takes no space in the drawer.
                                            if (components.size() == 0) {
                                                Logger.warn(TAG, "No components generated for this navigation view");
                                                DrawerNavigationView.this.scrollView.setVisibility(View.GONE);
                                            } else {
                                                // Attach the components and activate them
                                                for (BaseComponent component : components) {
                                                    BaseComponent.ComponentSize size = component.getSize();
                                                    // Each view gets FrameLayout params sized from the
                                                    // component's own ComponentSize and is stacked in
                                                    // list order in the content column.
                                                    View componentView = component.createView(context, null,
                                                            new FrameLayout.LayoutParams(size.getWidth(context), size.getHeight(context)));
                                                    // actionHandler may still be null here if
                                                    // setActionHandler has not been called yet; a later
                                                    // call updates the attached components.
                                                    component.setActionContext(actionHandler);
                                                    component.setActive(true);
                                                    contentLayout.addView(componentView);
                                                }
                                            }

                                            // Handle the secondary component after the main components are done
                                            if (DrawerNavigationView.this.secondaryComponent == null) {
                                                footerLayout.setVisibility(View.GONE);
                                            } else {
                                                BaseComponent.ComponentSize size = secondaryComponent.getSize();
                                                View container = secondaryComponent.createView(context, null,
                                                        new FrameLayout.LayoutParams(size.getWidth(context), size.getHeight(context)));
                                                secondaryComponent.setActionContext(actionHandler);
                                                secondaryComponent.setActive(true);
                                                footerLayout.addView(container);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                });

                // Handle the setup of this component's views at least
                this.scrollView.addView(this.contentLayout);
                // These views are added at once, before the background task finishes, so the
                // drawer has its layout while components load.
                this.addView(this.scrollView);
                this.addView(this.footerLayout);
            }
        }
    }

    /**
     * Stores the handler for components attached later. While the view is not released, it also
     * gives the handler to every component already created, including the secondary one.
     */
    public final void setActionHandler(ActionVisitor handler) {
        this.actionHandler = handler;

        if (!this.destroyed.get()) {
            synchronized (this.components) {
                for (BaseComponent component : this.components) {
                    component.setActionContext(actionHandler);
                }

                if (this.secondaryComponent != null) {
                    this.secondaryComponent.setActionContext(actionHandler);
                }
            }
        }
    }

    /**
     * Sets destroyed first so any pending background or main-thread step skips its work. It then
     * deactivates, destroys and unlinks each component and clears the list. It can run more than
     * once, and a later run cleans up only what was added since the previous one.
     */
    public final void release() {
        this.destroyed.set(true);
        this.actionHandler = null;

        synchronized (this.components) {
            BaseComponent component;
            for (Iterator<BaseComponent> i = this.components.iterator(); i.hasNext();) {
                component = i.next();
                component.setActive(false);
                component.onDestroy(this.getContext());
                component.setActionContext(null);
            }

            this.components.clear();

            if (this.secondaryComponent != null) {
                this.secondaryComponent.setActive(false);
                this.secondaryComponent.onDestroy(this.getContext());
                this.secondaryComponent.setActionContext(null);
                this.secondaryComponent = null;
            }
        }
    }
}
