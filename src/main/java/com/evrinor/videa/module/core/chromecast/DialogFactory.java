/*
 * Supplies the media route framework with this module's own dialog fragments: a new
 * ChooserDialogFragment for picking a route, and a new ControllerDialogFragment, which recolors
 * the controller dialog with the theme color.
 */
package com.evrinor.videa.module.core.chromecast;

import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;

public final class DialogFactory extends MediaRouteDialogFactory
{
    @Override
    public final MediaRouteChooserDialogFragment onCreateChooserDialogFragment()
    {
        return new ChooserDialogFragment();
    }

    @Override
    public final MediaRouteControllerDialogFragment onCreateControllerDialogFragment()
    {
        return new ControllerDialogFragment();
    }
}
