/*
 * Base activity that re-broadcasts each of its own lifecycle events, first to callbacks registered
 * on it through ActivityLifecycleRegistry and then to the DelegateManager singleton, always after
 * the framework's super call. A counter shared by every subclass instance tracks how many of them
 * are between onStart and onStop, and the configured offline provider is told of each start and
 * stop. On resume it can tear the app down by launching ResetActivity. It also allows only one
 * connection-error dialog at a time, using a flag that the dialog's callbacks clear, and routes
 * activity results first to one-shot per-request listeners and then to persistent ones.
 */
package com.evrinor.videa.module.core.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.ui.base.BaseActivity;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.activities.lifecycle.ActivityLifecycleRegistry;
import com.evrinor.videa.module.core.activities.lifecycle.ResetActivity;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.dialog.ConnectionErrorDialog;
import com.evrinor.videa.module.core.offlinedownloads.BaseOfflineProvider;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class LifecycleAwareActivity extends BaseActivity implements ActivityLifecycleRegistry, ConnectionErrorDialog.Callback
{
    /**
     * Shared across all instances and subclasses: each onStart adds one and each onStop subtracts
     * one. Starting A, then B, then stopping A leaves 1, so isAnyActivityStarted still returns
     * true.
     */
    protected static final AtomicInteger startedCount = new AtomicInteger(0);

    /**
     * Set only after the dialog fragment was shown, and cleared by any of the three dialog
     * callbacks; while it is true, further showConnectionError calls only log.
     */
    private final AtomicBoolean dialogShowing = new AtomicBoolean(false);

    // Registered lifecycle callbacks
    private final Set<Application.ActivityLifecycleCallbacks> lifecycleCallbacks = new CopyOnWriteArraySet<Application.ActivityLifecycleCallbacks>();

    // Activity result listeners
    private final Set<OnActivityResultListener> resultListeners = new HashSet<OnActivityResultListener>();
    /**
     * Keyed by request code. onActivityResult removes the entry whichever way it resolves, so each
     * listener fires at most once, and the weak reference lets a listener be collected while its
     * request is still outstanding.
     */
    private final Map<Integer, WeakReference<OnActivityResultListener>> pendingResultListeners = new ArrayMap<Integer, WeakReference<OnActivityResultListener>>();

    @Override
    public final void registerLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks)
    {
        // Because this is a set, registering the same callbacks object twice keeps one entry, so
        // it is notified once per event. The copy-on-write set also lets a callback unregister
        // itself from inside an event without breaking the loop that is calling it.
        this.lifecycleCallbacks.add(callbacks);
    }

    @Override
    public final boolean unregisterLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks)
    {
        // Returns false when the object was never registered.
        return this.lifecycleCallbacks.remove(callbacks);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Every lifecycle override here calls super first, then the registered callbacks in
        // registration order, then DelegateManager, so listeners observe the activity after the
        // framework has handled the event.
        super.onSaveInstanceState(outState);

        for(Application.ActivityLifecycleCallbacks callback : this.lifecycleCallbacks)
        {
            callback.onActivitySaveInstanceState(this, outState);
        }

        DelegateManager.getInstance().onActivitySaveInstanceState(this, outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        for(Application.ActivityLifecycleCallbacks callback : this.lifecycleCallbacks)
        {
            callback.onActivityCreated(this, savedInstanceState);
        }

        DelegateManager.getInstance().onActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Counted before the provider and listeners run, so they already see this activity as
        // started.
        LifecycleAwareActivity.startedCount.incrementAndGet();

        BaseOfflineProvider provider = ConfigManager.getInstance().getOfflineProvider();

        // The provider is optional in the config; with none set, only the counter and listeners
        // are updated. With several activities, it receives one onStart per activity, not one per
        // app.
        if(null != provider)
        {
            provider.onStart();
        }

        for(Application.ActivityLifecycleCallbacks callback : this.lifecycleCallbacks)
        {
            callback.onActivityStarted(this);
        }

        DelegateManager.getInstance().onActivityStarted(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        for(Application.ActivityLifecycleCallbacks callback : this.lifecycleCallbacks)
        {
            callback.onActivityResumed(this);
        }

        DelegateManager.getInstance().onActivityResumed(this);

        // isFinishing is checked first, so a finishing activity neither triggers a reset nor
        // consumes a pending one. consumeReset runs next, and the initialization check is reached
        // only when it returns false and a subclass opts in through shouldResetApplication.
        if(!this.isFinishing() && (ConfigManager.getInstance().consumeReset() || (this.shouldResetApplication() && !ConfigManager.getInstance().isInitialized())))
        {
            Logger.warn(this.logTag, "Forcing application reset...");

            // ResetActivity is started from the application context, which requires
            // FLAG_ACTIVITY_NEW_TASK. finishAffinity then closes this activity and the ones
            // beneath it in the task.
            Intent intent = ResetActivity.createIntent(this.getApplication());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getApplication().startActivity(intent);

            this.finishAffinity();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        for(Application.ActivityLifecycleCallbacks callback : this.lifecycleCallbacks)
        {
            callback.onActivityPaused(this);
        }

        DelegateManager.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        LifecycleAwareActivity.startedCount.decrementAndGet();

        BaseOfflineProvider provider = ConfigManager.getInstance().getOfflineProvider();

        if(null != provider)
        {
            provider.onStop();
        }

        for(Application.ActivityLifecycleCallbacks callback : this.lifecycleCallbacks)
        {
            callback.onActivityStopped(this);
        }

        DelegateManager.getInstance().onActivityStopped(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        for(Application.ActivityLifecycleCallbacks callback : this.lifecycleCallbacks)
        {
            callback.onActivityDestroyed(this);
        }

        DelegateManager.getInstance().onActivityDestroyed(this);
    }

    protected final Intent getForwardedIntent()
    {
        Intent intent = this.getIntent();

        // Returns null when there is no launch intent or when it carries no parcelable under the
        // forward key.
        if(null != intent)
        {
            // Check to see if we've attached an intent
            return (Intent)intent.getParcelableExtra("ViewIntentParseActivity.INTENT_EXTRA_FORWARD_INTENT");
        }
        else
        {
            return null;
        }
    }

    protected final Intent attachForwardedIntent(Intent intent)
    {
        // Mutates and returns the given intent so the call can be used inline; when this activity
        // has no forwarded intent, the argument comes back unchanged.
        Intent forwarded = getForwardedIntent();

        if(null != forwarded)
        {
            intent.putExtra("ViewIntentParseActivity.INTENT_EXTRA_FORWARD_INTENT", forwarded);
        }

        return intent;
    }

    public interface OnActivityResultListener
    {
        void onResultReceived(int requestCode, int resultCode, Intent data);
    }

    public static boolean isAnyActivityStarted()
    {
        // True while at least one LifecycleAwareActivity in the process is between onStart and
        // onStop.
        return LifecycleAwareActivity.startedCount.get() > 0;
    }

    /**
     * A subclass that returns true is reset on resume whenever ConfigManager reports it is not
     * initialized.
     */
    protected boolean shouldResetApplication()
    {
        return false;
    }

    @Override
    protected boolean isFadeTransitionEnabled()
    {
        return false;
    }

    /**
     * The synchronized method and the flag together keep concurrent callers from stacking two
     * dialogs. If the fragment cannot be shown, the activity is finished instead and the flag
     * stays false.
     */
    protected final synchronized void showConnectionError(Throwable throwable)
    {
        if(this.dialogShowing.get())
        {
            Logger.warn(this.logTag, "Not showing connection error dialog: we are already visible");
        }
        else
        {
            ConnectionErrorDialog errorDialog = ConnectionErrorDialog.create(this, throwable);

            Logger.debug(this.logTag, "Showing Connection Error Dialog");

            if(!UiUtils.showFragment(getFragmentManager(), "connection_error_dialog", errorDialog))
            {
                Logger.error(this.logTag, "Finishing activity: could not show error dialog.");
                finish();
            }
            else
            {
                this.dialogShowing.set(true);
            }
        }
    }

    /**
     * Negative dismisses the dialog and closes this activity, positive only clears the flag, and
     * neutral clears it and opens the log screen built by the delegate's intent generator.
     */
    @Override
    public void onNegative()
    {
        this.dialogShowing.set(false);
        finish();
    }

    @Override
    public void onPositive()
    {
        this.dialogShowing.set(false);
    }

    @Override
    public void onNeutral()
    {
        this.dialogShowing.set(false);

        startActivity(DelegateManager.getInstance().getIntentGenerator().createLogcatIntent(this, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check to see if we have a pending activity result listener to inform
        WeakReference<OnActivityResultListener> listener = this.pendingResultListeners.remove(requestCode);

        // When the referent was collected, the result is only logged with its code, data and
        // extras and is never delivered; otherwise the one listener registered for this code
        // receives it.
        if(null != listener)
        {
            OnActivityResultListener real = listener.get();

            Bundle bundle = null;

            if(null != data)
            {
                bundle = data.getExtras();
            }

            if(null == real)
            {
                Logger.warn(this.logTag,
                            "Got activity result that a previously registered OnActivityResultListener wanted but it was cleaned up: " +
                            "\ncode: " + requestCode +
                            "\nresult: " + resultCode +
                            "\ndata:\n" + data +
                            (null != bundle ? "\n" + Utils.bundleToString(bundle) : "")
                );
            }
            else
            {
                Logger.debug(this.logTag, "Forwarding activity result data to registered listener for request code " + requestCode);
                real.onResultReceived(requestCode, resultCode, data);
            }
        }

        // Persistent listeners run after super and after any pending listener, and each of them
        // receives every result regardless of request code.
        super.onActivityResult(requestCode, resultCode, data);

        for(OnActivityResultListener l : this.resultListeners)
        {
            l.onResultReceived(requestCode, resultCode, data);
        }
    }
}
