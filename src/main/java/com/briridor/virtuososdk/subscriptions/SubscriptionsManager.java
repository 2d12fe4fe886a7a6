package com.briridor.virtuososdk.subscriptions;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.briridor.virtuososdk.backplane.CatalogRequest;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.backplane.SubscriptionsRequest;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.Feed;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.Backplane;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFeed;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IFeed;
import com.briridor.virtuososdk.queue.QueueManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionsManager {
	
	/** The default download bit rate for HLS, HSS, and MPD items.  **/
	public static final int BIT_RATE = -1;
	/** The default value used for download of all assets in a feed in sequential order only. **/
	public static final boolean DOWNLOAD_SEQUENTIALLY = true;
	/** The maximum number of non-expired episodes allowed to exist at any one time in the database at any one time for a given feed.  **/
	public static final int MAX_EPISODES_PER_FEED = Integer.MAX_VALUE;
	/** The default value used for whether oldest episodes should be automatically deleted when the given maximum is reached. **/
	public static final boolean AUTO_DELETE_OLD_EPISODES = true;
	
	private Context context;
	private ISubscriptionFeedObserver feedObserver;
	private ISubscriptionItemObserver itemObserver;
	/** The unknown subscription feed type */
	public static final String UNKNOWN_FEED_TYPE = "unknown";
	private ServiceConnection serviceConnection;
	private volatile boolean serviceBound;
	private volatile ISubscriptionsService subscriptionsService;
	// passed on to catalog requests
	private boolean useCatalog = true;
	
	private Assets assets;
	private Backplane backplane;
	private String authority;
	private Settings settings = null;
	private long lastUpdated = 0;
	
	private static final String logTag = SubscriptionsManager.class.getName();
	private static Map<String, Integer> processingAuthorities = new HashMap<String, Integer>();

	static boolean seeding = false;

	/**
	 * Create a Subscriptions Manager for the given authority and wait until the
	 * Subscriptions Service is bound.
	 */
	public SubscriptionsManager(Context context, String authority){
		this.context = context;
		this.authority = authority;
		init();
		waitForBinding();
	}

	/**
	 * Create a Subscriptions Manager that allows subscription responses to be 
	 * handled differently based on feed types found in the data. see {@link ISubscriptionFeedObserver} and 
	 * {@link ISubscriptionItemObserver}.
	 */
	public SubscriptionsManager(Context context, String authority, ISubscriptionFeedObserver feedObserver, ISubscriptionItemObserver itemObserver){
		this(context, authority);
		this.feedObserver = feedObserver;
		this.itemObserver = itemObserver;
	}

	/**
	 * Initialise this manager. This will instantiate APIs for the settings, assets and backplane.
	 * If any of those objects have already been instantiated, it has no effect.
	 * 
	 * We also bind to the Subscriptions Service of the app.
	 */
	public void init() {
		// If any of the three is missing, all three are recreated and a new service binding is
		// made.
		if ( settings == null || assets == null || backplane == null) {
			settings = new Settings(context, authority);
			assets = new Assets(context, authority);
			backplane = new Backplane(context, authority);

            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    subscriptionsService = ISubscriptionsService.Stub.asInterface(service);
    				serviceBound = true;

                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
    				serviceBound = false;
    				subscriptionsService = null;

                }
            };

	        // Bind to the service
	        Class c = CommonUtil.appsSubscriptionServiceClass(context);
	        // An app without a subscriptions service has nothing to bind, and nothing is waited for.
	        if (c == null) {
	        	serviceConnection = null;
	        	return;
	        }
	        Intent serviceIntent = new Intent(context, c);
	        // The action is the authority followed by ".MANAGE_SUBSCRIPTIONS".
	        serviceIntent.setAction(authority + ".MANAGE_SUBSCRIPTIONS");
	        serviceBound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		}
	}
	
	/**
	 * Loops in 100 ms steps, for at most a second, until the service is connected; interruptions are
	 * logged and the wait goes on. A binding bindService refused (or none made) never connects, so
	 * the wait must not hold the service's thread for it. Nor is it waited for on the main thread,
	 * which is the thread that delivers the connection.
	 */
	private void waitForBinding() {
		// if we haven't connected yet, wait on it
		int tries = 0;
		while (serviceBound && subscriptionsService == null && serviceConnection != null
				&& Looper.myLooper() != Looper.getMainLooper() && tries++ < 10) {
			try {
				if( CommonUtil.Log.iLogLevel > 1) {
					CommonUtil.Log.i(logTag, "Waiting on Subscription Service binding");
				}
				Thread.sleep(100);
			} catch (InterruptedException e) {
				CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
			}
		}
	}
	
	/**
	 * Store in the registry when this authority was last processed.
	 */
	private void setSince(String authority, long since) {
		RegistryInstance registry = new RegistryInstance(context.getContentResolver(), authority);
		registry.set("since", Long.toString(since));
		if( CommonUtil.Log.iLogLevel > 1) {
			CommonUtil.Log.i(logTag, "setSince: authority = " + authority + ", since = " + since);
		}
	}
	
	/**
	 * Returns the date upon which this pool was last processed (based on its record in the internal
	 * database).
	 */
	public long getSince(String authority) {
		RegistryInstance registry = new RegistryInstance(context.getContentResolver(), authority);
		String string = registry.get("since");
		long since = 0;
		// A missing or empty value reads as 0; a non-numeric value makes parseLong throw.
		if (!TextUtils.isEmpty(string))
			since = Long.parseLong(string);
		if( CommonUtil.Log.iLogLevel > 1) {
			CommonUtil.Log.i(logTag, "getSince: authority = " + authority + ", since = " + since);
		}
		return since;
	}
        
        private boolean isAuthenticated() {
                BackplaneSettings backplaneSettings = new BackplaneSettings(context, authority);
                // Only a status of exactly 1 counts as authenticated.
                return 1 == backplaneSettings.getAuthenticationStatus();
        }
	
	/**
	 * Process the feeds associated with this application and add other relevant streams 
	 * to the download queue. This method should not be called on the UI thread, 
	 * as it is long running and involves network communication. Therefore it is advisable 
	 * that this method is called from an Asynchronous task or another thread.
	 */
	public void process(String processAuthority) {

        if (!isAuthenticated()) {
            if (CommonUtil.Log.iLogLevel > 1) {
                CommonUtil.Log.i(logTag, "SubscriptionsManager: Cannot process subscriptions -- app not registered");
            }

            return;
        } 
		
		// don't run if one is already processing
		boolean runQueue = false;
		boolean claimed = false;
		try {
			// The map is static, so this check spans every manager in the process.
			synchronized (processingAuthorities) {
			if (processingAuthorities.containsKey(processAuthority)) {
				if( CommonUtil.Log.iLogLevel > 1) {
					CommonUtil.Log.i(logTag, "authority subscriptions already being processed");
				}
				return;
			} else {
				processingAuthorities.put(processAuthority, 1);
				claimed = true;
			}
			}
		
			JSONObject jData = this.fetchCatalog(processAuthority);
			if (!Request.isSuccess(jData)) {
				if (CommonUtil.Log.iLogLevel > 0) {
					CommonUtil.Log.w(logTag, "cannot access catalog feed information: not updatng since time: " + Request.getResponseString(jData));
				}
				return;
			}
			// Set only after a successful catalog fetch, so a failed fetch does not trigger a
			// queue scan.
			runQueue = true;
	
			// now actually this delete the unsubscribed feeds
			try {
				// A failure here is logged and does not stop the new subscriptions from being
				// read.
				deleteUnsubscribedFeeds();
			} catch (Exception e) {
				if (CommonUtil.Log.iLogLevel > 0) {
					CommonUtil.Log.e(logTag, "Unable to delete unsubscribed feeds.", e);
				}
			}
			
			// and read the new ones
			try {
				processSubscription(jData, null);
				 // update this authority
				lastUpdated = Json.getLongOrDefault(jData, "last_updated", new Date().getTime()/1000);
				setSince(processAuthority, lastUpdated);
			} catch (Exception e) {
				if (CommonUtil.Log.iLogLevel > 0) {
					CommonUtil.Log.e(logTag, "Corrupt JSON Object received: cannot update", e);
				}
			}
		} finally {
			if (claimed) {
				synchronized (processingAuthorities) {
					processingAuthorities.remove(processAuthority);
				}
			}
			if (runQueue) {
				if( CommonUtil.Log.iLogLevel > 1) {
					CommonUtil.Log.i(logTag, "Calling queuePendingItems");
				}
				QueueManager qm = new QueueManager(context, authority);
				qm.scan();
			}
		}
	}

    private JSONObject fetchCatalog(String authority) {
        long last_updated = this.getSince(authority);
        long now = new Date().getTime() / 1000;
        if (last_updated <= 0 || last_updated > now) {
            last_updated = now;
        }

        if( CommonUtil.Log.iLogLevel > 1) {
            CommonUtil.Log.i(logTag, "getData: getting subscribed feeds since: " + last_updated);
        }
        CatalogRequest c = new CatalogRequest(context, authority, last_updated, this.useCatalog);
        JSONObject jData = c.executeToJson(context, new Bundle());
        if (jData != null && CommonUtil.Log.iLogLevel > 1) {
            CommonUtil.Log.i(logTag, "getData: response");
            Iterator<?> keys = jData.keys();
            while( keys.hasNext() ) {				
                String key = (String)keys.next();
                Object obj = jData.opt(key);
                if (obj != null) {
                    CommonUtil.Log.i(logTag, key + " : " + obj.toString());
                }
            }
        }
        return jData;
    }

    public void seedSince() {
        // The flag is static and shared by all managers; it is cleared again in the finally block.
        if (seeding) {
            return;
        }

        seeding = true;
        long last_updated = 0;
        try {
            long since = getSince(authority);
            long now = new Date().getTime() / 1000;
            // An authority that already has a since value is left unchanged.
            if (since > 0) {
                return;
            }

            JSONObject jData = this.fetchCatalog(authority);
            if (Request.isSuccess(jData)) {
                last_updated = Json.getLongOrDefault(jData, "last_updated", now);
                setSince(authority, last_updated);

                return;
            }

            if (CommonUtil.Log.iLogLevel > 0) {
                CommonUtil.Log.w(logTag, "cannot access catalog feed information: not updatng since time: " + Request.getResponseString(jData));
            }
            // Even when the fetch fails a since value is stored, so a later call does not fetch
            // again.
            last_updated = now;
            setSince(authority, now);
        } finally {
            if (seeding && CommonUtil.Log.iLogLevel > 2) {
                CommonUtil.Log.d(logTag, "Since Seeded as: " + last_updated);
            }
            seeding = false;
        }
    }
	
	/**
	 * Process the JSON subscription.
	 * @param jdata a JSON object that contains the subscriptions.
	 * @throws JSONException if the JSONObject cannot be parsed to JSON.
	 */
	private void processSubscription(JSONObject jdata, String feed_uuid) throws JSONException {
		JSONObject subscriptionRules = jdata.optJSONObject(Json.SUBSCRIPTIONS_RULES);
		
		// 1st update feed settings
		if (subscriptionRules != null) {
			// Rules are applied before collections and items are processed, so existing feeds
			// carry the new limits while their items are added.
			this.applyFeedRules(subscriptionRules);
		}

		if (jdata.has(Json.COLLECTIONS)) {
			JSONArray items = jdata.getJSONArray(Json.COLLECTIONS);
			this.processCollections(items, null, subscriptionRules);
		}
		if (jdata.has(Json.CONTENT_ITEMS)) {
			JSONArray jsonArray = jdata.getJSONArray(Json.CONTENT_ITEMS);
			List<Object> l = new ArrayList<Object>();
			for (int i = 0; i< jsonArray.length(); i++) {
				l.add(jsonArray.getJSONObject(i));
			}
			// Items are added oldest first by their "created" value; 100 sorts before 200. Items
			// whose created value is missing or unreadable compare as equal.
			Collections.sort(l , new Comparator<Object>() {

				@Override
				public int compare(Object first, Object second) {
					return compareCreated((JSONObject)first, (JSONObject)second);
				}

				/** Compare two children based on their created dates
				 */
				public int compareCreated(JSONObject left, JSONObject right) {
					try {
							long lcre = left.getLong("created");

							long rcre = right.getLong("created");

							// Compared with a ternary rather than by subtracting, so large or
							// negative values cannot overflow the int result.
							return ( lcre > rcre ? 1 : ( lcre < rcre ? -1 : 0));
					} catch (Exception e) {
							return 0;
					}
				}

			});

			JSONArray cArray = new JSONArray(l);
			this.addItems(cArray, null);
		}
	}
	
	private void applyFeedRules(JSONObject subscriptionRules) {
		Iterator<?> keys = subscriptionRules.keys();
		 while (keys.hasNext()) {
			 String feedUuid = (String)keys.next();
			 VirtuosoFeed vFeed = assets.getFeeds().get(feedUuid);
			 // Rules for feeds that getFeeds does not return are skipped.
			 if (vFeed == null) {
				 continue;
			 }
			 
			 JSONObject curRule = subscriptionRules.optJSONObject(feedUuid);
			 if (curRule != null) {
				 if (!vFeed.isNew()) {
					 vFeed.setUpdated();
				 }
				 // optBoolean gives false when the key is missing, so auto delete and sequential
				 // download default to false here, not to the class constants.
				 vFeed.setAutoDelete(curRule.optBoolean(Json.SUBSCRIPTIONS_RULE_AUTO_DELETE));
				 // Without a rule value the feed allows Integer.MAX_VALUE items and a bit rate of
				 // -1.
				 vFeed.setMaxItems(Json.getIntOrDefault(curRule, Json.SUBSCRIPTIONS_RULE_MAX_ASSETS, SubscriptionsManager.MAX_EPISODES_PER_FEED));
				 vFeed.setMaxBitRate(Json.getIntOrDefault(curRule, Json.SUBSCRIPTIONS_RULE_MAX_BITRATE, SubscriptionsManager.BIT_RATE));
				 vFeed.setDownloadInSequence(curRule.optBoolean(Json.SUBSCRIPTIONS_RULE_SEQUENTIAL_DOWNLOAD));
			 }
			 // The feed is saved even when its rule entry is not a JSON object.
			 assets.getFeeds().save(vFeed);
		 }
	}
	
	/**
	 * Process JSONArray of JSONObjects containing Collections. Should be called when a feed is 
	 * encountered and also when the collections section of the subscriptions is encountered.
	 * @param jsonArray a JSONObject containing the collection.
	 */
	private void processCollections(JSONArray jsonArray, String parent_feed_uuid, JSONObject subscriptionRules) {
		for (int i=0; i<jsonArray.length(); i++) {
			try {
				JSONObject itemObject = jsonArray.getJSONObject(i);
				String feedUuid = Json.getStringOrDefault(itemObject, Json.REMOTE_UUID, "");
				
				//if the item is not subscribable, do not process it
				boolean isSubscribable = true;
				// An item without the subscribable key counts as subscribable.
				if (itemObject.has(Json.SUBSCRIBABLE)) {
					isSubscribable = itemObject.getBoolean(Json.SUBSCRIBABLE);	
				}
				if (isSubscribable == false) {
					if( CommonUtil.Log.iLogLevel > 0 ) {
						CommonUtil.Log.w(logTag, "Ignoring content that is not subscribable: " + feedUuid);
					}
					continue;
				}
				
				if (TextUtils.isEmpty(feedUuid)) {
					if( CommonUtil.Log.iLogLevel > 0 ) {
						CommonUtil.Log.e(logTag, "no remote UUID: skipping invalid item");
					}
					continue;
				}
				// The feed is stored before its children, so nested collections and items refer to
				// a saved feed. Items take the uuid of their nearest collection.
				this.processFeed(itemObject, subscriptionRules);
				if (itemObject.has(Json.COLLECTIONS)) {
					JSONArray items = itemObject.getJSONArray(Json.COLLECTIONS);
					this.processCollections(items, feedUuid, subscriptionRules);
				}
				if (itemObject.has(Json.CONTENT_ITEMS)) {
					JSONArray jsonArrayUnsorted = itemObject.getJSONArray(Json.CONTENT_ITEMS);
					List<Object> l = new ArrayList<Object>();
					for (int j = 0; j< jsonArrayUnsorted.length(); j++) {
						l.add(jsonArrayUnsorted.getJSONObject(j));
					}
					// Same ordering as for top-level content items: oldest created value first.
					Collections.sort(l , new Comparator<Object>() {

						@Override
						public int compare(Object first, Object second) {
							return compareCreated((JSONObject)first, (JSONObject)second);
						}

						/** Compare two children based on their created dates
						 */
						public int compareCreated(JSONObject left, JSONObject right) {
							try {
								
									long lcre = left.getLong("created");
				
									long rcre = right.getLong("created");
				
									return ( lcre > rcre ? 1 : ( lcre < rcre ? -1 : 0));
							} catch (Exception e) {
									return 0;
							}
						}

					});

					JSONArray jsonArray2 = new JSONArray(l);
					this.addItems(jsonArray2, feedUuid);
				}
			} catch (Exception e) {
				CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
			}
		}
	}
	
	/**
	 * Process the JSON containing the feed data and add it to the database, in addition send it to the app
	 * via the feed observer. 
	 * @param jsonData a JSON object containing the feed data.
	 */
	private IFeed processFeed(JSONObject jsonData, JSONObject subscriptionRules) throws MissingDataException, JSONException {
		
		String remoteUuid = jsonData.getString(Json.REMOTE_UUID);
		JSONObject iFeed = null;
		if (feedObserver != null) {
			JSONObject feed = prepareFeedData(jsonData);
			// Rule values are copied into the observer's data under the same keys updateFeed reads
			// back.
			if (subscriptionRules != null && subscriptionRules.has(remoteUuid)) {
				JSONObject curRule = subscriptionRules.getJSONObject(remoteUuid);
				feed.put("canDelete", curRule.optBoolean(Json.SUBSCRIPTIONS_RULE_AUTO_DELETE));
				feed.put("maxItems", Json.getIntOrDefault(curRule, Json.SUBSCRIPTIONS_RULE_MAX_ASSETS, SubscriptionsManager.MAX_EPISODES_PER_FEED));
				feed.put("maxBitRate", Json.getIntOrDefault(curRule, Json.SUBSCRIPTIONS_RULE_MAX_BITRATE, SubscriptionsManager.BIT_RATE));
			}
			iFeed = feedObserver.processingFeed(remoteUuid, feed, true);
		} else {
			// Without an observer the raw server object is used, which has no FeedType, canDelete,
			// maxItems or maxBitRate keys, so only the remote uuid takes effect in updateFeed.
			iFeed = jsonData;
		}
		VirtuosoFeed vFeed = updateFeed(iFeed);
		assets.getFeeds().save(vFeed);
		return vFeed;
	}
	
	/**
	 * Update this feed in the local database.
	 * @param feed JSON data for this feed.
	 */
	private VirtuosoFeed updateFeed(JSONObject feed) throws MissingDataException {
		String feedID = Json.getStringOrDefault(feed, Json.REMOTE_UUID, null);
		if (TextUtils.isEmpty(feedID)) {
			if( CommonUtil.Log.iLogLevel > 0 ) {
				CommonUtil.Log.e(logTag, "fatal error not remote UUID");
			}
			throw new MissingDataException("JSON data contains no remote UUID");
		}
		VirtuosoFeed vFeed = assets.getFeeds().get(feedID);
		// Only stored feeds are marked as updated; new records are left as new.
		if (!vFeed.isNew()) {
			vFeed.setUpdated();
		}
		if (feed.has("FeedType")) {
			try {
				vFeed.setFeedType(feed.getString("FeedType"));
			} catch (JSONException e) {
				CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
			}
		}
		if (feed.has("canDelete")) {
			try {
				vFeed.setAutoDelete(feed.getBoolean("canDelete"));
			} catch (JSONException e) {
				CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
			}
		}
		// Keys that are absent leave the feed's current values unchanged.
		if (feed.has("maxItems")) {
			vFeed.setMaxItems(Json.getIntOrDefault(feed, "maxItems", SubscriptionsManager.MAX_EPISODES_PER_FEED));
		}
		if (feed.has("maxBitRate")) {
			vFeed.setMaxBitRate(Json.getIntOrDefault(feed, "maxBitRate", SubscriptionsManager.BIT_RATE));
		}
		
		return vFeed;

	}
	
	/**
	 * Process a JSONArray of JSONObjects containing the assets for this subscription or collection. Should
	 * be called whenever a new feed (or collection) is encountered, to download the items contained within it.
	 * @param items a JSON array containing the item data.
	 */
	private void addItems(JSONArray items, String feed_uuid) {

		for (int i=0; i<items.length(); i++) {
			try {
				addItem(items.getJSONObject(i), feed_uuid);
			} catch (Exception e ) {
				CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
			}
		}
	}
	
	/**
	 * Process the JSON data for an item and add it into the database.
	 * @param item a JSON object containing the data for an asset.
	 * @throws MissingDataException if the app returns incomplete item data.
	 */
	private void addItem(JSONObject item, String feed_uuid) throws MissingDataException {
		if (CommonUtil.Log.iLogLevel > 1) {
			CommonUtil.Log.i(logTag, "Adding item: " + Json.getStringOrDefault(item, Json.REMOTE_UUID, ""));
		}
		
		try {
			if (!TextUtils.isEmpty(feed_uuid)) {
				item.put(Json.COLLECTION_UUID, feed_uuid);
			}
			item.put(Json.CREATION_TIME, System.currentTimeMillis()/1000);
		} catch (JSONException e) {
			CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
		}
		
		JSONObject jsonObject;
		String itemID = "";
		jsonObject = prepareItemData(item, feed_uuid);
		boolean valid = isValidItem(jsonObject);
		itemID = Json.getStringOrDefault(jsonObject, "assetUUID", "");
		// The observer may change or strip fields, so its result is copied and validated again;
		// the first validity result is only passed to it as a hint.
		jsonObject = copyJson(itemObserver != null ? itemObserver.processingItem(itemID, jsonObject, valid) : jsonObject);
		if (!isValidItem(jsonObject)) {
			if (CommonUtil.Log.iLogLevel > 0) {
				CommonUtil.Log.w(logTag, "The app has returned an incomplete JSON object -- not adding item to Virtuoso: " + itemID);
			}
			throw new  MissingDataException("Incomplete: getItemData did not provide mandatory data");
		}
		
		// fileType is set by prepareItemData: 1 for flat files and 4 for segmented media. Any
		// other value, including a missing one, adds nothing.
		int assetType = jsonObject.optInt("fileType");
		if (assetType == 1) {
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(logTag, "Adding item: flat file");
			}
			this.addFileItem(jsonObject, feed_uuid);
		} else if (assetType == 4) {
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(logTag, "Adding item: HLS file");
			}
			this.addSegmentedItem(jsonObject, feed_uuid);
		}
		// The feed is marked as having pending items whenever a feed uuid is given, even if the
		// item already existed or its fileType matched neither branch above.
		if (feed_uuid != null) {
                    if (CommonUtil.Log.iLogLevel > 2) {
                        CommonUtil.Log.d(logTag, "Marking feed with pending items");
                    }
                    Feed.Transaction.markPendingItems(context, authority, feed_uuid, true);
                }
	}
	
	/**
	 * Copies the item data and fills in the asset uuid, feed uuid, download details and file type.
	 * @param jsonData the item data
	 * @param feedUuid the uuid of the feed holding the item, or null
	 * @return the prepared copy
	 */
	@SuppressLint("DefaultLocale")
	private JSONObject prepareItemData(JSONObject jsonData, String feedUuid) {
		JSONObject retVal = null;
		try {
			// The copy goes through a string round trip, so the puts below never change the
			// caller's object.
			retVal = new JSONObject(jsonData.toString());
			JSONObject metadata = retVal.optJSONObject(Json.META_DATA);
			String aUuid = Json.getStringOrDefault(jsonData, Json.REMOTE_UUID, null);
			retVal.put("assetUUID", aUuid);
			
			//assign the correct "feed" uuid
			if (!TextUtils.isEmpty(feedUuid)) {
				retVal.put(Json.COLLECTION_UUID, feedUuid);
			} else {
				// With no feed, the asset's own uuid stands in as the collection uuid so that
				// isValidItem still finds one.
				retVal.put(Json.COLLECTION_UUID, aUuid);
			}
			
			if (retVal.has(Json.FEED_TYPE)) {
				retVal.put("FeedType", retVal.getString(Json.FEED_TYPE));
			}
			String mime = null;
			String urlType = null;
			int mediaType = Json.getIntOrDefault(retVal, Json.MEDIA_TYPE, -1);
			if (metadata != null ) {
				// The expected size is -1 when the metadata has no content size.
				retVal.put("expectedSize", metadata.optInt(Json.CONTENT_SIZE, -1));
				if (metadata.has(Json.DOWNLOAD_URL)) {
					urlType = metadata.getString(Json.DOWNLOAD_URL);
					retVal.put(Json.DOWNLOAD_URL, urlType);
				}
				if (metadata.has(Json.DOWNLOAD_EXPIRY)) {
					// The metadata's download expiry is stored on the item under the
					// expiry-after-download key that addFileItem and addSegmentedItem read.
					retVal.put(Json.EXPIRY_AFTER_DOWNLOAD, metadata.optLong(Json.DOWNLOAD_EXPIRY, -1));
				}
				if (metadata.has(Json.AVAILABLE_FROM)) {
					retVal.put(Json.AVAILABLE_FROM, metadata.optLong(Json.AVAILABLE_FROM, -1));
				}
				if (metadata.has(Json.EXPIRY_AFTER_PLAY)) {
					retVal.put(Json.EXPIRY_AFTER_PLAY, metadata.optLong(Json.EXPIRY_AFTER_PLAY, -1));
				}
				if (metadata.has(Json.MIME)) {
					mime = metadata.getString(Json.MIME).toLowerCase().trim();
					retVal.put(Json.MIME, mime);
				}
				if (metadata.has(Json.MEDIA_TYPE)) {
					// A media type inside the metadata overrides the top-level one.
					mediaType = Json.getIntOrDefault(metadata, Json.MEDIA_TYPE, -1);
				}
			}

			// no media type given: infer it from the download URL
			if (mediaType <= -1) {
				if (!TextUtils.isEmpty(urlType)) {
					try {
						URL aURL = new URL(urlType);
						String path = aURL.getPath().toLowerCase().trim();
						
						if (path.endsWith("/manifest")) {
							mediaType = Json.Type.HSS; 
						} 
						if (path.endsWith(".m3u8")) {
							mediaType = Json.Type.HLS; 
						}
						if (path.endsWith(".mpd")) {
							mediaType = Json.Type.MPD;
						}
					} catch (MalformedURLException m) {
						CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",m);
					}					
				}
			}

			// still unknown: infer it from the mime type
			if (mediaType <= -1 && !TextUtils.isEmpty(mime)) {
				if ("application/x-mpegurl".equals(mime) || "application/vnd.apple.mpegurl".equals(mime)) {
					mediaType = Json.Type.HLS;
				} else if ("application/dash+xml".equals(mime) || "video/vnd.mpeg.dash.mpd".equals(mime)) {
					mediaType = Json.Type.MPD;
				} else if (mime.startsWith("video") || mime.startsWith("audio")) {
					mediaType = Json.Type.VIDEO;
				}
			}
			// When no media type could be found, no fileType is written, so isValidItem rejects
			// the item unless its collection uuid equals its own uuid.
			if (mediaType > -1) {
				if (Json.Type.isSegmented(mediaType)) {
					// For example, HLS (3) gives subContentType 6, HSS (5) gives 7 and MPD (6)
					// gives 8.
					retVal.put("fileType", 4);
					retVal.put("subContentType", Json.Type.segmentedSubType(mediaType));
				} else {
					retVal.put("fileType", 1);
				}
			}
		} catch (JSONException e) {
			CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
		}
		return retVal;
	}
	
	/** Prepare the feed data and make it ready to send to the client app
	 */
	private JSONObject prepareFeedData(JSONObject jsonData) {
		
		return prepareItemData(jsonData, null);
		
	}
	
	/** Creates a copy of a JSONObject.
	 * @param jObject the JSONObject to copy.
	 * @return a copy of the object or null if it cannot be copied.
	 */
	private JSONObject copyJson(JSONObject jObject) {
		JSONObject cpy = null;
		try {
			cpy = new JSONObject(jObject.toString());
		} catch (JSONException e) {
			CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
		}
		return cpy;
	}

	/** Check that an item contains all of the required fields to be logged
	 * @return true if the item has all of the required fields
	 */
	boolean isValidItem(JSONObject item) {
		String id = Json.getStringOrDefault(item, "assetUUID", "");
		String fid = Json.getStringOrDefault(item, Json.COLLECTION_UUID, "");
		if (TextUtils.isEmpty(id)) {
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(logTag, "no ASSET_UUID");
			}
			return false;
		}
		
		if (TextUtils.isEmpty(fid)) {
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(logTag, "no FEED_UUID");
			}
			return false;
		}
		
		if (!item.has(Json.DOWNLOAD_URL)) {
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(logTag, "no DOWNLOAD_URL");
			}
			return false;
		}
		// we don't restrict type and sub type for individual assets
		if (!fid.equals(id)) {
			int iType = item.optInt("fileType", -1);
			if (iType != 4 && iType != 1) {
				if (CommonUtil.Log.iLogLevel > 1) {
					CommonUtil.Log.i(logTag, "invalid ASSET_TYPE");
				}
				return false;
			}
			if (iType == 4) {
				int subtype = item.optInt("subContentType", -1);
				// These are the only subtypes segmentedSubType returns for segmented media.
				if (subtype != 7 && subtype != 6 && subtype != 8) {
					if (CommonUtil.Log.iLogLevel > 1) {
						CommonUtil.Log.i(logTag, "invalid ASSET_SUBTYPE");
					}
					return false;
				}
			} 
			return true;
		}
		return true;
	}
	
	/**
	 * Add a file item to the database.
	 * @param jsonData a JSON object that contains the file data.
	 */
	private void addFileItem(JSONObject jsonData, String feedUuid) {
		String assetId = Json.getStringOrDefault(jsonData, "assetUUID", "");
		String downloadUrl = Json.getStringOrDefault(jsonData, Json.DOWNLOAD_URL, null);
		long expectedSize = Json.getLongOrDefault(jsonData, "expectedSize", -1);
		String metaData = Json.getStringOrDefault(jsonData, "assetMetaData", null);
		String mime = Json.getStringOrDefault(jsonData, Json.MIME, null);
		long endTime = Json.getLongOrDefault(jsonData, Json.CATALOG_EXPIRY, -1);
	    
		BackplaneSettings settings = new BackplaneSettings(context, authority);
		long eap = Json.getLongOrDefault(jsonData, Json.EXPIRY_AFTER_PLAY, -1);
		// -1 means the item gave no value, so the backplane default applies.
		if( eap == -1 ) {
			eap = settings.getExpiryAfterPlay();
		}
		long ead = Json.getLongOrDefault(jsonData, Json.EXPIRY_AFTER_DOWNLOAD, -1);
		if( ead == -1 ) {
			ead = settings.getExpiryAfterDownload();
		}
		long availableFrom = Json.getLongOrDefault(jsonData, Json.AVAILABLE_FROM, -1);
		
		IFile file;
		// An existing asset is left as it is; its data is not updated.
		if (!fileExists(this.authority, assetId)) {
			try {
				file = assets.createFileAsset(downloadUrl, assetId, expectedSize, mime, metaData);
				long now = System.currentTimeMillis()/1000;
				// Times are in seconds; without an availableFrom value the window opens now.
				file.setStartWindow(availableFrom > 0 ? availableFrom : now);
				// without a catalog expiry the window never ends
				file.setEndWindow(endTime <= 0 ? Long.MAX_VALUE : endTime);
				file.setEap(eap);
				file.setEad(ead);
				
				((IEngVFile) file).setAutoCreated(true);
				if (!TextUtils.isEmpty(feedUuid)) {
					((IEngVFile) file).setFeedUuid(feedUuid);
				}
				((IEngVFile) file).setSubscribed(true);
				if (!TextUtils.isEmpty(feedUuid)) {
					if (CommonUtil.Log.iLogLevel > 0) {
						CommonUtil.Log.d(logTag, "Item("+assetId+") being processed via feed processing.");
					}
					// Feed items go to the managed feed files; only standalone items are passed to
					// the subscriptions service and then added to the queue.
					assets.getManagedFeedFiles().update((IEngVAsset) file);
				} else {
					if (CommonUtil.Log.iLogLevel > 0) {
						CommonUtil.Log.d(logTag, "Item("+assetId+") is not part of a feed, so adding to queue directly.");
					}
					try {
						// If the remote call fails, the file as built above is still queued.
						if (subscriptionsService != null)
						file = (IFile) subscriptionsService.willQueueIdentifier(file);
					} catch (RemoteException e) {
						if (CommonUtil.Log.iLogLevel > 0) {
							CommonUtil.Log.e(logTag, "Could not call into subscriptionsService", e);
						}
					}
                    assets.getQueue().add(file);
				}
				// The observer is told only after the file has been stored or queued.
				if (itemObserver != null) {
					itemObserver.didProcessItem(file);
				}
			} catch (Exception e) {
				CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
			}
		} else	if (CommonUtil.Log.iLogLevel > 0) {
			CommonUtil.Log.w(logTag, "item already exists: since correct: " + assetId);
		}
	}
	
	/** Add a Segmented Asset item to the database
	 * @param jsonData containing the asset data
	 * @param feedUuid the uuid of the feed which originated this asset
	 */
	public void addSegmentedItem(JSONObject jsonData, String feedUuid) {

		if( CommonUtil.Log.iLogLevel > 2 ) {
			CommonUtil.Log.d(logTag, "addSegmentedItem");
		}
		
    	// Same type and subtype rules as isValidItem; the unchecked exception is caught in
    	// addItems.
    	int iType = jsonData.optInt("fileType", -1);
    	if (iType != 4) {
    		throw new InvalidParameterException("not a valid Segmented file media type.");
    	}
    	int subType = jsonData.optInt("subContentType", -1);
    	if (subType != 7 && subType != 6 && subType != 8) {
    		throw new InvalidParameterException("not a valid Segmented file sub type.");
    	}
		
    	String assetId = Json.getStringOrDefault(jsonData, "assetUUID", "");
        String downloadUrl = Json.getStringOrDefault(jsonData, Json.DOWNLOAD_URL, null);
        final String metaData = Json.getStringOrDefault(jsonData, "assetMetaData", "");
        final long endTime = Json.getLongOrDefault(jsonData, Json.CATALOG_EXPIRY, -1);
        // Encryption keys are downloaded unless the item sets this flag to false.
        final boolean downloadKeysAfterParsing = jsonData.optBoolean("downloadEncryptionKeys", true);
        
    	if (!fileExists(this.authority, assetId)) {
            BackplaneSettings settings = new BackplaneSettings(context, authority);
            long eap = Json.getLongOrDefault(jsonData, Json.EXPIRY_AFTER_PLAY, -1);
            if( eap == -1 ) {
                    eap = settings.getExpiryAfterPlay();
            }
            long ead = Json.getLongOrDefault(jsonData, Json.EXPIRY_AFTER_DOWNLOAD, -1);
            if( ead == -1 ) {
                    ead = settings.getExpiryAfterDownload();
            }
            final long availableFrom = Json.getLongOrDefault(jsonData, Json.AVAILABLE_FROM, -1);
            
            final long eap_f = eap;
            final long ead_f = ead;
            
            boolean enabled = true;
            // A missing value counts as enabled; any value other than 1 disables the download.
            if( Json.getIntOrDefault(jsonData, Json.DOWNLOAD_ENABLED, 1) != 1 ) {
            	enabled = false;
            }
            
    		final ParseResult result = new ParseResult();
    		
    		// subscribed is passed as true, so only the enabled flag and the catalog window decide
    		// the result.
    		int result_catalog = canDownload(true, enabled, endTime);		
    		
    		final long now = System.currentTimeMillis()/1000;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            // Nothing is stored for the item here, so fileExists stays false and a later run can
            // add it.
            if (result_catalog != 1 || !isConnected) {
                if (CommonUtil.Log.iLogLevel > 0) {
                        CommonUtil.Log.w(logTag, "Can't parse hls item - currently offline: " + assetId);
                }
                return;
            }
    		
    		// wait for the asynchronous parse to complete
    		final CountDownLatch sig = new CountDownLatch(1);
    		ISegmentedAssetFromParserObserver observer = new ISegmentedAssetFromParserObserver() {

                @Override
                public void complete(ISegmentedAsset segAsset, int subType, boolean hasKeys) {
                    try {
                    result.subContentType = subType;
                    result.hasKeys = hasKeys;
                    // A null asset stores and queues nothing, but the latch is still released
                    // below.
                    if( segAsset != null ) {
                        segAsset.setStartWindow(availableFrom > 0 ? availableFrom : now);
                        // without a catalog expiry the window never ends
                        segAsset.setEndWindow(endTime <= 0 ? Long.MAX_VALUE : endTime );
                        segAsset.setEap(eap_f);
                        segAsset.setEad(ead_f);
                        if (!TextUtils.isEmpty(feedUuid)) {
                                ((IEngVSegmentedFile) segAsset).setFeedUuid(feedUuid);
                        }
                        ((IEngVSegmentedFile) segAsset).setAutoCreated(true);
                        ((IEngVSegmentedFile) segAsset).setSubscribed(true);
                        
						if (!TextUtils.isEmpty(feedUuid)) {
							if (CommonUtil.Log.iLogLevel > 0) {
								CommonUtil.Log.d(logTag, "Item(" + assetId + ") being processed via feed processing.");
							}
							assets.getManagedFeedFiles().update((IEngVAsset) segAsset);
						} else {
							if (CommonUtil.Log.iLogLevel > 0) {
								CommonUtil.Log.d(logTag, "Item(" + assetId + ") is not part of a feed, so adding to queue directly.");
							}
	                    		try {
								if (subscriptionsService != null)
								segAsset = (ISegmentedAsset) subscriptionsService.willQueueIdentifier(segAsset);
							} catch (RemoteException e) {
								if (CommonUtil.Log.iLogLevel > 0) {
									CommonUtil.Log.e(logTag, "Could not call into subscriptionsService", e);
								}
							}
                    	assets.getQueue().add(segAsset);
						}
                        if (itemObserver != null) {
                            itemObserver.didProcessItem(segAsset);
                        }
                    }
                    } finally {
                    // This countDown must run on every path through complete, including a null
                    // asset, because the caller waits on the latch with no timeout and would
                    // otherwise stay blocked.
                    sig.countDown();
                    }
                }

                @Override
                public String didParseSegment(ISegment segment) {
                    return segment.getRemotePath();
                }
            };
    		try {
    			int bitRate;
    			// Standalone assets have no bit rate cap; feed items use the feed's maximum, which
    			// is -1 when the rules gave none.
    			if (TextUtils.isEmpty(feedUuid)) {
    				bitRate = Integer.MAX_VALUE;
    			} else {
    				bitRate = assets.getFeeds().get(feedUuid).getMaxBitRate();
    			}
    			// Subtype 6 is HLS, 7 is HSS and 8 is MPD; only the HLS parser receives the
    			// encryption key flag.
    			if (subType == 6) {
                    assets.createHLSSegmentedAssetAsync(observer, new URL(downloadUrl), bitRate, assetId, metaData, downloadKeysAfterParsing, false);
    			} else if (subType == 7) {
                    assets.createHSSSegmentedAssetAsync(observer, new URL(downloadUrl), bitRate, -1, assetId, metaData, false);
                } else if (subType == 8) {
                    assets.createMPDSegmentedAssetAsync(observer, new URL(downloadUrl), bitRate, -1, assetId, metaData, false);
                }
				// await has no timeout, so this thread stays blocked until the parser calls
				// complete on the observer.
				sig.await();
    		} catch (MalformedURLException m) {
    			if (CommonUtil.Log.iLogLevel > 0) {
    				CommonUtil.Log.e(logTag, "problem with hls URL", m);
    			}
    			return;
    		} catch (InterruptedException e) {
    			if (CommonUtil.Log.iLogLevel > 0) {
    				CommonUtil.Log.w(logTag, "Handled Exception awaiting task completion", e);
    			}
    			return;
    		}    			
    	} else	if (CommonUtil.Log.iLogLevel > 0) {
    		CommonUtil.Log.w(logTag, "hls item already exists: since correct: " + assetId);
    	}
    	
	}
	
	/** Returns an int detailing if the asset may be downloaded: 1 if allowed, 4 if the catalog
	 * window has elapsed, 5 if download is disabled and 6 if not subscribed.
	 */
	public int canDownload(boolean subscribed, boolean enabled, long endWindow) {
		int result_catalog;
		if (!subscribed) {
			result_catalog = 6;
		} else {
			if (!enabled) {
				result_catalog = 5;
			} else {
				// without a catalog expiry the window never ends
				endWindow = (endWindow <= 0 ? Long.MAX_VALUE : endWindow);
				// Times are in seconds. With endWindow 0 the window becomes Long.MAX_VALUE and the
				// result is 1.
				long time = System.currentTimeMillis()/1000;
				// Strictly greater, so the item may still be downloaded during the endWindow
				// second itself.
				if (time > endWindow) {
					result_catalog = 4;
				} else {
					result_catalog = 1;
				}
			}
		}
		return result_catalog;
	}
	
	

	/** Check if the client is subscribed to the given stream
	 * @param rUUID the remote UUID of the stream to check if client is subscribed to
	 * 
	 * @return true if client is subscribed to given stream ; else false
	 */
	public boolean isSubscribed(String authority, String rUUID) {
		boolean retVal = false;
		if (context == null) {
			if( CommonUtil.Log.iLogLevel > 0) {
				CommonUtil.Log.w(logTag, "Attempting to check if client is subscribed to a feed, but local Context is null!");
			}
			throw new InvalidParameterException("Invalid Context");
		}
		
		SubscriptionsRequest request = new SubscriptionsRequest(context, authority);
    	Bundle data = new Bundle();
		JSONObject jData = request.executeToJson(context, data);
		if (Request.isSuccess(jData)) {
			try {
				JSONArray subscriptions = jData.getJSONArray(Json.SUBSCRIPTIONS);
				
				for(int i=0; i < subscriptions.length(); i++){
					// Only an exact string match counts as subscribed.
					if(subscriptions.getString(i).equals(rUUID)){
						return true;
					}
				}
			} catch (JSONException e) {
				CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
			}
		}
		return retVal;
	}
	
	/** Check to see if a given feed exists
	 * @param authority of client
	 * @param fuuid the feed uuid to check
	 * @return true if the feed exists
	 */
	public boolean feedExists(String authority, String fuuid) {
		Cursor cur = null;
		try {
			// Only the row count matters; no column is read.
			cur = context.getContentResolver().query(Feed.FeedColumns.CONTENT_URI(authority), null, "feedUuid=?", new String[]{fuuid}, null);
			if( cur != null ) {
				if( cur.getCount() > 0 ) {
					return true;
				}
			}
			return false;
		} finally {
			if( cur != null )
				cur.close();
		}
	}
	
	/** Check to see if a given file exists in the database
	 * @param authority the authority string of the client
	 * @param assetId the id of the file to check
	 * @return true if the file exists
	 */
	private boolean fileExists(String authority, String assetId) {
		Cursor cur = null;
		try {
			// Existence is decided only by the count of rows matching the asset id.
			cur = context.getContentResolver().query(File.FileColumns.CONTENT_URI(authority), null, "assetId=?", new String[]{assetId}, null);
			if( cur != null ) {
				if( cur.getCount() > 0 ) {
					return true;
				}
			}
			return false;
		} finally {
			if( cur != null )
				cur.close();
		}
	}
	
	/** Delete all feeds which do not exist on the server
	 */
	private void deleteUnsubscribedFeeds() {
		if (context == null) {
			if( CommonUtil.Log.iLogLevel > 0) {
				CommonUtil.Log.w(logTag, "Attempting to delete unsubscribed feeds, but local Context is null!");
			}
			throw new InvalidParameterException("Invalid Context");
		}
		SubscriptionsRequest request = new SubscriptionsRequest(context, authority);
    	Bundle data = new Bundle();
		JSONObject jData = request.executeToJson(context, data);
		if (Request.isSuccess(jData)) {
			try {
				JSONArray subscriptions = jData.getJSONArray(Json.SUBSCRIPTIONS);
				Cursor cur = null;
				try {
					ContentResolver cResolver = context.getContentResolver();
					//Build a list of the current feeds we have
					cur = cResolver.query(Feed.FeedColumns.CONTENT_URI(authority), null, null, null, null);
					// Every local feed missing from the server's subscription list is deleted,
					// together with its subscription marks on files.
					while ( cur != null && cur.moveToNext() ) {
						String feedUuid = cur.getString(cur.getColumnIndex("feedUuid"));
						if (!containsUuid(subscriptions, feedUuid)) {
							if (CommonUtil.Log.iLogLevel > 0) {
								CommonUtil.Log.w(logTag, "Tracking subscription that does not exist on the server -- deleting: " + feedUuid);
							}
							deleteFeed(context, authority, feedUuid);
						}
					}
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
			} catch (JSONException e) {
				CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
			}
		}
	}
	
	private boolean containsUuid(JSONArray subscriptions, String uuid) {
		for(int i = 0; i < subscriptions.length(); i++){
			try {
				// Exact, case-sensitive comparison; a null uuid never matches.
				if(subscriptions.getString(i).equals(uuid)) {
					return true;
				}
			} catch (JSONException e) {
				CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
			}
		}
		return false;
	}
	
	/** Delete a given Feed and mark its files as no longer subscribed or auto created
	 * @param context the context
	 * @param authority the authority of the client
	 * @param uuid the uuid of the feed to delete
	 */
	public static void deleteFeed(Context context, String authority, String uuid) {

		ContentResolver cResolver = context.getContentResolver();
        int updated = cResolver.delete(Feed.FeedColumns.CONTENT_URI(authority), "feedUuid=?", new String[]{uuid});
        // Files are detached only when exactly one feed row was deleted; otherwise they are left
        // untouched.
        if (updated != 1) {
        	if (CommonUtil.Log.iLogLevel > 0) {
        		CommonUtil.Log.w(logTag, "cannot delete unsubscribed feed from db: " + uuid);
        	}
        } else {
        	ContentValues cv = new ContentValues();
        	cv.put("subscribed", 0);
        	cv.put("autoCreated", 0);
        	cv.put("subscription_creation_time", 0);
        	// The files stay in the database but are no longer marked as subscribed or auto
        	// created.
        	updated = cResolver.update(File.FileColumns.CONTENT_URI(authority), cv, "feedUuid=?", new String[]{uuid});
        	if( updated <= 0 ) {
        		if (CommonUtil.Log.iLogLevel > 0) {
        			CommonUtil.Log.w(logTag, "no items updated in unsubscribed feed: " + uuid);
        		}
        	}
        }
	}
	
	/**
	 * Result reported by the segmented asset parser.
	 */
    static class ParseResult {

            int subContentType = 0;
            boolean hasKeys = false;
    }
    
    /**
     * Thrown when mandatory data is missing
     *
     */
    public class MissingDataException extends Exception {

		private static final long serialVersionUID = 1L;
		public MissingDataException(String cause) {
			super(cause);
		}
    }
    
    public static class Json {

		private Json() {
			
		}
		
		/**
		 * Media type numbers used in the catalog's mediaType field and by the inference in
		 * prepareItemData.
		 */
		public static class Type {
			public static final int UNKNOWN = 0;
			public static final int AUDIO = 1;
			public static final int VIDEO = 2;
			public static final int HLS = 3;
			public static final int APPLICATION = 4;
			public static final int HSS = 5;
			public static final int MPD = 6;
			
			/** Returns true if type is a segmented media type such as HLS,HSS,MPD etc
			 */
			public static boolean isSegmented(int type) {
				// For example, 3, 5 and 6 are segmented, while 2 (VIDEO) is not.
				return type == HLS || type == HSS || type == MPD;
			}
			
			/** Returns the segmented subtype for a given mediaType. Returns -1 if not segmented subtype
			 */
			public static int segmentedSubType(int type) {
				// Maps media types to the subContentType values 6, 7 and 8 that isValidItem and
				// addSegmentedItem accept.
				switch (type) {
					case HLS : return 6;
					case HSS : return 7;
					case MPD : return 8;
					default: return -1;
				}
			}

			/**
			 * Checks if media type is HLS.
			 * @param type The media type to check.
			 * @return {@code true} if HLS.
			 */
			public static boolean isHls(int type) {
				return type == HLS;
			}
			
			/** Convert items object to readable string
			 */
			public String toTypeString(int type) {
				switch (type) {
					case UNKNOWN : return "Unknown";
					case AUDIO : return "Audio";
					case VIDEO : return "Video";
					case HLS : return "HLS";
					case APPLICATION : return "Application";
					case HSS : return "HSS";
					case MPD : return "MPD";
					default: return "Unknown";
				}
			}
		}

		private static final String logTag = Json.class.getName();
		public static final String EXPIRY_DATE = "expiryDate";
		public static final String META_DATA = "metadata";
		public static final String DURATION = "duration";
		public static final String TYPE = "type";
		public static final String DOWNLOAD_EXPIRY = "downloadExpiry";
		public static final String CREATION_TIME = "creationTime";
		public static final String HASH = "hash";
		public static final String CONTENT_ITEMS = "contentItems";
		public static final String CONTENT_RATING = "contentRating";
		public static final String GENRE = "genre";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "desc";
		public static final String MEDIA_TYPE = "mediaType";
		public static final String DOWNLOAD_ENABLED = "downloadEnabled";
		public static final String ACCESS_WINDOW = "accessWindow";
		public static final String AVAILABLE_FROM = "availableFrom";
		public static final String CATALOG_EXPIRY = "catalogExpiry";
		public static final String EXPIRY_AFTER_DOWNLOAD = "expiryAfterDownload";
		public static final String EXPIRY_AFTER_PLAY = "expiryAfterPlay";
		public static final String FEATURED = "featured";
		public static final String POPULAR = "popular";
		
		public static final String DOWNLOAD_URL = "downloadURL";
		public static final String STREAM_URL = "streamURL";
		public static final String SEGMENT_COUNT = "segmentCount";
		public static final String SEGMENT_PREFIX = "segmentPrefix";
		public static final String CONTENT_SIZE = "contentSize";
		public static final String MIME = "mime";
		
		public static final String NETWORK_UUID = "networkUUID";
		public static final String SUBSCRIPTIONS = "subscriptions";
		public static final String SUBSCRIPTIONS_RULES = "subscription_rules";
		public static final String SUBSCRIPTIONS_RULE_AUTO_DELETE = "auto_delete";
		public static final String SUBSCRIPTIONS_RULE_MAX_BITRATE = "max_bitrate";
		public static final String SUBSCRIPTIONS_RULE_MAX_ASSETS = "max_assets";		
		public static final String SUBSCRIPTIONS_RULE_SEQUENTIAL_DOWNLOAD = "sequential_download";
		public static final String COLLECTIONS = "collections";
		
		public static final String FEED_TYPE = "feed_type";
		public static final String COLLECTION_UUID = "collectionUuid";
		public static final String SUBSCRIBABLE = "subscribable";
		public static final String REMOTE_UUID = "remoteUUID";
		
		/**
		 * Returns the default both when the key is missing and when its value cannot be read as
		 * the requested type.
		 */
		private static String getStringOrDefault(JSONObject jsonObject, String key, String defaultValue) {
			if (jsonObject.has(key)) {
				try {
					return jsonObject.getString(key);
				} catch (JSONException e) {
					CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
				}
			}
			return defaultValue;
		}

		private static int getIntOrDefault(JSONObject jsonObject, String key, int defaultValue) {
			if (jsonObject.has(key)) {
				try {
					return jsonObject.getInt(key);
				} catch (JSONException e) {
					CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
				}
			}
			return defaultValue;
		}
		
		private static long getLongOrDefault(JSONObject jsonObject, String key, long defaultValue) {
			if (jsonObject.has(key)) {
				try {
					return jsonObject.getLong(key);
				} catch (JSONException e) {
					CommonUtil.Log.d(logTag, "This exception was gracefully handled.  Logging for tracking purposes.",e);
				}
			}
			return defaultValue;
		}
    }
}
