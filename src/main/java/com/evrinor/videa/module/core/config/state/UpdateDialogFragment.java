package com.evrinor.videa.module.core.config.state;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.dialog.ConfirmationDialog;

import java.security.InvalidParameterException;

/**
 * Confirmation dialog that prompts the user to update. Which buttons appear and which message
 * shows depend on the update type passed to newInstance.
 */
public final class UpdateDialogFragment extends ConfirmationDialog<UpdateDialogFragment.UpdateDialogListener>
{
	public static final String TAG = Logger.getTag(UpdateDialogFragment.class);
	
	/** Listener to capture events from an {@link UpdateDialogFragment}. */
	public interface UpdateDialogListener extends ConfirmationDialog.Callback
	{
		/** Callback for when the user selects to update now. */
		void onUpdateNow();
		/** Callback for when the user selects to update later. */
		void onUpdateLater();
	}
	
	@Override
	public final void onClick(@NonNull final DialogInterface dialog, final int which)
	{
		// With no callback attached, a click is only logged and nothing else happens.
		final UpdateDialogListener listener = getCallback();
		if(listener == null)
		{
			Logger.error(TAG, "No callback attached to this dialog!");
		}
		else
		{
			// The later button is the neutral one (see newInstance); the negative id means the same.
			switch(which)
			{
				case Dialog.BUTTON_NEUTRAL:
				case Dialog.BUTTON_NEGATIVE:
					listener.onUpdateLater();
					break;
				case Dialog.BUTTON_POSITIVE:
					listener.onUpdateNow();
					break;
			}
		}
	}

	/**
	 * Creates a new {@link UpdateDialogFragment} instance that automatically parses the given
	 * {@link UpdateConfig} to determine the required update type, as well as the desired message
	 * texts for prompting the user. Any content specified by this config overrides any content
	 * specified for this or either message text.
	 * @param utcConfig {@link UpdateConfig} instance describing desired update requirements
	 * @return properly configured {@link UpdateDialogFragment} instance
	 */
	public static UpdateDialogFragment fromConfig(final Context context, final UpdateConfig utcConfig)
	{
		// This throws for UPDATE_STATUS_OK, so callers must check getUpdateType before building
		// the dialog.
		final int updateType = utcConfig.getUpdateType();
		if(updateType == UpdateConfig.UPDATE_STATUS_OK)
		{
			// prevent creating an instance of this type if not needed
			throw new InvalidParameterException("UpdateType cannot be equal to " + UpdateConfig.UPDATE_STATUS_OK);
		}
		
		// A null or empty text from the config falls back to a default string resource.
		// newInstance therefore always receives a text from this path.
		String updateNow = utcConfig.getRequiredUpdate();
		if(TextUtils.isEmpty(updateNow))
		{
			updateNow = context.getResources().getString(AppResources.Strings.update_now_default_message);
		}
		
		String updateLater = utcConfig.getSuggestedUpdate();
		if(TextUtils.isEmpty(updateLater))
		{
			updateLater = context.getResources().getString(AppResources.Strings.update_later_default_message);
		}
		
		return newInstance(context, updateType, updateNow, updateLater);
	}
	
	/**
	 * Creates a new {@link UpdateDialogFragment} instance configured to allow the user to either
	 * update now (response of the positive button) or update later (only allowed if the given
	 * updateType is {@link UpdateConfig#UPDATE_STATUS_RECOMMENDED_UPDATE}; the response of the
	 * negative button).
	 * @param context {@link Context} for loading resources
	 * @param updateType update type for which to format a dialog
	 * @param updateNowMessage message to display in instances where no update later option is
	 *                         available
	 * @param updateLaterMessage message to display in instances where an update later option is
	 *                           available
	 * @return properly configured {@link UpdateDialogFragment} instance for the desired
	 * configuration
	 */
	public static UpdateDialogFragment newInstance(final Context context, final int updateType,
	                                               final String updateNowMessage, final String updateLaterMessage)
	{
		// The same guard is repeated here because newInstance is public and can be called without
		// going through fromConfig.
		if(updateType == UpdateConfig.UPDATE_STATUS_OK)
		{
			// prevent creating an instance of this type if not needed
			throw new InvalidParameterException("UpdateType cannot be equal to " + UpdateConfig.UPDATE_STATUS_OK);
		}
		
		final UpdateDialogFragment updateDialogFragment = new UpdateDialogFragment();
		
		final Resources resources = context.getResources();
		
		// Build bundle necessary to display desired dialog properly
		final Bundle bundle = new Bundle();
		bundle.putString("ConfirmationDialog.BUNDLE_TITLE",
				"Update available"); // TODO resources
		bundle.putString("ConfirmationDialog.POSITIVE_BUTTON_TEXT",
				resources.getString(AppResources.Strings.update_now));

		// If the app recommends a later update, configure a neutral out that allows the user
		// to update later. Otherwise, we display only a YES dialog (to avoid confusing the
		// user).
		final String message;
		// Only a recommended update gets the second button and the update-later text. A required
		// update shows just the positive button with the update-now text, so the user has no way
		// to continue without updating.
		if(updateType == UpdateConfig.UPDATE_STATUS_RECOMMENDED_UPDATE)
		{
			message = 		updateLaterMessage;
			bundle.putString("ConfirmationDialog.NEUTRAL_BUTTON_TEXT",
					resources.getString(AppResources.Strings.update_later));
		}
		else
		{
			message = updateNowMessage;
		}

		
		bundle.putString("ConfirmationDialog.BUNDLE_MESSAGE", message);

		updateDialogFragment.setArguments(bundle);
		return updateDialogFragment;
	}
}
