/*
 * Lays out TV playback controls on top of BaseVideoPlayerControls, which reads media session
 * state, metadata and extras and pushes them into the update methods overridden here. The
 * constructor inflates the layout and wires the buttons. Each transport action wraps the base
 * class listener, so the session command and container notification run first and a fading icon is
 * then drawn over the video. Button visibility follows the actions the session advertises.
 * focusPending carries a failed focus request from onOverlayShown to the next applyPlaybackState,
 * which retries it once play/pause can be shown.
 */
package com.evrinor.videa.module.core.videoplayers.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.ui.views.colorable.MarkableSeekBar;
import com.evrinor.ui.views.colorable.TintedStateDrawable;
import com.evrinor.ui.views.typefaces.FontTextView;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.videoplayers.VideoPlayer;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An extension of {@link BaseVideoPlayerControls} with customized controls for TV.
 */
public final class TvVideoPlayerControls extends BaseVideoPlayerControls
{
	protected final String tvLogTag = Logger.getTag(this);
	
	private FontTextView titleView, subTitleView, shortDescriptionView, publishDateView, currentTimeView, fullTimeView;
	private View actionImageContainer, bottomControlLayout;
	private ImageView playPauseImageView, fastForwardImageView, rewindImageView, actionImageView,
							persistentActionImageView, ccImageView;
	private View ccSpacerView;
	private MarkableSeekBar seekBar;
	/**
	 * The 350 ms default holds only until initViews replaces it with the platform's medium
	 * animation time, which happens in the constructor before any animation can run.
	 */
	private int animationDuration = 350;
	
	/**
	 * Set when the overlay is shown and play/pause could not take focus because it was hidden at
	 * the time; applyPlaybackState uses it up with getAndSet(false), so focus is requested only once.
	 */
	private final AtomicBoolean focusPending = new AtomicBoolean(false);
	
	/**
	 * Instantiates a new {@link TvVideoPlayerControls} object.
	 *
	 * @param context the {@link Context} in which the {@link TvVideoPlayerControls} will be created.
	 */
	public TvVideoPlayerControls(final Context context)
	{
		super(context);
		
		// initViews runs right after super, so every view field is set before onAttachedToWindow
		// calls refreshState, which reaches the update methods that use these fields.
		this.initViews();
	}
	
	private void initViews()
	{
		// The configured text color is applied only to the title view; the other text views keep
		// the colors from the layout.
		final int textColor = ConfigManager.getInstance().getCurrentConfig().getTextColor(this.getContext());

		// Inflating with attachToRoot true adds the layout's views as children of this
		// FrameLayout, so the findViewById calls below search them.
		LayoutInflater.from(this.getContext()).inflate(AppResources.layout.tv_video_player_controls, this, true);
		
		this.titleView = findViewById(AppResources.id.content_title);
		this.titleView.setTextColor(textColor);
		this.subTitleView = findViewById(AppResources.id.content_sub_title);
		this.shortDescriptionView = findViewById(AppResources.id.content_short_description);
		this.publishDateView = findViewById(AppResources.id.content_publish_date);
		
		this.animationDuration = this.getResources().getInteger(android.R.integer.config_mediumAnimTime);
		
		this.actionImageContainer = findViewById(AppResources.id.action_animator_image_view_container);
		this.actionImageView = findViewById(AppResources.id.action_animator_image_view);
		this.persistentActionImageView = findViewById(AppResources.id.persistant_action_image_view);
		this.playPauseImageView = findViewById(AppResources.id.img_play_pause);
		// Each button gets a new drawable from createButtonBackground, because one Drawable
		// instance tracks the state and bounds of only one view at a time.
		this.playPauseImageView.setBackground(this.createButtonBackground());
		
		this.fastForwardImageView = findViewById(AppResources.id.img_fast_forward);
		this.fastForwardImageView.setBackground(this.createButtonBackground());
		this.fastForwardImageView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public final void onFocusChange(final View v, final boolean hasFocus)
			{
				// Any truncated speed other than 1 or 0 counts, so moving focus off this button
				// sends the play action. The override of getPlayAction also shows the
				// on-screen play icon and reports the click.
				if(!hasFocus && TvVideoPlayerControls.this.getPlaybackSpeed() != 1 && TvVideoPlayerControls.this.getPlaybackSpeed() != 0)
				{
					// A state speed of 2.0 becomes 2 and reaches this call, but 0.5 and -0.5 both
					// truncate to 0, so slow playback never sends play here.
					TvVideoPlayerControls.this.getPlayAction().onClick(TvVideoPlayerControls.this.playPauseImageView);
				}
			}
		});
		
		this.rewindImageView = findViewById(AppResources.id.img_rewind);
		this.rewindImageView.setBackground(this.createButtonBackground());
		this.rewindImageView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public final void onFocusChange(final View v, final boolean hasFocus)
			{
				// Same rule as fast forward: leaving this button while the speed is not 1 or 0
				// sends the play action.
				if(!hasFocus && TvVideoPlayerControls.this.getPlaybackSpeed() != 1 && TvVideoPlayerControls.this.getPlaybackSpeed() != 0)
				{
					TvVideoPlayerControls.this.getPlayAction().onClick(TvVideoPlayerControls.this.playPauseImageView);
				}
			}
		});
		
		this.ccImageView = findViewById(AppResources.id.img_cc);
		this.ccImageView.setBackground(this.createButtonBackground());
		this.ccImageView.setOnClickListener(new OnClickListener()
		{
			@Override
			public final void onClick(final View view)
			{
				// The selector opens only when an activity and a non-null track array exist.
				// notifyControlsClicked runs either way, so the container still sees the touch.
				TvVideoPlayerControls.this.showCaptionsSelector();

				TvVideoPlayerControls.this.notifyControlsClicked(view);
			}
		});
		this.ccSpacerView = findViewById(AppResources.id.img_cc_spacer);

		this.currentTimeView = findViewById(AppResources.id.current_time);
		this.fullTimeView = findViewById(AppResources.id.full_time);
		
		this.seekBar = findViewById(AppResources.id.seek_bar);
		// The seek bar is display only. It is disabled here and moves only through
		// setPlaybackDuration, updateProgress and setMarkers, all in whole seconds.
		this.seekBar.setColors(Color.WHITE, Color.WHITE);
		this.seekBar.setEnabled(false);
		
		// Clicks on the control bars are forwarded to the touch listener
		final OnClickListener sdkControlStopper = new OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				TvVideoPlayerControls.this.notifyControlsClicked(v);
			}
		};
		
		// Giving the bars their own click listener makes them consume taps, which are then
		// reported as control clicks instead of reaching views underneath.
		this.findViewById(AppResources.id.top_control_layout).setOnClickListener(sdkControlStopper);
		this.bottomControlLayout = this.findViewById(AppResources.id.bottom_control_layout);
		this.bottomControlLayout.setOnClickListener(sdkControlStopper);
		// The bottom bar keeps its layout space while invisible and stays that way until
		// applyAssetInfo receives non-null asset info. Nothing in this class hides it again.
		this.bottomControlLayout.setVisibility(View.INVISIBLE);
		
		// These getters return the cached wrappers defined below. The play/pause button is not
		// wired here, because updatePlayPauseState sets its listener on every state change.
		this.fastForwardImageView.setOnClickListener(this.getFastForwardAction());
		this.rewindImageView.setOnClickListener(this.getRewindAction());
	}

	/**
	 * Pressed, focused and checked states each draw a solid theme-color shape with a multiply
	 * filter of the same color. The wildcard entry draws nothing for all other states.
	 */
	private Drawable createButtonBackground()
	{
		// When pressed, focused, or checked, the buttons show the themed color
		final int themeColor = ConfigManager.getInstance().getCurrentConfig().getThemeColor(this.getContext());
		final GradientDrawable colorDrawable = new GradientDrawable();
		colorDrawable.setColor(themeColor);
		
		final TintedStateDrawable csd = new TintedStateDrawable(this.getContext());
		final PorterDuffColorFilter effectColor = new PorterDuffColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
		csd.addStateFilter(new int[]{android.R.attr.state_pressed}, colorDrawable, effectColor);
		csd.addStateFilter(new int[]{android.R.attr.state_focused}, colorDrawable, effectColor);
		csd.addStateFilter(new int[]{android.R.attr.state_checked}, colorDrawable, effectColor);
		csd.addState(StateSet.WILD_CARD, null);

		return csd;
	}
	
	// Cache the modified play action (override of BaseVideoPlayerControls to show the on-screen image)
	private OnClickListener cachedPlayAction;
	@Override
	protected final OnClickListener getPlayAction()
	{
		// Lazy creation keeps one wrapper per controls instance, so updatePlayPauseState can
		// reassign the listener on every state change without allocating.
		if(this.cachedPlayAction == null)
		{
			this.cachedPlayAction = new OnClickListener()
			{
				// The base listener is looked up once, when the wrapper is created. The base
				// getter returns a final field, so the reference never goes stale.
				private final OnClickListener superAction = TvVideoPlayerControls.super.getPlayAction();
				@Override
				public void onClick(View view)
				{
					// The base action runs first. It seeks to 0 when a non-live item is within
					// 1000 ms of its end, for example position 59,500 plus 1000 is at least a
					// 60,000 duration, and otherwise sends play. The icon is shown afterwards.
					this.superAction.onClick(view);
					showActionIcon(AppResources.drawable.ic_tv_player_play_onscreen);
				}
			};
		}
		return this.cachedPlayAction;
	}
	
	// Cache the modified pause action (override of BaseVideoPlayerControls to show the on-screen image)
	private OnClickListener cachedPauseAction;
	@Override
	protected final OnClickListener getPauseAction()
	{
		if(this.cachedPauseAction == null)
		{
			this.cachedPauseAction = new OnClickListener()
			{
				private final OnClickListener superAction = TvVideoPlayerControls.super.getPauseAction();
				@Override
				public void onClick(View view)
				{
					this.superAction.onClick(view);
					showActionIcon(AppResources.drawable.ic_tv_player_pause_onscreen);
				}
			};
		}
		return this.cachedPauseAction;
	}
	
	// Cache the modified rewind action (override of BaseVideoPlayerControls to show the on-screen image)
	private OnClickListener cachedRewindAction;
	@Override
	protected final OnClickListener getRewindAction()
	{
		if(this.cachedRewindAction == null)
		{
			this.cachedRewindAction = new OnClickListener()
			{
				private final OnClickListener superAction = TvVideoPlayerControls.super.getRewindAction();
				@Override
				public void onClick(View view)
				{
					this.superAction.onClick(view);
					showActionIcon(AppResources.drawable.ic_tv_player_rewind_onscreen);
				}
			};
		}
		return this.cachedRewindAction;
	}
	
	// Cache the modified fast forward action (override of BaseVideoPlayerControls to show the on-screen image)
	private OnClickListener cachedFastForwardAction;
	@Override
	protected final OnClickListener getFastForwardAction()
	{
		if(this.cachedFastForwardAction == null)
		{
			this.cachedFastForwardAction = new OnClickListener()
			{
				private final OnClickListener superAction = TvVideoPlayerControls.super.getFastForwardAction();
				@Override
				public void onClick(View view)
				{
					this.superAction.onClick(view);
					showActionIcon(AppResources.drawable.ic_tv_player_fast_forward_onscreen);
				}
			};
		}
		return this.cachedFastForwardAction;
	}
	
	// Briefly animate the action icon over the player
	private void showActionIcon(final int actionIcon)
	{
		final View actionImageContainer = this.actionImageContainer;
		// Each call resets the container to gone, fully opaque and unscaled, so repeated presses
		// start the animation from the same look.
		actionImageContainer.setVisibility(GONE);
		actionImageContainer.setAlpha(1.0f);
		actionImageContainer.setScaleX(1.0f);
		actionImageContainer.setScaleY(1.0f);
		this.actionImageView.setImageDrawable(this.getResources().getDrawable(actionIcon));
		
		// The icon fades to transparent while growing to 120%. The listener makes the container
		// visible at the start and gone at the end, leaving alpha 0 and scale 1.2 for the next
		// call to reset.
		actionImageContainer
				.animate()
					.setDuration(this.animationDuration)
					.alpha(0.0f)
					.scaleY(1.2f)
					.scaleX(1.2f)
					.setListener(new AnimatorListenerAdapter()
					{
						@Override
						public void onAnimationStart(Animator anim)
						{
							TvVideoPlayerControls.this.actionImageContainer.setVisibility(VISIBLE);
						}
						
						@Override
						public void onAnimationEnd(Animator anim)
						{
							TvVideoPlayerControls.this.actionImageContainer.setVisibility(GONE);
						}
					})
					.start();
	}
	
	/**
	 * Start handling the overlay being shown
	 */
	@Override
	public final void onOverlayShown()
	{
		super.onOverlayShown();
		// requestFocus returns false when the button cannot take focus, for example while it is
		// gone because the session does not advertise play/pause. The flag then defers focus to
		// applyPlaybackState.
		this.focusPending.set(!this.playPauseImageView.requestFocus());
	}
	
	@Override
	protected final void updatePlayPauseState(final boolean enabled, final boolean playing, final int speed)
	{
		// enabled is false for the none, stopped, skipping-to-queue-item and unrecognized states.
		// In those states all three transport buttons are disabled and dimmed.
		this.setButtonEnabled(this.playPauseImageView, enabled);
		this.setButtonEnabled(this.fastForwardImageView, enabled);
		this.setButtonEnabled(this.rewindImageView, enabled);
		
		this.playPauseImageView.setImageDrawable(this.getResources().getDrawable(playing ? AppResources.drawable.tv_media_pause : AppResources.drawable.tv_media_play));
		// The listener matches the icon: the pause action while playing, the play action
		// otherwise. Both are cached wrappers, so the on-screen icon also appears.
		this.playPauseImageView.setOnClickListener(playing ? this.getPauseAction() : this.getPlayAction());
		
		// speed is the base class's clamped and truncated value. At 1 or 0 the persistent
		// trick-play icon is hidden. For example, 4 shows the fast-forward icon and -2 shows the
		// rewind icon.
		if(speed == 1 || speed == 0)
		{
			this.persistentActionImageView.setVisibility(GONE);
		}
		else
		{
			this.persistentActionImageView.setVisibility(VISIBLE);

			if(speed > 1)
			{
				this.persistentActionImageView.setImageDrawable(this.getResources().getDrawable(AppResources.drawable.ic_tv_player_fast_forward_onscreen));
			}
			else
			{
				this.persistentActionImageView.setImageDrawable(this.getResources().getDrawable(AppResources.drawable.ic_tv_player_rewind_onscreen));
			}
		}
	}


	@Override
	protected final void setPlaybackDuration(final long duration)
	{
		// The seek bar uses whole seconds. A duration of 90,500 ms gives a max of 90, the same
		// unit updateProgress uses.
		this.seekBar.setMax((int) (duration / 1000L));
		this.fullTimeView.setText(Utils.formatDuration(duration / 1000L, true));
	}
	
	@Override
	protected final void setContentTitle(final CharSequence title)
	{
		this.titleView.setText(title);
		// A null or empty title hides the view, so a blank row takes no space. The three setters
		// below follow the same rule.
		this.titleView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
	}

	@Override
	protected final void setContentSubTitle(final CharSequence subTitle)
	{
		this.subTitleView.setText(subTitle);
		this.subTitleView.setVisibility(TextUtils.isEmpty(subTitle) ? GONE : VISIBLE);
	}

	@Override
	protected final void setContentShortDescription(final CharSequence description)
	{
		this.shortDescriptionView.setText(description);
		this.shortDescriptionView.setVisibility(TextUtils.isEmpty(description) ? GONE : VISIBLE);
	}

	@Override
	protected final void setContentPublishDate(final CharSequence publishDate)
	{
		this.publishDateView.setText(publishDate);
		this.publishDateView.setVisibility(TextUtils.isEmpty(publishDate) ? GONE : VISIBLE);
	}

	@Override
	protected final void updateProgress(final long position, final long bufferedPosition)
	{
		// Integer division truncates, so 61,999 ms shows as second 61 on both the bar and the time
		// label. The buffered position is converted the same way.
		final int positionInt = (int) (position / 1000L);
		this.seekBar.setProgress(positionInt);
		this.currentTimeView.setText(Utils.formatDuration(positionInt, true));
		
		this.seekBar.setSecondaryProgress((int) (bufferedPosition / 1000L));
	}
	
	@Override
	protected final void setMarkers(final List<MarkableSeekBar.RawMarker> markers)
	{
		// Color filters are reapplied every time markers arrive, even for a null list. Only a
		// non-null list is passed on to addMarkers.
		this.seekBar.applyColorFilters();
		if(markers != null)
		{
			this.seekBar.addMarkers(markers);
		}
	}
	
	@Override
	protected final void applyAssetInfo(final VideoDataFetchFactory.PlayableAssetInfo assetInfo,
	                                    final VideoPlayer.ClosedCaptionsTrack activeCaptionsTrack,
	                                    final VideoPlayer.ClosedCaptionsTrack[] availableCaptionsTracks)
	{
		// Null asset info leaves the bottom bar in whatever state it is already in.
		if(assetInfo != null)
		{
			this.bottomControlLayout.setVisibility(VISIBLE);
		}

		// The captions button shows only when at least one track is available, and it is marked
		// selected while a track is active. The spacer copies the button's visibility so both
		// appear and disappear together.
		this.ccImageView.setVisibility(availableCaptionsTracks != null && availableCaptionsTracks.length > 0 ? View.VISIBLE : View.GONE);
		this.ccImageView.setSelected(activeCaptionsTrack != null);
		this.ccSpacerView.setVisibility(this.ccImageView.getVisibility());
	}
	
	private void setButtonEnabled(final ImageView view, final boolean enabled)
	{
		view.setEnabled(enabled);
		// Disabled buttons are drawn at half alpha as a visual cue alongside setEnabled.
		view.setAlpha(enabled ? 1.0f : 0.5f);
	}
	
	@Override
	public final void applyPlaybackState(final PlaybackStateCompat state)
	{
		// Each button's visibility follows one bit of the session's action mask. A zero bit hides
		// the button with GONE, so it also leaves the focus order.
		final long actions = state.getActions();
		
		if((actions & PlaybackStateCompat.ACTION_FAST_FORWARD) == 0L)
		{
			this.fastForwardImageView.setVisibility(View.GONE);
		}
		else
		{
			this.fastForwardImageView.setVisibility(View.VISIBLE);
		}
		
		if((actions & PlaybackStateCompat.ACTION_REWIND) == 0L)
		{
			this.rewindImageView.setVisibility(View.GONE);
		}
		else
		{
			this.rewindImageView.setVisibility(View.VISIBLE);
		}
		
		if((actions & PlaybackStateCompat.ACTION_PLAY_PAUSE) == 0L)
		{
			this.playPauseImageView.setVisibility(View.GONE);
			// Focus is cleared so it does not stay on a view that has just been hidden.
			if(this.playPauseImageView.hasFocus())
			{
				this.playPauseImageView.clearFocus();
			}
		}
		else
		{
			this.playPauseImageView.setVisibility(View.VISIBLE);
			// getAndSet(false) reads and clears the flag in one step, so a deferred focus request
			// is made at most once, on the first state that advertises play/pause.
			if(this.focusPending.getAndSet(false))
			{
				this.playPauseImageView.requestFocus();
			}
		}
	}
}
