/*
 * Registers the Urban Airship notification provider factory and the manager's startup hook with
 * DelegateManager from a static block, so both are added once, when this class is first
 * initialized.
 */
package com.evrinor.videa.module.urbanairship;

import android.support.annotation.Keep;

import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.delegation.StaticInitializer;

@SuppressWarnings("unused")
@Keep
public final class UrbanAirshipStaticInitializer implements StaticInitializer
    {
    static
        {
        //Register the Urban Airship components...
        DelegateManager.getInstance().addNotificationGenerator(new UrbanAirshipNotificationProviderFactory());
        DelegateManager.getInstance().addInitializer(UrbanAirshipManager.getInstance());
        }
    }
