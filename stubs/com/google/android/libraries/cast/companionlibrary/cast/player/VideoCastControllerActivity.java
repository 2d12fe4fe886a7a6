// Stand-in for the Cast Companion Library (CCL 2.x API shape; not served): written from the calls in this project; a plain cast device.
package com.google.android.libraries.cast.companionlibrary.cast.player;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.widgets.ProgressWatcher;

/**
 * The expanded controller: the remote media's title, the device's name, play/pause, a seek bar and
 * the captions button. Its layout is the app's "cast_activity" (ids seekbar, progressbar1, cc,
 * play_pause_toggle, next, previous, textview1, textview2). It finishes when the session ends.
 */
public class VideoCastControllerActivity extends AppCompatActivity {

    public static final int CC_ENABLED = 1;
    public static final int CC_DISABLED = 2;
    public static final int CC_HIDDEN = 3;

    private VideoCastManager castManager;
    private SeekBar seekBar;
    private ProgressBar loading;
    private ImageButton playPause;
    private ImageButton closedCaptions;
    private TextView deviceLine;

    private final VideoCastConsumer statusConsumer = new VideoCastConsumerImpl() {
        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            updateStatus();
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            updateMetadata();
        }

        @Override
        public void onDisconnected() {
            finish();
        }
    };

    private final ProgressWatcher progressWatcher = new ProgressWatcher() {
        @Override
        public void setProgress(int progress, int duration) {
            seekBar.setMax(duration);
            seekBar.setProgress(progress);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("cast_activity", "layout", getPackageName()));
        this.castManager = VideoCastManager.getInstance();
        this.seekBar = (SeekBar) findViewById(id("seekbar"));
        this.loading = (ProgressBar) findViewById(id("progressbar1"));
        this.playPause = (ImageButton) findViewById(id("play_pause_toggle"));
        this.closedCaptions = (ImageButton) findViewById(id("cc"));
        this.deviceLine = (TextView) findViewById(id("textview2"));
        // The next and previous buttons are always hidden here, and nothing else in this stub sets
        // their visibility again.
        findViewById(id("next")).setVisibility(View.GONE);
        findViewById(id("previous")).setVisibility(View.GONE);

        this.playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    castManager.togglePlayback();
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    // On a failed toggle this stub just closes the screen, whereas the library
                    // keeps the controller open and shows the user a message that the action
                    // failed.
                    finish();
                }
            }
        });
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    castManager.seek(seekBar.getProgress());
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    finish();
                }
            }
        });
        // Captions always start hidden here and the cc button gets no click listener, so it never
        // opens a track chooser; in the library the caption state follows the media's text tracks
        // and the button opens a track selection dialog.
        setClosedCaptionState(CC_HIDDEN);
        this.castManager.addVideoCastConsumer(this.statusConsumer);
        this.castManager.addProgressWatcher(this.progressWatcher);
        updateMetadata();
        updateStatus();
    }

    @Override
    protected void onDestroy() {
        if (this.castManager != null) {
            this.castManager.removeVideoCastConsumer(this.statusConsumer);
            this.castManager.removeProgressWatcher(this.progressWatcher);
        }
        super.onDestroy();
    }

    public void setClosedCaptionState(int state) {
        this.closedCaptions.setVisibility(state == CC_HIDDEN ? View.GONE : View.VISIBLE);
        this.closedCaptions.setEnabled(state == CC_ENABLED);
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    private void updateMetadata() {
        MediaInfo info = null;
        try {
            info = this.castManager.getRemoteMediaInformation();
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            // not connected: nothing to show
        }
        if (info != null && info.getMetadata() != null) {
            setTitle(info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        }
        String device = this.castManager.getDeviceName();
        this.deviceLine.setText(device != null ? "Casting to " + device : "");
    }

    private void updateStatus() {
        MediaStatus status = this.castManager.getMediaStatus();
        int state = status != null ? status.getPlayerState() : MediaStatus.PLAYER_STATE_IDLE;
        this.loading.setVisibility(state == MediaStatus.PLAYER_STATE_BUFFERING ? View.VISIBLE : View.INVISIBLE);
        this.playPause.setImageResource(state == MediaStatus.PLAYER_STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        if (status != null && status.getMediaInfo() != null) {
            this.seekBar.setMax((int) Math.max(0L, status.getMediaInfo().getStreamDuration()));
            this.seekBar.setProgress((int) status.getStreamPosition());
        }
    }
}
