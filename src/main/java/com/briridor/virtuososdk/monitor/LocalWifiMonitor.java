package com.briridor.virtuososdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches whether the device has a usable network and tells its observers when that changes.
 * After {@link #reset()} the next report goes out even when the state is the same, so a failed
 * request can be retried on the next network event. Use {@link #instance()}.
 */
public final class LocalWifiMonitor {
	private static final String TAG = LocalWifiMonitor.class.getName();
	private static LocalWifiMonitor instance = null;

	/**
	 * Told whether the network is usable.
	 */
	public interface IWifiCheckObserver {
		void isOkay(boolean ok);
	}

	private final List<IWifiCheckObserver> observers = new CopyOnWriteArrayList<IWifiCheckObserver>();
	// null: nothing reported since the start or the last reset
	private Boolean lastState = null;
	private boolean registered = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			check(context);
		}
	};

	private LocalWifiMonitor() {
		Context context = CommonUtil.getApplicationContext();
		if (context != null) {
			try {
				context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				registered = true;
			} catch (RuntimeException e) {
				if (CommonUtil.Log.iLogLevel > 0) {
					CommonUtil.Log.e(TAG, "cannot follow the network", e);
				}
			}
		}
	}

	public static synchronized LocalWifiMonitor instance() {
		if (instance == null) {
			instance = new LocalWifiMonitor();
		}
		return instance;
	}

	/**
	 * Forgets the last reported state, so the next network event is reported.
	 */
	public static synchronized void reset() {
		if (instance != null) {
			synchronized (instance) {
				instance.lastState = null;
			}
		}
	}

	public void addObserver(IWifiCheckObserver observer) {
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	/**
	 * Stops watching and drops the observers.
	 */
	public void release() {
		synchronized (LocalWifiMonitor.class) {
			Context context = CommonUtil.getApplicationContext();
			if (registered && context != null) {
				try {
					context.unregisterReceiver(receiver);
				} catch (RuntimeException ignored) {
				}
			}
			registered = false;
			observers.clear();
			if (instance == this) {
				instance = null;
			}
		}
	}

	void check(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		boolean ok = info != null && info.isConnected();
		synchronized (this) {
			if (lastState != null && lastState.booleanValue() == ok) {
				return;
			}
			lastState = Boolean.valueOf(ok);
		}
		for (IWifiCheckObserver o : observers) {
			o.isOkay(ok);
		}
	}
}
