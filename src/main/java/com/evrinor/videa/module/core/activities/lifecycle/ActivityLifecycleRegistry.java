/*
 * Contract for adding and removing Application.ActivityLifecycleCallbacks on a single activity
 * rather than application-wide.
 */
package com.evrinor.videa.module.core.activities.lifecycle;

import android.app.Application;

public interface ActivityLifecycleRegistry
{
    void registerLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks);
    boolean unregisterLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks);
}
