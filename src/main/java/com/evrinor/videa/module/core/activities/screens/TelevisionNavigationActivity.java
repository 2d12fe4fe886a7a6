/*
 * Screen-stack activity for television that adds a menu rail built from a TelevisionNavigation
 * config. After onPostCreate, the menu component is created on a background thread, then its view
 * is built, attached and focused on the main thread, with the activity's state re-checked on each
 * side. The activity listens to the component's focus changes and fades the rail in while anything
 * in it has focus and out otherwise. Navigation styles hide the rail completely on deeper screens
 * unless the style asks for it. onDestroy tears the component down and clears both references.
 */
package com.evrinor.videa.module.core.activities.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.evrinor.async.UiThread;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.R;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.navigation.NavigationProvider;
import com.evrinor.videa.module.core.config.navigation.NavigationStyle;
import com.evrinor.videa.module.core.config.navigation.TelevisionNavigation;
import com.evrinor.videa.module.core.fragments.ScreenFragment;

public final class TelevisionNavigationActivity extends ScreenStackActivity implements BaseComponent.ComponentStateListener
{
    private View menuView = null;

    private BaseComponent activeMenu = null;

    /**
     * Fallback value until onCreate replaces it with the platform's medium animation time.
     */
    private int animationDuration = 350;

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.animationDuration = this.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    @Override
    protected final void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        UiThread.runInBackground(new Runnable()
        {
            @Override
            public final void run()
            {
                isHomeScreen();
            }
        });
    }

    private void isHomeScreen()
    {
        // Runs on a background thread and does no work once the activity is finishing or
        // destroyed.
        if(!this.isFinishing() && !this.isDestroyed())
        {
            final NavigationProvider provider = ConfigManager.getInstance().getCurrentConfig().getNavigation();

            // Any provider that is not a TelevisionNavigation, including null, ends in the error
            // log below; a TelevisionNavigation that returns no component adds no rail.
            if(provider instanceof TelevisionNavigation)
            {
                final BaseComponent menuComponent = ((TelevisionNavigation)provider).createItemComponent();

                if(null == menuComponent)
                {
                    return;
                }

                // Post to the main thread to generate the view for the menu rail
                UiThread.postToMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked again because the activity can finish between the background
                        // step and this posted run.
                        if(!isFinishing() && !isDestroyed())
                        {
                            activeMenu = menuComponent;
                            // The state listener and the wrapped action context are set before the
                            // view is created, so focus changes reach updateMenuVisibility from
                            // the start.
                            activeMenu.addStateListener(TelevisionNavigationActivity.this);
                            activeMenu.setActionContext(wrapNavigationAction(activeMenu.getActionContext()));
                            menuView = activeMenu.createView(
                                    TelevisionNavigationActivity.this,
                                    getBindableExtra(),
                                    new FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                                    )
                            );

                            FrameLayout layout = (FrameLayout)TelevisionNavigationActivity.this.findViewById(R.id.tv_menu_layout);
                            layout.addView(menuView);
                            layout.setVisibility(View.VISIBLE);

                            // The rail takes the initial focus once it is attached.
                            menuView.requestFocus();
                        }
                    }
                });
            }
            else
            {
                Logger.error(this.logTag, "Error creating navigation for television, navigation provider in the config was null");
            }
        }
    }

    @Override
    protected final void onDestroy()
    {
        super.onDestroy();

        // Guarded because the rail may never have been built. The fields are nulled so that late
        // focus callbacks hit the early return in updateMenuVisibility.
        if(null != this.activeMenu)
        {
            this.activeMenu.onDestroy(this);
            this.activeMenu.removeStateListener(this);
            this.activeMenu = null;
            this.menuView = null;
        }
    }

    @Override
    protected final void applyNavigationStyle(ScreenFragment screen, NavigationStyle style)
    {
        super.applyNavigationStyle(screen, style);

        // The rail shows when the style asks for it or at the root. With two screens and a style
        // that hides the menu, it becomes GONE; with one screen, it stays VISIBLE regardless of
        // the style.
        if(null != this.menuView)
        {
            this.menuView.setVisibility(style.isMenuVisible() || this.getScreenCount() <= 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected final int getLayoutResId()
    {
        return R.layout.activity_home_television;
    }

    @Override
    protected final int getRootViewId()
    {
        return R.id.main_root_view;
    }

    /**
     * All three focus callbacks funnel into the same recomputation, so the rail's alpha depends
     * only on the current focus state, not on which event fired.
     */
    @Override
    public final void onStateChanged(BaseComponent component, boolean gainFocus)
    {
        this.updateMenuVisibility();
    }

    @Override
    public final void onChildStateChanged(BaseComponent component, BaseComponent child, boolean gainFocus)
    {
        this.updateMenuVisibility();
    }

    @Override
    public final void onFocusedChildChanged(BaseComponent component, BaseComponent child, boolean gainFocus)
    {
        this.updateMenuVisibility();
    }

    private void updateMenuVisibility()
    {
        if(null == this.activeMenu || this.menuView == null)
        {
            Logger.warn(this.logTag, "Got focus change callback after menu view has been destroyed");
            return;
        }

        // Fading to alpha 0 keeps the rail in the layout, unlike the GONE set by
        // applyNavigationStyle, so it can take focus again and fade back in.
        if(!this.activeMenu.hasFocusedDescendant() && !this.activeMenu.hasFocusedChild())
        {
            // Fade the menu out when nothing in it has focus
            this.menuView.animate()
                    .alpha(0.0f)
                    .setDuration(this.animationDuration)
                    .start();
        }
        else
        {
            // Fade the menu in while it has focus
            this.menuView.animate()
                    .alpha(1.0f)
                    .setDuration(this.animationDuration)
                    .start();
        }

    }
}
