package com.evrinor.videa.module.core.videoplayers.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.FrameLayout;

import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.ui.views.colorable.MarkableSeekBar;
import com.evrinor.ui.views.colorable.MarkableSeekBar.RawMarker;
import com.evrinor.videa.module.core.videoplayers.ContainerListener;
import com.evrinor.videa.module.core.videoplayers.VideoPlayer;
import com.evrinor.videa.module.core.videoplayers.VideoPlayer.ClosedCaptionsTrack;
import com.evrinor.videa.module.core.videoplayers.VideoPlayerContainer;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base video player controls driven by a media session.
 */
public abstract class BaseVideoPlayerControls extends FrameLayout implements VideoPlayer.MediaSessionAware, VideoPlayerContainer.OverlayListener
{
	protected final String logTag = Logger.getTag(this);
	
	public BaseVideoPlayerControls(final Context context)
	{
		super(context);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// The click relay exists only while the parent is a ContainerListener; the container is
		// captured at attach time.
		if(getParent() instanceof ContainerListener)
		{
			this.touchListener = new OnClickListener()
			{
				final ContainerListener container = (ContainerListener) BaseVideoPlayerControls.this.getParent();
				@Override
				public void onClick(View v)
				{
					this.container.onControlTouch();
				}
			};
		}
		else
		{
			Logger.warn(this.logTag, "VideoPlayerControls is not a member of a VideoViewTouchAware ViewGroup - certain touch events will not be available.");
		}

		// Re-renders any session state that arrived before this view was attached.
		this.refreshState();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Once detached, notifyControlsClicked does nothing until the next attach.
		this.touchListener = null;
	}
	
	// ********************************************************************************************************
	// * Transport Controls
	// ********************************************************************************************************
	
	private final OnClickListener playClickListener = new OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			if(BaseVideoPlayerControls.this.transportControls != null)
			{
				// Not live, with both state and metadata present, and the state value plus 1000
				// reaching the metadata duration: then the call with 0L is made. Example: duration
				// 60000 and value 59200 give 60200 ≥ 60000.
				if (!BaseVideoPlayerControls.this.liveState.get()
						&& BaseVideoPlayerControls.this.playbackState != null
						&& BaseVideoPlayerControls.this.metadata != null
						&& BaseVideoPlayerControls.this.playbackState.getPosition() + 1000 >= BaseVideoPlayerControls.this.metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
				{
					BaseVideoPlayerControls.this.transportControls.seekTo(0L);
				}
				else
				{
					BaseVideoPlayerControls.this.transportControls.play();
				}
			}

			// The click is reported even when there is no session.
			BaseVideoPlayerControls.this.notifyControlsClicked(view);
		}
	};
	
	/**
	 * Returns an {@link OnClickListener} which will perform the "play" action.
	 *
	 * @return an {@link OnClickListener} which will perform the "play" action
	 */
	protected OnClickListener getPlayAction()
	{
		return this.playClickListener;
	}
	
	private final OnClickListener pauseClickListener = new OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			if(BaseVideoPlayerControls.this.transportControls != null)
			{
				BaseVideoPlayerControls.this.transportControls.pause();
			}

			BaseVideoPlayerControls.this.notifyControlsClicked(view);
		}
	};
	
	/**
	 * Returns an {@link OnClickListener} which will perform the "pause" action.
	 *
	 * @return an {@link OnClickListener} which will perform the "pause" action.
	 */
	protected OnClickListener getPauseAction()
	{
		return this.pauseClickListener;
	}
	
	private final OnClickListener fastForwardClickListener = new OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			if(BaseVideoPlayerControls.this.transportControls != null)
			{
				BaseVideoPlayerControls.this.transportControls.fastForward();
			}

			BaseVideoPlayerControls.this.notifyControlsClicked(view);
		}
	};
	
	/**
	 * The OnClickListener which implements the fast forward action
	 * @return OnClickListener
	 */
	protected OnClickListener getFastForwardAction()
	{
		return this.fastForwardClickListener;
	}
	
	private final OnClickListener rewindClickListener = new OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			if(BaseVideoPlayerControls.this.transportControls != null)
			{
				BaseVideoPlayerControls.this.transportControls.rewind();
			}

			BaseVideoPlayerControls.this.notifyControlsClicked(view);
		}
	};
	
	/**
	 * The OnClickListener which implements the rewind action
	 * @return OnClickListener
	 */
	protected OnClickListener getRewindAction()
	{
		return this.rewindClickListener;
	}
	
	// ********************************************************************************************************
	// * State Management
	// ********************************************************************************************************
	
	/**
	 * Refreshes the playback state and metadata shown in the UI.
	 */
	private void refreshState()
	{
		this.refreshPlaybackState();
		this.updateMetadata();
	}
	
	// ********************************************************************************************************
	// * General UI callbacks & Configuration
	// ********************************************************************************************************
	
	// The media session callback
	private MediaSessionCallback callback;
	// The controller representing the actively-playing media session
	private MediaControllerCompat mediaController;
	// The transport controls for interfacing with the active media session
	private MediaControllerCompat.TransportControls transportControls;
	// Extra media session meta data
	private MediaMetadataCompat metadata;
	// Current playback state
	private PlaybackStateCompat playbackState;
	
	// The closed captions tracks that are active and available, respectively
	private VideoPlayer.ClosedCaptionsTrack activeCaptions;
	private VideoPlayer.ClosedCaptionsTrack[] availableCaptions;
	protected final ClosedCaptionsTrack getActiveCaptionsTrack() { return activeCaptions; }
	protected final ClosedCaptionsTrack[] getAvailableCaptionsTracks() { return availableCaptions; }
	
	// The callback to interact with UI when touching (or other events that affect the overlay)
	// outside of the player's controls.
	private OnClickListener touchListener;
	@Override
	public void onOverlayShown() { /* No-op */ }
	@Override
	public void onOverlayHidden() { /* No-op */ }
	
	/**
	 * Does nothing unless the view is attached inside a ContainerListener.
	 */
	protected void notifyControlsClicked(final View clickView)
	{
		if(this.touchListener != null) { this.touchListener.onClick(clickView); }
	}
	
	// ****************************************************************************************************************
	// * Media Controller Registration - the onSessionCreated and onSessionDestroyed methods are the entry point to
	// * setting up the player controls.
	// ****************************************************************************************************************
	
	// When a change in the active closed captions track is requested, pass the request to the media session transport controls
	protected void setActiveClosedCaptionsTrack(final ClosedCaptionsTrack newTrack)
	{
		// Does nothing when there is no session. A null track sends the captions action with a
		// null bundle.
		if(this.transportControls != null)
		{
			if(newTrack != null)
			{
				final Bundle args = new Bundle();
				args.putParcelable("VideoPlayer.ACTION_CLOSED_CAPTIONS_EXTRA_SELECTED_CLOSED_CAPTIONS_TRACK", newTrack);
				this.transportControls.sendCustomAction("VideoPlayer.ACTION_CLOSED_CAPTIONS", args);
			}
			else
			{
				this.transportControls.sendCustomAction("VideoPlayer.ACTION_CLOSED_CAPTIONS", null);
			}
		}
	}
	
	// Perform a seek on the transport controller
	protected final void seekTo(final long position) {
		if (this.transportControls != null) {
			this.transportControls.seekTo(position);
		}
	}

	@Override
	public final void onSessionCreated(MediaSessionCompat mediaSession)
	{
		// First step is to determine the media session token to use to attach to the media session.
		// If this is successful, we can continue to set up the media session controller.
		final MediaSessionCompat.Token token = mediaSession.getSessionToken();
		// A null token ends setup with only a log entry, leaving the controller, transport
		// controls and state untouched.
		if (token == null)
		{
			Logger.error(this.logTag, "Failed to set up media session: could not acquire a session token from provided media session!");
		}
		else
		{
			try
			{
				this.mediaController = new MediaControllerCompat(this.getContext(), token);
			}
			catch(final RemoteException e)
			{
				Logger.error(this.logTag, "Failed to set up media session" + e);
			}

			// Also covers the RemoteException path, where the controller stays unassigned.
			if(this.mediaController == null)
			{
				Logger.error(this.logTag, "Failed to set up media session: could not register callbacks - we have no media controller!");
			}
			else
			{
				Logger.debug(this.logTag, "Registering callbacks for media session.");
				this.callback = new MediaSessionCallback();
				this.mediaController.registerCallback(this.callback);
				this.transportControls = this.mediaController.getTransportControls();
				this.metadata = this.mediaController.getMetadata();
				this.playbackState = this.mediaController.getPlaybackState();
				// Seeds markers, asset info and captions right away from the value read off the
				// controller. A null bundle only logs a warning.
				this.callback.onExtrasChanged(this.mediaController.getExtras());

				// View updates are posted to the main thread.
				UiThread.postToMain(new Runnable()
				{
					@Override
					public void run()
					{
						BaseVideoPlayerControls.this.refreshState();
					}
				});
			}
		}
	}
	
	/**
	 * Handles the destruction of the media session by unregistering callbacks & resetting state.
	 */
	@Override
	public final void onSessionDestroyed2()
	{
		// The callback is unregistered before the references are dropped; after that, every action
		// listener sees null transport controls and does nothing.
		if(this.mediaController != null && this.callback != null)
		{
			this.mediaController.unregisterCallback(this.callback);
		}

		this.callback = null;
		this.mediaController = null;
		this.transportControls = null;
		this.metadata = null;
		this.playbackState = null;

		this.activeCaptions = null;
		this.availableCaptions = null;
	}
	
	// ****************************************************************************************************************
	// * Media Session Callbacks - these are responsible for reacting to events from the media session and handling
	// * event-specific responsibilities.
	// ****************************************************************************************************************

	private final class MediaSessionCallback extends MediaControllerCompat.Callback
	{
		@Override
		public final void onSessionDestroyed()
		{
			BaseVideoPlayerControls.this.onSessionDestroyed2();
		}

		@Override
		public final void onPlaybackStateChanged(final PlaybackStateCompat state)
		{
			UiThread.postToMain(new Runnable()
			{
				@Override
				public void run()
				{
					// The field is assigned inside the posted runnable, so state writes and their
					// UI refresh happen together on the main thread.
					BaseVideoPlayerControls.this.playbackState = state;
					BaseVideoPlayerControls.this.refreshPlaybackState();
				}
			});
		}

		@Override
		public final void onMetadataChanged(final MediaMetadataCompat data)
		{
			UiThread.postToMain(new Runnable()
			{
				@Override
				public void run()
				{
					BaseVideoPlayerControls.this.metadata = data;
					BaseVideoPlayerControls.this.updateMetadata();
				}
			});
		}

		@Override
		public final void onExtrasChanged(final Bundle extras)
		{
			// A null bundle is only logged; the outer handler would fail on it.
			if(extras != null)
			{
				BaseVideoPlayerControls.this.onExtrasChanged2(extras);
			}
			else
			{
				Logger.warn(BaseVideoPlayerControls.this.logTag, "Extras appear to be null!");
			}
		}
	}
	
	/**
	 * Handles refreshing the playback state. This method is called when the UI is first attached to a view, as well
	 * as whenever the playback state changes.
	 */
	@SuppressLint("SwitchIntDef")
	protected final void refreshPlaybackState()
	{
		// With no state, the controls are left as they are.
		if (this.playbackState == null)
		{
			Logger.warn(this.logTag, "No PlaybackState available");
		}
		else
		{
			// The speed is read once and used for every branch.
			final int playbackSpeed = getPlaybackSpeed();
			
			switch (this.playbackState.getState())
			{
				case PlaybackStateCompat.STATE_NONE:
					this.updatePlayPauseState(false, false, playbackSpeed);
					break;
					
				case PlaybackStateCompat.STATE_STOPPED:
				case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
					this.updatePlayPauseState(false, false, playbackSpeed);
					break;

				case PlaybackStateCompat.STATE_PAUSED:
					this.updatePlayPauseState(true, false, playbackSpeed);
					break;

				case PlaybackStateCompat.STATE_PLAYING:
				case PlaybackStateCompat.STATE_FAST_FORWARDING:
				case PlaybackStateCompat.STATE_REWINDING:
				case PlaybackStateCompat.STATE_BUFFERING:
				case PlaybackStateCompat.STATE_CONNECTING:
					this.updatePlayPauseState(true, true, playbackSpeed);
					break;

				// Unlisted states disable the controls and show them as not playing.
				default:
					this.updatePlayPauseState(false, false, playbackSpeed);
					break;
			}

			this.updateProgress(this.playbackState.getPosition(), this.playbackState.getBufferedPosition());

			// This runs after updatePlayPauseState, so subclasses can hide or refocus buttons that
			// the play/pause update just set up.
			this.applyPlaybackState(this.playbackState);
		}
	}
	
	/**
	 * Handles updating meta data. This method is called when the UI is first attached to a view, as well as whenever
	 * the metadata changes.
	 */
	private void updateMetadata()
	{
		if (this.metadata == null)
		{
			Logger.warn(this.logTag, "No Metadata available");
		}
		else
		{
			this.setPlaybackDuration(this.metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
			this.setContentTitle(this.metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
			this.setContentSubTitle(this.metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
			this.setContentShortDescription(this.metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION));
			this.setContentPublishDate(this.metadata.getText(MediaMetadataCompat.METADATA_KEY_DATE));
		}
	}

	/**
	 * Atomic because it is written in onExtrasChanged, which is not posted, and read in click
	 * handlers on the main thread.
	 */
	private final AtomicBoolean liveState = new AtomicBoolean(false);
	protected final boolean isLive()
	{
		return this.liveState.get();
	}

	protected final int getPlaybackSpeed()
	{
		// Clamped to [-4, 4], then truncated toward zero. Examples: 8 gives 4, 2.9 gives 2, 0.5
		// gives 0, -1.5 gives -1. No state gives 1.
		return this.playbackState != null ? (int) Math.min(4.0F, Math.max(-4.0F, this.playbackState.getPlaybackSpeed())) : 1;
	}

	protected void showCaptionsSelector()
	{
		final Activity activity = UiUtils.getActivity(this.getContext());
		if(activity == null)
		{
			Logger.error(this.logTag, "Could not show captions selector dialog; activity is null");
		}
		else
		{
			final ClosedCaptionsTrack active = this.getActiveCaptionsTrack();
			final ClosedCaptionsTrack[] available = this.getAvailableCaptionsTracks();
			// An empty array still opens the dialog; only null is refused.
			if(available == null)
			{
				Logger.error(this.logTag, "Could not show captions selector dialog; no available captions tracks");
			}
			else
			{
				// A fixed tag derived from logTag is used; the chosen track goes to
				// setActiveClosedCaptionsTrack.
				UiUtils.showFragment(activity.getFragmentManager(),
						this.logTag + "TrackSelectorDialog",
						TrackSelectorDialog.newInstance(available, active,
								BaseVideoPlayerControls.this::setActiveClosedCaptionsTrack));
			}
		}
	}

	// From here, onwards, everything is implementation-specific -- the following methods must be overridden to customize
	// the player controls experience.

	// Update the UI to show whether we're playing
	protected abstract void updatePlayPauseState(final boolean enabled, final boolean playing, final int playbackSpeed);

	// Set the playback duration - need to propagate to the UI
	protected abstract void setPlaybackDuration(final long duration);
	
	// Fill the content details
	protected abstract void setContentTitle(final CharSequence titleText);
	protected abstract void setContentSubTitle(final CharSequence subTitleText);
	protected abstract void setContentShortDescription(final CharSequence shortDesc);
	protected abstract void setContentPublishDate(final CharSequence date);

	// Update the current progress in the UI
	protected abstract void updateProgress(final long position, final long bufferedPosition);

	// Set the markers on the seekbar
	protected abstract void setMarkers(final List<MarkableSeekBar.RawMarker> markers);
	
	protected abstract void applyAssetInfo(final PlayableAssetInfo assetInfo,
	                                       final ClosedCaptionsTrack activeClosedCaptionsTrack,
	                                       final ClosedCaptionsTrack[] availableCaptionsTracks);

	@Override
	public final void onExtrasChanged2(final Bundle extras)
	{
		// Custom Parcelables in a Bundle need this class loader to be unparcelled. The nested
		// bundle below sets it again for the same reason.
		extras.setClassLoader(PlayableAssetInfo.class.getClassLoader());
		PlayableAssetInfo assetInfo = null;
		ClosedCaptionsTrack activeCaptionsTrack = null;
		ClosedCaptionsTrack[] availableCaptionsTracks = null;

		final ArrayList<RawMarker> markers;
		// Markers are applied only when the key is present and the list is non-null; otherwise the
		// markers already on the bar are left as they are.
		if(extras.containsKey("VideoPlayer.EXTRAS_BUNDLE_EVENT_MARKERS")
				&& (markers = extras.getParcelableArrayList("VideoPlayer.EXTRAS_BUNDLE_EVENT_MARKERS")) != null)
		{
			UiThread.postToMain(new Runnable()
			{
				@Override
				public void run()
				{
					BaseVideoPlayerControls.this.setMarkers(markers);
				}
			});
		}
		else
		{
			Logger.debug(this.logTag, "No markers have been defined in the extras!");
		}

		// Without the custom bundle, the live flag and stored captions keep their previous values,
		// while applyAssetInfo still receives nulls.
		final Bundle customExtras = extras.getBundle("VideoPlayer.EXTRAS_BUNDLE_CUSTOM_CLASSES");
		if(customExtras != null)
		{
			customExtras.setClassLoader(PlayableAssetInfo.class.getClassLoader());
			assetInfo = customExtras.getParcelable("VideoPlayer.CustomClasses.EXTRAS_BUNDLE_PLAYABLE_ASSET_INFO");
			this.liveState.set(assetInfo != null && assetInfo.isLive());

			activeCaptionsTrack = customExtras.getParcelable("VideoPlayer.CustomClasses.EXTRAS_BUNDLE_CC_ACTIVE_TRACK");
			final Parcelable[] availableCaptionsTracksParcelables = customExtras.getParcelableArray("VideoPlayer.CustomClasses.EXTRAS_BUNDLE_CC_AVAILABLE_TRACKS");
			if(availableCaptionsTracksParcelables != null)
			{
				// A Parcelable[] cannot be cast to a ClosedCaptionsTrack[], so the elements are
				// copied into a typed array. An element of another type throws
				// ArrayStoreException.
				availableCaptionsTracks = Arrays.copyOf(availableCaptionsTracksParcelables,
						availableCaptionsTracksParcelables.length,
						ClosedCaptionsTrack[].class);
			}

			this.activeCaptions = activeCaptionsTrack;
			this.availableCaptions = availableCaptionsTracks;
		}

		// Effectively final copies for capture in the posted runnable.
		final PlayableAssetInfo finalAssetInfo = assetInfo;
		final ClosedCaptionsTrack finalActiveCaptions = activeCaptionsTrack;
		final ClosedCaptionsTrack[] finalAvailableCaptions = availableCaptionsTracks;
		UiThread.postToMain(new Runnable()
		{
			@Override
			public void run()
			{
				BaseVideoPlayerControls.this.applyAssetInfo(finalAssetInfo, finalActiveCaptions, finalAvailableCaptions);
				// Playback state is re-applied after asset info so the visible buttons and focus
				// match the new asset.
				BaseVideoPlayerControls.this.refreshPlaybackState();
			}
		});
	}

	// Applies the playback state, such as the available actions, to the controls.
	public abstract void applyPlaybackState(final PlaybackStateCompat playbackState);
}
