/*
 * Forwards each connectivity-change broadcast to registered observers, together with the network
 * active at that moment, or null when none is active or the manager is unavailable. A lazily
 * created singleton registers the receiver once on the application context. Without that context,
 * or if registration throws, observers never hear anything.
 */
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
 * Tells its observers about each change of the network. Use {@link #getInstance()}.
 */
public final class ConnectivityMonitor {
	private static final String TAG = ConnectivityMonitor.class.getName();
	private static ConnectivityMonitor instance = null;

	/**
	 * Told about each change of the network, with the now active network (null when none).
	 */
	public interface IOnConnectivityChangeObserver {
		void onConnectivityChange(NetworkInfo networkInfo);
	}

	/**
	 * Copy-on-write, so observers can be added or removed while a broadcast is being delivered.
	 */
	private final List<IOnConnectivityChangeObserver> observers = new CopyOnWriteArrayList<IOnConnectivityChangeObserver>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Read from the manager on each broadcast, not from the intent's extras.
			NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
			for (IOnConnectivityChangeObserver o : observers) {
				// Every broadcast is passed on, even when the network has not changed, so
				// observers must filter repeats themselves.
				o.onConnectivityChange(info);
			}
		}
	};

	private ConnectivityMonitor() {
		Context context = CommonUtil.getApplicationContext();
		if (context != null) {
			try {
				context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			} catch (RuntimeException e) {
				if (CommonUtil.Log.iLogLevel > 0) {
					CommonUtil.Log.e(TAG, "cannot follow the network", e);
				}
			}
		}
	}

	public static synchronized ConnectivityMonitor getInstance() {
		if (instance == null) {
			instance = new ConnectivityMonitor();
		}
		return instance;
	}

	public void addObserver(IOnConnectivityChangeObserver observer) {
		// Null and duplicate observers are ignored, so each observer is called once per broadcast.
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void removeObserver(IOnConnectivityChangeObserver observer) {
		observers.remove(observer);
	}
}
