package com.briridor.virtuososdk.client.subscriptions;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.service.VirtuosoServiceStarter;
import com.briridor.virtuososdk.subscriptions.GcmReceiver;
import com.briridor.virtuososdk.subscriptions.ISubscriptionFeedObserver;
import com.briridor.virtuososdk.subscriptions.ISubscriptionItemObserver;
import com.briridor.virtuososdk.subscriptions.ISubscriptionsService;
import com.briridor.virtuososdk.subscriptions.SubscriptionsManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.json.JSONObject;

/**
 * <p>
 * Abstract class which can be used by a user application to handle subscription/GCM messages.
 * </p>
 * <p>
 * Callbacks can be implemented in this service to receive asset/feed callbacks before processing
 * occurs.  See {@link #willAddAssetToQueue(IIdentifier)}, {@link #processingFeedWithData(String, JSONObject, boolean)},
 * {@link #processingAssetWithData(String, JSONObject, boolean)} and  {@link #processedAsset(IIdentifier)}
 * </p>
 * <p>
 * This class overrides the method {@link #onBind(Intent)} and will return an implementation for
 * actions ending in .MANAGE_SUBSCRIPTIONS to facilitate callbacks from/to the SDK.
 * </p>
 */
public abstract class SubscriptionsService extends IntentService {
	private static final String LOG_TAG = SubscriptionsService.class.getName();
	
	/**
	 * Constructor for an extension service to handle subscription messages.
	 * @param name Name of the intent service.
	 */
	public SubscriptionsService(String name) {
		super(name);
	}



	/**
	 * IntentService runs this on its single worker thread, one intent at a time, so a long
	 * sm.process() call delays later intents.
	 */
	@Override
	protected void onHandleIntent(Intent i)
	{
		String action = i.getAction();
		Bundle extras = i.getExtras();
		String authority = CommonUtil.getAuthority(getApplicationContext());

		// With a null action nothing is processed, but control still reaches the
		// completeWakefulIntent call below. The wake lock is released on every path.
		if(action != null)
		{
			String pkg = getApplicationContext().getPackageName();

			if(CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(LOG_TAG, "Got Action: "+ action + " \nAuthority: " + authority
						+ " \nPkg: " + pkg);
			}

			// set up an interface through to the main service which we can pass to the manager
			ISubscriptionFeedObserver feedObserver = new ISubscriptionFeedObserver() {

				@Override
				public JSONObject processingFeed(String uuid, JSONObject json,
						boolean locationLocked) {
					return processingFeedWithData(uuid,json,locationLocked);
				}

			};
			// Feed and item callbacks are routed to the overridable methods below, so a subclass
			// can rewrite the JSON before the manager uses it.
			ISubscriptionItemObserver itemObserver = new ISubscriptionItemObserver() {

				@Override
				public JSONObject processingItem(String uuid, JSONObject json,
						boolean locationLocked) {
					return processingAssetWithData(uuid, json, locationLocked);
				}

				@Override
				public void didProcessItem(IIdentifier id) {
					processedAsset(id);
				}
			};
			// A new manager is built for each intent; nothing carries over between messages.
			SubscriptionsManager sm = new SubscriptionsManager(getApplicationContext(), authority, feedObserver, itemObserver);

			// handle GCM messages to refresh the subscriptions
			if("com.briridor.virtuososdk.test_gcm".equals(action))
			{
				// The test action skips the extras and package-action checks and refreshes
				// subscriptions directly.
				sm.process(authority);
			}
			else if(extras != null && !extras.isEmpty() && (pkg + ".CATALOG_UPDATE").equals(action))
			{
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
				String messageType = gcm.getMessageType(i);
				// A missing GCM message type is only logged; handling continues on the extras
				// alone.
				if (messageType == null)
				{
					if (CommonUtil.Log.iLogLevel > 0)
						CommonUtil.Log.w(LOG_TAG, "warning: backplane server did not set GCM message type");
				}
				// analytics_sync is checked first. When both keys are present, only the backplane
				// sync is sent and subscriptions are not processed.
				if (extras.containsKey("analytics_sync"))
				{
					if (CommonUtil.Log.iLogLevel > 1)
						CommonUtil.Log.i(LOG_TAG, "EXTRA_ANALYTICS_SYNC");
					// Sync is handed off by broadcast rather than done here, so this intent
					// finishes without waiting for it.
					Intent intent = new Intent(getApplicationContext(), VirtuosoServiceStarter.class);
					intent.setAction("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE");
					getApplicationContext().sendBroadcast(intent);
				}
				else if (extras.containsKey("subscription_sync"))
				{
					if (CommonUtil.Log.iLogLevel > 1)
						CommonUtil.Log.i(LOG_TAG, "EXTRA_SUBSCRIPTION_SYNC");
					sm.process(authority);
				}
			}
		}

		// Release the wake lock held for this intent.
		GcmReceiver.completeWakefulIntent(i);
	}
	
	/**
	 * Returns the binder only for actions ending in ".MANAGE_SUBSCRIPTIONS"; any other action gets
	 * null and the bind yields no interface.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		if (arg0.getExtras() != null && CommonUtil.Log.iLogLevel > 1)
			CommonUtil.Log.i(LOG_TAG, "has extras");
		String action = arg0.getAction();
		IBinder result = null;
		// TextUtils.isEmpty also covers a null action, so endsWith is never called on null.
		if (!TextUtils.isEmpty(action) && action.endsWith(".MANAGE_SUBSCRIPTIONS"))
			result = binder;
		return result;
	}

	/**
	 * Callback in the service prior to an asset being added to the download queue. If no action
	 * is required in the extension, the implementation defined here will return the passed in ID.
	 * @param id The IIdentifier instance to be used to create the new asset.
	 * @return The ID to use to creating the asset.
	 */
	public IIdentifier willAddAssetToQueue(IIdentifier id){
		// The default passes the ID through unchanged, so the asset is queued as the SDK proposed.
		return id;
	}

	/**
	 * Callback when a feed is being processed.
	 * If no action is required the result will match the passed in data.
	 * @param uuid The identifier for the feed
	 * @param json The JSON containing the feed definition
	 * @param locationLocked Location lock flag passed by the SDK
	 * @return The JSON to use for the feed
	 */
	public JSONObject processingFeedWithData(String uuid, JSONObject json, boolean locationLocked){
		return json;
	}
	
	/**
	 * Callback when an item is being processed.
	 * If no action is required the result will match the passed in data.
	 * @param uuid The identifier for the asset
	 * @param json The JSON containing the asset definition
	 * @param locationLocked Location lock flag passed by the SDK
	 * @return The JSON to use for the asset
	 */
	public JSONObject processingAssetWithData(String uuid, JSONObject json, boolean locationLocked){
		return json;
	}
	
	/**
	 * Callback when an item has been processed.
	 * @param id The IIdentifier for the asset
	 */
	public void processedAsset(IIdentifier id){}

	/**
	 * Binder calls can arrive on a binder thread rather than the IntentService worker, so
	 * overrides of willAddAssetToQueue must not rely on running on the worker.
	 */
	private final ISubscriptionsService.Stub binder = new ISubscriptionsService.Stub() {

		@Override
		public IIdentifier willQueueIdentifier(IIdentifier id) {
			return willAddAssetToQueue(id);
		}
	};

}
