/*
 * Shows a loader, resolves an asset's playback info, then tries to load it onto the already
 * connected cast receiver and reports true or false to the callback. onPreExecute shows the dialog
 * and registers CastConsumer. doInBackground blocks on latches, first for the fetch and then for
 * each of up to five load requests, and CastConsumer's load result decides success. Both endings,
 * result or cancellation, go through cleanUp, which unregisters the consumer, dismisses the
 * dialog, cancels the fetch and calls the callback.
 */
package com.evrinor.videa.module.core.chromecast;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.evrinor.akamai.dialog.SimpleLoadingDialog;
import com.evrinor.support.Logger;
import com.evrinor.holder.ValueHolder;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.util.concurrent.CountDownLatch;

public final class CastLoadTask extends AsyncTask<Void, Void, Boolean> {

    private final String logTag = Logger.getTag(this);
    private final Context context;
    private final PlayableAssetInfo assetInfo;
    private final ValueCallback<Boolean> callback;
    private final CastConsumer castConsumer;

    private SimpleLoadingDialog loaderDialog = null;
    private VideoDataFetchFactory.PlaybackInfoTask assetFetchTask = null;
    /**
     * Set only by the loader's dismiss listener; it stops cleanUp from showing the error toast.
     */
    private boolean cancelledByUser = false;

    public CastLoadTask(Context context, PlayableAssetInfo assetInfo, ValueCallback<Boolean> callback) {
        this.context = context;
        this.assetInfo = assetInfo;
        this.callback = callback;
        this.castConsumer = new CastConsumer();
    }

    @Override
    protected void onPreExecute() {
        if (this.context instanceof FragmentActivity) {
            this.loaderDialog = SimpleLoadingDialog.newInstance(ConfigManager.getInstance().getCurrentConfig().getLoaderStyle(context)).setDismissListener(() -> {
                cancelledByUser = true;
                cancel(true);
            });
            UiUtils.showFragment(((FragmentActivity) this.context).getFragmentManager(), this.logTag, this.loaderDialog);
        } else {
            Logger.warn(this.logTag, "Cannot show loader dialog; provided context cannot provide a fragment manager");
        }

        // Without a connection nothing is registered and the task is cancelled, so it ends through
        // onCancelled and cleanUp.
        if (CastManagerHelper.isConnected()) {
            CastManagerHelper.getCastManager().addVideoCastConsumer(this.castConsumer);
        } else {
            Logger.error(this.logTag, "We are not connected to a chromecast; we cannot load any media. You must be connected to the receiver before creating this task!");
            cancel(true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // onReady, onUnauthorized and onError all release the latch, but only onReady fills the
        // holder, so a null value afterwards means the fetch failed or was refused.
        final ValueHolder<PlayableAssetInfo> infoHolder = new ValueHolder<>(null);
        final CountDownLatch playbackInfoLatch = new CountDownLatch(1);

        Logger.debug(this.logTag, "Resolving asset information for cast playback...");
        assetFetchTask = VideoDataFetchFactory.launch(assetInfo, new VideoDataFetchFactory.Callback() {

            @Override
            public boolean allowsOfflinePlayback() {
                return false;
            }

            @Override
            public void onReady(PlayableAssetInfo playableAssetInfo) {
                Logger.debug(CastLoadTask.this.logTag, "Successfully resolved asset information for cast playback.");
                infoHolder.set(playableAssetInfo);
                playbackInfoLatch.countDown();
            }

            @Override
            public void onUnauthorized() {
                Logger.error(CastLoadTask.this.logTag, "User does not appear to be authorized to watch this asset!");
                playbackInfoLatch.countDown();
            }

            @Override
            public void onError(Throwable error) {
                Logger.warn(CastLoadTask.this.logTag, "As error occurred while attempting to fetch required video data", error);
                playbackInfoLatch.countDown();
            }
        });
        try {
            playbackInfoLatch.await();
        } catch (InterruptedException e) {
            Logger.warn(this.logTag, "Interrupted while waiting for playable asset information to be resolved", e);
            cancel(true);
        }

        final PlayableAssetInfo playableAssetInfo = infoHolder.get();
        // Interruption, disconnection or the user's dismissal all cancel the task, which stops it
        // here before any load attempt.
        if (isCancelled() || playableAssetInfo == null) {
            Logger.error(this.logTag, "Task reports a failed or timed-out load!");
            return false;
        }  else {
            // Each attempt waits for loadMedia's callback, sleeps five seconds, then reads the
            // consumer's flag; the callback's own Boolean is ignored. Five failed attempts return
            // false after at least 25 seconds of sleep.
            final int maxRetries = 5;
            int retryCount = 0;
            while (retryCount < maxRetries) {
                retryCount++;
                if (isCancelled()) {
                    return false;
                }
                Logger.debug(this.logTag, "Load attempt " + retryCount + "...");
                CountDownLatch latch = new CountDownLatch(1);
                CastManagerHelper.loadMedia(context, playableAssetInfo, true, new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean success) {
                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                    // Give the receiver time to report the load result
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // A successful load calls cancel(true), which interrupts this sleep; the flag
                    // is still read below, so the task returns true although it is now cancelled.
                    Logger.warn(this.logTag, "Task was interrupted");
                }

                final Boolean loadResult = castConsumer.loadedResult.get();
                if (loadResult != null && loadResult) {
                    Logger.debug(this.logTag, "Task reports a successful load!");
                    return true;
                }
            }
            Logger.error(this.logTag, "Task reports a failed or timed-out load!");
            return false;
        }
    }

    /**
     * Because a successful load also cancels the task, a true result normally arrives here rather
     * than in onPostExecute.
     */
    @Override
    protected void onCancelled(Boolean result) {
        finishCancelled(result);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishLoad(result);
    }

    protected void finishLoad(Boolean success) {
        cleanUp(success);
    }

    protected void finishCancelled(Boolean success) {
        cleanUp(success);
    }

    private void cleanUp(Boolean success) {
        // A null or false result shows the error toast unless the user dismissed the loader.
        if (!this.cancelledByUser && (success == null || !success)) {
            Toast.makeText(this.context, AppResources.Strings.connection_error_message, Toast.LENGTH_LONG).show();
        }

        // If the helper was never initialized, onPreExecute found no connection and added nothing,
        // so there is nothing to remove.
        if (CastManagerHelper.isInitialized()) {
            CastManagerHelper.getCastManager().removeVideoCastConsumer(this.castConsumer);
        }

        if (this.loaderDialog != null) {
            try {
                // Allows dismissal after the activity has saved its state; other failures are only
                // logged so the callback below still runs.
                this.loaderDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                Logger.warn(this.logTag, "Failed to dismiss loading dialog", e);
            }
        }

        // Stops the playback-info fetch if the task ends while it is still running.
        if (this.assetFetchTask != null) {
            this.assetFetchTask.cancel(true);
        }

        if (this.callback != null) {
            this.callback.onReceiveValue(success);
        }
    }

    /**
     * Tracks cast events for this task: a successful load sets loadedResult and cancels the task,
     * and either kind of disconnection cancels it so the retry loop stops at its next check.
     */
    private final class CastConsumer extends VideoCastConsumerImpl {

        /**
         * Starts false and only a SUCCESS status changes it, so an error status just lets the next
         * attempt run.
         */
        private final ValueHolder<Boolean> loadedResult = new ValueHolder<>(false);

        @Override
        public void onMediaLoadResult(int statusCode) {
            super.onMediaLoadResult(statusCode);

            if (statusCode == CastStatusCodes.SUCCESS) {
                Logger.debug(CastLoadTask.this.logTag, "Asset loaded successfully!");
                loadedResult.set(true);
                cancel(true);
            }
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            super.onApplicationDisconnected(errorCode);
            cancel(true);
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            cancel(true);
        }
    }
}
