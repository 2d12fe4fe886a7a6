/*
 * Resolves, off the main thread, the playback data a video needs before it launches, and reports
 * the outcome to a Callback. PlaybackInfoTask checks the stream format, then, when the callback
 * allows it, uses an active offline copy from the configured offline provider; otherwise it asks
 * the asset to authorize the user and builds remote playback info, with SMIL sources going through
 * SmilAssetResolver and the rest through AuthorizationProvider. Either result has its resume point
 * reset when watch history marks the asset as complete. PlayableAssetInfo carries all of this in a
 * Bundle that can be parcelled, built through a Builder that resolves string fields with a
 * DataBinder and checks for title, source and format. The failureReported flag is shared between
 * the background work and the main-thread delivery methods, so each task reports only one outcome;
 * an optional loading dialog is shown while the task runs, and dismissing it cancels the task.
 */
package com.evrinor.videa.module.core.videoplayers.data;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evrinor.akamai.dialog.SimpleLoadingDialog;
import com.evrinor.support.Logger;
import com.evrinor.async.AsyncTasks;
import com.evrinor.async.AuthorizationProvider;
import com.evrinor.async.UiThread;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.models.contents.SmilAssetResolver;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.sources.AuthSyncHandler;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.identity.watchhistory.WatchHistoryProvider;
import com.evrinor.videa.module.core.offlinedownloads.BaseOfflineProvider;
import com.evrinor.videa.module.core.offlinedownloads.OfflineItem;
import com.evrinor.videa.module.core.videoplayers.StreamingType;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Factory class responsible for launching a task that will fetch necessary data for a video
 * wishing to be launched.
 * <p/>
 * This will first look at locally downloaded videos, and then resolve remote playback
 * information for the requested video.
 * <p/>
 * To execute this task, use the {@link #launch(PlayableAssetInfo, Callback)} or {@link #launchFromActivity(Activity, PlayableAssetInfo, Callback)}
 * method.
 */
public final class VideoDataFetchFactory
{
    /**
     * Starts a fetch with no activity, so no loading dialog is created or shown. The task is
     * passed to AsyncTasks.executeOnPool with an empty parameter array. It is returned so the
     * caller can cancel it; doing so leads to onError through deliverCancellation unless a failure
     * was already reported.
     */
    public static PlaybackInfoTask launch(PlayableAssetInfo info, Callback callback)
    {
        PlaybackInfoTask task = new PlaybackInfoTask(null, callback, info);
        AsyncTasks.executeOnPool(task, new Void[0]);
        return task;
    }

    /**
     * Same as launch, but the activity is used to build a loading dialog from the current config
     * and to show it through the activity's fragment manager while the fetch runs.
     */
    public static PlaybackInfoTask launchFromActivity(Activity activity, PlayableAssetInfo info, Callback callback)
    {
        PlaybackInfoTask task = new PlaybackInfoTask(activity, callback, info);
        AsyncTasks.executeOnPool(task, new Void[0]);
        return task;
    }

    /**
     * Its result is the final PlayableAssetInfo, or null. AsyncTask routes a null result to
     * onPostExecute, or to onCancelled if cancel was called at any point, and both of these run on
     * the main thread.
     */
    public static class PlaybackInfoTask extends AsyncTask<Void, Void, PlayableAssetInfo>
    {
        /**
         * Used both as the log tag and as the fragment tag when the loading dialog is shown.
         */
        protected final String tag = Logger.getTag(this);

        /**
         * Set from the background thread once onError or onUnauthorized has been posted. It is
         * read on the main thread by deliverResult and deliverCancellation so they do not report a
         * second outcome for the same task.
         */
        private final AtomicBoolean failureReported = new AtomicBoolean(false);

        private final Activity activity;
        /**
         * Null exactly when activity is null. Dismissing it, whether by the user or by any other
         * route, calls cancel(true) through the dismiss listener.
         */
        private final SimpleLoadingDialog progressDialog;

        private final PlayableAssetInfo info;
        /**
         * Taken from info once, at construction time. It may be null, in which case the offline
         * lookup and the authorization check are both skipped.
         */
        private final CMSAsset asset;
        private final Callback callback;

        private PlaybackInfoTask(Activity activity, Callback callback, PlayableAssetInfo info)
        {
            this.activity = activity;
            this.asset = info.getAsset();
            this.callback = callback;
            this.info = info;

            if (this.activity != null)
            {
                // The dismiss listener is attached before the task runs, so closing the dialog
                // during the fetch interrupts the task. The task then finishes through
                // onCancelled, which reports a cancellation error.
                this.progressDialog = LoadingDialogFragment.create(this.activity)
                        .setDismissListener(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // if the dialog is dismissed, cancel the task to stop execution
                                cancel(true);
                            }
                        });
            }
            else
            {
                this.progressDialog = null;
            }
        }

        /**
         * Runs on the main thread before doInBackground. If the dialog cannot be shown, the task
         * is cancelled with interruption and reports through onCancelled.
         */
        @Override
        protected void onPreExecute()
        {
            // show the loading dialog fragment during the fetch
            if (this.progressDialog != null && this.activity != null)
            {
                if (!UiUtils.showFragment(this.activity.getFragmentManager(), this.tag, this.progressDialog))
                {
                    // if we fail to display our fragment, cancel this task
                    cancel(true);
                }
            }
        }

        /**
         * Kept final so subclasses change delivery through deliverResult and deliverCancellation,
         * not through the fetch logic itself.
         */
        @Override
        protected final PlayableAssetInfo doInBackground(Void... params)
        {
            return resolveInfo(params);
        }

        /**
         * The stages run in a fixed order: stream type, offline copy, authorization, remote info.
         * Each stage blocks on a Future and is skipped once isCancelled is true. Every failure
         * other than an unauthorized user is expressed as cancel(false), so AsyncTask delivers
         * onCancelled and the caller receives a generic cancellation error unless a specific error
         * was already posted.
         */
        protected final PlayableAssetInfo resolveInfo(Void... params)
        {
            // Stays null on every path that cancels. It is only assigned when remote info resolves
            // successfully.
            PlayableAssetInfo validatedInfo = null;

            if (!this.isCancelled())
            {
                // the video streaming type must be recognised before any playback data is resolved
                StreamingType streamType = StreamingType.parse(this.info.getStreamFormat());
                // An unknown format would also make fetchRemoteInfo throw, so it is rejected here,
                // before any other work is done.
                if (streamType == null)
                {
                    Logger.error(this.tag, "Could not determine video streaming type; propagating error.");

                    // Set before the error is posted so that the onCancelled triggered by the
                    // cancel below skips its generic error and only dismisses the dialog.
                    this.failureReported.set(true);
                    UiThread.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            PlaybackInfoTask.this.callback.onError(new NullPointerException("Could not determine video streaming type: " +
                                    PlaybackInfoTask.this.info.getStreamFormat()));
                        }
                    });

                    // Cancelling without interruption is enough here because the thread running
                    // this code is the one that checks isCancelled on the next line.
                    cancel(false);
                }

                if (!this.isCancelled())
                {
                    ////////////////////////////////////////////////////////////////////////////////////
                    // Determine Offline Playback Info
                    ////////////////////////////////////////////////////////////////////////////////////

                    PlayableAssetInfo offlineInfo = null;
                    // Without an asset there is no name to look up in the offline catalog, so the
                    // lookup is skipped.
                    if (this.asset != null)
                    {
                        // if we have a valid asset, potentially attempt to grab offline info
                        Future<PlayableAssetInfo> offlineInfoFuture = this.fetchOfflineInfo(this.asset, this.info);

                        try
                        {
                            // Blocks this background thread until the offline lookup task finishes
                            // on its own thread.
                            offlineInfo = offlineInfoFuture.get();
                        }
                        catch (Exception e)
                        {
                            Logger.warn(this.tag, "Encountered error while resolving local playback information", e);
                            offlineInfoFuture.cancel(true);
                            // An exception while looking for a local copy ends the whole task
                            // rather than falling back to remote playback.
                            cancel(false);
                        }

                        if (!this.isCancelled() && offlineInfo != null)
                        {
                            Logger.debug(this.tag, "Found a valid offline version of this asset");
                            // allowsOfflinePlayback is called here, on the background thread,
                            // unlike the other Callback methods, which run on the main thread.
                            if (this.callback.allowsOfflinePlayback())
                            {
                                // An active offline copy is returned here, before the
                                // authorization check. Offline playback is therefore never gated
                                // on authenticate.
                                return applyResumePoint(offlineInfo);
                            }
                            else
                            {
                                Logger.warn(this.tag, "A local version of the requested asset was available " +
                                        "but the requester does not want it; continuing with remote playback parsing.");
                            }
                        }
                    }

                    ////////////////////////////////////////////////////////////////////////////////////
                    // Ensure User Can Watch
                    ////////////////////////////////////////////////////////////////////////////////////

                    if (!this.isCancelled())
                    {
                        if (this.asset != null)
                        {
                            // The argument passed to authenticate is false. The returned Future is
                            // awaited below on this thread.
                            Future<Boolean> canWatchFuture = this.asset.authenticate(false);
                            Boolean canWatch = null;

                            try
                            {
                                canWatch = canWatchFuture.get();
                            }
                            catch (Exception e)
                            {
                                Logger.warn(this.tag, "Failed to determine authorization", e);
                                // A failure to obtain the answer ends in onCancelled, and so in
                                // onError, not in onUnauthorized; only an answer that is false or
                                // null reaches the unauthorized branch below.
                                cancel(false);
                            }

                            if (this.isCancelled())
                            {
                                return null;
                            }

                            // A null Boolean is treated the same as a denial.
                            if (canWatch == null || !canWatch)
                            {
                                Logger.error(this.tag, "User is not authorized to watch this asset (or we failed to determine authorization)!");

                                // getAndSet makes sure onUnauthorized is posted at most once.
                                // Returning null afterwards leads to onPostExecute, where the set
                                // flag stops deliverResult from also calling onError.
                                if (!this.failureReported.getAndSet(true))
                                {
                                    UiThread.postToMain(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            PlaybackInfoTask.this.callback.onUnauthorized();
                                        }
                                    });
                                }

                                return null;
                            }
                        }
                        else
                        {
                            // With no asset, the flow goes straight to remote resolution using
                            // only the fields already present in info.
                            Logger.warn(this.tag, "No asset is bound; cannot check authorization or local playback!");
                        }

                        ////////////////////////////////////////////////////////////////////////////////////
                        // Construct Remote Playback Info
                        ////////////////////////////////////////////////////////////////////////////////////

                        Future<PlayableAssetInfo> remoteInfoFuture = this.fetchRemoteInfo(this.asset, this.info);
                        PlayableAssetInfo remoteInfo = null;

                        try
                        {
                            remoteInfo = remoteInfoFuture.get();
                        }
                        catch (Exception e)
                        {
                            Logger.warn(this.tag, "Encountered error while resolving remote playback information", e);
                            remoteInfoFuture.cancel(true);
                            // The remote Future is cancelled with interruption so that a SMIL
                            // resolution still running in the background can stop.
                            cancel(false);
                        }

                        if (!this.isCancelled())
                        {
                            if (remoteInfo == null)
                            {
                                Logger.error(this.tag, "Failed to fetch remote asset information");
                                // A null remote result is turned into a cancellation, so the
                                // caller receives the generic cancellation error.
                                cancel(false);
                            }
                            else
                            {
                                validatedInfo = this.applyResumePoint(remoteInfo);
                            }
                        }
                    }
                }
            }

            // Null here always comes with a cancelled task. AsyncTask therefore passes it to
            // onCancelled rather than to onPostExecute.
            return validatedInfo;
        }

        /**
         * Chooses how remote info is produced from the stream format. resolveInfo has already
         * cancelled on an unknown format, so the exception below is not reached from there.
         */
        private Future<PlayableAssetInfo> fetchRemoteInfo(final CMSAsset asset, final PlayableAssetInfo info)
        {
            Future<PlayableAssetInfo> remoteInfoFuture;

            // attempt to determine the right application of our information based on the streaming type
            final StreamingType streamingType = StreamingType.parse(info.getStreamFormat());
            if (streamingType == null)
            {
                throw new IllegalArgumentException("Failed to determine video stream type: " + info.getStreamFormat());
            }

            // Only SMIL gets special handling. Every other streaming type goes to the default
            // branch.
            switch (streamingType)
            {
                // The SMIL merge runs as a FutureTask through UiThread.runInBackground, so the
                // caller can wait on it and cancel it like the offline lookup.
                case SMIL:
                    // if this is SMIL data, we're going to kick off an async task to resolve this smil file
                    // into some better playback info
                    FutureTask<PlayableAssetInfo> smilTask = new FutureTask<>(new Callable<PlayableAssetInfo>()
                    {
                        @Override
                        public PlayableAssetInfo call() throws InterruptedException
                        {
                            return SmilAssetResolver.mergeSmilInfo(asset, info);
                        }
                    });
                    remoteInfoFuture = smilTask;
                    UiThread.runInBackground(smilTask);
                    break;
                default:
                    // For every non-SMIL format, info is wrapped in an AuthorizationProvider,
                    // which serves as the Future that resolveInfo waits on.
                    remoteInfoFuture = new AuthorizationProvider<>(info);
            }

            return remoteInfoFuture;
        }

        /**
         * The lookup is started immediately through UiThread.runInBackground. The returned Future
         * yields a rebuilt info pointing at the local file, or null when there is no usable
         * offline copy.
         */
        private Future<PlayableAssetInfo> fetchOfflineInfo(final CMSAsset asset, final PlayableAssetInfo info)
        {
            FutureTask<PlayableAssetInfo> fetchLocalInfoTask = new FutureTask<>(new Callable<PlayableAssetInfo>()
            {
                @Override
                public PlayableAssetInfo call()
                {
                    OfflineItem offlineItem = null;

                    // first, we need to check if we have a local version of this asset if there is an offline provider
                    BaseOfflineProvider offlineProvider = ConfigManager.getInstance().getOfflineProvider();
                    // The asset's name is used as the key into the offline catalog.
                    String assetId = asset.getName();

                    // Any missing piece, whether the provider, its catalog or the name, leaves
                    // offlineItem null, so the result is null.
                    if (offlineProvider != null && offlineProvider.getCatalog() != null && assetId != null)
                    {
                        offlineItem = offlineProvider.getCatalog().getItem(assetId);
                    }

                    // try to create local playback info if there is an offline item
                    if (!PlaybackInfoTask.this.isCancelled())
                    {
                        if (offlineItem != null)
                        {
                            Logger.debug(PlaybackInfoTask.this.tag, "Looks like we have an offline version of this asset; verifying integrity...");

                            // The catalog entry's state supplies the local URI, the streaming type
                            // and whether the copy is active. All three must be present and the
                            // copy must be active before it is used.
                            OfflineItem.State offlineState = offlineProvider.getCatalog().getState(offlineItem);

                            // check if the state is valid
                            Uri offlineUri = offlineState.getUri();
                            StreamingType offlineStreamingType = offlineState.getProvider();

                            if (offlineUri != null && offlineStreamingType != null && offlineState.isActive())
                            {
                                // Copies info and replaces only its source and format, so title,
                                // captions, images and resume position carry over. Both values
                                // pass through the builder's DataBinder, and build() still
                                // requires a title, so an info without one makes this task fail
                                // and the outer get throw.
                                return new PlayableAssetInfo.Builder(info)
                                        .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_SOURCE, offlineUri.toString())
                                        .putField(PlayableAssetInfo.PLAYBACK_METADATA_FIELD_FORMAT, offlineStreamingType.toString())
                                        .build();
                            }

                            Logger.error(PlaybackInfoTask.this.tag, "Failed to validate fields from offline provider!");
                        }

                        Logger.debug(PlaybackInfoTask.this.tag, "Looks like we do not have an offline version of this asset.");
                    }

                    return null;
                }
            });
            // The task runs on its own background thread while resolveInfo blocks in get().
            UiThread.runInBackground(fetchLocalInfoTask);
            return fetchLocalInfoTask;
        }

        /**
         * Applied to both offline and remote results before they are returned. Live streams and
         * positions of zero or less are left untouched. Otherwise, if the watch history entry for
         * the asset's name reaches the provider's completion threshold, the position is reset to
         * 0. For example, with a threshold of 90, an entry at 95 restarts from 0, while one at 85
         * keeps its position.
         */
        private PlayableAssetInfo applyResumePoint(PlayableAssetInfo info)
        {
            if (!info.isLive() && info.getInitialPosition() > 0)
            {
                // if there is an initial position (resume point) on the result, we should check completion threshold
                // and reset the resume location to 0 if the item has exceeded the threshold
                WatchHistoryProvider watchHistoryProvider = ConfigManager.getInstance().getWatchHistoryProvider();
                String assetId = (this.asset != null ? this.asset.getName() : null);
                if (watchHistoryProvider != null && assetId != null)
                {
                    WatchHistoryProvider.WatchHistoryEntry entry = watchHistoryProvider.getEntry(assetId);
                    // The comparison is >=, so an entry exactly at the threshold also restarts
                    // from the beginning.
                    if (entry != null && entry.getPercentDone() >= watchHistoryProvider.getCompletionThreshold())
                    {
                        Logger.warn(this.tag, "Setting playback resume point to the beginning due to asset exceeding completion threshold.");
                        // A new info is built because PlayableAssetInfo has no setters. build()
                        // revalidates the title, source and format that were already present.
                        info = new PlayableAssetInfo.Builder(info).setInitialPosition(0).build();
                    }
                }
            }

            return info;
        }

        @Override
        protected void onPostExecute(PlayableAssetInfo result)
        {
            deliverResult(result);
        }

        /**
         * Runs on the main thread. When a failure was already reported, only the dialog is
         * dismissed; otherwise a non-null result goes to onReady and a null one becomes an
         * onError.
         */
        protected void deliverResult(PlayableAssetInfo result)
        {
            if (!this.failureReported.get())
            {
                if (result != null)
                {
                    callback.onReady(result);
                }
                else
                {
                    Logger.error(this.tag, "Failed to generate require data for video launch!");

                    callback.onError(new Exception("Failed to generate require data for video launch!"));
                }
            }

            // The dialog is dismissed whatever the outcome, so it never outlives the task.
            dismissProgress();
        }

        @Override
        protected void onCancelled(PlayableAssetInfo result)
        {
            deliverCancellation(result);
        }

        /**
         * Reached for every cancellation: one from the dialog, from onPreExecute, from a caller,
         * or from an internal failure in resolveInfo. The generic error is skipped when onError or
         * onUnauthorized has already been posted.
         */
        protected void deliverCancellation(PlayableAssetInfo result)
        {
            if (!this.failureReported.get())
            {
                callback.onError(new Exception("Launch task was cancelled before it could complete."));
            }

            dismissProgress();
        }

        /**
         * Exceptions are swallowed and logged because dismissal can be called after the activity
         * is gone.
         */
        private void dismissProgress()
        {
            try
            {
                if (this.progressDialog != null && (this.progressDialog.isAdded() || this.progressDialog.isVisible()))
                {
                    // dismissAllowingStateLoss is used so dismissal still works after the activity
                    // has saved its state, when a normal dismiss would throw.
                    this.progressDialog.dismissAllowingStateLoss();
                }
            }
            catch (Exception e)
            {
                Logger.warn(tag, "Failed to dismiss progress dialog", e);
            }
        }
    }

    /**
     * Immutable from the outside: every value lives in the extras Bundle, and a new instance is
     * made through Builder. Parcelling writes and reads only that Bundle.
     */
    public static final class PlayableAssetInfo implements Parcelable
    {
        /*
            All fields of the playback info are held in a Bundle.
         */

        private static final String PLAYBACK_INFO_FIELD_ASSET = "VideoDataFetchFactory.PLAYBACK_INFO_FIELD_ASSET";

        public static final String PLAYBACK_METADATA_FIELD_TITLE = "VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_TITLE";
        public static final String PLAYBACK_METADATA_FIELD_SUB_TITLE = "VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_SUB_TITLE";
        public static final String PLAYBACK_METADATA_FIELD_DESCRIPTION = "VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_DESCRIPTION";
        public static final String PLAYBACK_METADATA_FIELD_FORMAT = "VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_FORMAT";
        public static final String PLAYBACK_METADATA_FIELD_SOURCE = "VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_SOURCE";
        public static final String PLAYBACK_SCREENID_TO_NAVIGATE_ON_END = "VideoDataFetchFactory.PLAYBACK_SCREENID_TO_NAVIGATE_ON_END";
        public static final String PLAYBACK_METADATA_FIELD_CAPTIONS = "VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_CAPTIONS";
        public static final String PLAYBACK_METADATA_FIELD_INITIAL_POSITION = "VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_INITIAL_POSITION";
        public static final String PLAYBACK_METADATA_FIELD_IS_LIVE = "VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_IS_LIVE";
        public static final String PLAYBACK_INFO_FIELD_ASSET_IMAGES = "VideoDataFetchFactory.PLAYBACK_INFO_FIELD_ASSET_IMAGES";
        /**
         * Private, unlike the other keys; the duration is set through Builder.setDuration and read
         * through getDuration.
         */
        private static final String PLAYBACK_METADATA_FIELD_DURATION = "VideoDataFetchFactory.PLAYBACK_METADATA_FIELD_DURATION";

        private final Bundle extras;

        /**
         * Instances built through Builder.build pass validate as true. Builder.buildUnvalidated
         * and the Parcel constructor skip the check.
         */
        private PlayableAssetInfo(Bundle extras, boolean validate)
        {
            this.extras = extras;

            if (validate)
            {
                validateRequiredFields();
            }
        }

        private void validateRequiredFields()
        {
            // A key that is present but mapped to null fails too, so putField with a null title,
            // source or format makes build() throw IllegalStateException.
            if (!this.extras.containsKey(PLAYBACK_METADATA_FIELD_TITLE) || this.extras.get(PLAYBACK_METADATA_FIELD_TITLE) == null)
            {
                throw new IllegalStateException("Missing required field: " + PLAYBACK_METADATA_FIELD_TITLE);
            }

            if (!this.extras.containsKey(PLAYBACK_METADATA_FIELD_SOURCE) || this.extras.get(PLAYBACK_METADATA_FIELD_SOURCE) == null)
            {
                throw new IllegalStateException("Missing required field: " + PLAYBACK_METADATA_FIELD_SOURCE);
            }

            if (!this.extras.containsKey(PLAYBACK_METADATA_FIELD_FORMAT) || this.extras.get(PLAYBACK_METADATA_FIELD_FORMAT) == null)
            {
                throw new IllegalStateException("Missing required field: " + PLAYBACK_METADATA_FIELD_FORMAT);
            }
        }

        @Nullable
        public final CMSAsset getAsset()
        {
            // The class loader is set before unparcelling because a Bundle that has come through a
            // Parcel needs it to recreate CMSAsset.
            this.extras.setClassLoader(CMSAsset.class.getClassLoader());
            return this.extras.getParcelable(PLAYBACK_INFO_FIELD_ASSET);
        }

        @Nullable
        public final String getTitle()
        {
            return this.extras.getString(PLAYBACK_METADATA_FIELD_TITLE);
        }

        @Nullable
        public final String getSubTitle()
        {
            return this.extras.getString(PLAYBACK_METADATA_FIELD_SUB_TITLE);
        }

        @Nullable
        public final String getDescription()
        {
            return this.extras.getString(PLAYBACK_METADATA_FIELD_DESCRIPTION);
        }

        @Nullable
        public final String getStreamFormat()
        {
            return this.extras.getString(PLAYBACK_METADATA_FIELD_FORMAT);
        }

        /**
         * Relies on the source field being set; instances from build() always have it, but
         * unvalidated ones may not.
         */
        @NonNull
        public final Uri getSource()
        {
            return Uri.parse(this.extras.getString(PLAYBACK_METADATA_FIELD_SOURCE));
        }

        /**
         * When the asset, its provider and the provider's sync handler are all available, the
         * source is passed through authorizeUri; if any of them is missing, the raw source is
         * returned.
         */
        public final Uri getPlaybackUri()
        {
            CMSAsset asset = getAsset();

            if (asset != null)
            {
                AuthSyncHandler authSyncHandler = null;

                AbstractCmsSource provider = asset.getProvider();
                if (provider != null)
                {
                    authSyncHandler = provider.getSyncHandler();
                }

                if (authSyncHandler != null)
                {
                    return authSyncHandler.authorizeUri(getSource());
                }
            }

            return getSource();
        }

        /**
         * Never returns null; when no captions were stored, a new empty list is returned.
         */
        @NonNull
        public final ArrayList<CaptionsData> getCaptions()
        {
            this.extras.setClassLoader(CaptionsData.class.getClassLoader());
            ArrayList<CaptionsData> captionsData = this.extras.getParcelableArrayList(PLAYBACK_METADATA_FIELD_CAPTIONS);
            return captionsData != null? captionsData : new ArrayList<>();
        }

        /**
         * Defaults to 0 when no position was set, which applyResumePoint treats as having no
         * resume point.
         */
        public final long getInitialPosition()
        {
            return this.extras.getLong(PLAYBACK_METADATA_FIELD_INITIAL_POSITION, 0);
        }

        public final long getDuration()
        {
            return this.extras.getLong(PLAYBACK_METADATA_FIELD_DURATION, 0);
        }

        public final String getScreenIdOnEnd()
        {
            return this.extras.getString(PLAYBACK_SCREENID_TO_NAVIGATE_ON_END);
        }

        /**
         * Defaults to false, so an info that was never marked live is subject to the resume point
         * reset.
         */
        public final boolean isLive()
        {
            return this.extras.getBoolean(PLAYBACK_METADATA_FIELD_IS_LIVE, false);
        }

        /**
         * Like getCaptions, this returns an empty list instead of null when no images were stored.
         */
        public final List<PlayableAssetImage> getImages()
        {
            this.extras.setClassLoader(PlayableAssetImage.class.getClassLoader());
            ArrayList<PlayableAssetImage> assetImages = this.extras.getParcelableArrayList(PLAYBACK_INFO_FIELD_ASSET_IMAGES);
            return assetImages != null ? assetImages : new ArrayList<PlayableAssetImage>();
        }


        // parcelable stuff

        public static final Creator<PlayableAssetInfo> CREATOR = new Creator<PlayableAssetInfo>()
        {
            // Both creation methods delegate to the final helpers below.
            public PlayableAssetInfo createFromParcel(Parcel in)
            {
                return readFrom(in);
            }

            public PlayableAssetInfo[] newArray(int size)
            {
                return arrayOf(size);
            }

            public final PlayableAssetInfo readFrom(Parcel in)
            {
                return new PlayableAssetInfo(in);
            }

            public final PlayableAssetInfo[] arrayOf(int size)
            {
                return new PlayableAssetInfo[size];
            }
        };

        /**
         * Rebuilds the info from the Bundle alone. Required fields are not checked again, because
         * the instance was written from an existing one.
         */
        protected PlayableAssetInfo(Parcel in)
        {
            this.extras = in.readBundle(PlayableAssetInfo.class.getClassLoader());
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags)
        {
            // Only the Bundle is written, which matches the single readBundle call in the Parcel
            // constructor.
            dest.writeBundle(extras);
        }


        // other structures

        public static final class PlayableAssetImage implements Parcelable
        {
            /**
             * The slot is the key that Builder.setImage uses to replace an earlier image; there is
             * at most one image per slot within a builder.
             */
            private final int slot;
            @NonNull
            private final WebImage image;

            private PlayableAssetImage(int slot, @NonNull WebImage image)
            {
                this.slot = slot;
                this.image = image;
            }

            public final int getSlot()
            {
                return this.slot;
            }

            @NonNull
            public final WebImage getImage()
            {
                return this.image;
            }


            // parcelable stuff

            public static final Creator<PlayableAssetImage> CREATOR = new Creator<PlayableAssetImage>()
            {
                public PlayableAssetImage createFromParcel(Parcel in)
                {
                    return readFrom(in);
                }

                public PlayableAssetImage[] newArray(int size)
                {
                    return arrayOf(size);
                }

                public final PlayableAssetImage readFrom(Parcel in)
                {
                    return new PlayableAssetImage(in);
                }

                public final PlayableAssetImage[] arrayOf(int size)
                {
                    return new PlayableAssetImage[size];
                }
            };

            /**
             * The read order, slot and then image, must match the write order in writeToParcel.
             */
            protected PlayableAssetImage(Parcel in)
            {
                this.slot = in.readInt();
                this.image = in.readParcelable(WebImage.class.getClassLoader());
            }

            @Override
            public final int describeContents()
            {
                return 0;
            }

            @Override
            public final void writeToParcel(Parcel dest, int flags)
            {
                dest.writeInt(this.slot);
                dest.writeParcelable(this.image, flags);
            }
        }

        public static final class CaptionsData implements Parcelable
        {
            @NonNull
            private final Uri location;
            @NonNull
            private final String format;
            @Nullable
            private final String label;

            /**
             * The location string is parsed into a Uri here. CaptionsBuilder has already rejected
             * an empty location and format.
             */
            private CaptionsData(@NonNull String location, @NonNull String format, @Nullable String label)
            {
                this.location = Uri.parse(location);
                this.format = format;
                this.label = label;
            }

            @NonNull
            public final Uri getLocation()
            {
                return this.location;
            }

            @NonNull
            public final String getFormat()
            {
                return this.format;
            }

            @Nullable
            public final String getLabel()
            {
                return this.label;
            }


            // parcelable stuff

            public static final Creator<CaptionsData> CREATOR = new Creator<CaptionsData>()
            {
                public CaptionsData createFromParcel(Parcel in)
                {
                    return readFrom(in);
                }

                public CaptionsData[] newArray(int size)
                {
                    return arrayOf(size);
                }

                public final CaptionsData readFrom(Parcel in)
                {
                    return new CaptionsData(in);
                }

                public final CaptionsData[] arrayOf(int size)
                {
                    return new CaptionsData[size];
                }
            };

            /**
             * Reads the Uri, format and label in the same order writeToParcel writes them.
             * Changing one side without the other breaks unparcelling.
             */
            protected CaptionsData(Parcel in)
            {
                this.location = in.readParcelable(Uri.class.getClassLoader());
                this.format = in.readString();
                this.label = in.readString();
            }

            @Override
            public final int describeContents()
            {
                return 0;
            }

            @Override
            public final void writeToParcel(Parcel dest, int flags)
            {
                dest.writeParcelable(this.location, flags);
                dest.writeString(this.format);
                dest.writeString(this.label);
            }

            /**
             * A mutable builder for CaptionsData in which every setter accepts null; the checks
             * happen in build().
             */
            public static final class CaptionsBuilder
            {
                @Nullable
                private String location;
                @Nullable
                private String format;
                @Nullable
                private String label;

                public final CaptionsBuilder setLocation(@Nullable String location)
                {
                    this.location = location;
                    return this;
                }

                public final CaptionsBuilder setFormat(@Nullable String format)
                {
                    this.format = format;
                    return this;
                }

                public final CaptionsBuilder setLabel(@Nullable String label)
                {
                    this.label = label;
                    return this;
                }

                @NonNull
                public final CaptionsData build()
                {
                    // TextUtils.isEmpty is true for both null and "", so both cases fail here. The
                    // label is the only optional field.
                    if (TextUtils.isEmpty(this.location))
                    {
                        throw new IllegalStateException("Captions Location cannot be empty");
                    }

                    if (TextUtils.isEmpty(this.format))
                    {
                        throw new IllegalStateException("Captions Format cannot be empty");
                    }

                    //noinspection ConstantConditions
                    return new CaptionsData(this.location, this.format, this.label);
                }
            }
        }

        /**
         * Collects fields in a Bundle, with images and captions kept in separate lists until they
         * are built. String values passed to putField and image URIs are resolved through a
         * DataBinder whose context is the asset.
         */
        public static final class Builder
        {
            @Nullable
            private final CMSAsset asset;
            private final DataBinder binder;
            private final Bundle extras;
            private final ArrayList<PlayableAssetImage> images;
            private final ArrayList<PlayableAssetInfo.CaptionsData> captions;

            /**
             * The asset is stored under the private asset key only when it is not null, so
             * getAsset on the result returns null otherwise.
             */
            public Builder(@Nullable CMSAsset asset)
            {
                this.asset = asset;
                this.binder = new DataBinder.Builder().withContext(this.asset).build();
                this.extras = new Bundle();
                this.images = new ArrayList<>();
                this.captions = new ArrayList<>();
                if (this.asset != null) this.extras.putParcelable(PLAYBACK_INFO_FIELD_ASSET, asset);
            }

            public Builder(@NonNull PlayableAssetInfo info)
            {
                this(info, info.getAsset());
            }

            /**
             * Copies the mappings of info's Bundle, including the asset key it already holds. The
             * asset passed in here is used only as the binder's context and is not stored under
             * the asset key.
             */
            public Builder(@NonNull PlayableAssetInfo info, @Nullable CMSAsset asset)
            {
                this.asset = asset;
                this.binder = new DataBinder.Builder().withContext(this.asset).build();
                this.extras = new Bundle(info.extras);

                ArrayList<PlayableAssetImage> images = this.extras.getParcelableArrayList(PLAYBACK_INFO_FIELD_ASSET_IMAGES);
                // The image and caption lists are copied into new lists, so adding to or replacing
                // entries in the builder leaves the lists held by info unchanged.
                this.images = images != null ? new ArrayList<PlayableAssetImage>(images) : new ArrayList<PlayableAssetImage>();

                ArrayList<PlayableAssetInfo.CaptionsData> captions = this.extras.getParcelableArrayList(PLAYBACK_METADATA_FIELD_CAPTIONS);
                this.captions = captions != null ? new ArrayList<PlayableAssetInfo.CaptionsData>(captions) : new ArrayList<PlayableAssetInfo.CaptionsData>();
            }

            public final Builder putField(@NonNull String key, @Nullable String field)
            {
                // The binder resolves non-null values before they are stored; a null value is
                // stored as null, and build() rejects a null title, source or format.
                this.extras.putString(key, field != null ? this.binder.resolve(field) : null);
                return this;
            }

            public final Builder setLive(boolean live)
            {
                this.extras.putBoolean(PLAYBACK_METADATA_FIELD_IS_LIVE, live);
                return this;
            }

            public final Builder setInitialPosition(long initialPosition)
            {
                this.extras.putLong(PLAYBACK_METADATA_FIELD_INITIAL_POSITION, initialPosition);
                return this;
            }

            public final Builder setDuration(long duration)
            {
                this.extras.putLong(PLAYBACK_METADATA_FIELD_DURATION, duration);
                return this;
            }

            public final Builder setScreenIdOnEnd(@Nullable String screenIdOnEnd)
            {
                this.extras.putString(PLAYBACK_SCREENID_TO_NAVIGATE_ON_END, screenIdOnEnd);
                return this;
            }

            /**
             * The URI is resolved through the binder before being parsed into a WebImage. An image
             * whose slot matches an existing one replaces it in place; otherwise it is appended.
             * For example, with slots [1, 3], setImage(3, ...) replaces the second entry, while
             * setImage(2, ...) gives [1, 3, 2].
             */
            public final Builder setImage(int slot, @Nullable String uri)
            {
                PlayableAssetImage img = new PlayableAssetImage(slot, new WebImage(Uri.parse(this.binder.resolve(uri))));

                boolean set = false;
                for (int i = 0; i < this.images.size(); i++)
                {
                    if (this.images.get(i).getSlot() == slot)
                    {
                        set = true;
                        this.images.set(i, img);
                        break;
                    }
                }

                if (!set)
                {
                    this.images.add(img);
                }

                return this;
            }

            public final Builder addCaptions(@NonNull PlayableAssetInfo.CaptionsData data)
            {
                this.captions.add(data);
                return this;
            }

            /**
             * Adds each entry in the collection's iteration order, with no check for duplicates.
             */
            public final Builder addAllCaptions(@NonNull Collection<PlayableAssetInfo.CaptionsData> data)
            {
                for (PlayableAssetInfo.CaptionsData d : data)
                {
                    addCaptions(d);
                }

                return this;
            }

            /**
             * Throws IllegalStateException when the title, source or format is missing or null.
             */
            @NonNull
            public final PlayableAssetInfo build()
            {
                return buildInternal(true);
            }

            /**
             * Skips the required-field check. Readers of the result must not assume getSource has
             * a value.
             */
            @NonNull
            public final PlayableAssetInfo buildUnvalidated()
            {
                return buildInternal(false);
            }

            /**
             * The lists are written into the builder's Bundle, then that Bundle is copied, so keys
             * put on the builder later are not added to the returned info.
             */
            @NonNull
            private PlayableAssetInfo buildInternal(boolean validate)
            {
                this.extras.putParcelableArrayList(PLAYBACK_INFO_FIELD_ASSET_IMAGES, this.images);
                this.extras.putParcelableArrayList(PLAYBACK_METADATA_FIELD_CAPTIONS, this.captions);
                return new PlayableAssetInfo(new Bundle(this.extras), validate);
            }
        }
    }

    /**
     * onReady, onError and onUnauthorized are called on the main thread, and each task reports
     * only one of them; allowsOfflinePlayback is queried from the background thread during
     * resolution.
     */
    public interface Callback
    {
        /**
         * Called when all requested independent video data sources have been resolved and the
         * video is ready to be launched.
         *
         * @param info the compiled resulting video data.
         */
        void onReady(@NonNull PlayableAssetInfo info);

        /**
         * Called if error was encountered that prevented fetch of required video info.
         *
         * @param e the error encountered
         */
        void onError(@NonNull Throwable e);

        /**
         * Queries if the caller wants offline playback to be considered.
         * <p/>
         * If not, active downloaded versions of the desired asset will not be considered
         * and remote playback information will be resolved.
         *
         * @return whether offline playback should be considered as a result
         */
        boolean allowsOfflinePlayback();

        /**
         * Called if the data is unable to be returned from {@link #onReady(PlayableAssetInfo)} because
         * the user is unauthorized.
         * <p/>
         * This is only called if a request to {@link CMSAsset#authenticate(boolean)} was made
         * and the result was denied or could not be determined.
         */
        void onUnauthorized();
    }
}
