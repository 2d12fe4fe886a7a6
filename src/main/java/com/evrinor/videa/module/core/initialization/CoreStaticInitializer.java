package com.evrinor.videa.module.core.initialization;

import android.support.annotation.Keep;

import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.delegation.StaticInitializer;

/**
 * Static initialization that takes place within the core module.
 *
 * @see DelegateManager
 */
@Keep
public final class CoreStaticInitializer implements StaticInitializer {
    static {
        // Runs once when the class loads, so the typeface hook is added to the DelegateManager a
        // single time.
        DelegateManager.getInstance().addInitializer(new TypefaceInitializer());
    }
}
