package com.briridor.virtuososdk.utility;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.subscriptions.SubscriptionsService;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.service.VirtuosoService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the whole SDK: the application context and authority, the proxy address,
 * logging, broadcasts, folders, network and quota checks.
 */
public final class CommonUtil {
	private static final String TAG = CommonUtil.class.getName();
	private static final double BYTES_PER_MB = 1024d * 1024d;

	private static volatile Context applicationContext = null;
	private static volatile String proxy = null;

	private CommonUtil() {
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static void setApplicationContext(Context context) {
		applicationContext = context;
	}

	/**
	 * @return the provider authority the application names in its manifest meta-data
	 */
	public static String getAuthority(Context context) {
		Bundle md = metaData(context);
		return md != null ? md.getString("com.briridor.virtuososdk.client.pckg") : null;
	}

	/**
	 * @return the address of the local playback proxy ("http://localhost:port/"), or null
	 */
	public static String getProxy() {
		return proxy;
	}

	public static void setProxy(String address) {
		proxy = address;
	}

	/**
	 * @return the application's service that extends {@link SubscriptionsService}, or null
	 */
	public static Class appsSubscriptionServiceClass(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
			if (info.services != null) {
				for (ServiceInfo service : info.services) {
					try {
						Class<?> c = Class.forName(service.name);
						if (SubscriptionsService.class.isAssignableFrom(c)) {
							return c;
						}
					} catch (ClassNotFoundException ignored) {
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "cannot read the services of the application", e);
		}
		return null;
	}

	/**
	 * @return bytes of cellular data still allowed by the quota (MB in the settings)
	 */
	public static double availableCellQuota(RegistryInstance registry, Settings settings) {
		double quota = settings.getCellularDataQuota() * BYTES_PER_MB;
		double left = quota - usedCellQuota(registry);
		return left > 0 ? left : 0;
	}

	/**
	 * @return bytes of cellular data used since the quota started
	 */
	public static double usedCellQuota(RegistryInstance registry) {
		String used = registry.get("cell_quota_used");
		if (TextUtils.isEmpty(used)) {
			return 0;
		}
		try {
			return Double.parseDouble(used);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @return true when no quota is set or some of it is left
	 */
	public static boolean cellularDataQuotaOK(Settings settings, RegistryInstance registry) {
		return settings.getCellularDataQuota() < 0 || availableCellQuota(registry, settings) > 0;
	}

	/**
	 * Turns a backplane response code into a {@link com.briridor.virtuososdk.Common.BackplaneResult}.
	 */
	public static int backplaneResponseCodeToResult(int code) {
		switch (code) {
		case 0:
			return 0;
		case 1:
			// the backplane refused the signature or keys
			return 4;
		default:
			return 1;
		}
	}

	/**
	 * @return {"key":[{"name":"value"},...]} of the string values of the bundle, or null
	 */
	public static String bundleToJsonString(Bundle bundle, String key) {
		if (bundle == null || bundle.isEmpty()) {
			return null;
		}
		try {
			JSONArray array = new JSONArray();
			for (String name : bundle.keySet()) {
				Object value = bundle.get(name);
				if (value != null) {
					array.put(new JSONObject().put(name, value.toString()));
				}
			}
			return new JSONObject().put(key, array).toString();
		} catch (JSONException e) {
			Log.e(TAG, "cannot write the bundle", e);
			return null;
		}
	}

	/**
	 * Reads back what {@link #bundleToJsonString(Bundle, String)} wrote; null for no value.
	 */
	public static Bundle jsonStringToBundle(String json, String key) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONArray array = new JSONObject(json).getJSONArray(key);
			Bundle bundle = new Bundle();
			for (int i = 0; i < array.length(); i++) {
				JSONObject pair = array.getJSONObject(i);
				Iterator<String> names = pair.keys();
				while (names.hasNext()) {
					String name = names.next();
					bundle.putString(name, pair.optString(name));
				}
			}
			return bundle;
		} catch (JSONException e) {
			Log.e(TAG, "cannot read the bundle", e);
			return null;
		}
	}

	public static boolean diskStatusIsOkay(ClientStorageInfo info) {
		info.update();
		return info.getAvailable() > 0;
	}

	/**
	 * @return the HMAC-SHA256 of data under key, in lower case hex
	 */
	public static String encodeHmacSHA256(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
			byte[] digest = mac.doFinal(data.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException("HmacSHA256 unavailable", e);
		}
	}

	public static boolean getBackplaneIsDisabledInManifest(Context context) {
		Bundle md = metaData(context);
		return md != null && md.getBoolean("com.briridor.virtuososdk.backplane.disabled");
	}

	/**
	 * @return whether the application declares the download service exported
	 */
	public static boolean isExported(Context context) {
		try {
			ServiceInfo info = context.getPackageManager().getServiceInfo(new ComponentName(context, VirtuosoService.class), 0);
			return info.exported;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static double toMbytes(double bytes) {
		return bytes / BYTES_PER_MB;
	}

	/**
	 * The proxy URL of the playlist (or file) of an asset.
	 * @param proxy the proxy address
	 * @param playlistCol the local folder of a segmented asset, the path of a file
	 * @param manifestKey the provider authority
	 * @param uuid the asset uuid
	 * @param subType 6 HLS, 7 Smooth Streaming, 8 DASH, otherwise a single file
	 * @return the URL, or null without a proxy or a path
	 */
	public static String createPlaylistFile(String proxy, String playlistCol, String manifestKey, String uuid, int subType) {
		if (TextUtils.isEmpty(proxy) || TextUtils.isEmpty(playlistCol)) {
			return null;
		}
		String base = playlistCol;
		if (proxy.endsWith("/") && base.startsWith("/")) {
			base = base.substring(1);
		} else if (!proxy.endsWith("/") && !base.startsWith("/")) {
			base = "/" + base;
		}
		StringBuilder sb = new StringBuilder(proxy).append(base);
		switch (subType) {
		case 6:
			appendFolder(sb).append(manifestKey).append("/playlist.m3u8");
			break;
		case 7:
			appendFolder(sb).append(manifestKey).append("/").append(uuid).append(".ism/manifest");
			break;
		case 8:
			appendFolder(sb).append(manifestKey).append("/manifest.mpd");
			break;
		default:
			break;
		}
		return sb.toString();
	}

	private static StringBuilder appendFolder(StringBuilder sb) {
		if (sb.charAt(sb.length() - 1) != '/') {
			sb.append('/');
		}
		return sb;
	}

	private static Bundle metaData(Context context) {
		if (context == null) {
			return null;
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Logging of the SDK through android.util.Log, filtered by {@link #iLogLevel}.
	 */
	public static final class Log {
		/** 0 off, 1 errors and warnings, 2 info, 3 verbose */
		public static int iLogLevel = 1;

		private Log() {
		}

		public static void d(String tag, String msg) {
			if (iLogLevel > 2) android.util.Log.d(tag, msg);
		}

		public static void d(String tag, String msg, Throwable t) {
			if (iLogLevel > 2) android.util.Log.d(tag, msg, t);
		}

		public static void i(String tag, String msg) {
			if (iLogLevel > 1) android.util.Log.i(tag, msg);
		}

		public static void i(String tag, String msg, Throwable t) {
			if (iLogLevel > 1) android.util.Log.i(tag, msg, t);
		}

		public static void w(String tag, String msg) {
			if (iLogLevel > 0) android.util.Log.w(tag, msg);
		}

		public static void w(String tag, String msg, Throwable t) {
			if (iLogLevel > 0) android.util.Log.w(tag, msg, t);
		}

		public static void e(String tag, String msg) {
			if (iLogLevel > 0) android.util.Log.e(tag, msg);
		}

		public static void e(String tag, String msg, Throwable t) {
			if (iLogLevel > 0) android.util.Log.e(tag, msg, t);
		}

		public static void infoAlways(String tag, String msg) {
			android.util.Log.i(tag, msg);
		}
	}

	/**
	 * A unique id of this installation, made once and kept.
	 */
	public static final class DeviceUidUtils {
		private static final String PREFS = "com.briridor.virtuososdk.device";
		private static final String KEY = "uid";

		private DeviceUidUtils() {
		}

		public static synchronized String getOrSetUid(Context context) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String uid = prefs.getString(KEY, null);
			if (TextUtils.isEmpty(uid)) {
				uid = UUID.randomUUID().toString();
				prefs.edit().putString(KEY, uid).commit();
			}
			return uid;
		}
	}

	/**
	 * The folders of the SDK: its root, the media folder (downloads) and the keystore folder.
	 */
	public static final class Directory {
		private Directory() {
		}

		private static File root(Context context) {
			File base = context.getExternalFilesDir(null);
			if (base == null) {
				base = context.getFilesDir();
			}
			return new File(base, "virtuoso");
		}

		public static void createRoot(Context context) {
			mkdirs(root(context));
		}

		public static void createMediaRoot(Context context) {
			mkdirs(new File(getMediaRoot(context)));
		}

		public static String createKeyStoreRoot(Context context) {
			File dir = new File(root(context), "keystore");
			mkdirs(dir);
			return dir.getAbsolutePath();
		}

		public static String getMediaRoot(Context context) {
			return new File(root(context), "media").getAbsolutePath();
		}

		/**
		 * @return whether the file, with its path resolved, lies under the media folder
		 */
		public static boolean isInMediaRoot(Context context, File file) {
			try {
				String root = new File(getMediaRoot(context)).getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(root);
			} catch (IOException e) {
				return false;
			}
		}

		private static void mkdirs(File dir) {
			if (!dir.exists() && !dir.mkdirs()) {
				Log.e(TAG, "cannot create " + dir);
			}
		}
	}

	/**
	 * The broadcasts of the SDK, sent and received through the application context.
	 */
	public static final class Broadcasts {
		private Broadcasts() {
		}

		public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
			Context context = applicationContext;
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
			} else {
				context.registerReceiver(receiver, filter);
			}
		}

		public static void unregisterReceiver(BroadcastReceiver receiver) {
			applicationContext.unregisterReceiver(receiver);
		}

		public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
			LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver);
		}

		public static void sendBroadcast(String action) {
			sendBroadcastWithContext(action, null, applicationContext);
		}

		public static void sendBroadcast(String action, Bundle extras) {
			sendBroadcastWithContext(action, extras, applicationContext);
		}

		public static void sendBroadcastWithContext(String action, Bundle extras, Context context) {
			Intent intent = new Intent(action);
			if (extras != null) {
				intent.putExtras(extras);
			}
			context.sendBroadcast(intent);
		}

		public static void sendLocalBroadcast(String action) {
			LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(new Intent(action));
		}
	}

	/**
	 * The state of the network.
	 */
	public static final class NetworkHelpers {
		private NetworkHelpers() {
		}

		private static NetworkInfo active(Context context) {
			if (context == null) {
				return null;
			}
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm != null ? cm.getActiveNetworkInfo() : null;
		}

		public static boolean isCell(Context context) {
			NetworkInfo info = active(context);
			return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
		}

		public static boolean isConnected(Context context) {
			NetworkInfo info = active(context);
			return info != null && info.isConnected();
		}

		/**
		 * @return connected, and on a cellular network only while the cellular quota allows
		 */
		public static boolean networkStatusOK(Context context, boolean cellQuotaOk) {
			return isConnected(context) && (!isCell(context) || cellQuotaOk);
		}
	}

	/**
	 * Opens the connections that fetch manifests.
	 */
	public static final class Parser {
		private Parser() {
		}

		public static HttpURLConnection getConnection(URL url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(com.briridor.virtuososdk.Common.DEFAULT_HTTP_CONNECTION_TIMEOUT);
			connection.setReadTimeout(com.briridor.virtuososdk.Common.DEFAULT_HTTP_SOCKET_TIMEOUT);
			connection.setInstanceFollowRedirects(true);
			return connection;
		}
	}

	/**
	 * Comparison of doubles holding sizes.
	 */
	public static final class DoubleCompare {
		private static final double EPSILON = 0.0001;

		private DoubleCompare() {
		}

		public static boolean equals(double a, double b) {
			return Math.abs(a - b) < EPSILON;
		}
	}
}
