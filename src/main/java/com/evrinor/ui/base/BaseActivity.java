/*
 * Base activity that sets orientation from the device form and finishes on the home button, and on
 * Jelly Bean and older also on the action bar title. It swallows the menu key, applies fade
 * transitions to activity starts and finishes when the subclass enables them, and routes runtime
 * permission requests to callbacks. Each request gets a fresh code from a per-instance counter.
 * Its callback is kept by weak reference under that code until onRequestPermissionsResult removes
 * it and calls it. Helpers for the soft keyboard and the status bar complete it.
 */
package com.evrinor.ui.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.HomeMenuItem;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseActivity extends AppCompatActivity
{
	private static final AtomicInteger instanceCounter = new AtomicInteger(0);

	protected final String logTag;

	private final AtomicInteger requestCodeSeed;
	/**
	 * Holds callbacks only weakly, so a caller must keep its own strong reference until the result
	 * arrives or the result is logged and dropped; every access synchronizes on this array.
	 */
	private final SparseArray<WeakReference<PermissionCallback>> pendingPermissionCallbacks;

	protected BaseActivity()
	{
		super();
		// Uses the runtime class, so each subclass logs under its own tag.
		this.logTag = Logger.getTag(getClass());
		this.requestCodeSeed = new AtomicInteger(0);
		this.pendingPermissionCallbacks = new SparseArray<>();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		applyOrientation();
	}

	@SuppressLint("SwitchIntDef")
	protected void applyOrientation()
	{
		final int currentForm = DeviceFormHelper.getDeviceForm();
		//device forms 0 and 3 are locked to portrait, every other form to landscape
		switch (currentForm)
		{
			case 0:
			case 3:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final boolean result;

		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setupActionBarTitleClick();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The fade is applied only when the pause comes from finishing, so the closing transition
		// fades while other pauses keep the default animation.
		if(isFinishing() && isFadeTransitionEnabled())
		{
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Returning true consumes the menu key, so the framework never handles it.
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			Logger.debug(logTag, "MENU key pressed - supressing");
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/*
		Public methods and subclass helpers
	 */

	protected final void showKeyboard(final View v)
	{
		try
		{
			// With a view, the keyboard is shown only if the view accepts focus; with null, the
			// window's soft-input state is set to visible instead.
			if(v != null)
			{
				if(v.requestFocus())
				{
					final InputMethodManager manager = (InputMethodManager) getSystemService
							(
									INPUT_METHOD_SERVICE
							);

					manager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				}
			}
			else
			{
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		}
		catch (final Exception e)
		{
			Logger.error(logTag, "Could not show keyboard", e);
		}
	}

	protected final void hideKeyboard()
	{
		try
		{
			final InputMethodManager manager = (InputMethodManager) getSystemService
					(
							INPUT_METHOD_SERVICE
					);

			final Window window = getWindow();
			final View rootView = window.getDecorView().getRootView();
			// The decor root's token belongs to the whole window, so the keyboard is hidden
			// whichever view holds focus; any failure is only logged.
			final IBinder windowToken = rootView.getWindowToken();

			manager.hideSoftInputFromWindow(windowToken, 0);
		}
		catch (final Exception e)
		{
			Logger.error(logTag, "Could not hide keyboard", e);
		}
	}

	private void setupActionBarTitleClick()
	{
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			try
			{
				// The framework's action bar title view is looked up by resource name; if it is
				// not found, the exception from setting the listener is caught and logged.
				final int idActionBarTitle = Resources.getSystem().getIdentifier
						(
								"action_bar_title",
								"id",
								"android"
						);

				final View abTitle = findViewById(idActionBarTitle);

				abTitle.setOnClickListener
				(
						new View.OnClickListener()
						{
							@Override
							public void onClick(final View v)
							{
								// The click goes through onOptionsItemSelected with the home id,
								// taking the same path as the home button: finish, unless a
								// subclass overrides it.
								onOptionsItemSelected(new HomeMenuItem() {
									@Override
									public int getItemId() {
										return android.R.id.home;
									}
								});
							}
						}
				);
			}
			catch (final Exception e)
			{
				Logger.error(logTag, "Could not set up navigation for action bar title", e);
			}
		}
	}

	/*
		Fade transition support
	 */

	protected abstract boolean isFadeTransitionEnabled();

	@Override
	public void startActivities(final Intent[] intents, final Bundle options)
	{
		// Each start variant calls overridePendingTransition right after super, so the fade
		// replaces the transition of the start just made.
		super.startActivities(intents, options);
		if(isFadeTransitionEnabled())
		{
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	public void startActivity(final Intent intent, final Bundle options)
	{
		super.startActivity(intent, options);
		if(isFadeTransitionEnabled())
		{
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	public void startActivity(final Intent intent)
	{
		super.startActivity(intent);
		if(isFadeTransitionEnabled())
		{
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	public void startActivities(final Intent[] intents)
	{
		super.startActivities(intents);
		if(isFadeTransitionEnabled())
		{
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	public void startActivityForResult(final Intent intent, final int requestCode)
	{
		super.startActivityForResult(intent, requestCode);
		if(isFadeTransitionEnabled())
		{
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/*
		Permission requests
	 */

	@TargetApi(value = Build.VERSION_CODES.M)
	public final void requestPermissions(final PermissionCallback callback, final List<String> permissions)
	{
		requestPermissions(callback, permissions.toArray(new String[permissions.size()]));
	}

	@TargetApi(value = Build.VERSION_CODES.M)
	public final void requestPermissions(final PermissionCallback callback, final String... permissions)
	{
		// Codes run 0, 1, 2… per activity instance, and a code is used up even when no system
		// request follows.
		final int requestCode = requestCodeSeed.getAndAdd(1);

		final List<String> permissionsToRequest = new ArrayList<>(permissions.length);
		for (final String permission : permissions)
		{
			if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
			{
				permissionsToRequest.add(permission);
			}
		}

		// Only permissions not yet granted are requested; for example, asking for CAMERA and
		// LOCATION with CAMERA granted requests only LOCATION. If none remain, including for an
		// empty list, onGranted runs at once and nothing is stored.
		if(permissionsToRequest.size() == 0)
		{
			callback.onGranted();
		}
		else
		{
			synchronized (pendingPermissionCallbacks)
			{
				// The callback is stored before the system request is made, so the result always
				// finds it registered.
				pendingPermissionCallbacks.put(requestCode, new WeakReference<>(callback));
			}

			ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
		}
	}

	@Override
	public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		final PermissionCallback callback;

		synchronized (pendingPermissionCallbacks)
		{
			final WeakReference<PermissionCallback> callbackRef = pendingPermissionCallbacks.get(requestCode);
			if(callbackRef != null)
			{
				// Removed on first delivery, so each code delivers one result; a weak reference
				// already cleared yields null and the error log below.
				pendingPermissionCallbacks.delete(requestCode);
				callback = callbackRef.get();
			}
			else
			{
				callback = null;
			}
		}

		if(callback == null)
		{
			Logger.error(logTag, "Failed to find listener to deliver permission request results to; it may have been garbage collected! Did you remember to keep a hard reference to it?");
		}
		else
		{
			callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/*
		Material API support
	 */

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void setStatusBarColor(final int color)
	{
		final Window window = getWindow();

		// setStatusBarColor takes effect only while the window draws system bar backgrounds, so
		// the flag is added first.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			final View decorView = window.getDecorView();

			// On API 23 and up only the light-status-bar bit is changed: a bright colour (Utils.isBright
			// with threshold 0.6f) gets dark icons; other visibility bits are kept.
			if(Utils.isBright(color, 0.6f))
			{
				decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
			else
			{
				decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		window.setStatusBarColor(color);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void setTranslucentStatus(final boolean active)
	{
		final Window window = getWindow();

		// Active lays content under a translucent status bar and clears system bar background
		// drawing, so a colour set with setStatusBarColor no longer shows; inactive clears only
		// the two flags it added and does not restore the two it cleared.
		if(active)
		{
			window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		else
		{
			window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/*
		Helper classes
	 */

	@TargetApi(Build.VERSION_CODES.M)
	public abstract static class PermissionCallback implements ActivityCompat.OnRequestPermissionsResultCallback
	{
		@Override
		public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
		{
			// Android reports an interrupted request with empty arrays, which goes to
			// onEmptyResult instead of onResult.
			if(permissions.length == 0)
			{
				onEmptyResult();
			}
			else
			{
				onResult(permissions, grantResults);
			}
		}

		/**
		 * Called only by requestPermissions when nothing needs asking; after a system prompt,
		 * results go to onResult even if every permission was granted.
		 */
		public abstract void onGranted();
		public abstract void onEmptyResult();
		public abstract void onResult(final String[] permissions, final int[] grantResults);
	}
}
