package com.briridor.virtuososdk.client.extensions;

import android.content.Context;

import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;

/**
 * Extension methods to the main Virtuoso SDK.
 * Generally, they should not be used by production applications.
 */
public final class PrivateVirtuoso extends Virtuoso
{
	/**
	 * Create an extension version of the SDK.
	 * @param context Application context
	 */
	public PrivateVirtuoso(Context context) {
		// Holds no extra state; every extension method below goes through the base SDK's content
		// box.
		super(context);
	}

	/**
	 * Direct the SDK to manually throttle its downloading.
	 * @param bytesPerSec The throttle value, e.g. {@link #DOWNLOAD_THROTTLE_FULL_AHEAD} or {@link #DOWNLOAD_THROTTLE_SLOW}
	 */
	public void setDownloadThrottle(int bytesPerSec)
	{
		((VirtuosoContentBox)getContentBox()).throttleDownload(bytesPerSec);
	}
	
	/**
	 * Get the current throttle setting set with {@link #setDownloadThrottle(int)}
	 * @return The current throttle value
	 */
	public int getDownloadThrottle()
	{
		// The cast requires getContentBox() to return a VirtuosoContentBox; any other type throws
		// ClassCastException. Both the setter and the getter share this requirement.
		return ((VirtuosoContentBox)getContentBox()).getThrottleDownload();
	}
	
	/**
	 * Throttle constant for downloading as quickly as possible.
	 */
	public static final int DOWNLOAD_THROTTLE_FULL_AHEAD = 1;
	/**
	 * Throttle constant for slow downloading.
	 */
	public static final int DOWNLOAD_THROTTLE_SLOW = 75;
}
