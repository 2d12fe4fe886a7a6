package com.evrinor.videa.module.core.chromecast;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageButton;

import com.evrinor.support.Logger;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.ui.views.colorable.ColorableSeekBar;
import com.evrinor.ui.views.typefaces.FontManager;
import com.evrinor.ui.views.typefaces.FontTextView;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.player.VideoCastControllerActivity;
import com.google.android.libraries.cast.companionlibrary.cast.tracks.OnTracksSelectedListener;

import java.util.List;

/**
 * A themed {@link VideoCastControllerActivity} that also shows the subtitle of the remote media.
 */
public final class VideaCastControllerActivity extends VideoCastControllerActivity implements OnTracksSelectedListener
{
	private final String logTag = Logger.getTag(this);

	private FontTextView descriptionView = null;
	/**
	 * True when the current remote media has text tracks; setClosedCaptionState reads it to keep
	 * captions on.
	 */
	private boolean closedCaptionsEnabled = false;

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The chromecast config must be loaded before this activity is created, because its theme
		// is read and used without a null check.
		VideaCastConfig.CastTheme theme = ConfigManager.getInstance().getChromecastConfig().getTheme();

		// we update the various views with the chromecast configuration (i.e. theme) selected for this
		// implementation
		((ColorableSeekBar) this.findViewById(AppResources.id.seekbar)).setColor(theme.getAccentColor());
		((ColorableProgressBar) this.findViewById(AppResources.id.progressbar1)).setColor(theme.getAccentColor());
		((ImageButton) this.findViewById(AppResources.id.cc)).setColorFilter(theme.getAccentColor(), PorterDuff.Mode.MULTIPLY);
		((ImageButton) this.findViewById(AppResources.id.play_pause_toggle)).setColorFilter(theme.getAccentColor(), PorterDuff.Mode.MULTIPLY);
		((ImageButton) this.findViewById(AppResources.id.next)).setColorFilter(theme.getAccentColor(), PorterDuff.Mode.MULTIPLY);
		((ImageButton) this.findViewById(AppResources.id.previous)).setColorFilter(theme.getAccentColor(), PorterDuff.Mode.MULTIPLY);

		// we also cache a reference to the descriptionView, the one that displays the subtitle, as we update it when the remote metadata changes
		this.descriptionView = (FontTextView) this
				.findViewById(AppResources.id.textview1);
		this.descriptionView.setFont(FontManager.getTypeface(theme.getTitleStyle().getFamily()));
		((FontTextView) this.findViewById(AppResources.id.textview2))
				.setFont(FontManager.getTypeface(theme.getReceiverStyle().getFamily()));

		// we register as a listener for tracks, and as a consumer so we can update our subtitle when the metadata changes
		CastManagerHelper.getCastManager().addTracksSelectedListener(this);
		// The consumer is registered only after descriptionView is assigned, because its callback
		// writes to that view.
		CastManagerHelper.getCastManager().addVideoCastConsumer(this.consumer);

		// ensure that we generate a first run for the metadata callback to ensure that the chromecast metadata is displayed during initial state
		this.consumer.onRemoteMediaPlayerMetadataUpdated();
	}

	/**
	 * State 3 is replaced by 1 while the media has text tracks; any other state, or 3 without text
	 * tracks, is passed on unchanged.
	 */
	@Override
	public final void setClosedCaptionState(int state)
	{
		// a request to hide the captions is turned into enabling them when the media has captions
		super.setClosedCaptionState(state == 3 && this.closedCaptionsEnabled? 1 : state);
	}

	@Override
	protected final void onDestroy()
	{
		super.onDestroy();

		// Both registrations made in onCreate are undone here, so the cast manager stops calling
		// into this activity once it is destroyed.
		CastManagerHelper.getCastManager().removeVideoCastConsumer(this.consumer);
		CastManagerHelper.getCastManager().removeTracksSelectedListener(this);
	}

	@Override
	public final void onTracksSelected(List<MediaTrack> tracks)
	{
		// when the selected tracks change, captions are enabled if a text track is among them and disabled otherwise
		for(MediaTrack track : tracks)
		{
			// Any single text track in the selection is enough; an empty list falls through to
			// state 2.
			if(track.getType() == MediaTrack.TYPE_TEXT)
			{
				this.setClosedCaptionState(1);
				return;
			}
		}

		this.setClosedCaptionState(2);
	}

	// ********************
	// NESTED CLASS OBJECTS
	// ********************

	/**
	 * A {@link VideoCastConsumer} for handling and updating the metadata for this {@link VideoCastControllerActivity}.
	 */
	private final VideoCastConsumer consumer = new VideoCastConsumerImpl()
	{
		@Override
		public void onRemoteMediaPlayerMetadataUpdated()
		{
			try
			{
				// we attempt to retrieve the current media information from our underlying CastManager
				MediaInfo item = CastManagerHelper.getCastManager().getRemoteMediaInformation();
				// Without remote media info nothing changes, and the previous caption state and
				// subtitle stay in place.
				if(item != null)
				{
					// we check for captions and enable them if they are available
					VideaCastControllerActivity.this.closedCaptionsEnabled = CastManagerHelper.hasTextTracks
							(item);
					// closedCaptionsEnabled is overwritten on every update, so media without text
					// tracks resets it to false; state 1 is only pushed when it is true.
					if(VideaCastControllerActivity.this.closedCaptionsEnabled)
					{
						VideaCastControllerActivity.this.setClosedCaptionState(1);
					}

					// we then update the description to the retrieved subtitle (if any)
					String subtitle = item.getMetadata().getString(MediaMetadata.KEY_SUBTITLE);
					// An empty or missing subtitle clears the view, so the subtitle of an earlier
					// item is not left showing.
					if(!TextUtils.isEmpty(subtitle))
					{
						VideaCastControllerActivity.this.descriptionView.setText(subtitle);
					}
					else
					{
						VideaCastControllerActivity.this.descriptionView.setText("");
					}
				}
			}
			catch(TransientNetworkDisconnectionException | NoConnectionException e)
			{
				// On a lost or transient connection the failure is only logged, and the view keeps
				// its last text.
				Logger.warn(VideaCastControllerActivity.this.logTag, "Failed to update description", e);
			}
		}
	};
}
