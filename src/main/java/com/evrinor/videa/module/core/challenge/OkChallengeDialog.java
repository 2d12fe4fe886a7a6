/*
 * Shows a non-cancelable alert with a title, a message and a single OK button, built on the
 * challenge base class. Title and message travel through the fragment arguments, are read back in
 * onCreate and are applied in createDialog. Pressing OK only dismisses; it never calls
 * handleResult, so no success event fires and no triggering action runs.
 */
package com.evrinor.videa.module.core.challenge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evrinor.videa.module.core.AppResources;

/**
 * An OkChallengeDialog simply displays an alert with a provided title/message and an OK button.
 * The OK button is symbolic only &mdash; pressing it just dismisses the dialog.
 */
public final class OkChallengeDialog extends ChallengeDialog implements DialogInterface.OnClickListener{
	private static final String BUNDLE_TITLE = "OkChallengeDialog.BUNDLE_TITLE";
	private static final String BUNDLE_MESSAGE = "OkChallengeDialog.BUNDLE_MESSAGE";

	private String title;
	private String message;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them; state
	 * comes from the arguments bundle instead.
	 */
	public OkChallengeDialog(){
	}

	public static OkChallengeDialog newInstance(String title, String message){
		OkChallengeDialog dialog = new OkChallengeDialog();
		Bundle params = new Bundle();
		params.putString(BUNDLE_TITLE, title);
		params.putString(BUNDLE_MESSAGE, message);
		dialog.setArguments(params);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// A key that was never stored yields null here, and createDialog then falls back to the
		// default strings.
		final Bundle params = getArguments();
		title = params.getString(BUNDLE_TITLE);
		message = params.getString(BUNDLE_MESSAGE);
	}

	@Override
	protected final Dialog createDialog(Bundle savedInstanceState){
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title != null ? title : getString(AppResources.Strings.notification));
		builder.setMessage(message != null ? message : getString(AppResources.Strings.action_error_general));
		// Passing this as the listener routes the click to onClick below.
		builder.setNegativeButton(AppResources.Strings.ok, this);
		final AlertDialog dialog = builder.create();
		// Both the dialog and the fragment are made non-cancelable, so back presses and outside
		// taps leave it open; OK or onStop in the base class closes it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false); // do not cancel this dialog on back button press
		this.setCancelable(false);

		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i){
		dismissSafely();
	}
}
