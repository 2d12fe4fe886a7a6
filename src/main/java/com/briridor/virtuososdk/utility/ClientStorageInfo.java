package com.briridor.virtuososdk.utility;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;

/**
 * The storage the downloads of an authority may still use: the smaller of the free space of the
 * device less the headroom and the allowed storage less what the downloads already take.
 */
public class ClientStorageInfo {
	private static final String TAG = ClientStorageInfo.class.getName();
	private static final double BYTES_PER_MB = 1024d * 1024d;

	private final String authority;
	private final Context context;
	private final RegistryInstance registry;
	private final Settings settings;
	private double available = 0;
	private double used = 0;

	public ClientStorageInfo(String authority, Context context, RegistryInstance registry, Settings settings) {
		this.authority = authority;
		this.context = context;
		this.registry = registry;
		this.settings = settings;
	}

	/**
	 * Works out the available storage again.
	 */
	public synchronized void update() {
		used = usedBytes();
		String root = registry.get("root_destination_path");
		if (TextUtils.isEmpty(root)) {
			root = CommonUtil.Directory.getMediaRoot(context);
		}
		java.io.File dir = new java.io.File(root);
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		double free = dir != null ? dir.getUsableSpace() : 0;
		double byDevice = free - settings.getHeadroom() * BYTES_PER_MB;
		long maxStorage = settings.getMaxStorageAllowed();
		double result = byDevice;
		if (maxStorage >= 0) {
			result = Math.min(byDevice, maxStorage * BYTES_PER_MB - used);
		}
		available = result > 0 ? result : 0;
		if (CommonUtil.Log.iLogLevel > 2) {
			CommonUtil.Log.d(TAG, "storage free " + free + " used " + used + " available " + available);
		}
	}

	/**
	 * @return the bytes the downloads may still take, as of the last {@link #update()}
	 */
	public synchronized double getAvailable() {
		return available;
	}

	private double usedBytes() {
		double sum = 0;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(File.FileColumns.CONTENT_URI(authority),
					new String[] { File.FileColumns.CURRENT_SIZE }, null, null, null);
			while (c != null && c.moveToNext()) {
				sum += c.getLong(0);
			}
		} catch (Exception e) {
			CommonUtil.Log.e(TAG, "cannot read the used storage", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return sum;
	}
}
