// Stand-in for Google Play services (play-services-basement): the availability check. It answers
// as a device without Play services does (SERVICE_MISSING) unless a test sets availability.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	/** What isGooglePlayServicesAvailable answers; a test may set it. */
	public static volatile int availability = ConnectionResult.SERVICE_MISSING;

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are missing (" + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
