package com.evrinor.support;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Tells the form of the device from the system configuration, read on every call.
 * <p>The forms: 0 phone, 1 tablet, 2 television, 3 small phone (single column); 4 and 5 are
 * further television-like forms that this detection does not report.</p>
 */
public final class DeviceFormHelper
{
    private static final int FORM_PHONE = 0;
    private static final int FORM_TABLET = 1;
    private static final int FORM_TELEVISION = 2;
    private static final int FORM_SMALL_PHONE = 3;

    /**
     * The smallest width, in dp, from which a device counts as a tablet.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private DeviceFormHelper()
    {
    }

    public static int getDeviceForm()
    {
        final Configuration configuration = Resources.getSystem().getConfiguration();

        if((configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION)
        {
            return FORM_TELEVISION;
        }

        if(configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP)
        {
            return FORM_TABLET;
        }

        if((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
            return FORM_SMALL_PHONE;
        }

        return FORM_PHONE;
    }

    public static boolean isPhone()
    {
        final int form = getDeviceForm();
        return form == FORM_PHONE || form == FORM_SMALL_PHONE;
    }

    public static boolean isTelevision()
    {
        switch(getDeviceForm())
        {
            case FORM_TELEVISION:
            case 4:
            case 5:
                return true;
            default:
                return false;
        }
    }
}
