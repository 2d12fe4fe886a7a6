/*
 * Splash screen that starts the InitializationTask and reacts to the callbacks it receives as the
 * task's listener. The task's worker thread calls awaitPreCheck, which posts the permission walk
 * to the main thread and blocks on a latch. explainPermissions queues each unsatisfied
 * explanation, explainNextPermission shows one dialog at a time, and onExplanation requests that
 * explanation's permissions. The latch is released when the queue runs out, when a dialog cannot
 * be shown, or in onDestroy. Once the config is loaded, setupActionBarTitleClick may show the
 * offline warning, checkForUpdate may then show the update dialog, and complete starts the next
 * activity and finishes this one; the dialog callbacks resume that chain or close the screen.
 */
package com.evrinor.videa.module.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.text.TextUtils;
import android.widget.TextView;

import com.evrinor.async.UiThread;
import com.evrinor.support.Logger;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.state.UpdateConfig;
import com.evrinor.videa.module.core.config.state.UpdateDialogFragment;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.delegation.IntentGenerator;
import com.evrinor.videa.module.core.dialog.OfflineWarningDialog;
import com.evrinor.videa.module.core.dialog.PermissionsExplanationDialog;
import com.evrinor.videa.module.core.filter.Filter;
import com.evrinor.videa.module.core.helpers.AppStoreLauncher;
import com.evrinor.videa.module.core.initialization2.InitializationTask;
import com.evrinor.videa.module.core.permissions.Explanation;
import com.evrinor.videa.module.core.permissions.Permission;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The splash screen: loads the config through the {@link InitializationTask} while it shows its
 * progress. Before the load it explains and asks for the permissions still missing; after it,
 * it warns when the app runs offline and offers a pending update. It then replays the intent
 * forwarded to it, or opens the first screen.
 */
public final class ConfigParseActivity extends LifecycleAwareActivity implements InitializationTask.InitListener,
        UpdateDialogFragment.UpdateDialogListener, OfflineWarningDialog.Callback, PermissionsExplanationDialog.Callback
{
    /**
     * Intent extra naming the config location; startInitialization passes its string to the task,
     * and getStringExtra gives null when the extra is absent.
     */
    public static final String BUNDLE_CONFIG_LOCATION = "ConfigParseActivity.BUNDLE_CONFIG_LOCATION";

    /**
     * The splash stays up at least this long, so it does not flash by.
     */
    private static final long MIN_EXECUTION_TIME = 1000L;

    private ColorableProgressBar progressBar;

    /**
     * Released once every permission explanation has been answered; the task waits on it.
     */
    private volatile CountDownLatch preCheckLatch;
    /**
     * Explanations still to show, each paired with the permissions it covers; the head is the one
     * whose dialog is up, and it stays queued until that dialog is answered.
     */
    private final LinkedList<Pair<Explanation, Set<Permission>>> pendingExplanations = new LinkedList<>();
    /**
     * Held here because the activity keeps only a weak reference to it while the request runs.
     */
    private PermissionCallback permissionCallback;

    /* *********************************************************************************************
     * INITIALIZATION
     * ********************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(AppResources.Layouts.activity_config_parse);

        this.progressBar = (ColorableProgressBar)this.findViewById(AppResources.Ids.splash_progress);
        ((TextView)this.findViewById(AppResources.Ids.label_version)).setText(CoreConfig.versionName);

        // Runs on every create, including a recreated one; the retry in onPositive calls the same
        // method again.
        this.startInitialization();
    }

    private void startInitialization()
    {
        // Reset so that a retry starts the bar from empty.
        this.progressBar.setProgress(0);

        // The task gets the application rather than this activity as its context, with this
        // activity as listener and MIN_EXECUTION_TIME as the shortest run.
        InitializationTask.start(this.getApplication(), this,
                this.getIntent().getStringExtra(BUNDLE_CONFIG_LOCATION), MIN_EXECUTION_TIME);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A task still waiting for the pre-check must not wait for answers that can no longer come.
        this.releasePreCheck();
    }

    /* *********************************************************************************************
     * INIT LISTENER
     * ********************************************************************************************/

    /**
     * Runs on the task's worker thread and blocks it until the permission explanations are done.
     */
    @Override
    public void awaitPreCheck() throws InterruptedException
    {
        // A fresh latch for each pre-check, stored in the volatile field before the post, so the
        // main-thread walk and onDestroy both see it.
        final CountDownLatch latch = new CountDownLatch(1);
        this.preCheckLatch = latch;

        UiThread.postToMain(new Runnable()
        {
            @Override
            public void run()
            {
                ConfigParseActivity.this.explainPermissions();
            }
        });

        // Returns once releasePreCheck counts down; if the worker is interrupted first,
        // InterruptedException is thrown instead.
        latch.await();
    }

    @Override
    public void onProgress(final float progress)
    {
        // Scales the reported value to the bar's range: with a max of 100, 0.42 gives 42, and the
        // cast truncates, so 0.999 gives 99.
        this.progressBar.setProgress((int)(progress * this.progressBar.getMax()));
    }

    @Override
    public void onFailure(final InitializationTask.LoadResult result)
    {
        Logger.warn(this.logTag, "Initialization failed: " + result);

        // Skipped while finishing, since this screen is already going away.
        if(!this.isFinishing())
        {
            this.showConnectionError(result.getError(true));
        }
    }

    /**
     * Called once the config is loaded.
     */
    @Override
    public void setupActionBarTitleClick()
    {
        if(this.isFinishing())
        {
            return;
        }

        // When offline, the update check waits for the answer to the warning; if the dialog cannot
        // be shown, control falls through to the check at once.
        if(ConfigManager.getInstance().isOfflineMode())
        {
            final OfflineWarningDialog dialog = OfflineWarningDialog.create(this, ConfigManager.getInstance().getOfflineMessage());

            if(UiUtils.showFragment(this.getFragmentManager(), "offline_warning_dialog", dialog))
            {
                return;
            }
        }

        this.checkForUpdate();
    }

    /**
     * Runs on the task's timer thread; the task then cancels itself and reports the failure.
     */
    @Override
    public void onTimeout()
    {
        Logger.warn(this.logTag, "Initialization timed out");
    }

    /**
     * Runs when there is no connection but a config was stored: this screen may start offline.
     * The user is warned once the stored config is loaded.
     */
    @Override
    public boolean isOffline()
    {
        return true;
    }

    /* *********************************************************************************************
     * PERMISSIONS
     * ********************************************************************************************/

    private void explainPermissions()
    {
        // Cleared first so a pre-check after a retry does not keep entries left over from the
        // earlier one.
        this.pendingExplanations.clear();
        this.pendingExplanations.addAll(DelegateManager.getInstance().getUnsatisfiedExplanations(new Filter<Permission>()
        {
            @Override
            public boolean matches(final Permission item)
            {
                // Keeps permissions that are required or asked for at startup and not yet granted;
                // the DelegateManager returns each matching explanation paired with its
                // permissions.
                return item.isRequiredOrAtStartup() && !item.isGranted(ConfigParseActivity.this);
            }
        }));

        this.explainNextPermission();
    }

    private void explainNextPermission()
    {
        // Peeks rather than polls, so the head stays queued until onExplanation removes it and
        // each answer pairs with the explanation that was shown.
        final Pair<Explanation, Set<Permission>> next = this.pendingExplanations.peekFirst();

        // An empty queue is the normal end of the walk, and finishing cuts it short; both release
        // the waiting task.
        if(next == null || this.isFinishing())
        {
            this.releasePreCheck();
        }
        else if(!UiUtils.showFragment(this.getFragmentManager(), "permissions_explanation_dialog",
                PermissionsExplanationDialog.create(this, next.first)))
        {
            Logger.warn(this.logTag, "Could not show the permissions explanation; continuing without it");
            // With the queue cleared, a late onExplanation finds nothing and only calls
            // releasePreCheck again, which does nothing once the latch is gone.
            this.pendingExplanations.clear();
            this.releasePreCheck();
        }
    }

    @Override
    public void onExplanation(final Explanation explanation)
    {
        // Null when the queue was already cleared; explainNextPermission then finds the queue
        // empty and releases.
        final Pair<Explanation, Set<Permission>> explained = this.pendingExplanations.pollFirst();

        if(explained == null)
        {
            this.explainNextPermission();
            return;
        }

        final List<String> names = new ArrayList<>(explained.second.size());
        for(final Permission permission : explained.second)
        {
            names.add(permission.getName());
        }

        // Every outcome, whether granted, empty or with results, moves on to the next explanation,
        // so a refusal does not stop the walk.
        this.permissionCallback = new PermissionCallback()
        {
            @Override
            public void onGranted()
            {
                ConfigParseActivity.this.explainNextPermission();
            }

            @Override
            public void onEmptyResult()
            {
                ConfigParseActivity.this.explainNextPermission();
            }

            @Override
            public void onResult(final String[] permissions, final int[] grantResults)
            {
                ConfigParseActivity.this.explainNextPermission();
            }
        };
        this.requestPermissions(this.permissionCallback, names);
    }

    private void releasePreCheck()
    {
        // Reads the field once and sets it to null before counting down, so a second call from
        // onDestroy or another path finds null and does nothing.
        final CountDownLatch latch = this.preCheckLatch;

        if(latch != null)
        {
            this.preCheckLatch = null;
            latch.countDown();
        }
    }

    /* *********************************************************************************************
     * DIALOG CALLBACKS
     * ********************************************************************************************/

    /**
     * The connection error's retry.
     */
    @Override
    public void onPositive()
    {
        // The base class handles its part of the connection error first; the whole load, pre-check
        // included, then runs again.
        super.onPositive();

        this.startInitialization();
    }

    /**
     * The offline warning accepted: go on with the stored config.
     */
    @Override
    public void onPositive2()
    {
        this.checkForUpdate();
    }

    @Override
    public void onNegative2()
    {
        // The offline warning was declined, so the screen closes without loading further.
        this.finish();
    }

    @Override
    public void onUpdateNow()
    {
        AppStoreLauncher.launchAppStore(this);

        // Finishes so that returning from the store does not land back on the splash.
        this.finish();
    }

    @Override
    public void onUpdateLater()
    {
        this.complete();
    }

    /* *********************************************************************************************
     * COMPLETION
     * ********************************************************************************************/

    private void checkForUpdate()
    {
        final UpdateConfig updateConfig = ConfigManager.getInstance().getVersionConfig();
        // A missing version config counts as up to date.
        final int updateType = updateConfig != null ? updateConfig.getUpdateType() : UpdateConfig.UPDATE_STATUS_OK;

        // Only required and recommended updates show the dialog; any other status goes straight to
        // complete, and so does a dialog that cannot be shown.
        if(updateType == UpdateConfig.UPDATE_STATUS_REQUIRED_UPDATE || updateType == UpdateConfig.UPDATE_STATUS_RECOMMENDED_UPDATE)
        {
            if(UiUtils.showFragment(this.getFragmentManager(), UpdateDialogFragment.TAG,
                    UpdateDialogFragment.fromConfig(this, updateConfig)))
            {
                return;
            }
        }

        this.complete();
    }

    private void complete()
    {
        // A forwarded intent takes priority; otherwise the delegate's generator builds the intent
        // for the first screen.
        Intent intent = this.getForwardedIntent();

        if(intent == null)
        {
            final IntentGenerator generator = DelegateManager.getInstance().getIntentGenerator();
            final String extrasKey = generator.getExtrasKey();

            // An empty or null extras key passes null instead of reading a bundle from the launch
            // intent.
            intent = generator.createSplashCompleteIntent(this,
                    TextUtils.isEmpty(extrasKey) ? null : this.getIntent().getBundleExtra(extrasKey));
        }

        this.startActivity(intent);
        // Finishing removes the splash, so going back from the next screen does not return here.
        this.finish();
    }
}
