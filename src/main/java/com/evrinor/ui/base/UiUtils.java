/*
 * Static Android UI helpers. They anchor snackbars to the activity content view, walk context
 * wrappers to their activity, turn on script, DOM storage, multi-window and cookie settings on a
 * WebView, show dialog fragments without throwing, and measure parts of the screen in pixels. The
 * measurements build on one another: content height is the display height minus the status bar and
 * action bar heights, floored at zero. Navigation bar height is the gap between the real display
 * size and the usable size.
 */
package com.evrinor.ui.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.Logger;

public class UiUtils
{
	private static final String logTag;

	static
	{
		logTag = Logger.getTag(UiUtils.class);
	}

	public static Snackbar makeSnackbar(final Activity activity, final CharSequence text, final int duration)
	{
		final View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		return Snackbar.make(content, text, duration);
	}

	public static Snackbar makeSnackbar(final Activity activity, final int textResId, final int duration)
	{
		final View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		return Snackbar.make(content, textResId, duration);
	}

	public static Activity getActivity(final View view)
	{
		return UiUtils.getActivity(view.getContext());
	}

	public static Activity getActivity(final Context context)
	{
		Context currentContext = context;
		// Unwraps base contexts until an Activity appears; a chain ending in a context that is not
		// a ContextWrapper, or a null context, is logged and yields null.
		while(currentContext instanceof ContextWrapper)
		{
			if(currentContext instanceof Activity)
			{
				return (Activity) currentContext;
			}
			else
			{
				currentContext = ((ContextWrapper) currentContext).getBaseContext();
			}
		}

		Logger.error(logTag, "Failed to get activity from context!");
		return null;
	}

	public static void configureWebView(final WebView webView)
	{
		final WebSettings wSettings = webView.getSettings();
		// If the WebView returns no settings, only a warning is logged and nothing is configured.
		if(wSettings != null)
		{
			wSettings.setJavaScriptEnabled(true);
			wSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			wSettings.setSupportMultipleWindows(true);
			wSettings.setDomStorageEnabled(true);

			// Mixed-content mode and third-party cookies are set only on Lollipop and later, where
			// these calls exist.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				wSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

				final CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptThirdPartyCookies(webView, true);
			}

		}
		else
		{
			Logger.warn(logTag, "Failed to properly web WebView params; could not get settings from provider!");
		}
	}

	public static int getNavigationBarHeight(final Activity activity)
	{
		int result = 0;
		// getRealMetrics exists only from JELLY_BEAN_MR1, so older versions always return 0.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			final boolean phone = DeviceFormHelper.isPhone();
			final boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

			final DisplayMetrics usableDisplayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(usableDisplayMetrics);
			final int displayMetricSize;
			// When isPhone is true and the orientation is not portrait, widths are compared;
			// otherwise heights.
			if(phone && !portrait)
			{
				displayMetricSize = usableDisplayMetrics.widthPixels;
			}
			else
			{
				displayMetricSize = usableDisplayMetrics.heightPixels;
			}

			final DisplayMetrics realDisplayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);

			final int realDisplaySize;
			if(phone && !portrait)
			{
				realDisplaySize = realDisplayMetrics.widthPixels;
			}
			else
			{
				realDisplaySize = realDisplayMetrics.heightPixels;
			}

			// Example: real height 1920 against usable 1794 gives 126; if the real size is not
			// larger, the result stays 0.
			if(realDisplaySize > displayMetricSize)
			{
				result = realDisplaySize - displayMetricSize;
			}
		}

		return result;
	}

	public static int resolveDimension(final Context context, final int dimenRes)
	{
		return UiUtils.resolveDimension(context, context.getTheme(), dimenRes);
	}

	public static int resolveDimension(final Context context, final Resources.Theme theme, final int dimenRes)
	{
		final TypedValue resolvedResource = new TypedValue();
		// Resolves the theme attribute, following references, then converts its packed dimension
		// to pixels with the display density; an unresolved attribute leaves data at 0, which
		// gives 0 px.
		theme.resolveAttribute(dimenRes, resolvedResource, true);
		return TypedValue.complexToDimensionPixelSize(resolvedResource.data, context.getResources().getDisplayMetrics());
	}

	public static Point getDisplaySize(final Context context)
	{
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();

		final Point size = new Point();
		display.getSize(size);
		return size;
	}

	public static int getDisplayWidth(final Context context)
	{
		return UiUtils.getDisplaySize(context).x;
	}

	public static int getDisplayHeight(final Context context)
	{
		return UiUtils.getDisplaySize(context).y;
	}

	/**
	 * Returns the height of the actual 'content' section of the current display (i.e. the part that
	 * isn't hidden behind the status or title bar)
	 *
	 * @param context the context to use for retrieving required resources
	 * @return the height of the 'content' section of the display
	 */
	public static int getContentHeight(final Context context)
	{
		// Example: 1794 − 63 − 147 = 1584; a negative difference is floored to 0.
		return Math.max(0, UiUtils.getDisplayHeight(context) - UiUtils.getStatusBarHeight(context) - UiUtils.getActionBarHeight(context));
	}

	public static int getStatusBarHeight(final Context context)
	{
		final int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the framework defines no such dimension, which gives a
		// height of 0.
		return (resourceId > 0) ? Math.max(0, context.getResources().getDimensionPixelSize(resourceId)) : 0;
	}

	public static int getActionBarHeight(final Context context)
	{
		return Math.max(0, UiUtils.resolveDimension(context, android.R.attr.actionBarSize));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean showFragment(final FragmentManager fragmentManager, final String tag, final DialogFragment fragment)
	{
		boolean result = false;
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// show commits the transaction; an IllegalStateException from it, such as one raised by
		// committing after the activity has saved its state, is logged and reported as false.
		try
		{
			fragment.show(fragmentTransaction, tag);
			result = true;
		}
		catch(final IllegalStateException e)
		{
			Logger.error(logTag, "Error occurred while trying to show fragment", e);
		}
		return result;
	}
}
