package com.briridor.virtuososdk.client;

import android.content.Context;

import com.briridor.marker.Marker;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.subscriptions.GcmManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.URL;
import java.security.KeyStoreException;

/**
 * This manager is used for interfacing with the Virtuoso system.
 * The constructor is used to ensure the engine is started
 * and receiving all needed system notifications.  Use of this object is optional
 * when using the {@link IService} interface directly.
 * 
 * 
 * <b>Include the manager if the following is desired:</b>
 * <ul>
 * <li>blocking, device can be busy, please call from background thread</li>
 * <li>Backplane based data like expiration date returned in {@link IAsset}.</li>
 * <li>Synchronous Subscription management over http(s)</li>
 * <li>GCM Push management for silent subscriptions.</li> 
 * </ul>
 * 
 * <b>Advantages of using the service directly:</b>
 * <ul>
 * <li>Asynchronous Subscription management over http(s)</li>
 * <li>Ability to manage callbacks in the way the users deems necessary</li>
 * <li>Useful for CLI applications</li>
 * </ul>
 */
public class Virtuoso 
{
	/**
	 * Null until initContentBox() runs in the constructor; every delegating method dereferences it
	 * without a check.
	 */
	private VirtuosoContentBox contentBox = null;
	/**
	 * Static, so shared by every instance in the process: the push registration refresh runs for
	 * the first constructed instance only.
	 */
	private static boolean gcmRegistered = false;

	/**
	 * Use this method to instantiate a new instance of this class.
	 * Calling this method from a signaling or keep alive service is strongly discouraged.
	 * @param context A valid non-null context
	 */
	public Virtuoso(Context context) 
	{
		// Checked first because every later step calls context.getApplicationContext().
		if ( context==null )
			throw new IllegalArgumentException("Context is invalid");
		
		// The application context is kept rather than the caller's context; addAssetToFeed() later
		// reads it back from CommonUtil.
		CommonUtil.setApplicationContext(context.getApplicationContext());
		// initContentBox() is protected and called from this constructor, so a subclass override
		// runs before the subclass's own field initialisers.
		initContentBox(context);
		if ( !gcmRegistered){
			//before registering always check an existing registration id is valid
			gcmRegistered = true;
			// The flag was already set before this attempt, so a failure below is not retried by
			// later instances.
			GcmManager g = GcmManager.getInstance();
			try{
				String authority = CommonUtil.getAuthority(context.getApplicationContext());
				// Only an existing registration id is refreshed here; with none stored, nothing is
				// registered.
				if ( g.hasRegistrationId(context.getApplicationContext(), authority)){
					//this method is harmless, it will simply refresh if a rid exists.
					String senderId = g.getSenderId(context.getApplicationContext(), authority);
					// 0 means Google Play services are available
					if (g.checkGooglePlayServices(null, context.getApplicationContext(), authority, senderId)==0)
						g.register(context.getApplicationContext(), authority, senderId, null);
				}
			} catch (Exception e) {
				// Any failure in the refresh is logged at debug level and swallowed, so
				// construction never fails because of push registration.
				CommonUtil.Log.d(this.getClass().getName(),"This exception was gracefully handled.  It is logged here for tracking purposes.",e);
			}
		}
	}
	
	/**
	 * onPause() and onResume() only forward to the content box.
	 */
	public void onPause(){
		this.contentBox.onPause();
	}
	
	public void onResume(){
		this.contentBox.onResume();
	}
	
	/**
	 * Arguments pass unchanged to the content box; registration success or failure is reported
	 * later through callback rather than returned.
	 */
	public void startup(
			URL backplaneServer,
			String externalUserId, 
			String nickname,
			String externalDeviceId, 
			String pushToken, 
			String defaultPassword,
			IPushRegistrationObserver callback){
		this.contentBox.startupWithBackplane(backplaneServer, externalUserId, nickname, externalDeviceId, pushToken, defaultPassword, callback);			
	}

	/**
	 * Return an instance of the service.
	 * @return service
	 */
	public IService getService(){
		return this.contentBox.getService();
	}
	
	/**
	 * Return an instance of the Asset manager.
	 * This manager is thread-safe.
	 * @return asset manager
	 */
	public IAssetManager getAssetManager(){
		return this.contentBox.getAssetManager();
	}
	
	/**
	 * Returns the number of bytes this instance has used for downloads.
	 * The method checks all files being managed by the engine and
	 * returns a summed value of their size.
	 * This method can block, calling it from the main thread is discouraged.
	 * @return long value of the summed file sizes in bytes
	 */
	public long getStorageUsed(){
		// The (long) cast drops any fractional part toward zero, e.g. 1234.9 becomes 1234; the
		// same applies to the other casts below.
		return (long) this.contentBox.storageUsed();
	}
	
	/**
	 * Indicates space remaining available for downloads.
	 * @return the minimum of device available bytes and maxStorageAllowed minus headRoom
	 */
	public long getAllowableStorageRemaining(){
		// Example: 10000 device bytes free, maxStorageAllowed 8000 and headroom 500 give
		// min(10000, 7500) = 7500.
		return (long) this.contentBox.allowableStorageRemaining();
	}
	
	/**
	 * Evaluates power constraint conditions whether the engine should operate
	 * based on power (battery) conditions.
	 * @return true if power status is OK to operate.
	 */
	public boolean isPowerStatusOK(){
		return this.contentBox.powerStatusOK();
	}
	
	/**
	 * Evaluates network constraints conditions whether the engine should operate
	 * based on the current availability of network resources.
	 * @return true if network status is OK to operate.
	 */
	public boolean isNetworkStatusOK(){
		return this.contentBox.networkStatusOK();
	}
	
	/**
	 * Evaluates disk constraint conditions.
	 * @return true if disk in both internal and sdcard partitions have enough
	 * space to operate, given headroom reservations.
	 */
	public boolean isDiskStatusOK(){
		return this.contentBox.diskStatusOK();
	}
	
	/**
	 * Evaluates download limit constraint conditions.
	 * @return true if downloaded bytes have not exceeded the configured maximum allowable user space
	 */
	public boolean isDownloadLimitOK(){
		return this.contentBox.downloadLimitOK();
	}
	
	/**
	 * Evaluates cellular data download quota status.
	 * @return true if the current time less the configured number of quota days shows download bytes
	 * that are less than the configured quote data limit
	 */
	public boolean isCellularDataQuotaOK(){
		return this.contentBox.cellularDataQuotaOK();
	}
	
	/**
	 * Evaluates utilized cellular data quota
	 * @return the quantity of downloads in bytes within the window defined by the data quota day
	 * crossed with the current time.
	 */
	public long getUtilizedCellularDataQuota(){
		return (long) this.contentBox.utilizedCellularDataQuota();
	}

	/**
	 * Return an instance of the settings object.
	 * Engine settings are managed globally for all instances.
	 * @return settings object
	 */
	public ISettings getSettings() {
		return this.contentBox.getSettings();
	}

	/**
	 * Return an instance of the backplane controller.  The backplane controller manages communications with backplane server
	 * @return backplane controller
	 */
	public IBackplane getBackplane(){
		return this.contentBox.getBackplane();
	}
	
	/**
	 * Subscribes to a feed url.
	 * New assets will be downloaded by default.
	 * This has no effect if the system is not performing automatic downloads. Set the
	 * autoDownload setting in system properties.
	 * @param feedUrl feed url for the newly performing subscriptions service
	 */
	public void subscribe(String feedUrl){
		// Defaults: Integer.MAX_VALUE assets, so in effect no count limit; deletable; -1 bitrate,
		// which ISettings treats as no bitrate cap; download in order.
		this.contentBox.subscribe(feedUrl, Integer.MAX_VALUE, true, -1, true, "unknown");
	}
	
	/**
	 * Subscribes to a feed url.
	 * New assets will be downloaded by default.
	 * This has no effect if the system is not performing automatic downloads. Set the
	 * autoDownload setting in system properties.
	 * @param feedUrl feed url for the newly performing subscriptions service
	 * @param maxAssets the maximum number of assets to automatically download from a subscription
	 * @param deletableFeed true/false - permit the system to delete items from this list in order to accommodate push and downlaods from other lists
	 * @param maxBitrate limit percolation and queueing downloads for only media with bitrate that are equal to or less than this value
	 * @param downloadInOrder if true then only download the first available asset in order to preserve ordering of feed items.
	 * Set to false to break any order dependence.
	 */
	public void subscribe(String feedUrl, int maxAssets, boolean deletableFeed, int maxBitrate, boolean downloadInOrder){
		// The trailing "unknown" matches the one-argument overload.
		this.contentBox.subscribe(feedUrl, maxAssets, deletableFeed, maxBitrate, downloadInOrder,"unknown");
	}
	
	/**
	 * Unsubscribe from the feed url.
	 * @param feedUrl the feed url to stop receiving assets from
	 */
	public void unsubscribe(String feedUrl){
		this.contentBox.unsubscribe(feedUrl);
	}

	/**
	 * Get the current subscriptions in use by this device.
	 */
	public void getSubscriptions(){
		// Returns nothing, so results must come back through a registered observer such as
		// ISubscriptionObserver.onSubscriptions().
		this.contentBox.subscriptions();
	}
	
	/**
	 * Set the feed limit for feed url
	 * @param feedUrl the feed url to configure
	 * @param maxAssets the maximum number of permitted items
	 */
	public void  setFeedMaxAssets(String feedUrl, int maxAssets){
		this.contentBox.setFeedMaxItems(feedUrl, maxAssets);
	}
	
	/**
	 * Returns the maximum number of items configured for this feed.
	 * @param feedUrl
	 * @return value indicative of the number of per feed slots
	 */
	public int getFeedMaxAssets(String feedUrl){
		return this.contentBox.getFeedMaxItems(feedUrl);
	}
	
	/**
	 * Marks a feed as being deletable
	 * @param feedUrl the feed url that will be marked deletable
	 * @param canDelete true if this feed's retained list should be the default for deletion if new items need to be added to the system that are delivered from low priority means of delivery such as silent push
	 */
	public  void setFeedCanDelete(String feedUrl, boolean canDelete){
		this.contentBox.setFeedCanDelete(feedUrl, canDelete);
	}
	
	/**
	 * Accesses the current setting for the feed deletable state
	 * @param feedUrl
	 * @return true if the items in this list are marked as deletable
	 */
	public boolean getFeedCanDelete(String feedUrl){
		return this.contentBox.getFeedCanDelete(feedUrl);
	}

	/**
	 * Sets the flag instructing the engine to download the items of this feed in order.
	 * @param feedUrl the list being set
	 * @param downLoadInOrder determines whether or not the list is prioritized in order
	 */
	public void setFeedDownloadInSequence(String feedUrl, boolean downLoadInOrder){
		this.contentBox.setFeedDownloadInSequence(feedUrl, downLoadInOrder);
	}
	
	/**
	 * Returns the download in order setting for the feed
	 * @param feedUrl
	 * @return true if feed is downloaded in sequence
	 */
	public boolean getFeedDownloadInSequence(String feedUrl){
		return this.contentBox.getFeedDownloadInSequence(feedUrl);
	}
	
	/**
	 * Sets the maximum bit rate allowed for items in this feed queue.
	 * @param feedUrl
	 * @param maxBitRate the maximum bit rate
	 */
	public void setFeedMaxBitRate(String feedUrl, int maxBitRate){
		this.contentBox.setFeedMaxBitRate(feedUrl, maxBitRate);
	}
	
	/**
	 * Returns the value of the max feed bitrate, when downoading from this list, permit downloads that have bitrates less than or equal to this value
	 * @param feedUrl
	 * @return bitrate limit set for this feed
	 */
	public int getFeedMaxBitRate(String feedUrl) {
		return this.contentBox.getFeedMaxBitRate(feedUrl);
	}
	
	/**
	 * Provides a method for associating an asset with a feed list.
	 * @param rowId: the row id of the asset in the db
	 * @param feedUrl: the feed url that this item refers to
	 */
	public void addAssetToFeed(int rowId, String feedUrl){
		// Relies on the application context stored by the constructor rather than an instance
		// field.
		Context context = CommonUtil.getApplicationContext();
		String authority = CommonUtil.getAuthority(context);
		contentBox.registerItem(authority, feedUrl, rowId);
	}

	/**
	 * Register an observer.
	 * Callbacks are issued for all registered observers.
	 * @param observer to register
	 */
	public void addObserver(Observers.IObserver observer){
		// Pass the same instance to removeObserver() to stop its callbacks.
		this.contentBox.addObserver(observer);
	}

	/**
	 * Remove an observer from callbacks.
	 * @param observer to remove
	 */
	public void removeObserver(Observers.IObserver observer){
		this.contentBox.removeObserver(observer);
	}

	/**
	 * Access the keystore {@link Marker} object.
	 * @return Marker object from keystore.
	 * @throws KeyStoreException
	 */
	public Marker getKeyStore() throws KeyStoreException{
		return this.contentBox.keyStore();
	}

	/**
	 * contentBox is private, so an override can only set it by calling super.initContentBox();
	 * otherwise the delegating methods hit a null field.
	 */
	protected void initContentBox(Context context){
		this.contentBox = new VirtuosoContentBox(context.getApplicationContext());
	}
	
	/**
	 * Typed as Object so VirtuosoContentBox stays out of the signature; callers must cast.
	 */
	protected Object getContentBox(){
		return this.contentBox;
	}
}
