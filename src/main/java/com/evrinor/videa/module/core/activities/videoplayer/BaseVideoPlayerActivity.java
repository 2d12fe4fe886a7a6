/*
 * Base activity for full-screen video playback: it reads a playable asset from the launching
 * intent, fetches its playback data asynchronously, and passes the result to subclasses through
 * onAssetReady, calling resetUi before each fetch. Each fetch increments a generation counter, and
 * callbacks from a superseded fetch are dropped. Fullscreen system-UI flags are set in onStart and
 * cleared in onStop. If the system bars reappear while fullscreen is wanted, a timer restores
 * fullscreen after three seconds. Errors go to a single dialog, and acknowledging it finishes the
 * activity.
 */
package com.evrinor.videa.module.core.activities.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;

import com.evrinor.support.Logger;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.activities.CastAwareActivity;
import com.evrinor.videa.module.core.dialog.PlaybackErrorDialog;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseVideoPlayerActivity extends CastAwareActivity implements View.OnSystemUiVisibilityChangeListener, PlaybackErrorDialog.Callback
{
    /**
     * Set only after a dialog is actually shown and never cleared here, so one activity instance
     * shows at most one error dialog; it also stops fullscreen from being restored behind the
     * dialog.
     */
    private final AtomicBoolean errorDialogShown = new AtomicBoolean(false);
    /**
     * Last value passed to setFullscreen; the restore timer reapplies this value rather than
     * forcing true.
     */
    private boolean keepFullscreen = false;
    /**
     * Pending three-second restore timer, or null when none is scheduled.
     */
    private Timer fullscreenTimer;

    /**
     * Asset taken from the intent in onCreate; reloadAsset always fetches from this root value.
     */
    private VideoDataFetchFactory.PlayableAssetInfo assetInfo;
    /**
     * Result of the latest current fetch that finished while the activity was not finishing; null
     * before that and after onDestroy.
     */
    private VideoDataFetchFactory.PlayableAssetInfo fetchedAssetInfo;
    private VideoDataFetchFactory.PlaybackInfoTask fetchTask;
    /**
     * Incremented by startFetch; each callback compares its captured value with this to tell
     * whether it is still the latest fetch.
     */
    private int fetchGeneration = 0;

    @Override
    protected void applyOrientation()
    {
        // Video players tend to be landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Intent bundle = getIntent();
        // The key must match the one written by createIntent. The asset is read before
        // super.onCreate, so it is already set when subclass code after super.onCreate calls
        // reloadAsset.
        this.assetInfo = (VideoDataFetchFactory.PlayableAssetInfo) bundle.getParcelableExtra("VideoPlayerActivity.BUNDLE_PLAYABLE_ASSET_INFO");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        setFullscreen(true);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Clearing also sets keepFullscreen to false, so a restore timer that fires later
        // reapplies false instead of re-entering fullscreen.
        setFullscreen(false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancelling stops the timer thread from later posting setFullscreen to a destroyed
        // activity.
        if(fullscreenTimer != null)
        {
            fullscreenTimer.cancel();
            fullscreenTimer = null;
        }

        if(fetchTask != null)
        {
            fetchTask.cancel(true);
        }

        fetchedAssetInfo = null;
    }

    protected final VideoDataFetchFactory.PlayableAssetInfo getAssetInfo()
    {
        return assetInfo;
    }

    protected final VideoDataFetchFactory.PlayableAssetInfo getFetchedAssetInfo()
    {
        return fetchedAssetInfo;
    }

    protected final void reloadAsset()
    {
        startFetch(this.assetInfo);
    }

    protected final void startFetch(VideoDataFetchFactory.PlayableAssetInfo assetInfo)
    {
        // resetUi runs even for a null asset, before the activity finishes.
        resetUi();

        if(assetInfo == null)
        {
            Logger.error(logTag, "You must provide a PlayableAssetInfo to this activity");
            finish();
            return;
        }

        // Cancel any earlier fetch; only the latest one delivers its result
        if(fetchTask != null)
        {
            fetchTask.cancel(true);
        }
        // For example, the first fetch captures 1; a replay makes the counter 2, so a late onReady
        // from fetch 1 sees 1 != 2 and returns.
        final int generation = ++fetchGeneration;

        // Begin the data fetch for the root assetInfo
        fetchTask = VideoDataFetchFactory.launch(assetInfo, new VideoDataFetchFactory.Callback()
        {
            @Override
            public final void onReady(VideoDataFetchFactory.PlayableAssetInfo playbackInfo)
            {
                // Results of a superseded fetch are ignored.
                if(generation != fetchGeneration)
                {
                    return;
                }

                // The fetch may complete after finish(); subclasses get onAssetReady only while
                // the activity is still live.
                if(!isFinishing())
                {
                    Logger.debug(logTag, "Successfully fetched required playback information");
                    fetchedAssetInfo = playbackInfo;
                    onAssetReady(playbackInfo);
                }
                else
                {
                    Logger.error(logTag, "Successfully fetched required playback information but the activity or video player has been destroyed!");
                }
            }

            @Override
            public final boolean allowsOfflinePlayback()
            {
                // Offline playback is always permitted for fetches started here.
                return true;
            }

            @Override
            public final void onUnauthorized()
            {
                // A superseded fetch reports nothing.
                if(generation != fetchGeneration)
                {
                    return;
                }

                Logger.error(logTag, "User does not appear to be authorized to watch this asset!");
                showError(new Exception(getResources().getString(AppResources.Strings.video_player_error_data_not_authorized)));
            }

            @Override
            public final void onError(Throwable error)
            {
                // A superseded fetch, which is cancelled above, reports nothing.
                if(generation != fetchGeneration)
                {
                    return;
                }

                // Show error dialog
                Logger.warn(logTag, "As error occurred while attempting to fetch required video data", error);
                showError(new Exception(getResources().getString(AppResources.Strings.video_player_error_data_general)));
            }
        });
    }

    protected final void showError(Throwable throwable)
    {
        if(errorDialogShown.get())
        {
            Logger.warn(logTag, "Not showing error dialog: one is already visible");
        }
        else
        {
            // Leaving fullscreen also sets keepFullscreen to false, so no restore timer hides the
            // system bars behind the dialog.
            setFullscreen(false);

            PlaybackErrorDialog dialog = PlaybackErrorDialog.create(this, throwable);
            Logger.debug(logTag, "Showing Error Dialog");
            // If the fragment cannot be shown, the activity finishes. The flag stays false in that
            // case.
            if(!UiUtils.showFragment(getFragmentManager(), "video_error_dialog", dialog))
            {
                Logger.error(logTag, "Finishing activity: could not show error dialog.");
                finish();
            }
            else
            {
                errorDialogShown.set(true);
            }
        }
    }

    protected final void setKeepScreenOn(boolean keepOn)
    {
        if(keepOn)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /*
     * PlaybackErrorDialog.Callback Implementation
     */

    @Override
    public final void onAcknowledge()
    {
        // Acknowledging the error dialog ends playback by closing the whole activity.
        finish();
    }

    @Override
    public final void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // On Android 4.3 and earlier, listen for system UI visibility changes on the decor view.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility)
    {
        // A clear FULLSCREEN bit means the system bars are visible again.
        if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
        {
            Logger.debug(logTag, "We not no longer fullscreen");

            if(keepFullscreen && !errorDialogShown.get())
            {
                // Restart any pending timer before scheduling a new one
                if(fullscreenTimer != null)
                {
                    // Each system-bar appearance cancels and replaces the pending timer, so
                    // fullscreen returns three seconds after the most recent one.
                    fullscreenTimer.cancel();
                }

                Logger.debug(logTag, "Scheduling timer to move back into full screen mode...");

                // TimerTask runs on the timer's own thread, so the UI change is posted back with
                // runOnUiThread.
                fullscreenTimer = new Timer();
                fullscreenTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        Logger.debug(logTag, "Moving back into full screen mode");

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Rechecked when the timer fires, because the activity may have
                                // started finishing or shown an error during the delay.
                                if(!isFinishing() && !errorDialogShown.get())
                                {
                                    setFullscreen(keepFullscreen);
                                }
                            }
                        });
                    }
                }, 3 * DateUtils.SECOND_IN_MILLIS);
            }
        }
        else
        {
            Logger.debug(logTag, "We are now fullscreen");

            // We've received the callback that shows we're fullscreen, so we've already achieved
            // this point. We no longer need to call setFullscreen here, so just clear the timer if one is set.
            if(fullscreenTimer != null)
            {
                fullscreenTimer.cancel();
                fullscreenTimer = null;
            }
        }
    }

    protected final void setFullscreen(boolean fullscreen)
    {
        this.keepFullscreen = fullscreen;

        View rootView = getWindow().getDecorView();
        // The same mask is OR-ed in to enter fullscreen and masked out to leave it.
        int uiState = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // API 19 adds immersive sticky mode, where swiped-in bars hide again by themselves.
        if(Build.VERSION.SDK_INT >= 19)
        {
            uiState |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // Merging with the current flags keeps bits that this method does not manage.
        final int currentUiState = rootView.getSystemUiVisibility();

        if(fullscreen)
        {
            rootView.setSystemUiVisibility(uiState | currentUiState);
        }
        else
        {
            // Clears only the bits in uiState. For example, other visibility bits already set on
            // the decor view stay set.
            rootView.setSystemUiVisibility(currentUiState & ~uiState);
        }
    }

    /**
     * The extra key written here is the one onCreate reads.
     */
    public static Intent createIntent(Context context, Class<? extends BaseVideoPlayerActivity> activityClass, VideoDataFetchFactory.PlayableAssetInfo assetInfo)
    {
        // Get intent
        Intent intent = new Intent(context, activityClass);

        // Asset info
        intent.putExtra("VideoPlayerActivity.BUNDLE_PLAYABLE_ASSET_INFO", assetInfo);

        // Return the intent
        return intent;
    }

    /**
     * Called on the UI thread path of the latest fetch only, and only while the activity is not
     * finishing; the argument is also stored as the fetched asset info.
     */
    protected abstract void onAssetReady(VideoDataFetchFactory.PlayableAssetInfo assetInfo);

    /**
     * Called at the start of every startFetch, including a fetch with a null asset, before the
     * activity finishes.
     */
    protected abstract void resetUi();
}
