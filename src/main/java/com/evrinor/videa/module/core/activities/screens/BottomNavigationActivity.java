/*
 * Screen-stack activity whose navigation is a bottom bar view. onCreate binds the view to the
 * default action handler wrapped by wrapNavigationAction and registers it as a listener, onDestroy
 * unregisters and destroys it, and isHomeScreen pushes the current screen stack into the bar.
 */
package com.evrinor.videa.module.core.activities.screens;

import android.os.Bundle;

import com.evrinor.videa.module.core.R;
import com.evrinor.videa.module.core.components.actions.DefaultActionHandler;
import com.evrinor.videa.module.core.config.navigation.bottom.BottomNavigationView;

public final class BottomNavigationActivity extends ToolbarScreenActivity
{
    private BottomNavigationView bottomNavigation;

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.bottomNavigation = (BottomNavigationView)this.findViewById(R.id.bottom_nav);
        assert (null != this.bottomNavigation);

        this.bottomNavigation.setActionHandler(this.wrapNavigationAction(DefaultActionHandler.getInstance()));

        this.addListener(this.bottomNavigation, true);
    }

    @Override
    protected final void onDestroy()
    {
        super.onDestroy();

        // The view is removed as a listener before it is destroyed, so no listener call reaches a
        // destroyed view.
        this.removeListener(this.bottomNavigation);
        this.bottomNavigation.destroy();
    }

    @Override
    protected final int getLayoutResId()
    {
        return R.layout.activity_home_bottom_nav;
    }

    @Override
    protected final int getRootViewId()
    {
        return R.id.main_root_view;
    }

    public final void isHomeScreen()
    {
        this.bottomNavigation.onScreensChanged(this.getScreenStack());
    }
}
