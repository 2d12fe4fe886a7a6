// Stand-in for the Cast Companion Library (CCL 2.x API shape; not served): written from the calls in this project; a plain cast device.
package com.google.android.libraries.cast.companionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

/**
 * The mini controller: title, subtitle, play/pause and progress of the remote media. Its layout is
 * the app's "mini_controller" (ids title_view, subtitle_view, play_pause, loading_view, progressBar).
 */
public class MiniController extends RelativeLayout implements IMiniController {

    public interface OnMiniControllerChangedListener {
        void onPlayPauseClicked(View v) throws TransientNetworkDisconnectionException, NoConnectionException;

        void onTargetActivityInvoked(Context context);
    }

    protected TextView mTitle;
    protected TextView mSubTitle;
    protected ImageView mPlayPause;
    protected ProgressBar mLoading;
    private ProgressBar progressBar;
    private OnMiniControllerChangedListener listener;

    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
        int layout = context.getResources().getIdentifier("mini_controller", "layout", context.getPackageName());
        LayoutInflater.from(context).inflate(layout, this);
        this.mTitle = (TextView) findViewById(id("title_view"));
        this.mSubTitle = (TextView) findViewById(id("subtitle_view"));
        this.mPlayPause = (ImageView) findViewById(id("play_pause"));
        this.mLoading = (ProgressBar) findViewById(id("loading_view"));
        this.progressBar = (ProgressBar) findViewById(id("progressBar"));
        this.mPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    try {
                        listener.onPlayPauseClicked(v);
                    } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                        // not connected: nothing to toggle
                    }
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTargetActivityInvoked(getContext());
                }
            }
        });
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }

    public void setOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
        this.listener = listener;
    }

    public void removeOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    @Override
    public void setTitle(String title) {
        this.mTitle.setText(title);
    }

    @Override
    public void setSubtitle(String subtitle) {
        this.mSubTitle.setText(subtitle);
    }

    /**
     * The idleReason argument is ignored here, so every state other than buffering shows the
     * play/pause button; the library also uses the idle reason, for example to change the button
     * once a stream has finished.
     */
    @Override
    public void setPlaybackStatus(int state, int idleReason) {
        boolean buffering = state == MediaStatus.PLAYER_STATE_BUFFERING;
        this.mLoading.setVisibility(buffering ? View.VISIBLE : View.GONE);
        this.mPlayPause.setVisibility(buffering ? View.INVISIBLE : View.VISIBLE);
        this.mPlayPause.setImageResource(state == MediaStatus.PLAYER_STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        this.mPlayPause.setSelected(state == MediaStatus.PLAYER_STATE_PLAYING);
    }

    @Override
    public void setProgress(int progress, int duration) {
        if (this.progressBar != null) {
            this.progressBar.setMax(duration);
            this.progressBar.setProgress(progress);
        }
    }
}
