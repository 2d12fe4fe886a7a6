package com.briridor.virtuososdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Starts the download service for a broadcast (the backplane sync alarm, a sync push). The
 * service releases the wake lock taken here once the sync is done.
 */
public class VirtuosoServiceStarter extends BroadcastReceiver {
	private static final String TAG = VirtuosoServiceStarter.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return;
		}
		if (CommonUtil.Log.iLogLevel > 1) {
			CommonUtil.Log.i(TAG, "starting the service for " + action);
		}
		VirtuosoService.acquireWakeLock(context, "VirtuosoServiceStarter:" + action);
		Intent service = new Intent(context, VirtuosoService.class);
		service.setAction(action);
		if (intent.getExtras() != null) {
			service.putExtras(intent.getExtras());
		}
		try {
			context.startService(service);
		} catch (RuntimeException e) {
			// the service cannot be started from here: give the hold back
			VirtuosoService.releaseWakeLock(context, "VirtuosoServiceStarter:" + action);
			if (CommonUtil.Log.iLogLevel > 0) {
				CommonUtil.Log.e(TAG, "cannot start the service", e);
			}
		}
	}
}
