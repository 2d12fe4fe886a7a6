/*
 * Base dialog fragment that builds a titleless dialog with a transparent window background, taking
 * its theme, fade animation and outside-touch cancelling from hooks that subclasses can override.
 * onCreateDialog and onCreateView are final and delegate to createDialog and createView. A
 * one-shot latch is released in onActivityCreated, and dismissSafely waits on it off the main
 * thread before posting the dismissal back, so a dismissal requested before setup has finished
 * waits for it.
 */
package com.evrinor.akamai.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.evrinor.akamai.AppResources;
import com.evrinor.async.UiThread;
import com.evrinor.support.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class AbstractDialogFragment extends DialogFragment
{
	protected final String logTag;

	/**
	 * Counted down once in onActivityCreated and never reset, so after the first creation every
	 * wait returns at once.
	 */
	private final CountDownLatch createdLatch;

	protected AbstractDialogFragment()
	{
		this.logTag = Logger.getTag(this);
		this.createdLatch = new CountDownLatch(1);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	/*
		Views and dialog callbacks
	 */

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Dialog dialog = createDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside());
		return dialog;
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// The inflater passed in is replaced by one built from the hosting activity's context.
		return createView(LayoutInflater.from(getActivity()), container, savedInstanceState);
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		createdLatch.countDown();
	}

	/*
		Internal helper methods
	 */

	protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		//default implementation does the same as a normal DialogFragment
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	protected Dialog createDialog(final Bundle savedInstanceState)
	{
		// getThemeResource is read here, so a subclass override changes the theme of every dialog
		// this class builds.
		final Dialog dialog = new Dialog(getActivity(), getThemeResource());
		final Window dialogWindow = dialog.getWindow();
		//yes, it can be null - we know that
		assert dialogWindow != null;
		// The transparent background lets the layout draw its own background, and ADJUST_RESIZE
		// shrinks the window when the soft keyboard opens.
		dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		if(usesFadeAnimation())
		{
			dialogWindow.getAttributes().windowAnimations = AppResources.style.DialogAnimationFadeInOut;
		}

		return dialog;
	}

	protected boolean usesFadeAnimation()
	{
		return false;
	}

	protected int getThemeResource()
	{
		return AppResources.style.BaseDialogFragment;
	}

	protected boolean isCanceledOnTouchOutside()
	{
		return true;
	}

	protected final void runOnUiThread(final Runnable runnable)
	{
		UiThread.postToMain(runnable);
	}

	protected final void runInBackground(final Runnable runnable)
	{
		UiThread.runInBackground(runnable);
	}

	/*
		Public interface and subclass helpers
	 */

	public final void dismissSafely()
	{
		// Lifecycle callbacks, including onActivityCreated, run on the main thread, so waiting on
		// the latch there could block the callback that releases it; the call re-enters itself on
		// a background thread instead.
		if(UiThread.isMainThread())
		{
			runInBackground(new Runnable()
			{
				@Override
				public final void run()
				{
					dismissSafely();
				}
			});
		}
		else
		{
			try
			{
				// Returns when the count reaches zero or after 5 seconds; the result is not
				// checked, so the dismissal is posted in both cases.
				createdLatch.await(5, TimeUnit.SECONDS);

				runOnUiThread(new Runnable()
				{
					@Override
					public final void run()
					{
						try
						{
							// dismissAllowingStateLoss does not throw when the state was already
							// saved; any other exception is logged, not propagated.
							dismissAllowingStateLoss();
						}
						catch(Exception e)
						{
							Logger.error(logTag, "Failed to dismiss dialog properly", e);
						}
					}
				});
			}
			catch (InterruptedException e)
			{
				Logger.error(logTag, "Interrupted while waiting for onCreateView to complete; dialog may not be dismissed", e);
			}
		}
	}
}
