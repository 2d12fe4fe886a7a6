/*
 * Builds the video playback controls and keeps them in step with the player. It inflates a layout
 * and wires the buttons and seek bar to inherited actions such as the play, pause and seek
 * actions, the caption selector and click notification. The inherited calls push duration,
 * progress, titles, markers and caption info back into the views. The seek bar counts whole
 * seconds while the player counts milliseconds, so values are divided or multiplied by 1000 at
 * each crossing. Two flags are shared between the seek listener and updateProgress, so a drag in
 * progress is not overwritten by player ticks. Cast support is registered when the view is
 * attached and its consumer is removed on detach.
 */
package com.evrinor.videa.module.core.videoplayers.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.ui.views.colorable.MarkableSeekBar;
import com.evrinor.ui.views.typefaces.FontTextView;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.chromecast.CastManagerHelper;
import com.evrinor.videa.module.core.videoplayers.VideoPlayer;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class PlayerControlsView extends BaseVideoPlayerControls
{
    /**
     * Set only when onAttachedToWindow registered with the cast manager, so detach removes the
     * consumer only if it was actually added.
     */
    private boolean castAttached = false;
    private View vodControlLayout;
    private View liveControlLayout;
    private View bottomControlLayout;
    private FontTextView contentTitleView;
    private FontTextView contentDescriptionView;
    private ImageView liveGoLiveButton;
    private ImageView playPauseButton;
    private FontTextView currentTimeView;
    private MarkableSeekBar seekBar;
    private ImageView ccButton;
    private ViewGroup castButtonContainer;
    private MediaRouteButton mediaRouteButton;
    private VideoCastConsumer castConsumer;

    /**
     * Toggled by tapping the time label; when true the label shows progress minus max, e.g. 30 of
     * 120 seconds is formatted from -90.
     */
    private final AtomicBoolean showRemainingTime = new AtomicBoolean(false);
    /**
     * True from touch-down to release on the seek bar; while set, drags only preview the time and
     * updateProgress leaves the thumb and label alone.
     */
    private final AtomicBoolean seeking = new AtomicBoolean(false);

    public PlayerControlsView(Context context)
    {
        super(context);

        // Initialize
        refreshState();
    }

    /**
     * Called once from the constructor; the layout is attached to this view first, because every
     * findViewById below depends on it.
     */
    private void refreshState()
    {
        LayoutInflater.from(getContext()).inflate(AppResources.layout.mobile_video_player_controls, this, true);

        vodControlLayout = findViewById(AppResources.id.bottom_control_layout_vod);
        liveControlLayout = findViewById(AppResources.id.bottom_control_layout_live);
        contentTitleView = (FontTextView) findViewById(AppResources.id.content_title);
        contentDescriptionView = (FontTextView) findViewById(AppResources.id.content_short_description);
        liveGoLiveButton = (ImageView) findViewById(AppResources.id.live_go_live);
        playPauseButton = (ImageView) findViewById(AppResources.id.play_pause);
        currentTimeView = (FontTextView) findViewById(AppResources.id.current_time);
        seekBar = (MarkableSeekBar) findViewById(AppResources.id.seek_bar);
        seekBar.setColors(Color.WHITE, Color.WHITE);
        ccButton = (ImageView) findViewById(AppResources.id.cc_image);
        castButtonContainer = (ViewGroup) findViewById(AppResources.id.cast_btn_container);

        // The cast route button is created in code and tints each remote indicator icon white
        // before passing it to the normal implementation.
        mediaRouteButton = new MediaRouteButton(getContext())
        {
            @Override
            public void setRemoteIndicatorDrawable(Drawable drawable)
            {
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                super.setRemoteIndicatorDrawable(drawable);
            }
        };

        castButtonContainer.addView(mediaRouteButton);

        // Shows or hides the cast container as devices come and go; it only receives calls after
        // onAttachedToWindow registers it.
        castConsumer = new VideoCastConsumerImpl()
        {
            @Override
            public void onCastAvailabilityChanged(final boolean castPresent)
            {
                castButtonContainer.setVisibility(castPresent ? View.VISIBLE : View.GONE);
            }
        };

        // Going live reuses the same play action that the play button uses when paused.
        liveGoLiveButton.setOnClickListener(getPlayAction());

        // Routing controls click
        OnClickListener controlsClickedListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                notifyControlsClicked(v);
            }
        };

        // Taps on the bar backgrounds are reported as control interactions, along with taps on the
        // individual controls below.
        findViewById(AppResources.id.top_control_layout).setOnClickListener(controlsClickedListener);
        bottomControlLayout = findViewById(AppResources.id.bottom_control_layout);
        bottomControlLayout.setOnClickListener(controlsClickedListener);

        currentTimeView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Flips the display mode, then requests a playback refresh so the label can switch
                // format without waiting for the next progress tick.
                showRemainingTime.set(!showRemainingTime.get());
                refreshPlaybackState();
                notifyControlsClicked(v);
            }
        });

        ccButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCaptionsSelector();
                notifyControlsClicked(v);
            }
        });


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Last position in seconds the user dragged to, applied once when the finger lifts.
            final AtomicInteger pendingProgress = new AtomicInteger(0);

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
            {
                if(fromUser)
                {
                    // During a drag only the label previews the target time; a change by the user
                    // outside a drag seeks at once, e.g. 75 seconds becomes seekTo(75000).
                    if(seeking.get())
                    {
                        if(showRemainingTime.get())
                        {
                            currentTimeView.setText(Utils.formatDuration(progress - PlayerControlsView.this.seekBar.getMax(), true));
                        }
                        else
                        {
                            currentTimeView.setText(Utils.formatDuration(progress, true));
                        }

                        // Update pending progress while seeking
                        pendingProgress.set(progress);
                    }
                    else
                    {
                        seekTo(progress * 1000);
                    }

                    notifyControlsClicked(seekBar);
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar)
            {
                // Releasing without moving keeps the current position
                pendingProgress.set(seekBar.getProgress());
                PlayerControlsView.this.seeking.set(true);
                notifyControlsClicked(seekBar);
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar)
            {
                // The flag is cleared before replaying the pending value, so the replayed
                // onProgressChanged takes the non-dragging branch and issues exactly one seek; a
                // drag ending at 42 seeks to 42000 ms.
                if(PlayerControlsView.this.seeking.getAndSet(false))
                {
                    onProgressChanged(seekBar, pendingProgress.getAndSet(0), true);
                }

                notifyControlsClicked(seekBar);
            }
        });
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Without an initialized cast manager nothing is registered and castAttached stays false.
        if(CastManagerHelper.isInitialized())
        {
            CastManagerHelper.getCastManager().addMediaRouterButton(mediaRouteButton);
            CastManagerHelper.getCastManager().addVideoCastConsumer(castConsumer);

            // The consumer only reports later changes, so the initial visibility is read from
            // current route availability.
            castButtonContainer.setVisibility(CastManagerHelper.getCastManager().isAnyRouteAvailable() ? View.VISIBLE : View.GONE);
            castAttached = true;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if(castAttached)
        {
            CastManagerHelper.getCastManager().removeVideoCastConsumer(castConsumer);

            castAttached = false;
        }
    }

    @Override
    public void onOverlayHidden()
    {
        super.onOverlayHidden();

        playPauseButton.clearFocus();
    }

    @Override
    public void onOverlayShown()
    {
        super.onOverlayShown();

        // Showing the overlay gives the play/pause button focus; hiding it clears that focus.
        playPauseButton.requestFocus();
    }

    @Override
    protected void updatePlayPauseState(final boolean enabled, final boolean playing, final int state)
    {
        seekBar.setEnabled(enabled);
        playPauseButton.setEnabled(enabled);
        // A disabled button is drawn at half opacity.
        playPauseButton.setAlpha(enabled ? 1.0f : 0.5f);
        playPauseButton.setImageDrawable(getResources().getDrawable(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play));
        // The listener is swapped with the state, so the same button pauses while playing and
        // plays otherwise.
        playPauseButton.setOnClickListener(playing ? getPauseAction() : getPlayAction());

        // Go-live is shown only for live content that is not currently playing.
        liveGoLiveButton.setVisibility(!playing && isLive() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setPlaybackDuration(final long duration)
    {
        // Max is in whole seconds and integer division truncates, e.g. 90500 ms gives 90.
        seekBar.setMax((int) (duration / 1000));
    }

    @Override
    protected void setContentTitle(final CharSequence title)
    {
        contentTitleView.setText(title);
        // A null or empty title hides the view instead of leaving an empty gap.
        contentTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void setContentSubTitle(final CharSequence subTitle)
    {
    }

    @Override
    protected void setContentShortDescription(final CharSequence shortDescription)
    {
        contentDescriptionView.setText(shortDescription);
        contentDescriptionView.setVisibility(TextUtils.isEmpty(shortDescription) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void setContentPublishDate(final CharSequence publishDate)
    {
    }

    @Override
    protected void updateProgress(final long time, final long bufferedDuration)
    {
        // Player ticks skip the thumb and label during a drag so they do not fight the user;
        // buffered progress below is still updated.
        if(!seeking.get())
        {
            final int seconds = (int) (time / 1000);

            seekBar.setProgress(seconds);

            if(showRemainingTime.get())
            {
                currentTimeView.setText(Utils.formatDuration(seconds - seekBar.getMax(), true));
            }
            else
            {
                currentTimeView.setText(Utils.formatDuration(seconds, true));
            }
        }

        // Buffered duration is also truncated to whole seconds to match the bar's scale.
        seekBar.setSecondaryProgress((int) (bufferedDuration / 1000));
    }

    @Override
    protected void setMarkers(final List<MarkableSeekBar.RawMarker> markers)
    {
        // Colour filters are reapplied even when markers is null, in which case no markers are
        // added.
        seekBar.applyColorFilters();

        if (markers != null)
        {
            seekBar.addMarkers(markers);
        }
    }

    @Override
    protected void applyAssetInfo(final VideoDataFetchFactory.PlayableAssetInfo assetInfo, final VideoPlayer.ClosedCaptionsTrack currentTrack, final VideoPlayer.ClosedCaptionsTrack[] availableTracks)
    {
        // The live or VOD bottom layout is chosen only when asset info is present; on null a
        // warning is logged and visibility is left as it was.
        if (assetInfo != null)
        {
            if(assetInfo.isLive())
            {
                liveControlLayout.setVisibility(View.VISIBLE);
                vodControlLayout.setVisibility(View.GONE);
            }
            else
            {
                liveControlLayout.setVisibility(View.GONE);
                vodControlLayout.setVisibility(View.VISIBLE);
            }

            bottomControlLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            Logger.warn(logTag, "Could not determine if playback is for a VOD asset or Live asset.");
        }

        // The captions button appears only when at least one track exists, and its icon shows
        // whether a track is currently active.
        ccButton.setVisibility(availableTracks != null && availableTracks.length > 0 ? View.VISIBLE : View.GONE);
        ccButton.setImageDrawable(getResources().getDrawable(currentTrack != null ? AppResources.drawable.ic_closed_caption_videa : AppResources.drawable.ic_closed_caption_videa_off));
    }

    @Override
    public void applyPlaybackState(final PlaybackStateCompat state)
    {
    }
}
