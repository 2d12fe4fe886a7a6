package com.evrinor.videa.module.core.challenge;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.ValueCallback;

import com.evrinor.akamai.dialog.AbstractDialogFragment;
import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.components.actions.Action;
import com.evrinor.videa.module.core.components.actions.ActionVisitor;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.listeners.CompositeEventProvider;

/**
 * <p>The base ChallengeDialog class reports the result of a challenge, fires the configured success or
 * failure event, executes the triggering action on success and shows a snackbar on failure.</p>
 *
 * <p>Subclasses display the actual challenge to the user and report its outcome through
 * {@link #handleResult(boolean)}.</p>
 */
public abstract class ChallengeDialog extends AbstractDialogFragment{
	protected final String logTag3 = Logger.getTag(this);
	private ValueCallback<Boolean> resultCallback;
	private Action action;
	private ActionVisitor actionHandler;
	private String successMessage;
	private String failureMessage;

	/**
	 * The setters return this so they can be chained. Call them before the dialog is shown,
	 * because onDismiss clears every value they set.
	 */
	public final ChallengeDialog setMessages(String success, String failure){
		this.successMessage = success;
		this.failureMessage = failure;
		return this;
	}

	public final ChallengeDialog setAction(Action action, ActionVisitor actionHandler){
		this.action = action;
		this.actionHandler = actionHandler;
		return this;
	}

	public final ChallengeDialog setResultCallback(ValueCallback<Boolean> resultCallback){
		this.resultCallback = resultCallback;
		return this;
	}

	/**
	 * When your subclassed dialog is ready to notify the base subclass that a result has been determined, pass the value back here.
	 *
	 * @param success The result of the challenge.
	 */
	protected final void handleResult(boolean success){
		// The callback is cleared after one call. dismissSafely below then cannot lead onDismiss
		// to report a second, false result for the same challenge.
		if(resultCallback != null){
			resultCallback.onReceiveValue(success);
			resultCallback = null;
		}

		// With no event provider, no event fires. A null message skips the event only for that
		// outcome.
		CompositeEventProvider eventProvider = ConfigManager.getInstance().getCurrentConfig().getAnalyticsTracker();
		if(eventProvider != null){
			if(success && successMessage != null){
				eventProvider.onImplicitEvent(getActivity(), null, successMessage);
			}else if(!success && failureMessage != null){
				eventProvider.onImplicitEvent(getActivity(), null, failureMessage);
			}
		}

		if(success){
			// now we must finally execute the triggering action
			if(action != null && actionHandler != null){
				// Copy the fields into locals before going to the background. dismissSafely runs
				// next, and onDismiss nulls action and actionHandler, possibly before the runnable
				// executes.
				final Action action = this.action;
				final ActionVisitor visitor = actionHandler;
				final Activity activity = this.getActivity();

				// getActivity() returns null once the fragment is detached. In that case the
				// action is dropped and only logged.
				if(activity != null){
					UiThread.runInBackground(new Runnable(){
						@Override
						public void run(){
							action.execute(visitor, activity, null, null);
						}
					});
				}else{
					Logger.error(logTag3, "Could not infer activity from dialog; action not handled!");
				}
			}else{
				Logger.warn(logTag3, "Received a success from the challenge but we are either missing an an action to execute or an action handler to use.");
			}
		}else{
			if(this.getActivity() != null){
				UiUtils.makeSnackbar(this.getActivity(), this.getFailureMessageResId(), -1).show();
			}else{
				Logger.error(logTag3, "Could not display error snackbar.");
			}
		}

		// Dismiss last, after every field has been read, because onDismiss clears them.
		dismissSafely();
	}

	/**
	 * If you want the custom text to display on failure instead of the default, override this.
	 *
	 * @return The string resource for the message to be displayed on failure to pass a challenge.
	 */
	protected int getFailureMessageResId(){
		return AppResources.Strings.action_challenge_failed;
	}

	@Override
	public void onStop(){
		super.onStop();

		// A challenge left when the dialog stops is dismissed without a result, so onDismiss
		// reports it to the callback as a failure.
		this.dismissSafely();
	}

	@Override
	public void onDismiss(DialogInterface dialog){
		super.onDismiss(dialog);

		if(resultCallback != null){
			// a challenge dismissed without a result counts as a failure
			resultCallback.onReceiveValue(false);
			resultCallback = null;
		}

		// After dismissal the dialog holds no action, handler or messages. Reusing it requires
		// calling the setters again.
		action = null;
		actionHandler = null;

		successMessage = null;
		failureMessage = null;
	}
}
