/*
 * Runs the app's start-up sequence off the main thread as an AsyncTask, reporting progress,
 * timeout and failure to an InitListener. doInBackground goes through fixed stages: the listener's
 * pre-check, an online or offline decision, a static one-permit semaphore, delegate start-up
 * tasks, a network time sync, a parallel license and config fetch joined by a latch, applying the
 * config, delegate teardown tasks and a minimum run time. Errors are collected in one shared
 * LoadResult, and most failing stages cancel the task so later stages are skipped. The finishing
 * callbacks stop the timeout timer, release the permit if taken and report the outcome.
 */
package com.evrinor.videa.module.core.initialization2;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrinor.support.AndroidUtils;
import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.Logger;
import com.evrinor.holder.ValueHolder;
import com.evrinor.async.AsyncTasks;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.AppResources.Strings;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.exceptions.MessageProvider;
import com.evrinor.videa.module.core.helpers.LocalConfigStore;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;
import com.evrinor.videa.module.core.network.LicenseRequest;
import com.evrinor.videa.module.core.network.LicenseRequest.VideaLicense;
import com.evrinor.videa.module.core.network.RequestFactory;
import com.evrinor.videa.module.core.network.RequestQueueHolder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * doInBackground runs on a worker thread, while onProgressUpdate, onPostExecute and onCancelled
 * run on the main thread as AsyncTask defines, so the listener calls made from them need no extra
 * posting.
 */
public final class InitializationTask
    extends AsyncTask<Void,Void,InitializationTask.LoadResult> {
    //=========================================================================
    // VARIABLES
    //=========================================================================

    private static final Semaphore initSemaphore = new Semaphore(1);
    private static final String tag = Logger.getTag(InitializationTask.class);
    private final InitListener callback;
    private final Application application;
    private final String configLocation;
    /**
     * Overall budget counted from scheduleTimeouts: 60 000 ms when analytics is enabled, otherwise
     * 20 000 ms; when it runs out the listener gets onTimeout and the task is cancelled with
     * interrupt.
     */
    private final long timeoutMillis =
        (CoreConfig.analyticsEnabled ? 60 : 20) * 1000;
    /**
     * Minimum span in ms, counted from scheduleTimeouts, that doInBackground waits out before its
     * last progress step even when every stage finishes sooner.
     */
    private final long minExecutionTime;
    private Timer timeoutTimer;
    /**
     * Opened by the timer once minExecutionTime has passed; it stays null until scheduleTimeouts
     * runs, so paths that never get that far skip the wait.
     */
    private CountDownLatch minTimeLatch;
    /**
     * Set in scheduleTimeouts and read only to log the remaining wait.
     */
    private long startTime;
    /**
     * True only once this task holds the permit of the static initSemaphore, which lets at most
     * one task load at a time; the finishing callbacks release the permit only when this is set,
     * so a task that stopped before acquiring does not add a spare permit.
     */
    private final AtomicBoolean semaphoreAcquired;
    /**
     * Denominator for progress; the success path publishes seven times, so the last step gives
     * 7/6, which onProgressUpdate clamps to 1.
     */
    private final int maxProgress = 6;
    /**
     * Counts published steps; it is incremented only in onProgressUpdate.
     */
    private final AtomicInteger progressCount = new AtomicInteger(0);

    /**
     * Callbacks for the caller: awaitPreCheck blocks the worker before any stage runs, isOffline
     * is asked only when offline mode is enabled, the device is not connected and a local config
     * exists, and onTimeout runs on the Timer's own thread.
     */
    public interface InitListener
    {
        public void awaitPreCheck()
            throws InterruptedException;

        public void onProgress(final float progress);
        public void onFailure(final LoadResult result);
        public void setupActionBarTitleClick();
        public void onTimeout();
        public boolean isOffline();
    }

    /**
     * Collects errors from the worker, the network callbacks and the delegate tasks; add and
     * getError are synchronized, and toString takes the same lock only to copy the list.
     */
    public static final class LoadResult
    {
        /**
         * Guards against adding the same Throwable twice; for types that keep Object's identity
         * equals, two distinct exceptions with the same message are both kept.
         */
        private final Set<Throwable> errorSet =
            new HashSet<Throwable>();
        /**
         * Distinct errors in the order they were added; getError falls back to the first one.
         */
        private final List<Throwable> errors =
            new LinkedList<Throwable>();
        /**
         * For each added error, the first MessageProvider found along its cause chain, in add
         * order; these feed the user-facing message.
         */
        private final List<MessageProvider> configErrors =
            new LinkedList<MessageProvider>();

        public LoadResult()
        {
        }

        /**
         * Null and already-seen errors are ignored. Otherwise the error is recorded and its cause
         * chain is walked until a MessageProvider turns up, which is also kept as a displayable
         * error. Example: an exception wrapping a MessageException puts the wrapper in errors and
         * the MessageException in configErrors. Returns this so calls can be chained.
         */
        public final synchronized LoadResult add(final Throwable e)
        {
            if(e != null && !this.errorSet.contains(e))
            {
                this.errorSet.add(e);
                this.errors.add(e);

                Throwable errToUse = e;

                do
                {
                    if(errToUse instanceof MessageProvider)
                    {
                        this.configErrors.add((MessageProvider) errToUse);
                        break;
                    }
                    else
                    {
                        final Throwable nextErr = errToUse.getCause();

                        if(errToUse == nextErr)
                        {
                            // stop here; we have a cyclic reference
                            break;
                        }

                        errToUse = nextErr;
                    }
                }
                while(errToUse != null);
            }

            return(this);
        }

        /**
         * True once any error was added; onPostExecute treats this as failure, so even an error
         * from a stage that fell back to another source makes the run fail.
         */
        public final boolean hasErrors()
        {
            return(this.errorSet.size() > 0);
        }

        /**
         * With provideUserDisplayableErrors set, prefers the first MessageProvider so a readable
         * message can be shown; otherwise, or when there is none, returns the first recorded
         * error, or null when nothing was added.
         */
        public final synchronized Throwable getError(final boolean provideUserDisplayableErrors)
        {
            final Throwable result;

            if(provideUserDisplayableErrors && this.configErrors.size() > 0)
            {
                result = (Throwable) this.configErrors.get(0);
            }
            else if(this.errors.size() > 0)
            {
                result = this.errors.get(0);
            }
            else
            {
                result = null;
            }

            return(result);
        }

        @Override
        public final String toString()
        {
            final StringBuilder builder =
                new StringBuilder();
            final List<Throwable> errorsCopy;

            // Copies under the lock so the formatting loop does not hold it while callbacks may
            // still be adding errors.
            synchronized(this)
            {
                errorsCopy = new LinkedList<Throwable>(this.errors);
            }

            // Each error becomes one line of the form SimpleName :: message, e.g. "IOException ::
            // timeout".
            for(final Throwable e : errorsCopy)
            {
                builder.append(e.getClass().getSimpleName()).append(" :: ").append(e.getMessage())
                    .append("\n");
            }

            return(builder.toString());
        }
    }

    //=========================================================================
    // CONSTRUCTOR
    //=========================================================================

    private InitializationTask(final Application application, final InitListener callback,
        final String configLocation, final long minExecutionTime)
    {
        super();

        this.callback = callback;

        // determine which config location to use
        if(TextUtils.isEmpty(configLocation))
        {
            // Device form 1 picks the medium URL, 2 the TV URL and any other value the tablet URL;
            // within each, analyticsEnabled selects the non-production URL over the production
            // one.
            switch(DeviceFormHelper.getDeviceForm())
            {
                case 1:
                    this.configLocation = CoreConfig.analyticsEnabled ? CoreConfig.mediumConfigUrl :
                        CoreConfig.mediumProductionConfigUrl;
                    break;
                case 2:
                    this.configLocation = CoreConfig.analyticsEnabled ? CoreConfig.tvConfigUrl :
                        CoreConfig.tvProductionConfigUrl;
                    break;
                default:
                    this.configLocation = CoreConfig.analyticsEnabled ? CoreConfig.tabletConfigUrl :
                        CoreConfig.tabletProductionConfigUrl;
                    break;
            }
        }
        else
        {
            this.configLocation = configLocation;
        }

        this.application = application;
        this.minExecutionTime = minExecutionTime;

        this.semaphoreAcquired = new AtomicBoolean(false);

        // The task is handed to the pool here, so every field above must be assigned before this
        // call.
        AsyncTasks.executeOnPool(this, new Void[0]);
    }

    // creating the task also starts it
    public static InitializationTask start(final Application application, final InitListener callback,
        final String configLocation, final long minExecutionTime)
    {
        return(new InitializationTask(application, callback, configLocation, minExecutionTime));
    }

    //=========================================================================
    // OVERRIDDEN METHODS
    //=========================================================================

    @Override
    protected final void onPreExecute()
    {
        // Tears down any current config before loading so ConfigManager.initialize later starts
        // from an empty state; failure paths call shutdown again to discard partial state.
        ConfigManager.getInstance().shutdown(this.application);
    }

    @Override
    protected final LoadResult doInBackground(final Void... params)
    {
        final LoadResult result =
            new LoadResult();

        try
        {
            // Blocks the worker until the listener's pre-check finishes; an interrupt ends the run
            // at once, before the semaphore is taken.
            this.callback.awaitPreCheck();
        }
        catch(final InterruptedException e)
        {
            Logger.warn(tag, "Failed while waiting for pre check to be done!", e);
            result.add(e);

            return(result);
        }

        if(!this.isCancelled())
        {
            // First progress step, 1 of 6.
            this.publishProgress();

            // Offline handling applies only when the feature is enabled and there is no
            // connection; otherwise loading goes straight to the online path.
            if(CoreConfig.offlineModeEnabled && !AndroidUtils.isConnected(this.application))
            {
                if(LocalConfigStore.hasLocalConfig(this.application))
                {
                    // we have a local config; ask if we should load offline
                    final ValueHolder<Boolean> offlineHolder =
                        new ValueHolder<Boolean>(false);

                    try
                    {
                        // The holder starts at false, so if the callback never sets it, offline
                        // mode counts as declined and the run is cancelled below.
                        UiThread.runOnMainAndWait(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    offlineHolder.set(InitializationTask.this.callback.isOffline());
                                }
                            }
                        );
                    }
                    catch(final InterruptedException e)
                    {
                        Logger.warn(tag, "Interrupted while posting offline config request to " +
                            "UIThread", e);
                        result.add(e);
                        this.cancel(true);
                    }

                    if(this.isCancelled())
                    {
                        return(result);
                    }

                    final Boolean offlineAnswer =
                        offlineHolder.get();

                    // Only an explicit true switches ConfigManager to offline mode, which later
                    // makes the config come from LocalConfigStore instead of the network.
                    if(offlineAnswer != null && offlineAnswer)
                    {
                        Logger.warn(tag, "No internet connection detected! " +
                            "We are in offline mode!");
                        ConfigManager.getInstance().setOfflineMode(true);
                    }
                    else
                    {
                        Logger.error(tag,
                            "Initialization method does not allow for an offline mode; canceling " +
                                "initialization!");
                        result.add(new MessageException(this.application.getResources().getString(
                            Strings.connection_error_message_no_internet)));
                        this.cancel(true);
                    }
                }
                else
                {
                    // No connection and no stored config leave nothing to load, so the run is
                    // cancelled with a displayable no-internet message.
                    Logger.error(tag,
                        "No network connection available and no cached config exists; cannot " +
                            "initialize!");
                    result.add(new MessageException(this.application.getResources().getString(
                        Strings.connection_error_message_no_internet)));
                    this.cancel(true);
                }
            }

            if(!this.isCancelled())
            {
                Logger.debug(tag, "Begin loading all data.");
                // Timers start here, before the semaphore wait, so time spent blocked behind
                // another task counts toward both the timeout and the minimum run time.
                this.scheduleTimeouts();

                try
                {
                    // Blocks while another task holds the single permit; a timeout's cancel(true)
                    // interrupts this wait and ends the run without the permit.
                    initSemaphore.acquire();
                    this.semaphoreAcquired.set(true);
                }
                catch(final InterruptedException e)
                {
                    Logger.warn(tag, "Failed to acquire initialization semaphore: another task " +
                        "is hogging it!", e);
                    result.add(e);

                    return(result);
                }

                // Second step, 2 of 6; the step after the delegate work is 3 of 6.
                this.publishProgress();

                if(!this.isCancelled())
                {
                    // run any necessary delegate tasks that occur BEFORE config
                    Logger.debug(tag, "Doing delegate pre-config work");

                    try
                    {
                        // Errors reported by delegate tasks are recorded and cancel the run with
                        // interrupt, so the isCancelled check below skips the rest.
                        DelegateManager.getInstance().runStartupTasks(this.application,
                            new ErrorListener()
                            {
                                @Override
                                public final void onError(final Throwable error)
                                {
                                    Logger.warn(tag, "An error occurred while processing " +
                                        "pre-config tasks", error);
                                    result.add(error);
                                    InitializationTask.this.cancel(true);
                                }
                            }
                        );
                    }
                    catch(final InterruptedException e)
                    {
                        Logger.warn(tag, "Failed to wait for pre-config load listeners to " +
                            "complete", e);
                        result.add(e);
                        this.cancel(true);
                    }

                    // done with delegate work
                    this.publishProgress();

                    if(!this.isCancelled())
                    {
                        // wait for the network time to be loaded
                        final CountDownLatch timeLatch =
                            new CountDownLatch(1);

                        // The callback ignores the time value and only opens the latch; the await
                        // below has no limit of its own, so only the timeout's interrupt ends a
                        // sync that never answers.
                        NetworkTimeHelper.getInstance().requestSync(
                            new ValueCallback()
                            {
                                @Override
                                public void onReceiveValue(final Object object)
                                {
                                    this.onNetworkTime((Long) object);
                                }

                                public void onNetworkTime(final Long time)
                                {
                                    timeLatch.countDown();
                                }
                            }
                        );

                        try
                        {
                            timeLatch.await();
                        }
                        catch(final InterruptedException e)
                        {
                            Logger.warn(tag, "Interrupted while waiting for network time", e);
                            result.add(e);
                            // cancel(false) marks the task cancelled without another interrupt,
                            // since the thread is already past its wait.
                            this.cancel(false);
                        }

                        if(!this.isCancelled())
                        {
                            // kick off the license and config loaders

                            final CountDownLatch loadLatch =
                                new CountDownLatch(2);
                            final ValueHolder<VideaLicense> licenseHolder =
                                new ValueHolder<VideaLicense>(null);

                            // Started first so the license request runs while the config is read
                            // or fetched.
                            this.fetchLicense(licenseHolder, loadLatch, result);

                            final ValueHolder<JsonObject> configHolder =
                                new ValueHolder<JsonObject>(null);

                            if(CoreConfig.useLocalDeveloperConfig)
                            {
                                // developer build; read in local config
                                final String localConfigName;

                                // Asset name by device form: 1 reads config-tablet.json, 2
                                // config-tv.json, anything else config.json.
                                switch(DeviceFormHelper.getDeviceForm())
                                {
                                    case 1:
                                        localConfigName = "config-tablet.json";
                                        break;
                                    case 2:
                                        localConfigName = "config-tv.json";
                                        break;
                                    default:
                                        localConfigName = "config.json";
                                        break;
                                }

                                try
                                {
                                    Logger.warn(tag, "Using local developer config \"" +
                                        localConfigName + "\"! Are you sure this is what you want?");

                                    final Scanner scanner =
                                        new Scanner(
                                            this.application.getResources().getAssets().open(localConfigName), "UTF-8");
                                    final String rawContents;

                                    try
                                    {
                                        // The \A delimiter matches only the start of input, so
                                        // next() returns the whole file as one token.
                                        rawContents = scanner.useDelimiter("\\A").next();
                                    }
                                    finally
                                    {
                                        scanner.close();
                                    }
                                    // getAsJsonObject throws IllegalStateException when the root
                                    // is not an object, which the catch below covers.
                                    final JsonObject rootNode =
                                        new JsonParser().parse(rawContents).getAsJsonObject();

                                    configHolder.set(rootNode);
                                }
                                catch(final JsonParseException |
                                    IllegalStateException |
                                    UnsupportedOperationException |
                                    NullPointerException |
                                    IOException e)
                                {
                                    Logger.warn(tag, "Failed to parse local developer " +
                                        "config \"" + localConfigName + "\"", e);
                                    // A parse failure leaves configHolder empty, so the code below
                                    // falls back to the remote or stored config, while the
                                    // recorded error still makes onPostExecute report failure.
                                    result.add(e);
                                }
                            }

                            if(!configHolder.hasValue())
                            {
                                // we did not load the local developer config
                                // load remote if we are not offline
                                if(!ConfigManager.getInstance().isOfflineMode())
                                {
                                    this.fetchRemoteConfig(configHolder, loadLatch, result);
                                }
                                else
                                {
                                    this.loadLocalConfig(configHolder, loadLatch, result);
                                }
                            }
                            else
                            {
                                // local developer config already loaded
                                loadLatch.countDown();
                            }

                            try
                            {
                                // Waits for both the license and the config; an interrupt here is
                                // only recorded, but when it comes from the timeout the task is
                                // already cancelled, so the check below stops the run.
                                loadLatch.await();
                            }
                            catch(final InterruptedException e)
                            {
                                Logger.warn(tag, "Interrupted while waiting for license and " +
                                    "config", e);
                                result.add(e);
                            }

                            if(!this.isCancelled())
                            {
                                // done with config
                                this.publishProgress();

                                Logger.debug(tag, "Finished fetching license and config");

                                // ensure that the license is valid
                                final VideaLicense license =
                                    licenseHolder.get();

                                // A missing license maps to code 0 and takes the default case.
                                // Code 1 is accepted, 2 is accepted with a warning, and any other
                                // code cancels without interrupt; e.g. a result code of 3 ends the
                                // run here.
                                switch(license != null ?
                                    license.getResultCode() :
                                    0)
                                {
                                    case 1:
                                        Logger.debug(tag, "Valid license found: " + license);
                                        break;
                                    case 2:
                                        Logger.warn(tag, "Expired license found; allowing to " +
                                            "continue: " + license);
                                        break;
                                    default:
                                        Logger.error(tag, "Invalid license found: " + license);
                                        this.cancel(false);
                                        break;
                                }

                                if(!this.isCancelled() && license != null)
                                {
                                    // license is valid -- put it to use
                                    license.store(this.application);

                                    final JsonObject rootNode =
                                        configHolder.get();

                                    if(rootNode == null)
                                    {
                                        // we have nothing; cancel without message
                                        this.cancel(true);
                                    }
                                    else
                                    {
                                        // Saves the config about to be applied, remote or
                                        // developer, so a later start without a connection can
                                        // load it through loadLocalConfig.
                                        if(CoreConfig.offlineModeEnabled)
                                        {
                                            LocalConfigStore.writeLocalConfig(this.application, rootNode);
                                        }

                                        // A failure inside applyConfig shuts ConfigManager down
                                        // and cancels, which the next check catches.
                                        this.applyConfig(rootNode, result);
                                    }

                                    if(!this.isCancelled())
                                    {
                                        this.publishProgress();

                                        Logger.debug(tag, "Finished reading config");

                                        // now, we are ready to do any additional tasks
                                        Logger.debug(tag, "Doing delegate post-config work");

                                        try
                                        {
                                            // Runs after the config is applied; as with the
                                            // start-up tasks, any reported error is recorded and
                                            // cancels with interrupt.
                                            DelegateManager.getInstance().runTeardownTasks(
                                                this.application,
                                                new ErrorListener()
                                                {
                                                    @Override
                                                    public final void onError(final Throwable error)
                                                    {
                                                        Logger.warn(tag, "An error occurred while " +
                                                            "processing post-config tasks", error);
                                                        result.add(error);
                                                        InitializationTask.this.cancel(true);
                                                    }
                                                }
                                            );
                                        }
                                        catch(final InterruptedException e)
                                        {
                                            Logger.warn(tag, "Failed to wait for post-config " +
                                                "load listeners to complete", e);
                                            result.add(e);
                                            this.cancel(true);
                                        }

                                        if(!this.isCancelled())
                                        {
                                            this.publishProgress();

                                            Logger.debug(tag, "Finished All Tasks");

                                            // minTimeLatch opens once minExecutionTime has passed,
                                            // so only a faster run waits here. Example:
                                            // minExecutionTime 3000 ms with 1200 ms elapsed logs
                                            // about 1800 ms of waiting.
                                            if(this.minTimeLatch != null && this.minTimeLatch.getCount() > 0)
                                            {
                                                long executionTime = System.currentTimeMillis() - this.startTime;
                                                long approximateExecutionTime = this.minExecutionTime - executionTime;

                                                Logger.warn(tag, "Waiting for minimum execution " +
                                                    "time to be reached before proceeding. " +
                                                    "Approximate wait time: " +
                                                    approximateExecutionTime + "ms");

                                                try
                                                {
                                                    this.minTimeLatch.await();
                                                }
                                                catch(final InterruptedException e)
                                                {
                                                    Logger.warn(tag, "Interrupted while waiting " +
                                                        "for minimum execution time to be " +
                                                        "reached.", e);
                                                    result.add(e);
                                                }
                                            }

                                            // Seventh publish; 7/6 is clamped, so the bar reads
                                            // 100%.
                                            this.publishProgress();
                                        }
                                        else
                                        {
                                            // Each failure branch shuts ConfigManager down so a
                                            // partly applied config does not stay active.
                                            ConfigManager.getInstance().shutdown(this.application);
                                        }
                                    }
                                    else
                                    {
                                        ConfigManager.getInstance().shutdown(this.application);
                                    }
                                }
                                else
                                {
                                    ConfigManager.getInstance().shutdown(this.application);
                                }
                            }
                            else
                            {
                                ConfigManager.getInstance().shutdown(this.application);
                            }
                        }
                    }
                }
            }
        }

        return(result);
    }

    @Override
    protected final void onProgressUpdate(final Void... values)
    {
        // Counts this step and divides by maxProgress, capped at 1; e.g. the first step gives 1/6,
        // logged as 16.67%.
        final float progress = Math.min(((float) this.progressCount.addAndGet(1)) /
            ((float) this.maxProgress), 1f);

        Logger.debug(tag, "Progress updated: " + MessageFormat.format("{0,number,#.##%}",
            progress));
        this.callback.onProgress(progress);
    }

    @Override
    protected final void onPostExecute(final LoadResult result)
    {
        // Stops both timer tasks so onTimeout cannot fire after the run has ended.
        if(this.timeoutTimer != null)
        {
            this.timeoutTimer.cancel();
        }

        // Any recorded error counts as failure, even when every stage ran to the end.
        if(this.isCancelled() || result.hasErrors())
        {
            this.reportFailure(result);
        }
        else
        {
            Logger.debug(tag, "Done loading all data.");
            // Success sets the bar to 1 no matter how many steps were published.
            this.callback.onProgress(1f);
            this.callback.setupActionBarTitleClick();
        }

        // The early returns of doInBackground never took the permit.
        if(this.semaphoreAcquired.get())
        {
            initSemaphore.release();
        }
    }

    @Override
    protected final void onCancelled(final LoadResult result)
    {
        if(this.timeoutTimer != null)
        {
            this.timeoutTimer.cancel();
        }

        // AsyncTask calls this instead of onPostExecute once the task was cancelled, whether by
        // timeout, a failing stage or an invalid license; it receives doInBackground's result, so
        // the listener still sees each recorded error.
        if(this.semaphoreAcquired.get())
        {
            initSemaphore.release();
        }

        this.reportFailure(result);
    }

    /**
     * Replaces any earlier timer and releases anyone waiting on an earlier minTimeLatch before
     * creating a fresh one, then schedules two tasks on one Timer thread: the timeout after
     * timeoutMillis and the latch release after minExecutionTime.
     */
    private void scheduleTimeouts()
    {
        if(this.timeoutTimer != null)
        {
            this.timeoutTimer.cancel();
        }

        if(this.minTimeLatch != null)
        {
            this.minTimeLatch.countDown();
        }

        this.minTimeLatch = new CountDownLatch(1);
        this.startTime = System.currentTimeMillis();

        this.timeoutTimer = new Timer();
        this.timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; cancel(true) interrupts whatever blocking wait the
                // worker is in.
                InitializationTask.this.callback.onTimeout();
                InitializationTask.this.cancel(true);
            }
        }, this.timeoutMillis);

        this.timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                InitializationTask.this.minTimeLatch.countDown();
            }
        }, this.minExecutionTime);
    }

    /**
     * Shared by both finishing callbacks so failure and cancellation reach the listener the same
     * way.
     */
    private void reportFailure(final LoadResult result)
    {
        Logger.warn(tag, "Initialization task failed or was cancelled!");

        this.callback.onFailure(result);
    }

    @SuppressLint("SwitchIntDef")
    private void fetchLicense(final ValueHolder<VideaLicense> licenseHolder, final CountDownLatch latch, final LoadResult result)
    {
        // Developer builds and flavors without license requests get VideaLicense.VALID at once and
        // count the latch down without any network call.
        if(CoreConfig.developerBuild)
        {
            Logger.debug(tag,
                "Developer build; ignoring license request");
            licenseHolder.set(VideaLicense.VALID);
            latch.countDown();
        }
        else if(!CoreConfig.licenseRequestEnabled)
        {
            // license requests not enabled for this flavor
            Logger.warn(tag,
                "License request is not enabled for this flavor");
            licenseHolder.set(VideaLicense.VALID);
            latch.countDown();
        }
        else
        {
            // normal license request
            final Request<?> request = LicenseRequest.newInstance(this.application,
                new Response.Listener<VideaLicense>() {
                    @Override
                    public final void onResponse(final VideaLicense license) {
                        // A null response falls back to the stored license; with none stored, a
                        // displayable invalid-license message is recorded and the holder stays
                        // empty, which the license switch in doInBackground then treats as invalid
                        // and cancels.
                        if (license == null) {
                            final VideaLicense storedLicense = VideaLicense.loadStored(
                                InitializationTask.this.application);

                            if (storedLicense != null) {
                                // we have a stored license; use it
                                Logger.warn(tag, "Encountered error while fetching license; using stored " +
                                    "license: " + storedLicense);
                                licenseHolder.set(VideaLicense.loadStored(InitializationTask.this.application));
                            }
                            else {
                                Logger.error(tag, "No valid license returned from server and we could not " +
                                    "restore one");
                                result.add(new MessageException(InitializationTask.this.application
                                    .getString(
                                        Strings.invalid_license_message)));
                            }
                        } else {
                            licenseHolder.set(license);
                        }

                        latch.countDown();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public final void onErrorResponse(final VolleyError error) {
                        // A request error also falls back to the stored license; only when none
                        // exists is the run cancelled, with the network error and a displayable
                        // message recorded.
                        final VideaLicense storedLicense = VideaLicense.loadStored(
                            InitializationTask.this.application);

                        if (storedLicense != null) {
                            // we have a stored license; use it
                            Logger.warn(tag, "Encountered error while fetching license; using stored " +
                                "license: " + storedLicense);
                            licenseHolder.set(storedLicense);
                        } else {
                            Logger.info(tag, "Encountered error while fetching license", error);
                            result.add(error);

                            result.add(new MessageException(InitializationTask.this.application
                                .getString(
                                    Strings.invalid_license_message)));
                            InitializationTask.this.cancel(true);
                        }

                        latch.countDown();
                    }
                }
            );

            RequestQueueHolder.enqueue(false, new Request[]{request});
        }
    }

    private void fetchRemoteConfig(final ValueHolder<JsonObject> configHolder, final CountDownLatch latch, final LoadResult result)
    {
        // A blank location records both a plain and a displayable error and still counts the latch
        // down so the worker does not wait forever; configHolder stays empty, so doInBackground
        // later cancels.
        if(TextUtils.isEmpty(this.configLocation))
        {
            Logger.error(tag, "Empty remote config location");
            result.add(new NullPointerException("Empty config location"));
            result.add(new MessageException(this.application.getResources().getString(
                Strings.missing_remote_config_location)));
            latch.countDown();
        }
        else
        {
            final Request<?> request = RequestFactory.createJsonRequest(
                this.configLocation,
                null,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(final JsonObject object) {
                        configHolder.set(object);
                        latch.countDown();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        Logger.warn(tag, "Error reading remote config", error);
                        result.add(error);

                        // The message depends on connectivity when the error arrives: a connected
                        // device gets the general connection message, otherwise the no-internet
                        // one.
                        result.add(new MessageException(InitializationTask.this.application.getResources()
                            .getString((AndroidUtils.isConnected(InitializationTask.this.application)) ?
                                Strings.connection_error_message :
                                Strings.connection_error_message_no_internet)));
                        latch.countDown();
                    }
                });

            RequestQueueHolder.enqueue(false, new Request[]{request});
        }
    }

    /**
     * Reads on the worker thread and counts the latch down before returning; a missing stored
     * config records a displayable message and leaves the holder empty.
     */
    private void loadLocalConfig(final ValueHolder<JsonObject> configHolder, final CountDownLatch latch, final LoadResult result)
    {
        final JsonObject rootNode =
            LocalConfigStore.readLocalConfig(this.application);

        if(rootNode != null)
        {
            configHolder.set(rootNode);
        }
        else
        {
            Logger.error(tag, "Error reading local config (local config is null)");
            result.add(new MessageException(this.application.getResources().getString(
                Strings.connection_error_message_no_local_config)));
        }

        latch.countDown();
    }

    /**
     * Passes result along to ConfigManager.initialize; a thrown configuration or interrupt error
     * is recorded, the partial config is shut down and the task is cancelled with interrupt.
     */
    private void applyConfig(final JsonObject rootNode, final LoadResult result)
    {
        try
        {
            // apply the config file
            ConfigManager.getInstance().initialize(this.application, rootNode, result);
        }
        catch(final InvalidConfigurationException | InterruptedException e)
        {
            Logger.warn(tag, "Error occurred while parsing config", e);
            result.add(e);
            ConfigManager.getInstance().shutdown(this.application);
            this.cancel(true);
        }
    }

    /**
     * Implemented inline by doInBackground for the delegate start-up and teardown tasks.
     */
    public interface ErrorListener
    {
        public void onError(final Throwable error);
    }

    /**
     * Being a MessageProvider, it lands in LoadResult's displayable list, and getDisplayMessage
     * returns the message given at construction, such as a localized connection error string.
     */
    private static final class MessageException
        extends Throwable
        implements MessageProvider
    {
        private MessageException()
        {
            super();
        }

        private MessageException(final String message)
        {
            super(message);
        }

        // START MessageProvider interface implementation
        @Override
        public final String getDisplayMessage()
        {
            return(this.getMessage());
        }

        // END MessageProvider interface implementation
    }
}
