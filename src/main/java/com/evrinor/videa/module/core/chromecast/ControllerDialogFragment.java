package com.evrinor.videa.module.core.chromecast;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.config.ConfigManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * Media route controller fragment whose dialog is recoloured with the configured theme color once
 * the stock layout exists.
 */
public final class ControllerDialogFragment extends MediaRouteControllerDialogFragment
{
    private static final String TAG = Logger.getTag(ControllerDialogFragment.class);

    @Override
    public final MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState)
    {
        // Each call builds a fresh dialog. All recolouring happens in its onCreate, not here.
        return new ControllerDialog(context);
    }

    private static final class ControllerDialog extends MediaRouteControllerDialog
    {
        public ControllerDialog(Context context)
        {
            super(context);
        }

        @Override
        protected final void onCreate(Bundle savedInstanceState)
        {
            // super.onCreate must run first because it builds the layout that every findViewById
            // below searches.
            super.onCreate(savedInstanceState);

            // Read once and reused for every element below.
            int themeColor = ConfigManager.getInstance().getCurrentConfig().getThemeColor(getContext());

            // The following code defaults the background to white and sets the theme color on various
            // text fields and buttons. It relies on the internal view hierarchy of the media route
            // controller dialog; any failure is logged and the dialog keeps working with its defaults.


            // Set white on various elements of the window
            try
            {
                findViewById(AppResources.id.mr_art).setBackgroundColor(0xffffffff);
                findViewById(AppResources.id.mr_dialog_area).setBackgroundColor(0xffffffff);
                findViewById(AppResources.id.mr_default_control).setBackgroundColor(0xffffffff);
                findViewById(AppResources.id.mr_media_main_control).setBackgroundColor(0xffffffff);
            }
            catch(NullPointerException | ClassCastException e)
            {
                // One try covers all four lookups. If any view is missing or fails, the views
                // after it keep their default background.
                Logger.warn(TAG, "Failed to set background color of primary window", e);
            }


            // Set the theme color on the volume slider
            try
            {
                // The colour setter is found by reflection. The first method declared on the
                // slider's own class (not inherited) named setColor* with a single int parameter
                // is invoked, then the loop stops. If none matches, nothing changes and no warning
                // is logged.
                View slider = findViewById(AppResources.id.mr_volume_slider);

                for(Method m : slider.getClass().getDeclaredMethods())
                {
                    if(m.getName().startsWith("setColor"))
                    {
                        Type[] paramTypes = m.getGenericParameterTypes();
                        if((paramTypes.length == 1) && "int".equals(paramTypes[0].toString()))
                        {
                            m.invoke(slider, themeColor);
                            break;
                        }
                    }
                }
            }
            catch(NullPointerException | ClassCastException | InvocationTargetException | IllegalAccessException e)
            {
                Logger.warn(TAG, "Failed to set color of volume slider", e);
            }


            // Set the theme color on the title text
            try
            {
                ((TextView)findViewById(AppResources.id.mr_control_title)).setTextColor(themeColor);
            }
            catch(NullPointerException | ClassCastException e)
            {
                Logger.warn(TAG, "Failed to set color of title text", e);
            }


            // Set the theme color on the window name text
            try
            {
                ((TextView)findViewById(AppResources.id.mr_name)).setTextColor(themeColor);
            }
            catch(NullPointerException | ClassCastException e)
            {
                Logger.warn(TAG, "Failed to set color of window text", e);
            }


            // Set the theme color on the subtitle text
            try
            {
                ((TextView)findViewById(AppResources.id.mr_control_subtitle)).setTextColor(themeColor);
            }
            catch(NullPointerException | ClassCastException e)
            {
                Logger.warn(TAG, "Failed to set color of subtitle text", e);
            }


            // Set the theme color on the play/pause button
            try
            {
                ((ImageButton)findViewById(AppResources.id.mr_control_play_pause)).setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
            }
            catch(NullPointerException | ClassCastException e)
            {
                Logger.warn(TAG, "Failed to set color of play/pause button", e);
            }


            // Set the theme color on the close button
            try
            {
                ((ImageView)findViewById(AppResources.id.mr_close)).setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP);
            }
            catch(NullPointerException | ClassCastException e)
            {
                Logger.warn(TAG, "Failed to set color of close button", e);
            }


            // Set the theme color on the volume indicator
            try
            {
                ((ImageView)((ViewGroup)findViewById(AppResources.id.mr_volume_control)).getChildAt(0)).setColorFilter(
                    themeColor,
                    PorterDuff.Mode.SRC_ATOP
                );
            }
            catch(NullPointerException | ClassCastException e)
            {
                // Reached when mr_volume_control is missing, is not a ViewGroup, has no children,
                // or its first child is not an ImageView.
                Logger.warn(TAG, "Failed to set color of volume indicator", e);
            }


        }
    }
}
