/*
 * Keeps a process-wide view of the battery charge in percent and of whether power is connected,
 * and forwards changes to observers. The lazily created singleton registers one receiver on the
 * application context. Its sticky intent seeds the state at once, and later broadcasts update the
 * volatile fields that getLevel and isCharging read.
 */
package com.briridor.virtuososdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the battery level and the charger. Use {@link #getInstance()}.
 */
public final class BatteryMonitor {
	private static final String TAG = BatteryMonitor.class.getName();
	private static BatteryMonitor instance = null;

	/**
	 * Told about the charger and about changes of the battery level.
	 */
	public interface IBatteryObserver {
		void onPowerConnected();

		void onPowerDisconnected();

		void onBatteryLevelChanged(int level);
	}

	/**
	 * Copy-on-write, so observers can be added or removed while a broadcast is iterating over
	 * them.
	 */
	private final List<IBatteryObserver> observers = new CopyOnWriteArrayList<IBatteryObserver>();
	// a device that reports no battery counts as full and on power
	private volatile int level = 100;
	private volatile boolean charging = true;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				charging = true;
				for (IBatteryObserver o : observers) {
					o.onPowerConnected();
				}
			} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
				charging = false;
				for (IBatteryObserver o : observers) {
					o.onPowerDisconnected();
				}
			} else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// Only a change in level is reported here. A battery broadcast that changes just
				// the plugged state updates charging without notifying anyone.
				int old = level;
				update(intent);
				if (old != level) {
					for (IBatteryObserver o : observers) {
						o.onBatteryLevelChanged(level);
					}
				}
			}
		}
	};

	private BatteryMonitor() {
		Context context = CommonUtil.getApplicationContext();
		if (context != null) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			try {
				// The battery-changed broadcast is sticky, so registering returns its last intent
				// and seeds the level and charging state before any event arrives.
				Intent sticky = context.registerReceiver(receiver, filter);
				if (sticky != null) {
					update(sticky);
				}
			} catch (RuntimeException e) {
				if (CommonUtil.Log.iLogLevel > 0) {
					CommonUtil.Log.e(TAG, "cannot follow the battery", e);
				}
			}
		}
	}

	public static synchronized BatteryMonitor getInstance() {
		if (instance == null) {
			instance = new BatteryMonitor();
		}
		return instance;
	}

	public void addObserver(IBatteryObserver observer) {
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void removeObserver(IBatteryObserver observer) {
		observers.remove(observer);
	}

	/**
	 * @return the battery charge in percent
	 */
	public int getLevel() {
		return level;
	}

	public boolean isCharging() {
		return charging;
	}

	private void update(Intent intent) {
		int raw = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Both extras must be present and the scale must be positive, otherwise the previous level
		// is kept and a division by zero is avoided.
		if (raw >= 0 && scale > 0) {
			// Integer math truncates: raw 37 on scale 50 gives 74, and raw 1 on scale 3 gives 33.
			level = raw * 100 / scale;
		}
		// Without the plugged extra, the charging flag stays as it was. Any nonzero plug type
		// counts as charging.
		if (intent.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
			charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		}
	}
}
