package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings kept in the SDK's settings content provider. Saving changed values
 * broadcasts a setting-changed intent carrying the flags of what changed.
 * For public use, this object is accessed via the {@link com.briridor.virtuososdk.client.ISettings}
 * interface. 
 *
 */
public final class Settings extends ProviderSettingsBase implements IInternalSettings {

	/**
	 * Column names of the settings row; the same strings are the keys in cachedValues,
	 * pendingValues and the provider.
	 */
	public static final class Columns {
		private Columns() {};
		public static final String _ID = "_id";
        public static final String UPDATE_FLAGS = "update_flags";
		public static final String MAX_STORAGE = "maxStorage";
		public static final String BATTERY_THRESHOLD = "batteryThreshold";
		public static final String CELL_DATA_QUOTA = "cellQuota";
		public static final String CELL_QUOTA_START = "cellQuotaStart";
		public static final String DESTINATION_PATH = "destinationPath";
		public static final String HEADROOM = "headroom";
		public static final String PROGRESS_UPDATE_TIME = "progressUpdateTime";
		public static final String PROGRESS_UPDATE_PERCENT = "progressUpdatePercent";
		public static final String PROGRESS_UPDATE_SEGMENT = "progressUpdateSegment";
		public static final String GLOBAL_HTTP_HEADERS = "httpHeaders";
		public static final String HTTP_SOCKET_TIMEOUT = "httpSocketTimeout";
		public static final String HTTP_CONNECTION_TIMEOUT = "httpConnTimeout";
		public static final String SUBSCRIPTIONS_CAN_AUTO_DELETE = "subsCanDelete";
		public static final String SUBSCRIPTIONS_MAX_BITRATE = "subsMaxBitrate";
		public static final String SUBSCRIPTIONS_MAX_EPISODES = "subsMaxEpisodes";
		public static final String THROTTLE_DOWNLOAD = "throttleDownload";

		/**
		 * Builds a new array on each call with _id first, so a query returns the row id that
		 * saveToProvider needs for later updates.
		 */
		private static final String[] projection() {
			final String[] columns = new String[17];
			columns[0]= _ID;
			columns[1]= MAX_STORAGE;
			columns[2]= BATTERY_THRESHOLD;
			columns[3]= CELL_DATA_QUOTA;
			columns[4]= CELL_QUOTA_START;
			columns[5]= DESTINATION_PATH;
			columns[6]= HEADROOM;
			columns[7]= PROGRESS_UPDATE_TIME;
			columns[8]= PROGRESS_UPDATE_PERCENT;
			columns[9]= PROGRESS_UPDATE_SEGMENT;
			columns[10]=GLOBAL_HTTP_HEADERS;
			columns[11]=HTTP_SOCKET_TIMEOUT;
			columns[12]=HTTP_CONNECTION_TIMEOUT;
			columns[13]=SUBSCRIPTIONS_CAN_AUTO_DELETE;
			columns[14]=SUBSCRIPTIONS_MAX_BITRATE;
            columns[15]=SUBSCRIPTIONS_MAX_EPISODES;
            columns[16]=THROTTLE_DOWNLOAD;

			return columns;
		}
	}

	public static final class ProgressConfig {
	    private ProgressConfig() {};

		public static final String PROGRESS_UPDATE_TIME = "virtuososdk.progressupdate.onMillisecond";  
		
		public static final String PROGRESS_UPDATE_PERCENT = "virtuososdk.progressupdate.onPercent";  		
	}

    /**
     * Flags for indicating what kinds of changes have been made when payload is broadcast
     * {@hide}
     */
	public static final class FLAGS {
	    private FLAGS() {};
	    /**
	     * Each flag is a distinct single bit, not in column order, so they combine with |:
	     * changing max storage and headroom together gives 16 | 32 = 48, and a listener tests one
	     * with (flags & FLAGS.HEADROOM) != 0.
	     */
	    public static final int CELL_QUOTA_START = 64;
	    public static final int MAX_STORAGE = 16;
	    public static final int CELL_DATA_QUOTA = 128;
	    public static final int HEADROOM = 32;
	    public static final int PROGRESS_UPDATE_TIME = 16384;
	    public static final int PROGRESS_UPDATE_PERCENT = 8192;
	    public static final int PROGRESS_UPDATE_SEGMENT = 1024;
	    public static final int GLOBAL_HTTP_HEADERS = 32768;
	    public static final int HTTP_SOCKET_TIMEOUT = 65536;
	    public static final int HTTP_CONNECTION_TIMEOUT = 131072;
	    public static final int THROTTLE_DOWNLOAD = 4096;
	    public static final int DESTINATION_PATH = 512;
	    public static final int BATTERY_THRESHOLD = 256;
        public static final int SUBSCRIPTIONS_CAN_AUTO_DELETE = 0x40000;
        public static final int SUBSCRIPTIONS_MAX_BITRATE = 0x100000;
        public static final int SUBSCRIPTIONS_MAX_EPISODES = 0x200000;
	}

	static final Uri buildContentUri(String namespace) {
		return Uri.parse("content://" + namespace + "/settings");
	}

	
	/**
	 * The base constructor calls refresh2(), which loads the row, or creates it from defaults when
	 * absent, before this returns.
	 */
	public Settings(Context context, String namespace) {
		super(context, namespace);
	}


	@Override
	String[] getProjection() {
		return Columns.projection();
	}
	
	/**
	 * Writes only when computeChangedFlags finds a difference; staged values equal to the cached
	 * ones stay in pendingValues and are written with the next save that does change something.
	 */
	@Override
	public ISettings save() {
		return flushChanges(context);
	}

	@Override
	public ISettings refresh() {
		return reloadFromProvider(context);
	}

	@Override
	public synchronized long getMaxStorageAllowed() {
		// Unboxes the cached Long, so a row lacking this column throws NullPointerException here;
		// the same holds for every numeric getter in this class.
		return cachedValues.getAsLong(Columns.MAX_STORAGE);
	}

	@Override
	public synchronized float getBatteryThreshold() {
		// Stored as a whole percent: a cached 50 returns 0.5f.
		return ((float)cachedValues.getAsInteger(Columns.BATTERY_THRESHOLD))/100;
	}

    /**
     * {@hide}
     */
    @Override
    public synchronized int getBatteryThresholdAsInt() {
        // The raw stored percent, e.g. 50; computeChangedFlags compares against this rather than
        // the float.
        return cachedValues.getAsInteger(Columns.BATTERY_THRESHOLD);
    }

	@Override
	public synchronized long getCellularDataQuota() {
        return cachedValues.getAsLong(Columns.CELL_DATA_QUOTA);
	}

	@Override
	public synchronized String getDestinationPath() {
		return cachedValues.getAsString(Columns.DESTINATION_PATH);
	}

	@Override
	public synchronized long getHeadroom() {
		final long headroom = cachedValues.getAsLong(Columns.HEADROOM);
		// A cached value below 500 is raised in storage too: the getter stages 500 and calls
		// save(), which also writes any other staged changes and broadcasts HEADROOM, then returns
		// 500 without rereading.
		if (headroom < 500) {
			setHeadroom(500);
			// need to force it to be set
			save();
			return 500;
		}
		return headroom;
	}

	@Override
	public synchronized long getProgressUpdateByTime() {
		return cachedValues.getAsLong(Columns.PROGRESS_UPDATE_TIME);
	}

	@Override
	public synchronized int getProgressUpdateByPercent() {
		return cachedValues.getAsInteger(Columns.PROGRESS_UPDATE_PERCENT);
	}

	@Override
	public synchronized int getProgressUpdatesPerSegment() {
		return cachedValues.getAsInteger(Columns.PROGRESS_UPDATE_SEGMENT);
	}

	@Override
	public synchronized Bundle getGlobalRequestHeaders() {
		// Null when no headers are stored or the stored JSON cannot be parsed.
		return jsonToBundle(cachedValues.getAsString(Columns.GLOBAL_HTTP_HEADERS));
	}

	@Override
	public synchronized int getHTTPSocketTimeout() {
		return cachedValues.getAsInteger(Columns.HTTP_SOCKET_TIMEOUT);
	}

	@Override
	public synchronized int getHTTPConnectionTimeout() {
		return cachedValues.getAsInteger(Columns.HTTP_CONNECTION_TIMEOUT);
	}
   	
	@Override
	public synchronized ISettings setMaxStorageAllowed(long allocation) {
		// Any negative amount is stored as -1, e.g. -5 becomes -1; 0 and above are kept as given.
		if (allocation < 0) allocation = -1;
		pendingValues.put(Columns.MAX_STORAGE,allocation );
		return this;
	}

	@Override
	public synchronized ISettings setBatteryThreshold(float fValue) {
		if (fValue < 0) fValue = 0;
		// Multiplied by 100 and truncated: 0.5f stores 50 and 0.257f stores 25; negatives become
		// 0, and there is no upper clamp, so 1.5f stores 150.
		pendingValues.put(Columns.BATTERY_THRESHOLD, (int)(fValue*100) );
		return this;
	}

	@Override
	public synchronized ISettings setCellularDataQuota(long quota) {
		// Negatives become -1, the same normalisation as maximum storage.
		if (quota < 0) quota = -1;
		pendingValues.put(Columns.CELL_DATA_QUOTA, quota);
		return this;
	}

    @Override
    public synchronized ISettings resetCellularDataQuotaStart() {
        Date date = new Date();
        // Stored in whole seconds: a time of 12345 ms stores 12. A changed value makes the next
        // save reset cell_quota_used.
        pendingValues.put(Columns.CELL_QUOTA_START, date.getTime()/1000);
        return this;
    }

	@Override
	public synchronized ISettings setDestinationPath(String path) {
		// Passed through unchecked, including null.
		pendingValues.put(Columns.DESTINATION_PATH, path);
		return this;
	}

	@Override
	public synchronized ISettings setHeadroom(long headroom) {
	    // Floor of 500, matching the getter: 300 stores 500.
	    if (headroom < 500) headroom = 500;
		pendingValues.put(Columns.HEADROOM, headroom);
		return this;
	}
 
	@Override
	public synchronized ISettings setProgressUpdateByTime(long milliseconds) {
	    // Anything under one second becomes 5000, not 1000: 800 stores 5000, while 1000 stays
	    // 1000.
	    if (milliseconds < 1000) milliseconds = 5000;
		pendingValues.put(Columns.PROGRESS_UPDATE_TIME, milliseconds);
		return this;
	}

	@Override
	public synchronized ISettings setProgressUpdateByPercent(int percentage) {
		// Zero or negative becomes 1.
		if (percentage <= 0) percentage = 1;
		pendingValues.put(Columns.PROGRESS_UPDATE_PERCENT, percentage);
		return this;
	}

	@Override
	public synchronized ISettings setProgressUpdatesPerSegment(int segmentUpdates) {
		// Negative becomes 0; zero itself is kept.
		if (segmentUpdates < 0) segmentUpdates = 0;
		pendingValues.put(Columns.PROGRESS_UPDATE_SEGMENT, segmentUpdates);
		return this;
	}

	@Override
	public synchronized ISettings setGlobalRequestHeaders(Bundle bundle) {
	    // Stored as JSON text from bundleToJson; a null or empty Bundle stages null, which clears
	    // stored headers on save.
	    pendingValues.put(Columns.GLOBAL_HTTP_HEADERS, bundleToJson(bundle));
	    return this;
	}

	@Override
	public synchronized ISettings setHTTPSocketTimeout(int ms) {
        // Negative values fall back to the 30000 default; 0 is kept.
        if (ms < 0) ms = 30000;
        pendingValues.put(Columns.HTTP_SOCKET_TIMEOUT, ms);
		return this;
	}
	
	@Override
	public synchronized ISettings setHTTPConnectionTimeout(int ms) {
        // Negative values fall back to the 60000 default; 0 is kept.
        if (ms < 0) ms = 60000;
        pendingValues.put(Columns.HTTP_CONNECTION_TIMEOUT, ms);
		return this;
	}

	@Override
	public ISettings resetMaxStorageAllowed() {
		// Each reset method routes its default through the matching setter, so it is only staged
		// until save(); the values match setDefaults(), e.g. 5 * 1024 = 5120 here.
		return setMaxStorageAllowed(5 * 1024);
	}

	@Override
	public ISettings resetBatteryThreshold() {
		// 0.5f becomes the stored 50 that setDefaults() also uses.
		return setBatteryThreshold(.5f);
	}

	@Override
	public ISettings resetCellularDataQuota() {
		return setCellularDataQuota(100);
	}

	@Override
	public ISettings resetDestinationPath() {
		return setDestinationPath("/");
	}

	@Override
	public ISettings resetHeadroom() {
		return setHeadroom(1024);
	}

	@Override
	public ISettings resetProgressUpdateByTime() {
		return setProgressUpdateByTime(5000);
	}

	@Override
	public ISettings resetProgressUpdateByPercent() {
		return setProgressUpdateByPercent(1);
	}

	@Override
	public ISettings resetProgressUpdatesPerSegment() {
		return setProgressUpdatesPerSegment(10);
	}
	
	@Override
	public synchronized ISettings resetGlobalRequestHeaders() {
	    // Stages an explicit null; on save this clears stored headers, or is dropped if none are
	    // stored.
	    pendingValues.putNull(Columns.GLOBAL_HTTP_HEADERS);
	    return this;
	}

	@Override
	public ISettings resetHTTPSocketTimeout() {
	    return setHTTPSocketTimeout(30000);
	    }
	
	@Override
	public ISettings resetHTTPConnectionTimeout() {
	    return setHTTPConnectionTimeout(60000);
	    }

    @Override
    public ISettings resetCanAutoDeleteForSubscriptions() {
        return setCanAutoDeleteForSubscriptions(true);
    }

    @Override
    public ISettings resetMaxBitrateForSubscriptions() {
        return setMaxBitrateForSubscriptions(-1);
    }

    @Override
    public ISettings resetMaxAssetsForSubscriptions() {
        // Integer.MAX_VALUE is also what non-positive arguments become in
        // setMaxAssetsForSubscriptions.
        return setMaxAssetsForSubscriptions(Integer.MAX_VALUE);
    }

    @Override
    public synchronized long getCellularDataQuotaStart() {
        return cachedValues.getAsLong(Columns.CELL_QUOTA_START);
    }

    @Override
    public synchronized ISettings setCanAutoDeleteForSubscriptions(boolean canAutoDelete) {
	    // Stored as 1 or 0; the getter treats only 1 as true.
	    pendingValues.put(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE, canAutoDelete ? 1 : 0);
	    return this;
    }

    @Override
    public synchronized ISettings setMaxBitrateForSubscriptions(int maxKilobits) {
        // Negatives become -1, the default set by setDefaults().
        maxKilobits = maxKilobits < 0 ? -1 : maxKilobits;
        pendingValues.put(Columns.SUBSCRIPTIONS_MAX_BITRATE, maxKilobits);
        return this;
    }

    @Override
    public synchronized ISettings setMaxAssetsForSubscriptions(int maxAssets) {
        // Zero or negative becomes Integer.MAX_VALUE, the default.
        if (maxAssets <= 0) { maxAssets=Integer.MAX_VALUE;}
        pendingValues.put(Columns.SUBSCRIPTIONS_MAX_EPISODES, maxAssets);
        return this;
    }

    @Override
    public synchronized boolean getCanAutoDeleteForSubscriptions() {
        return cachedValues.getAsInteger(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE) == 1;
    }

    @Override
    public synchronized int getMaxBitrateForSubscriptions() {
        return cachedValues.getAsInteger(Columns.SUBSCRIPTIONS_MAX_BITRATE);
    }

    @Override
    public synchronized int getMaxAssetsForSubscriptions() {
        return cachedValues.getAsInteger(Columns.SUBSCRIPTIONS_MAX_EPISODES);
    }
    
    
    /**
     * Download throttle percentage, from 1 to 100.
     */
    @Override
    public synchronized int getDownloadThrottle() {
        return cachedValues.getAsInteger(Columns.THROTTLE_DOWNLOAD);
    }

    /**
     * Sets the download throttle percentage.
     * @param throttlePercent value from 1-100; smaller values become 1, larger values become 100.
     */
    public synchronized ISettings setDownloadThrottle(int throttlePercent) {
        if (throttlePercent <= 0) throttlePercent = 1;
        if (throttlePercent >  100) throttlePercent = 100;
        pendingValues.put(Columns.THROTTLE_DOWNLOAD, throttlePercent);
        return this;
    }
    
	/**
	 * Only stages the defaults; unlike reset(), which also calls persist(), nothing is written
	 * until save().
	 */
	public ISettings resetAll() {
		setDefaults();
		return this;
	}


	@Override
	public void persist() {
		save();

	}
	
	@Override
	Uri getContentUri(String namespace) {
		return buildContentUri(namespace);
	}

	@Override
	synchronized void refresh2() {
		// Called from the base constructor; refresh() loads through loadFromProvider.
		refresh();
	}
	
	@Override
	synchronized void setDefaults() {
		Date date = new Date();
		pendingValues.put(Columns.CELL_QUOTA_START, date.getTime()/1000);
		pendingValues.put(Columns.MAX_STORAGE, 5 * 1024L);
		pendingValues.put(Columns.BATTERY_THRESHOLD, 50);
		pendingValues.put(Columns.CELL_DATA_QUOTA,100L);
		pendingValues.put(Columns.DESTINATION_PATH, "/");
		pendingValues.put(Columns.HEADROOM, 1024L);
		pendingValues.put(Columns.PROGRESS_UPDATE_TIME, 5000L);
		pendingValues.put(Columns.PROGRESS_UPDATE_PERCENT, 1);
		pendingValues.put(Columns.PROGRESS_UPDATE_SEGMENT, 10);
		// An explicit null rather than an absent key, so the column is still part of the row when
		// it is inserted.
		pendingValues.putNull(Columns.GLOBAL_HTTP_HEADERS);
		pendingValues.put(Columns.HTTP_SOCKET_TIMEOUT, 30000);
		pendingValues.put(Columns.HTTP_CONNECTION_TIMEOUT, 60000);
		pendingValues.put(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE, 1);
		pendingValues.put(Columns.SUBSCRIPTIONS_MAX_EPISODES, Integer.MAX_VALUE);
		pendingValues.put(Columns.SUBSCRIPTIONS_MAX_BITRATE, -1);
		pendingValues.put(Columns.THROTTLE_DOWNLOAD, 1);
		
	}

	/** Computes the flags of the pending values that differ from the cached ones. 
	 * @return the combined {@link FLAGS} of the changed settings */
	private synchronized int computeChangedFlags() {
		// Each present pending key is compared with the cached value through its getter, so this
		// expects a loaded row; a differing value ORs in its bit, e.g. a pending battery 40
		// against a cached 50 adds 256.
		int flags = 0;
		if (pendingValues.containsKey(Columns.CELL_QUOTA_START)) {
			if (pendingValues.getAsLong(Columns.CELL_QUOTA_START) != getCellularDataQuotaStart()) {
				flags |= FLAGS.CELL_QUOTA_START;				
			}
		} else {
			pendingValues.remove(Columns.CELL_QUOTA_START);
		}
		if (pendingValues.containsKey(Columns.MAX_STORAGE)) {
			if (pendingValues.getAsLong(Columns.MAX_STORAGE) != getMaxStorageAllowed()) {
				flags |= FLAGS.MAX_STORAGE;
			}		
		} else {
			pendingValues.remove(Columns.MAX_STORAGE);
		}
		if (pendingValues.containsKey(Columns.CELL_DATA_QUOTA)) {
			if (pendingValues.getAsLong(Columns.CELL_DATA_QUOTA) != getCellularDataQuota()) {
			    flags |= FLAGS.CELL_DATA_QUOTA;
			}
		} else {
			pendingValues.remove(Columns.CELL_DATA_QUOTA);
		}
		if (pendingValues.containsKey(Columns.DESTINATION_PATH)) {
			if (!TextUtils.equals(pendingValues.getAsString(Columns.DESTINATION_PATH), getDestinationPath())) {
			    flags |= FLAGS.DESTINATION_PATH;
			}
		} else {
			pendingValues.remove(Columns.DESTINATION_PATH);
		}
		if (pendingValues.containsKey(Columns.HEADROOM)) {
			// Reads the cache directly, since getHeadroom() can itself call save() and re-enter
			// this method; the (long) cast unboxes so that values, not Long references, are
			// compared.
			if (pendingValues.getAsLong(Columns.HEADROOM) != (long) cachedValues.getAsLong(Columns.HEADROOM)) {
			    flags |= FLAGS.HEADROOM;
			}
		} else {
			pendingValues.remove(Columns.HEADROOM);
		}
		if (pendingValues.containsKey(Columns.PROGRESS_UPDATE_TIME)) {
			if (pendingValues.getAsLong(Columns.PROGRESS_UPDATE_TIME) != getProgressUpdateByTime()) {
			    flags |= FLAGS.PROGRESS_UPDATE_TIME;
			}
		} else {
			pendingValues.remove(Columns.PROGRESS_UPDATE_TIME);
		}
		if (pendingValues.containsKey(Columns.PROGRESS_UPDATE_PERCENT)) {
			if (pendingValues.getAsInteger(Columns.PROGRESS_UPDATE_PERCENT) != getProgressUpdateByPercent()) {
			    flags |= FLAGS.PROGRESS_UPDATE_PERCENT;
			}
		} else {
			pendingValues.remove(Columns.PROGRESS_UPDATE_PERCENT);
		}
		if (pendingValues.containsKey(Columns.PROGRESS_UPDATE_SEGMENT)) {
			if (pendingValues.getAsInteger(Columns.PROGRESS_UPDATE_SEGMENT) != getProgressUpdatesPerSegment()) {
			    flags |= FLAGS.PROGRESS_UPDATE_SEGMENT;
			}
		} else {
			pendingValues.remove(Columns.PROGRESS_UPDATE_SEGMENT);
		}
		// Null-aware string comparison; an unchanged header value, including null over null, is
		// dropped from pendingValues, which no other column does.
		if (pendingValues.containsKey(Columns.GLOBAL_HTTP_HEADERS)) {
		    String newValue = pendingValues.getAsString(Columns.GLOBAL_HTTP_HEADERS);
		    String oldValue = cachedValues.getAsString(Columns.GLOBAL_HTTP_HEADERS);
		    if ((newValue == null && oldValue != null) || (newValue != null && oldValue == null) || (newValue != null && oldValue != null && !newValue.equals(oldValue))) {
		        flags |= FLAGS.GLOBAL_HTTP_HEADERS;
		    } else {
		        pendingValues.remove(Columns.GLOBAL_HTTP_HEADERS);
		    }
		}
		if (pendingValues.containsKey(Columns.HTTP_SOCKET_TIMEOUT)) {
			// getAsLong widens the stored int, so the comparison is numeric.
			if (pendingValues.getAsLong(Columns.HTTP_SOCKET_TIMEOUT) != getHTTPSocketTimeout()) {
			    flags |= FLAGS.HTTP_SOCKET_TIMEOUT;
			}
		} else {
			pendingValues.remove(Columns.HTTP_SOCKET_TIMEOUT);
		}
		if (pendingValues.containsKey(Columns.HTTP_CONNECTION_TIMEOUT)) {
			if (pendingValues.getAsLong(Columns.HTTP_CONNECTION_TIMEOUT) != getHTTPConnectionTimeout()) {
			    flags |= FLAGS.HTTP_CONNECTION_TIMEOUT;
			}
		} else {
			pendingValues.remove(Columns.HTTP_CONNECTION_TIMEOUT);
		}
		if (pendingValues.containsKey(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE)) {
		    // Compared as booleans, so any stored value other than 1 counts as false on both
		    // sides.
		    boolean val = pendingValues.getAsInteger(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE) == 1 ? true : false;
		    if (val != getCanAutoDeleteForSubscriptions()) {
		        flags |= FLAGS.SUBSCRIPTIONS_CAN_AUTO_DELETE;
		    }
		} else {
		    pendingValues.remove(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE);
		}
		if (pendingValues.containsKey(Columns.SUBSCRIPTIONS_MAX_EPISODES)) {
		    if (pendingValues.getAsInteger(Columns.SUBSCRIPTIONS_MAX_EPISODES) != getMaxAssetsForSubscriptions()) {
		        flags |= FLAGS.SUBSCRIPTIONS_MAX_EPISODES;
		    }
		} else {
		    pendingValues.remove(Columns.SUBSCRIPTIONS_MAX_EPISODES);
		}
        if (pendingValues.containsKey(Columns.SUBSCRIPTIONS_MAX_BITRATE)) {
            if (pendingValues.getAsInteger(Columns.SUBSCRIPTIONS_MAX_BITRATE) != getMaxBitrateForSubscriptions()) {
                flags |= FLAGS.SUBSCRIPTIONS_MAX_BITRATE;
            }
        } else {
            pendingValues.remove(Columns.SUBSCRIPTIONS_MAX_BITRATE);
        }
        if (pendingValues.containsKey(Columns.BATTERY_THRESHOLD)) {
            if (pendingValues.getAsInteger(Columns.BATTERY_THRESHOLD) != getBatteryThresholdAsInt()) {
                flags |= FLAGS.BATTERY_THRESHOLD;
            }
        } else {
            pendingValues.remove(Columns.BATTERY_THRESHOLD);
        }
        if (pendingValues.containsKey(Columns.THROTTLE_DOWNLOAD)) {
            if (pendingValues.getAsInteger(Columns.THROTTLE_DOWNLOAD) != cachedValues.getAsInteger(Columns.THROTTLE_DOWNLOAD)) {
                flags |= FLAGS.THROTTLE_DOWNLOAD;
            }
        } else {
            pendingValues.remove(Columns.THROTTLE_DOWNLOAD);
        }
        return flags;
	}

	/**
	 * Each non-empty value becomes its own one-entry object, with key and value escaped by
	 * JSONObject.quote: {A:"1", B:""} gives {"headers":[{"A":"1"}]}. A null or empty Bundle gives
	 * null, while a non-empty Bundle whose values are all empty gives {"headers":[]}.
	 */
	private String bundleToJson(Bundle bundle) {
	    String ret = null;
	    if (bundle != null) {
	        Set<String> keys = bundle.keySet();
	        StringBuilder sb = new StringBuilder();
	        if (!keys.isEmpty()) {
	            sb.append("{\"headers\":[");
	        }
	        boolean first = true;
	        for (String key : keys) {
	            String header = bundle.getString(key);
	            if (!TextUtils.isEmpty(header)) {
	                if (!first) {
	                    sb.append(",");
	                }
	                sb.append("{").append(JSONObject.quote(key)).append(":").append(JSONObject.quote(header)).append("}");
	                first = false;
	            }
	        }
	        if (sb.length() > 0) {
	            ret = sb.append("]}").toString(); 
	        } 
	    }
        return ret;
	}
	
	/**
	 * Reverses bundleToJson: the keys of every object in the headers array go into one Bundle, a
	 * later duplicate key replaces an earlier one, and empty values are skipped. Null or empty
	 * input returns null, as does text without a headers array or invalid JSON, which is logged;
	 * {"headers":[]} gives an empty Bundle.
	 */
	private Bundle jsonToBundle(String json) {
	    Bundle ret = null;
	    if (!TextUtils.isEmpty(json)) {
	        try {
	            JSONObject o = new JSONObject(json);
	            JSONArray array = o.getJSONArray("headers");
	            ret = new Bundle();
	            for (int i=0; i<array.length(); i++) {
	                JSONObject ht = array.getJSONObject(i);
	                @SuppressWarnings("unchecked")
                    Iterator<String> it = ht.keys();
    	            while (it.hasNext()) {
    	                String key = it.next();
    	                String value = ht.optString(key);
    	                if (!TextUtils.isEmpty(value)) {
    	                    ret.putString(key, value);
    	                }
    	            }
	            }
	        } catch (JSONException e) {
                if (CommonUtil.Log.iLogLevel > 0) {
                    CommonUtil.Log.e(Settings.class.getName(), "Invalid JSON header object", e);
                }
                ret = null;
	        }
	    }
        return ret;
	}
	
	/**
	 * Holds the lock across comparing and writing, so a setter on another thread cannot stage a
	 * value between the two steps.
	 */
	private synchronized ISettings flushChanges(Context context) {
	    final int flags = computeChangedFlags();
	    broadcastChanges(context, flags);
		return this;
	}

	private ISettings reloadFromProvider(Context context) {
		loadFromProvider(context);
		return this;
	}
	
	private synchronized void broadcastChanges(Context context, final int flags) {
	    // Flags of 0 skip everything: no write, no broadcast, and pendingValues is left as it is.
	    if (flags != 0) {
	    try {
            // The row is written before the broadcast is sent.
            saveToProvider(context);
            // A changed quota start sets cell_quota_used to "0" through RegistryInstance, using
            // the resolver of the stored context.
            if (FLAGS.CELL_QUOTA_START == (flags & FLAGS.CELL_QUOTA_START)) {
                new RegistryInstance(this.context.getContentResolver(), packageName).set("cell_quota_used", "0");
            }
            Bundle b = new Bundle();
            b.putString("com.briridor.virtuososdk.client.pckg", packageName);
            b.putInt("flags", flags);
            // Listeners receive an action prefixed with the package name, with the package in
            // "com.briridor.virtuososdk.client.pckg" and the combined FLAGS in "flags".
            CommonUtil.Broadcasts.sendBroadcast(packageName + ".virtuoso.intent.action.SETTING_CHANGED", b);
        } catch (Exception e) {
            // Any failure in writing or broadcasting is logged when the log level is above 0, then
            // rethrown as a RuntimeException.
            if (CommonUtil.Log.iLogLevel > 0) {
                CommonUtil.Log.e(Settings.class.getName(), "persist exception: ", e);
            }
            throw new RuntimeException("persist exception: ", e);
        }
	    }
	}
	
}
