package com.evrinor.videa.module.briridor;

import android.support.annotation.Keep;

import com.evrinor.videa.module.briridor.delegates.BriridorComponentDelegate;
import com.evrinor.videa.module.briridor.delegates.BriridorOfflineDownloadsDelegate;
import com.evrinor.videa.module.briridor.delegates.BriridorPermissionsRequester;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.delegation.StaticInitializer;

/**
 * Static initialization of the Briridor module: the offline provider (type "Briridor"), the usage
 * summary panel component and the explanation of the permissions the provider needs.
 */
@SuppressWarnings("unused")
@Keep
public final class BriridorStaticInitializer implements StaticInitializer {
    static {
        DelegateManager.getInstance().addOfflineGenerator(new BriridorOfflineDownloadsDelegate());
        DelegateManager.getInstance().addComponentGenerator(new BriridorComponentDelegate());
        DelegateManager.getInstance().addPostInitializer(new BriridorPermissionsRequester());
    }
}
