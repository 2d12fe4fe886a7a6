/*
 * Screen-stack activity with a navigation drawer. onCreate finds the drawer views and records the
 * status bar height, and onPostCreate styles the drawer from the current DrawerMenuConfig and
 * installs an action handler that closes the drawer whenever a menu action runs. Each toolbar
 * setup creates a fresh ActionBarDrawerToggle. Whenever the screen stack, icon or title changes,
 * updateDrawerIndicator shows the drawer icon with one screen and an up arrow with more, and the
 * toolbar's navigation click follows the same rule by going back. The status bar height becomes
 * top padding in the drawer when a style overlays the top bar.
 */
package com.evrinor.videa.module.core.activities.screens;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;

import com.evrinor.async.UiThread;
import com.evrinor.support.Logger;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.R;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.actions.ActionVisitor;
import com.evrinor.videa.module.core.components.actions.AuthenticationAction;
import com.evrinor.videa.module.core.components.actions.ChallengeAction;
import com.evrinor.videa.module.core.components.actions.DefaultActionHandler;
import com.evrinor.videa.module.core.components.actions.ForwardingActionVisitor;
import com.evrinor.videa.module.core.components.actions.NavigationAction;
import com.evrinor.videa.module.core.components.actions.PlaybackAction;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.navigation.NavigationStyle;
import com.evrinor.videa.module.core.config.navigation.drawer.DrawerMenuConfig;
import com.evrinor.videa.module.core.config.navigation.drawer.DrawerNavigationView;
import com.evrinor.videa.module.core.fragments.ScreenFragment;
import com.evrinor.videa.module.core.helpers.ImageLoader;

public final class DrawerNavigationActivity extends ToolbarScreenActivity
{
    private DrawerNavigationView navViewMenu;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View navView;
    /**
     * Top padding for the drawer when the top bar overlays content; it stays 0 below Lollipop, so
     * the padding is always zero there.
     */
    private int statusBarInset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.drawerLayout = (DrawerLayout)this.findViewById(R.id.drawer_layout);

        this.navView = this.findViewById(R.id.nav_view);

        this.navViewMenu = (DrawerNavigationView)this.findViewById(R.id.nav_view_menu);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            this.statusBarInset = UiUtils.getStatusBarHeight(this);
        }
        else
        {
            this.statusBarInset = 0;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedState)
    {
        super.onPostCreate(savedState);

        // Setup navigation view
        DrawerMenuConfig navConfig = (DrawerMenuConfig)ConfigManager.getInstance().getCurrentConfig().getNavigation();

        // A missing navigation config is only logged, and the drawer is then left without styling
        // or an action handler.
        if(null == navConfig)
        {
            Logger.error(this.logTag, "Failed to setup navigation: NavigationProvider appears to be null");
        }
        else
        {
            // The logo and background images below are requested only for non-empty URLs;
            // otherwise those image views are left untouched.
            this.navView.setBackground(navConfig.getBackgroundDrawable2());

            String url = navConfig.getLogoUrl2();
            if(!TextUtils.isEmpty(url))
            {
                ImageLoader.loadImage(this, url, (ImageView)this.navView.findViewById(R.id.nav_view_logo));
            }

            url = navConfig.getBackgroundImageUrl();
            if(!TextUtils.isEmpty(url))
            {
                ImageLoader.loadImage(this, url, (ImageView)this.navView.findViewById(R.id.nav_view_background));
            }

            // The handlers are layered. A DefaultActionHandler that closes the drawer before
            // showing a challenge dialog is wrapped by wrapNavigationAction, and that is wrapped
            // again by a ForwardingActionVisitor whose challenge, authentication, playback and
            // navigation visits each close the drawer before delegating to super. A challenge
            // action may therefore request the close from both layers.
            this.navViewMenu.setActionHandler(
                    new ForwardingActionVisitor(
                            this.wrapNavigationAction(
                                    new DefaultActionHandler() {
                                        // Called while a challenge action is handled. The close is
                                        // posted, so it can be requested from any thread and runs
                                        // on the main thread after the current work there.
                                        @Override
                                        protected void showChallengeDialog(Context context, BaseComponent component, ChallengeAction action, ActionVisitor visitor, ValueCallback<Boolean> challengeComplete)
                                        {
                                            // Close the navigation drawer asap
                                            UiThread.postToMain(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    DrawerNavigationActivity.this.drawerLayout.closeDrawers();
                                                }
                                            });

                                            super.showChallengeDialog(context, component, action, visitor, challengeComplete);
                                        }
                                    }
                            ),
                            true
                    ) {
                        // The four visit overrides share one shape: post the drawer close to the
                        // main thread, then let the forwarding visitor continue at once with the
                        // same arguments, so the action does not wait for the close.
                        @Override
                        protected void visit(Context context, BaseComponent component, ChallengeAction action, ValueCallback<Boolean> challengeComplete)
                        {
                            // Close the navigation drawer asap
                            UiThread.postToMain(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DrawerNavigationActivity.this.drawerLayout.closeDrawers();
                                }
                            });

                            super.visit(context, component, action, challengeComplete);
                        }

                        // Authentication actions close the drawer the same way before being
                        // forwarded.
                        @Override
                        protected void visit(Context context, BaseComponent component, AuthenticationAction action, ValueCallback<Boolean> challengeComplete)
                        {
                            // Close the navigation drawer asap
                            UiThread.postToMain(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DrawerNavigationActivity.this.drawerLayout.closeDrawers();
                                }
                            });

                            super.visit(context, component, action, challengeComplete);
                        }

                        // Playback actions also post the drawer close before being forwarded.
                        @Override
                        protected void visit(Context context, BaseComponent component, PlaybackAction action, ValueCallback<Boolean> challengeComplete)
                        {
                            // Close the navigation drawer asap
                            UiThread.postToMain(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DrawerNavigationActivity.this.drawerLayout.closeDrawers();
                                }
                            });

                            super.visit(context, component, action, challengeComplete);
                        }

                        // Navigation actions post the drawer close and are then forwarded
                        // unchanged.
                        @Override
                        protected void visit(Context context, BaseComponent component, NavigationAction action, ValueCallback<Boolean> challengeComplete)
                        {
                            // Close the navigation drawer asap
                            UiThread.postToMain(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DrawerNavigationActivity.this.drawerLayout.closeDrawers();
                                }
                            });

                            super.visit(context, component, action, challengeComplete);
                        }
                    }
            );
        }
    }

    @Override
    protected final void onDestroy()
    {
        super.onDestroy();

        this.navViewMenu.release();
    }

    @Override
    protected void applyNavigationStyle(ScreenFragment screen, NavigationStyle style)
    {
        super.applyNavigationStyle(screen, style);

        // Adjust padding in nav view to display closer to top
        if(style.isTopBarOverlay())
        {
            // With a style whose top bar overlays content, the drawer is padded down by the status
            // bar height: a 24-pixel status bar gives 24 pixels of top padding. Otherwise the
            // padding is reset to zero, so switching styles never accumulates padding.
            this.navView.setPadding(0, this.statusBarInset, 0, 0);
        }
        else
        {
            this.navView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected void setupToolbar2(Toolbar toolbar)
    {
        super.setupToolbar2(toolbar);

        // Only reached when setupToolbar2 runs again. The old toggle is removed as a drawer listener
        // before a new one replaces it.
        if(null != this.drawerToggle)
        {
            this.drawerLayout.removeDrawerListener(this.drawerToggle);
        }

        // The toggle ties the toolbar's navigation button to the drawer; it is registered as a
        // drawer listener only later, in updateDrawerIndicator.
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Go back instead of opening the drawer when more than one screen is stacked
        this.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
        {
            // The field initializer runs when this listener object is created, before
            // setToolbarNavigationClickListener installs it, so it holds whatever listener the new
            // toggle had until then. With one screen, a click is passed to that listener, or
            // ignored if it is null.
            View.OnClickListener originalListener = drawerToggle.getToolbarNavigationClickListener();

            @Override
            public void onClick(View view)
            {
                if(getScreenCount() <= 1)
                {
                    if(null != this.originalListener)
                    {
                        this.originalListener.onClick(view);
                    }
                }
                else
                {
                    // With two or more screens, the navigation button acts like the back key.
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Each of these four overrides lets the base class update the stack or toolbar first and then
     * re-applies the drawer indicator, so the indicator reflects the screen count after the
     * change.
     */
    @Override
    protected final void notifyScreenStackChanged(ScreenEntry addedEntry)
    {
        super.notifyScreenStackChanged(addedEntry);
        updateDrawerIndicator();
    }

    @Override
    protected final void showIcon()
    {
        super.showIcon();
        updateDrawerIndicator();
    }

    @Override
    protected final void showTitle()
    {
        super.showTitle();
        updateDrawerIndicator();
    }

    @Override
    protected final void setTitle(String title)
    {
        super.setTitle(title);
        updateDrawerIndicator();
    }

    /**
     * With one screen or none, the up arrow is hidden and the drawer icon is shown. The toggle is
     * removed before being added, so it is registered exactly once however often this runs, and it
     * is then synced to the drawer's state. With two or more screens, the drawer icon is turned
     * off, the toggle is removed so drawer events no longer reach it, and the up arrow is shown.
     * Nothing happens without a support action bar, and the toggle steps are skipped until
     * setupToolbar2 has created a toggle.
     */
    private void updateDrawerIndicator()
    {
        ActionBar actionBar = this.getSupportActionBar();

        if(null != actionBar)
        {
            if(this.getScreenCount() <= 1)
            {
                actionBar.setDisplayHomeAsUpEnabled(false);

                if(null != this.drawerToggle)
                {
                    this.drawerToggle.setDrawerIndicatorEnabled(true);
                    this.drawerLayout.removeDrawerListener(this.drawerToggle);
                    this.drawerLayout.addDrawerListener(this.drawerToggle);
                    this.drawerToggle.syncState();
                }
            }
            else
            {
                if(null != this.drawerToggle)
                {
                    this.drawerToggle.setDrawerIndicatorEnabled(false);
                    this.drawerLayout.removeDrawerListener(this.drawerToggle);
                }

                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected final int getLayoutResId()
    {
        return R.layout.activity_home_drawer;
    }

    @Override
    protected final int getRootViewId()
    {
        return R.id.main_root_view;
    }
}
