/*
 * Activity that restarts the app. It shuts down the ConfigManager, finishes the activities in its
 * task affinity and relaunches StartActivity as the root of a fresh task, carrying along any
 * forwarded intent found in its own launch intent. The fade transition is turned on for it, unlike
 * in the base class.
 */
package com.evrinor.videa.module.core.activities.lifecycle;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.evrinor.videa.module.core.activities.LifecycleAwareActivity;
import com.evrinor.videa.module.core.activities.StartActivity;
import com.evrinor.videa.module.core.config.ConfigManager;

public final class ResetActivity extends LifecycleAwareActivity
{
    public static Intent createIntent(final Application context)
    {
        return new Intent(context, ResetActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The Application is kept in a local so that the relaunch goes through the application
        // context after this activity has been finished.
        final Application app = this.getApplication();

        ConfigManager.getInstance().shutdown(this.getApplication());

        ActivityCompat.finishAffinity(this);

        app.startActivity(
                attachForwardedIntent(
                        // Relaunch the start screen
                        Intent.makeRestartActivityTask(
                                new ComponentName(app, StartActivity.class)
                        )
                )
        );
    }

    @Override
    protected final boolean isFadeTransitionEnabled()
    {
        return true;
    }
}
