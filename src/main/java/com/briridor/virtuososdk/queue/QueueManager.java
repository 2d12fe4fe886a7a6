/*
 * Runs a background scan over subscription feeds and queues their deferred assets for download,
 * while keeping each feed within its item limit. QueueManager.scan starts one FeedScanner thread
 * at a time. The thread's listener clears the scanner reference when it ends, so a later scan can
 * start another. The thread first binds the subscriptions service and builds its Settings and
 * Assets. It then reads every feed row, oldest first, resolves each feed's limits against the
 * global settings, and hands them to processFeed2, which deletes and trims assets before adding
 * the rest to the queue. Once the feed query has begun, a finally block unbinds the service and
 * fires the listener whichever way the scan ends.
 */
package com.briridor.virtuososdk.queue;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.database.impl.provider.Feed;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.subscriptions.ISubscriptionsService;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.List;

public class QueueManager {
	/**
	 * Callback from the scanner thread to its owner, invoked during the scan's final cleanup.
	 */
	private interface ScanListener {

		void onFinished();

	}

	private ScanListener scanListener = new ScanListener() {

		@Override
		public void onFinished() {
			// Locks the QueueManager, the same monitor scan() uses, so clearing scanner cannot
			// interleave with the check for a running scan.
			synchronized (QueueManager.this) {
				scanner = null;
			}
		}
	};

	/**
	 * One-shot worker thread. run() must call bindSubscriptionService first, because settings and
	 * assets stay null until that method creates them.
	 */
	static class FeedScanner extends Thread {

		private Context context;
		private String packageName;
		private Settings settings = null;
		private Assets assets = null;
		/**
		 * A null projection makes the content resolver return every column of the feed table, and
		 * run() reads the columns it needs by name.
		 */
		private final String[] projection = null;
		private ServiceConnection serviceConnection;
		/**
		 * Set from the service connection callbacks and read by this scanning thread, so both
		 * fields are volatile.
		 */
		private volatile ISubscriptionsService subscriptionsService;
		private volatile boolean bound;
		private final boolean enabled = false;
		private ScanListener listener = null;

		public FeedScanner(Context c, String package_name, ScanListener listener) {
			context = c;
			packageName = package_name;
			this.listener = listener;
		}

		private void notifyFinished(boolean success)
		{
		}

		@Override
		public void run() {
			bindSubscriptionService();
			waitForBinding();
			if (testMode)
			{
				addTestData2();
			}

			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(logTag, "Scanning unqueued root list");
			}

			notifyFinished(false);

			ContentResolver cr = context.getContentResolver();
			Cursor cursor = null;
			try {
                // Feeds come back oldest first by creationTime, so earlier feeds are processed and
                // queue their assets before newer ones.
                cursor = cr.query(Feed.FeedColumns.CONTENT_URI(packageName), projection, null, null, "creationTime ASC");

				// Both early returns still pass through the finally block, so the service is
				// unbound and the listener fires even when no feed rows exist.
				if (cursor == null) {
					return;
				}
				
				if (cursor.getCount() <= 0) {
					return;
				}
				List<IIdentifier> features = null;

				cursor.moveToFirst();
				do {
					final String feedUuid = cursor.getString(cursor
							.getColumnIndex("feedUuid"));
					int maxItems = cursor.getInt(cursor
							.getColumnIndex("maxItems"));
					// -1 means the feed has no limit of its own, so the global subscription limit
					// from settings applies.
					if (maxItems == -1) {
						maxItems = settings.getMaxAssetsForSubscriptions();
					}
					if (CommonUtil.Log.iLogLevel > 1) {
						CommonUtil.Log.i(logTag, "Max items set to: " + maxItems);
					}
					
	
					// deleteItems has three states: 0 forces it off, 1 forces it on, and any other
					// value, such as -1, keeps the settings default.
					int i = cursor.getInt(cursor.getColumnIndex("deleteItems"));
					boolean deleteItems = settings.getCanAutoDeleteForSubscriptions();
					if (i == 0) {
						deleteItems = false;
					} else if (i == 1) {
						deleteItems = true;
					}
					int deleteItemsAfter = cursor.getInt(cursor.getColumnIndex("deleteItemsAfter"));
					// A deleteItemsAfter of 0 turns on deleting downloaded items before new ones
					// are queued, and any other value leaves it off; likewise only exactly 1 makes
					// a feed sequential.
					boolean deleteDownloadedItems = deleteItemsAfter==0?true:false;
					
					int sequential = cursor.getInt(cursor.getColumnIndex("downloadSequentially"));
					boolean downloadSequentially = sequential==1?true:false;

					if (CommonUtil.Log.iLogLevel > 1) {
						CommonUtil.Log.i(logTag, "Delete items set to: " + i +", sequential: " + sequential + 
								", canDelete: "+ deleteItems + ", predelete: " + deleteItemsAfter);
					}
					
					processFeed2(feedUuid, maxItems, deleteItems, deleteDownloadedItems, downloadSequentially);
					
				if (CommonUtil.Log.iLogLevel > 1) {
					CommonUtil.Log.i(logTag, "processed pending items in feed ID: "
						+ feedUuid);
				}
				// The deferred list is read again after processing, so a feed is marked as having
				// pending items only if deferred assets are still reported for it.
				features = assets.getDeferredFeedFiles().getList(feedUuid);
				Feed.Transaction.markPendingItems(context, packageName, feedUuid, !features.isEmpty());
				
			} while (cursor.moveToNext());
			} finally {
				if (cursor != null)
					cursor.close();
				// Unbinding happens only when a connection was created; with no subscriptions
				// service class, serviceConnection is null.
				if (serviceConnection != null)
					context.unbindService(serviceConnection);
				subscriptionsService = null;
				bound = false;
				// Clears QueueManager.scanner, which lets the next scan() call start a fresh
				// thread.
				if (listener != null) {
					listener.onFinished();
				}
				if (CommonUtil.Log.iLogLevel > 1) {
					CommonUtil.Log.i(QueueManager.logTag,"Finished scanning unqueued root list");
				}
				notifyFinished(true);
			}

		}


		/**
		 * Applies a feed's limit in four steps. First it trims the deferred list to maxItems. If
		 * auto delete is on, it then trims downloaded items to maxItems. Next it makes room so
		 * that downloaded, queued and deferred items together fit the limit. Finally it queues
		 * what is left of the deferred list. Sequential feeds drop deferred items from the end of
		 * the list without deleting them, so the front of the list survives. Other feeds drop from
		 * the front and delete each dropped asset.
		 */
		private void processFeed2(String feedUuid, int maxItems, boolean deleteItems, boolean preDeleteItems, boolean downloadSequentially)
		{
			if(CommonUtil.Log.iLogLevel > 1){
				CommonUtil.Log.i(logTag, "processFeed("+feedUuid	+")- maxItems:"+maxItems +", autoDelete: "+ deleteItems + ", deleteItemsBeforeDownload: "+
						preDeleteItems +", isSequential: "+ downloadSequentially);					
			}
			
			List<IIdentifier> queueThese 	= assets.getDeferredFeedFiles().getList(feedUuid);
			int deferredCount 					= queueThese.size();
			if(CommonUtil.Log.iLogLevel > 1){
				CommonUtil.Log.i(logTag, "For feedUuuid: "+ feedUuid +", deferredCount = "+ deferredCount);					
			}
			
			// delete all extra assets even before trying to keep latest MaxItems assets
			if(deferredCount > maxItems){
				// if downloadSequentially==false we will need to delete more
				if(CommonUtil.Log.iLogLevel > 1){
					CommonUtil.Log.i(logTag, "Received a larger number of new assets than max for the feed.");					
				}
				while (queueThese.size() > maxItems) {
					// Example: maxItems 3 and 5 deferred items. A sequential feed removes indexes
					// 4 and 3 and keeps them stored, while a non-sequential feed removes index 0
					// twice and deletes both.
					IAsset asset = (IAsset) queueThese.remove(downloadSequentially ? queueThese.size() - 1 : 0);
					if(CommonUtil.Log.iLogLevel > 1){
						CommonUtil.Log.i(logTag, "removed from deferred listing item: " +asset.getAssetId());					
					}
					
					if (!downloadSequentially) {
						if(CommonUtil.Log.iLogLevel > 1){
							CommonUtil.Log.i(logTag, "Not a sequntial feed. deleting old item: " +asset.getAssetId());					
						}
						deleteAsset(asset);
					}
				}
			}			
			
			
			// Start PostDeleting
			List<IIdentifier> downloadedList = assets.getManagedFeedFiles().getDownloadedList(feedUuid);
			
			if(deleteItems) {
				if(CommonUtil.Log.iLogLevel > 1){
					CommonUtil.Log.i(logTag, "For feedUuuid"+ feedUuid +" deleteItemsAfterDownload: can delete downloaded size = "+ downloadedList.size());					
				}					
				// Downloaded items are removed from index 0 until at most maxItems remain, and
				// each removed item is deleted from storage.
				while(downloadedList.size() > maxItems) {
					IIdentifier asset = downloadedList.remove(0);
					deleteAsset(asset);
				}
			}
			else{
				if(CommonUtil.Log.iLogLevel > 1){
					CommonUtil.Log.i(logTag, "For feedUuuid"+ feedUuid +" deleteItemsAfterDownload: cannot auto delete");					
				}
			}
			// END PostDeleting
			
			
			List<IIdentifier> queuedList 		= assets.getManagedFeedFiles().getQueuedList(feedUuid);
			// Both lists are read again because the deletions above changed what is stored.
			downloadedList 				= assets.getManagedFeedFiles().getDownloadedList(feedUuid);
			if(queueThese.size() > 0) {
				deferredCount = queueThese.size();
				// total counts everything the feed would hold if every remaining deferred item
				// were queued.
				int total = downloadedList.size() + queuedList.size() + deferredCount;
				
				if(deleteItems && total > maxItems){
					// We need to purge old items
					if(preDeleteItems){
						// Delete old downloaded items if exist to make room for new deferred ones
						int totalInProgress = queuedList.size();
						// Example: maxItems 3, two downloaded, one queued and two deferred gives
						// total 5. Deleting one downloaded item drops it to 4 and a second drops
						// it to 3, so the loop stops with all deferred items kept.
						while(downloadedList.size() > 0 && total > maxItems) {
								IAsset asset = (IAsset) downloadedList.remove(0);
								if(CommonUtil.Log.iLogLevel > 1){
									CommonUtil.Log.i(logTag, "For feedUuuid"+ feedUuid +" pre deleting downloaded asset: " +asset.getAssetId());					
								}
								deleteAsset(asset);
								// The queued count is held fixed, since this loop removes only
								// downloaded items.
								total = downloadedList.size() + totalInProgress + deferredCount;
						}
						
						// if still over max and not sequential, delete queued items
						int totalCompleted = downloadedList.size();
						// Sequential feeds never lose queued items here; only non-sequential feeds
						// do.
						while(!downloadSequentially && queuedList.size() > 0 && total > maxItems) {
							IAsset asset = (IAsset) queuedList.remove(0);
							if(CommonUtil.Log.iLogLevel > 1){
								CommonUtil.Log.i(logTag, "For feedUuuid"+ feedUuid +" pre deleting queued asset: " +asset.getAssetId());					
							}
							deleteAsset(asset);
							total =  queuedList.size() + totalCompleted + deferredCount;
						}
						if (total > maxItems) {
							// If we aren't sequential, we should have deleted as many as we were able to
							// The next step is to prevent new deferred items from queueing up.
							if(CommonUtil.Log.iLogLevel > 1){
								CommonUtil.Log.i(logTag, "For feedUuuid"+ feedUuid +" pre deleted what we can. can not add more yet");					
							}
							// Nothing from this feed is added to the queue during this scan.
							queueThese.clear();
						}
					}
					else{
						// If we aren't sequential, get rid of anything already in progress
						int totalCompleted = downloadedList.size();
						while(!downloadSequentially && queuedList.size() > 0 && total > maxItems) {
							IAsset asset = (IAsset) queuedList.remove(0);
							if(CommonUtil.Log.iLogLevel > 1){
								CommonUtil.Log.i(logTag, "For feedUuuid"+ feedUuid +" pre deleting queued asset: " +asset.getAssetId());					
							}
							deleteAsset(asset);
							total =  queuedList.size() + totalCompleted + deferredCount;
						}
						
						if(total > maxItems) {
							// Trim the deferred items down to the number of already completed items
							while(queueThese.size() > totalCompleted) {
								IAsset asset = (IAsset) queueThese.remove(downloadSequentially ? queueThese.size() - 1 : 0);
								if (!downloadSequentially) {
									if(CommonUtil.Log.iLogLevel > 1){
										CommonUtil.Log.i(logTag, "Not a sequntial feed. 2 deleting older item : " +asset.getAssetId());					
									}
									deleteAsset(asset);
								}						
							}
							
							//recalculate total incase old deferred items have been deleted.
							total = queuedList.size() + totalCompleted + queueThese.size();
							
							// Drop deferred items until queued plus deferred fits within maxItems
							while(queueThese.size() > 0 && ((queuedList.size() + queueThese.size()) > maxItems)) {
								IAsset asset = (IAsset) queueThese.remove(downloadSequentially ? queueThese.size() - 1 : 0);
								if (!downloadSequentially) {
									if(CommonUtil.Log.iLogLevel > 1){
										CommonUtil.Log.i(logTag, "Not a sequntial feed. 3 deleting older item : " +asset.getAssetId());					
									}
									deleteAsset(asset);
								}
							}
							
							total = queuedList.size() + totalCompleted + queueThese.size();
						}
					}
				}
				// Can we keep all deferred items? does downloaded + queued + deferred less than or = max?
				else
					if(total > maxItems && (queuedList.size() + downloadedList.size()) < maxItems ){
						// we know we have keep some of the deferred items but not all
						int keepTheseManyDeferredItems = maxItems - (queuedList.size() + downloadedList.size());
						while (queueThese.size() > keepTheseManyDeferredItems) {
							IAsset asset = (IAsset) queueThese.remove(downloadSequentially ? queueThese.size() - 1 : 0);
							if (!downloadSequentially) {
								if(CommonUtil.Log.iLogLevel > 1){
									CommonUtil.Log.i(logTag, "Not a sequntial feed. 4 deleting older item : " +asset.getAssetId());					
								}
								deleteAsset(asset);
							}
						}
						total = downloadedList.size() + queuedList.size() + queueThese.size();
					}
					else{
						// Reached when the total fits, or when downloaded plus queued already
						// reach maxItems and so leave no room for deferred items.
						if(total > maxItems){
							//we know we cannot keep any deferred items
							if(CommonUtil.Log.iLogLevel > 1){
								CommonUtil.Log.i(logTag, "CANNOT KEEP ANY ITEMS");					
							}
							queueThese.clear();
							total = downloadedList.size() + queuedList.size() + queueThese.size();
						}
						else{
							// we can keep all deferred items, they all will fit
							if(CommonUtil.Log.iLogLevel > 1){
								CommonUtil.Log.i(logTag, "Keeping all items in deferred list");					
							}
							total = downloadedList.size() + queuedList.size() + queueThese.size();
						}						
					}
				// Only logs; items already stored are not touched when the limit still cannot be
				// met.
				if(total > maxItems){
					CommonUtil.Log.e(logTag, "Feed "+ feedUuid +" has more items than max! - "+ total);
				}
			}
			
			
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(logTag, "Attempting to add items to queue for Feed "
					+ feedUuid + " downloaded: " + downloadedList.size() +
					" queued: " + queuedList.size() + " deferred: " + queueThese.size());
			}
			for (IIdentifier postPendingDeleteAsset : queueThese) {
				
				if(CommonUtil.Log.iLogLevel > 1){
					CommonUtil.Log.i(logTag, "For feedUuuid: "+ feedUuid +", adding item:"+ ((IAsset)postPendingDeleteAsset).getAssetId());					
				}
				try
				{
					// The service may return a different identifier to queue in place of the
					// original. If the call throws, which includes the case where no service is
					// bound and subscriptionsService is null, the exception is logged and the
					// original item is queued.
					postPendingDeleteAsset = subscriptionsService.willQueueIdentifier(postPendingDeleteAsset);
				}
				catch (RemoteException e)
				{
					if (CommonUtil.Log.iLogLevel > 0) {
						CommonUtil.Log.e(logTag,"Could not call into subscriptionsService", e);
					}
				}
				catch (Exception e) {
					if (CommonUtil.Log.iLogLevel > 0) {
						CommonUtil.Log.e(logTag,"Caught an exception calling into subscription service",
								e);
					}
				}
									
				// Items reach the queue in deferred-list order, each cast to IAsset.
				assets.getQueue().add((IAsset) postPendingDeleteAsset);
			}
			
		}		
		
		/**
		 * Returns false instead of throwing when the internal delete fails, so one failed deletion
		 * does not stop the trimming loops. Those loops have already removed the item from their
		 * lists whether or not the delete succeeds.
		 */
		private boolean deleteAsset(IIdentifier asset) {

			try {
				assets.internalDelete(asset.getId());
			} catch (Exception e) {
				return false;
			}
			return true;
		}		
		
		public void bindSubscriptionService()
		{
			// Settings and Assets are created only on the first call; later calls on the same
			// scanner change nothing.
			if (settings == null || assets == null)
			{
				settings = new Settings(context, packageName);
				assets = new Assets(context, packageName);
				serviceConnection = new ServiceConnection()
				{
					@Override
					public void onServiceConnected(ComponentName name, IBinder service)
					{
						subscriptionsService = ISubscriptionsService.Stub.asInterface(service);
						bound = true;
					}
					@Override
					public void onServiceDisconnected(ComponentName name)
					{
						bound = false;
						subscriptionsService = null;
					}
				};
				Class serviceClass = CommonUtil.appsSubscriptionServiceClass(context);
				// An app without a subscriptions service has nothing to bind, and nothing is waited for.
				if (serviceClass == null) {
					serviceConnection = null;
					return;
				}
				Intent bindIntent = new Intent(context, serviceClass);
				bindIntent.setAction(packageName + ".MANAGE_SUBSCRIPTIONS");
				// bound is set from onServiceConnected, which ends the wait loop.
				context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		private void waitForBinding()
		{
			// The loop polls every 100 ms, for at most a second: a binding bindService refused (or
			// none made) never connects. Interrupts are swallowed.
			int tries = 0;
			while (!bound && serviceConnection != null && tries++ < 10)
			{
				try
				{
					if (CommonUtil.Log.iLogLevel > 1)
					{
						CommonUtil.Log.i(logTag, "Waiting on Subscription Service binding");
					}
					sleep(100);
				}
				catch (InterruptedException e)
				{
					/* do nothing */
				}
			}
		}

		/**
		 * Add some test manifest data for testing.
		 * Do not leave this in production.
		 */
		private void addTestData2()
		{
			// Inserts a feed row whose -1 values fall through to the settings defaults in run():
			// maxItems -1 takes the global limit, and deleteItems -1 keeps the global auto-delete
			// setting.
			if (CommonUtil.Log.iLogLevel > 0) {
				CommonUtil.Log.w(logTag, "addTestData(): This needs to be turned off in a release build");
			}


			ContentValues values = new ContentValues();
			values.put("feedUuid", "test_entry");
			values.put("bitRate", -1);
			values.put("deleteItems", -1);
			values.put("maxItems", -1);
			values.put("pendingItems", 1);
			values.put("udpateTime", 0);
			ContentResolver cr = context.getContentResolver();
			try {
				Uri newUri = cr.insert(Feed.FeedColumns.CONTENT_URI(CommonUtil.getAuthority(context)), values);

				if (CommonUtil.Log.iLogLevel > 2) {
					CommonUtil.Log.d(logTag, "insert " + newUri);
				}

				// Two file assets are attached to the feed as auto-created subscription items,
				// with a two-second pause between their creation. Any exception in this block is
				// ignored.
				IFile file = assets.createFileAsset("http://www.yahoo.com", "abc", -1.0, "", "");
				((IEngVFile) file).setAutoCreated(true);
				((IEngVFile) file).setFeedUuid("test_entry");
				((IEngVFile) file).setSubscribed(true);
				assets.update(file);

				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException e)
				{
					/* do nothing */
				}

				file = assets.createFileAsset("http://www.yandex.com", "def", -1.0, "", "");
				((IEngVFile) file).setAutoCreated(true);
				((IEngVFile) file).setFeedUuid("test_entry");
				((IEngVFile) file).setSubscribed(true);
				assets.update(file);
			} catch (Exception ignore) {}

			// Reads back the files whose parent is the inserted feed and logs their state fields.
			Cursor cursor = cr.query(File.FileColumns.CONTENT_URI(packageName),
					null, "parentUuid=?",
					new String[] { "test_entry"}, null);
			
			while(cursor!=null && cursor.moveToNext())
			{
				values.clear();
				int errorType = cursor.getInt(cursor.getColumnIndex("errorType"));
				String parentUuid = cursor.getString(cursor.getColumnIndex("parentUuid"));
				String pending = cursor.getString(cursor.getColumnIndex("pending"));
				String contentState = cursor.getString(cursor.getColumnIndex("contentState"));
				int subscribed = cursor.getInt(cursor.getColumnIndex("subscribed"));
				if (CommonUtil.Log.iLogLevel > 1) {
					CommonUtil.Log.i(logTag, "sample item: " + errorType + " " + parentUuid + " " +
							pending + " " + contentState + " " + subscribed);
				}				
			}
			if (cursor != null)
				cursor.close();
		}

		
	}

	private static String logTag = QueueManager.class.getName();
	
	/**
	 * Guarded by this QueueManager's monitor; it is non-null from the time scan() starts a thread
	 * until that thread's listener clears it.
	 */
	private FeedScanner scanner;
	/**
	 * When true, each scan inserts sample feed data before it reads the feeds.
	 */
	private static boolean testMode = false;
	public static final String QUEUE_MANAGER_THREAD_NAME = "Queue Manager";
	private Context context;
	private String packageName;


	public QueueManager(Context c, String package_name) {
		context = c;
		packageName = package_name;
	}

	/**
	 * Starts a scan only if none is running. A call made during a scan returns without doing
	 * anything, and the running scan is not restarted.
	 */
	public synchronized void scan() {
		if (scanner == null) {
			scanner = new FeedScanner(context, packageName, scanListener);
			scanner.start();
		}
	}
}
