/*
 * Screen-stack activity with the plain activity_simple layout. On Lollipop and newer it colors the
 * status bar with the primary color adjusted by -0.2 lightness; older releases leave the status
 * bar unchanged.
 */
package com.evrinor.videa.module.core.activities.screens;

import android.os.Build;
import android.os.Bundle;

import com.evrinor.support.Utils;
import com.evrinor.videa.module.core.R;

public class SimpleScreenActivity extends ScreenStackActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Make status bar a tad-bit darker
            this.setStatusBarColor(Utils.adjustLightness(this.getResources().getColor(R.color.colorPrimary), -0.2f));
        }
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_simple;
    }

    @Override
    protected int getRootViewId()
    {
        return R.id.main_root_view;
    }
}
