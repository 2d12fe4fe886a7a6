package com.briridor.virtuososdk.interfaces.toolkit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.briridor.security.ssl.keystore.SslKeyStore;
import com.briridor.marker.Marker;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackplane;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.Observers.IBackplaneObserver;
import com.briridor.virtuososdk.client.Observers.IEngineObserver;
import com.briridor.virtuososdk.client.Observers.IObserver;
import com.briridor.virtuososdk.client.Observers.IQueueObserver;
import com.briridor.virtuososdk.client.Observers.ISubscriptionObserver;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.IClientHTTPService;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.BatteryMonitor.IBatteryObserver;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.subscriptions.GcmManager;
import com.briridor.virtuososdk.subscriptions.SubscriptionsSettings;
import com.briridor.virtuososdk.utility.ClientStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.URL;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * VirtuosoContentBox is the client side entry point to the Virtuoso SDK. It starts the Virtuoso services,
 * gives access to the assets, settings and backplane, and forwards broadcasts from the service to the
 * registered observers.
 * @hide
 *
 */
public class VirtuosoContentBox {

	private static final String logTag = VirtuosoContentBox.class.getName();
	
	//----- Context -----
	/**
	 * @hide
	 */
	static Context appContext = null;
	
	/**
	 * @hide
	 * Columns read when building assets from the file table
	 */
	static String[] fileColumns = {"_id", "uuid", "parentUuid", "feedUuid", "assetId", "assetUrl", "creationTime", "currentSize",
			"description", "errorType", "expectedSize", "contentLength", "filePath", "mimeType", "modifyTime",
			"completeTime", "errorCount", "pending", "addedToQueue", "contentType", "subContentType", "clientAuthority",
			"hlsFragmentCompletedCount", "hlsFragmentCount", "hlsRetryCount", "targetDuration", "bitrate",
			"audio_bitrate", "hlsdownloadEncryptionKeys", "hlsVersion", "playlistType", "hlsCodecs", "contentState",
			"firstPlayTime", "endWindow", "startWindow", "ead", "eap", "httpStatusCode", "customHeaders", "parentUuid",
			"autoCreated", "subscribed"};
	
	private ComponentName serviceComponent;
	
	private SslKeyStore keyStore = null;
	private String keyStoreRoot = null;
	
	private boolean         proxyEnabled = false;
	private boolean         proxyBindRequested = false;
	private ComponentName   proxyServiceComponent = null;
    private ServiceConnection proxyConnection = null;
    private IClientHTTPService proxyService = null;
	
	/**
	 *@hide
	 */
	ClientStorageInfo clientStorageInfo = null;
    /**
     *@hide
     */
	Backplane backplane = null;
    /**
     *@hide
     */
	Settings virtuosoSettings = null;
    /**
     *@hide
     */
	EventInstance events = null;
    /**
     *@hide
     */
	RegistryInstance virtuosoRegistry = null;
    /**
     *@hide
     */
	Assets manager = null;
    /**
     *@hide
     */
	BatteryMonitor batteryMonitor = null;
	String authority = null;
	
	private Object backplaneLock = new Object();
	private Object subscriptionLock = new Object();
	private Object engineLock = new Object();
	private Object queueLock = new Object();
	
	/**
	 *@hide
	 */
	SubscriptionsSettings contentSubscriptions = null;
	
	private List<IQueueObserver> queueObservers = new ArrayList<IQueueObserver>();
	private List<IEngineObserver> engineObservers = new ArrayList<IEngineObserver>();
	private List<IBackplaneObserver> backplaneObservers = new ArrayList<IBackplaneObserver>();
	private List<ISubscriptionObserver> subscriptionObservers = new ArrayList<ISubscriptionObserver>();
	
    //----- BATTERY MONITOR -----
	/**
	 *@hide
	 */
    IBatteryObserver batteryObserver = new IBatteryObserver () {
		@Override
		public void onPowerConnected () {
		}
		
		@Override
		public void onPowerDisconnected () {
		}
		
		@Override
		public void onBatteryLevelChanged (int level) {
		}
	};
	
	private ApiReceiver apiReceiver = null;
	
	private static int engineStatus = -1;
	
	/**
	 * @hide 
	 * @param context
	 */
	public VirtuosoContentBox(Context context) {
		if (context == null) {
			if (CommonUtil.Log.iLogLevel > 0) { CommonUtil.Log.e(logTag, "context invalid");}
			throw new IllegalArgumentException("Context is invalid");
		}
		// appContext is static and set only once, so every later instance uses the application
		// context of the first caller.
		if (appContext==null){
			appContext = context.getApplicationContext();
		}
		boolean engineDisabled = false;
		boolean backplaneDisabled = false;
		int featureFlags = 0; 
		try {
			// Missing application metadata makes md null. The resulting exception is wrapped in
			// the RuntimeException below, so construction fails instead of continuing without an
			// authority.
			ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle md = appInfo.metaData;
			authority = md.getString("com.briridor.virtuososdk.client.pckg");
			// The proxy service is on unless the manifest sets this key to false.
			proxyEnabled = md.getBoolean("com.briridor.virtuososdk.clienthttpservice.enabled", true);
			engineDisabled = md.getBoolean("com.briridor.virtuososdk.queue.blockonerror.enabled");
			if (engineDisabled) featureFlags |= 1;
			 
			backplaneDisabled = md.getBoolean("com.briridor.virtuososdk.backplane.disabled");
			if (backplaneDisabled)  featureFlags |= 2;
			 
		} catch (Exception e){
			throw new RuntimeException("cannot retrieve authority", e);
		}
		if (TextUtils.isEmpty(authority)){
			throw new RuntimeException("cannot retrieve authority. was the metadata for com.briridor.virtuososdk.client.pckg specified in the manifest under application?");
		}
		
		serviceComponent = new ComponentName(appContext, VirtuosoService.class);
		if (null != serviceComponent) {
			if (CommonUtil.Log.iLogLevel > 2) {CommonUtil.Log.d(logTag,"Component Logging");}
			if (CommonUtil.Log.iLogLevel > 2) {CommonUtil.Log.d(logTag,"Component CN "+serviceComponent.getClassName());}
			if (CommonUtil.Log.iLogLevel > 2) {CommonUtil.Log.d(logTag,"Component PN "+serviceComponent.getPackageName());}
			if (CommonUtil.Log.iLogLevel > 2) {CommonUtil.Log.d(logTag,"Component SCN "+serviceComponent.getShortClassName());}
			if (CommonUtil.Log.iLogLevel > 2) {CommonUtil.Log.d(logTag,"Component FSS "+serviceComponent.flattenToShortString());}
			if (CommonUtil.Log.iLogLevel > 2) {CommonUtil.Log.d(logTag,"Component FS "+serviceComponent.flattenToString());}
			if (CommonUtil.Log.iLogLevel > 2) {CommonUtil.Log.d(logTag,"Component SS "+serviceComponent.toShortString());}
			// The engine service is started before the directories, registry and backplane are set
			// up.
			Intent startIntent = new Intent();
			startIntent.setComponent(serviceComponent);
			startIntent.setAction("virtuososdk.intent.action.START_VIRTUOSO_SERVICE_3.12.0.15887");
			appContext.startService (startIntent);
		}
		
		CommonUtil.Directory.createRoot(appContext);
		CommonUtil.Directory.createMediaRoot(appContext);
		keyStoreRoot = CommonUtil.Directory.createKeyStoreRoot(appContext);
		
		initProxyService();
		
		virtuosoRegistry = new RegistryInstance(appContext.getContentResolver(), authority);
		// The root paths are written only when the registry has none, so values stored by an
		// earlier instance are kept.
		if(TextUtils.isEmpty(virtuosoRegistry.get("root_destination_path"))){
			virtuosoRegistry.set("root_destination_path", CommonUtil.Directory.getMediaRoot(appContext));
		}
		if(TextUtils.isEmpty(virtuosoRegistry.get("root_keystore_dir_path"))){
			virtuosoRegistry.set("root_keystore_dir_path", keyStoreRoot);
		}
		// The backplane must exist before the flag handling below, because applyFeatureFlags reads
		// and saves the backplane settings.
		backplane = new Backplane(appContext, authority);
		if (TextUtils.isEmpty(virtuosoRegistry.get("sdkfeatureflags"))) {
			applyFeatureFlags(featureFlags);
		} else {
			String flagString = virtuosoRegistry.get("sdkfeatureflags");
			int flags = 0;
			if(!TextUtils.isEmpty(flagString)) {
				// A non-numeric stored value makes parseInt throw NumberFormatException out of the
				// constructor.
				flags = Integer.parseInt(flagString);
			}
			// the stored flags differ from the manifest: merge both values
			if (flags != featureFlags) {
				// bits of the stored value that are not carried over
				int storedCleared = 0x0;
				// Merges the stored flags with the manifest flags when they differ. Bit 1 comes
				// from the blockonerror metadata and bit 2 from the backplane disabled metadata. A
				// stored bit 2 is dropped when the manifest no longer sets it, or when the stored
				// value also has bit 4. For example, manifest 0 and stored 3 clear both stored
				// bits, giving 0.
				if (((featureFlags & 2) == 0 && (flags & 2) > 0) || ((flags & 2) > 0 && (flags & 4) > 0)) {
					storedCleared = 2;
				}
				if ((featureFlags & 1) == 0 && (flags & 1) > 0) {
					storedCleared |= 1;
				}
				// bits of the manifest value that are not carried over
				int manifestCleared = 0x0;
				// The manifest's bit 2 is dropped when the stored value has bit 4. For example,
				// manifest 2 and stored 6 give 2 & ~2 = 0 from the manifest and 6 & ~2 = 4 from
				// the stored value, so 4 is applied. Stored bits other than 1 and 2 are always
				// kept: manifest 1 with stored 4 gives 5.
				if ((featureFlags & 2) > 0 && (flags & 4) > 0) {
					manifestCleared = 2;
				}
				int newFlags = featureFlags & ~manifestCleared;
				newFlags |= flags & ~storedCleared;
				applyFeatureFlags( newFlags);
			} 
		}
		contentSubscriptions = new SubscriptionsSettings(appContext.getContentResolver(), authority);
        events = new EventInstance(appContext.getContentResolver(), authority);
		virtuosoSettings = new Settings(appContext, authority);
		clientStorageInfo = new ClientStorageInfo(authority, appContext, virtuosoRegistry, virtuosoSettings);
		apiReceiver = new ApiReceiver (authority);
		batteryMonitor = BatteryMonitor.getInstance();
		// manager must exist before queueObserver is used, because registerObserver reads the
		// queue's change URI from it.
		manager = new Assets(appContext, authority);
		queueObserver = new QueueObserver();
	}
	
	protected void applyFeatureFlags(int featureFlags) {
    	// The registry always receives the new flags. The backplane record is written only when
    	// its disabled state differs from bit 2.
    	virtuosoRegistry.set("sdkfeatureflags", "" + featureFlags);
    	// only update the backplane record when the backplane disabled flag has changed
    	if (backplane.getBackplaneSettings().getBackplaneFeatureDisabled() != (((featureFlags & 2) == 2)))
    	{
    		boolean disabled = (featureFlags & 2) == 2;
    		boolean downloadEnabled = true;
    		// When the backplane is being enabled, downloads stay off while the authentication
    		// status is 0. Otherwise the current download setting is kept. Disabling always sets
    		// download enabled to true.
    		if (!disabled) {
    			if (backplane.getBackplaneSettings().getAuthenticationStatus() == 0) {
    				downloadEnabled = false;
    			} else {
    				downloadEnabled = backplane.getBackplaneSettings().getDownloadEnabled();
    			}
    		}
    		backplane.getBackplaneSettings()
    			.setBackplaneFeatureDisabled((featureFlags & 2) == 2)
    			.setDownloadEnabled(downloadEnabled)
    			.save();
    	}
	}

	private void initProxyService(){
		
        if(proxyEnabled)
        {
        	Intent startIntent = new Intent();
        	startIntent.setComponent(new ComponentName(appContext, VirtuosoClientHTTPService.class));
        	// startService returns null when the service cannot be found. The proxy is then turned
        	// off, and no connection is ever created or bound.
        	proxyServiceComponent = appContext.startService (startIntent);
        	if(null == proxyServiceComponent) {
        		proxyEnabled = false;
        	}
        	else {
        		createProxyConnection();
        	}
        }
	}
	
	private void createProxyConnection(){
        proxyConnection = new ServiceConnection() {
        	
        	@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Only a connection to VirtuosoClientHTTPService updates the proxy. Other
				// component names are ignored.
				if(VirtuosoClientHTTPService.class.getName().equals(name.getClassName()))
				{
					proxyService = IClientHTTPService.Stub.asInterface(service);
					proxyBound = true;
					try {
						// If getServer throws RemoteException, the proxy address held in
						// CommonUtil is left unchanged.
						String serverAddress = proxyService.getServer();
						// push out the address value to common
						CommonUtil.setProxy(serverAddress);
					} catch (RemoteException e) {}
				}
            }

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// On disconnect the shared proxy address is cleared, so later callers of getProxy
				// get the value CommonUtil holds after setProxy(null).
				proxyService = null;
				CommonUtil.setProxy(null);
				proxyBound = false;
			}};
	}
	
	static String getProxy() {
		return CommonUtil.getProxy();
	}
	
	private void unbindProxy(){
		// Unbinding happens whenever bindService was called, whether or not the service has
		// connected.
		if (proxyBindRequested){
			proxyBindRequested = false;
			appContext.unbindService(proxyConnection);
			proxyService = null;
		}
	}
	
	private void bindProxy() {
    	 // Binds only when no service is connected and startService found the component.
    	 // proxyBound takes the result of bindService.
    	 if(proxyService == null && proxyServiceComponent != null) {
    		 Intent bind = new Intent("virtuoso.intent.action.START_VIRTUOSO_CLIENT_HTTP_SERVICE");
    		 bind.setComponent(proxyServiceComponent);
    		 proxyBindRequested = true;
    		 proxyBound = appContext.bindService (bind, proxyConnection, Context.BIND_AUTO_CREATE);
    	 }	
	}
	
	// current proxy bind state
	boolean proxyBound = false;
	
	/**
	 * This method must be called by the application when the implementing activity is paused.
	 * It unregisters the receivers, clears all observers and unbinds the proxy service.
	 */
	public void onPause() {
		try {
			batteryMonitor.removeObserver(batteryObserver);
		} catch (Exception ex) {
			if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.w(logTag, "Exception on unregister api. Was onResume called?",ex);
		} // NOTE, the queue observer is managed when the API receiver is registered.
		unregisterApiReceivers();
		// All observer lists are emptied on pause and onResume does not refill them, so clients
		// must add their observers again after each resume.
		clearObservers();
		unbindProxy();
	}
	
	void registerApiReceivers() {
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.SETTING_CHANGED"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.ASSET_EXPIRED"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.ASSET_DELETED"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.ENGINE_STATUS_UPDATE"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.BACKPLANE_UPDATED"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.REMOTE_KILL"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.DEVICE_UNREGISTRATION"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.DEVICE_REGISTRATION"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.INTENT_SEGMENT_COMPLETE_CALLBACK"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.packageName+".NOTIFICATION_DOWNLOAD_COMPLETE"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.packageName+".NOTIFICATION_DOWNLOAD_START"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.packageName+".NOTIFICATION_DOWNLOAD_UPDATE"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.packageName+".NOTIFICATION_DOWNLOAD_STOPPED"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.packageName+".NOTIFICATION_DOWNLOADS_PAUSED"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE"));
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE"));	
		CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter (apiReceiver.actionPrefix+"virtuoso.intent.action._SUBSCRIPTIONS"));	
	
		// The content observer is registered together with the broadcast receivers and removed
		// with them in unregisterApiReceivers.
		queueObserver.registerObserver();
	}
	
	void unregisterApiReceivers() {
		try {
			queueObserver.unregisterObserver();
		} catch (Exception ex) {
			if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.w(logTag, "Exception on unregister co. Was onResume called?",ex);
		}
		try {
			// One unregister call removes every filter added in registerApiReceivers, because they
			// all share the same receiver.
			CommonUtil.Broadcasts.unregisterReceiver(apiReceiver);
		} catch (Exception ex) {
			if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.w(logTag, "Exception on unregister api. Was onResume called?",ex);
		}	
	}
	
	/**
	 * This must be called when the implementing activity resumes. It refreshes the settings,
	 * registers the receivers and binds the proxy service.
	 */
	public void onResume() {
		// The settings and backplane settings are refreshed before the receivers are registered,
		// so broadcasts arriving after resume act on current values.
		batteryMonitor.addObserver(batteryObserver);
		virtuosoSettings.refresh();
		((IInternalBackplaneSettings)backplane.getSettings()).refresh();
		registerApiReceivers();
		bindProxy();
	}
	
	private void clearObservers() {
		synchronized (queueLock) {
			queueObservers.clear();
		}
		synchronized (engineLock) {
			engineObservers.clear();
		}
		synchronized (backplaneLock) {
			backplaneObservers.clear();
		}
		synchronized (subscriptionLock) {
			subscriptionObservers.clear();
		}
	}
	
	/**
	 * Add an observer to every observer list matching its type
	 * @param observer
	 * @hide
	 */
	public void addObserver(IObserver observer) {
		// An observer that implements several interfaces is added to each matching list.
		if (observer instanceof IQueueObserver) {
			addQueueObserver((IQueueObserver)observer);
		}
		if (observer instanceof IEngineObserver) {
			addEngineObserver((IEngineObserver)observer);
		}
		if (observer instanceof IBackplaneObserver) {
			addBackplaneObserver((IBackplaneObserver)observer);
		}
		if (observer instanceof ISubscriptionObserver) {
			addSubscriptionsObserver((ISubscriptionObserver)observer);
		}
	}
	/**
	 * 
	 * Add a Queue observer to receive communications on engine processing specific to queued items
	 * @param observer
	 */
	public void addQueueObserver(IQueueObserver observer) {
		if (observer != null) {
			synchronized (queueLock) {
				// Duplicates are ignored, so an observer is called once per event however often it
				// is added. Null is ignored.
				if (!queueObservers.contains(observer)) {
					queueObservers.add(observer);
				}
			}
		}	
	}
	
	/**
	 * Add an Engine observer to receive communications on engine processing
	 * @param observer
	 */
	public void addEngineObserver(IEngineObserver observer) {
		if (observer != null) {
			synchronized (engineLock) {
				if (!engineObservers.contains(observer)) {
					engineObservers.add(observer);
				}
			}
		}	
	}
	
	/**
	 * Add a Backplane observer to receive the results of backplane requests
	 * @param observer
	 */
	public void addBackplaneObserver(IBackplaneObserver observer) {
		if (observer != null) {
			synchronized (backplaneLock) {
				if (!backplaneObservers.contains(observer)) {
					backplaneObservers.add(observer);
				}
			}
		}	
	}
	
	/**
	 *  Add a subscriptions observer to receive communications during a subscription operation
	 * @param observer the observer to add
	 */
	public void addSubscriptionsObserver(ISubscriptionObserver observer) {
		if (observer != null) {
			synchronized (subscriptionLock) {
				if (!subscriptionObservers.contains(observer)) {
					subscriptionObservers.add(observer);
				}
			}
		}
	}
	
	/**
	 * Remove an observer from all observation queues
	 * @param observer
	 */
	public void removeObserver (IObserver observer) {
		if (observer instanceof IQueueObserver) {
			removeQueueObserver((IQueueObserver)observer);
		}
		if (observer instanceof IEngineObserver) {
			removeEngineObserver((IEngineObserver)observer);
		}
		if (observer instanceof IBackplaneObserver) {
			removeBackplaneObserver((IBackplaneObserver)observer);
		}
		if (observer instanceof ISubscriptionObserver) {
			removeSubscriptionsObserver((ISubscriptionObserver)observer);
		}
	}
	
	/**
	 * Remove a queue observer
	 * @param observer
	 */
	public void removeQueueObserver(IQueueObserver observer) {
		if (observer != null) {
			synchronized (queueLock) {
				if (queueObservers.contains(observer)) {
					queueObservers.remove(observer);
				}
			}
		}	
	}
	
	/**
	 * Remove an engine observer
	 * @param observer
	 */
	public void removeEngineObserver(IEngineObserver observer) {
		if (observer != null) {
			synchronized (engineLock) {
				if (engineObservers.contains(observer)) {
					engineObservers.remove(observer);
				}
			}
		}	
	}
	
	/**
	 * Remove a Backplane observer
	 * @param observer
	 */
	public void removeBackplaneObserver(IBackplaneObserver observer) {
		if (observer != null) {
			synchronized (backplaneLock) {
				if (backplaneObservers.contains(observer)) {
					backplaneObservers.remove(observer);
				}
			}
		}	
	}
	
	/**
	 * Remove an observation for subscriptions operations
	 * @param observer the observer to remove
	 */
	public void removeSubscriptionsObserver(ISubscriptionObserver observer) {
		if (observer != null) {
			synchronized (subscriptionLock) {
				if (subscriptionObservers.contains(observer)) {
					subscriptionObservers.remove(observer);
				}
			}
		}	
	}
	
	// notifies the queue observers when the queue content changes
	private QueueObserver queueObserver;
	private class QueueObserver extends ContentObserver {

		public QueueObserver() {	
			// With no Handler, onChange runs directly on the thread that delivers the change
			// notification.
			super(null);
		}
		
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Callbacks run while queueLock is held. A callback must not add or remove queue
			// observers, because the list is being iterated.
			synchronized (queueLock) {
				for (IQueueObserver observer : queueObservers) {
					observer.engineUpdatedQueue();
				}
			}
		}

		@Override
		public void onChange(boolean selfChange) {
			// Both onChange variants end here, so observers are called once per change, whichever
			// variant the platform invokes.
			this.onChange(selfChange, null);
		}
		
		void registerObserver() {
			// notifyForDescendants is true, so changes to any URI under the queue URI also trigger
			// an update.
			appContext.getContentResolver().registerContentObserver(((Assets.Queue) manager.getQueue()).observerChangeUri(), true, this);
		}
		
		void unregisterObserver() {
			appContext.getContentResolver().unregisterContentObserver(this);
		}
	};
	
	private class ApiReceiver extends BroadcastReceiver {
		
		final String actionPrefix;
	    final String packageName;  
		
        ApiReceiver(String val) {
        	actionPrefix = val + ".";
			packageName = val;
        }
        
		@Override
		public void onReceive(Context context, Intent intent) {
			if(null != intent && !TextUtils.isEmpty(intent.getAction()))
			{
				String fullActionPath = intent.getAction();
				// Only actions under this client's authority are handled. The notification actions
				// are built as packageName + ".NOTIFICATION_...", which equals actionPrefix +
				// "NOTIFICATION_...", so they also pass this check.
				if(!fullActionPath.startsWith(actionPrefix)) 
				{
					if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(ApiReceiver.class.getName(), "invalid broadcast received");
					return;
				} 
				Bundle extras = intent.getExtras();
				int downloadStopReason = 0;
				boolean isDownloadError = false;
				// check if a notification intent. If so we will transform to allow the general treatment.
				String action = null;
				if (fullActionPath.endsWith(".NOTIFICATION_DOWNLOAD_COMPLETE") ||
						fullActionPath.endsWith(".NOTIFICATION_DOWNLOAD_START") ||
						fullActionPath.endsWith(".NOTIFICATION_DOWNLOAD_UPDATE") ||
						fullActionPath.endsWith(".NOTIFICATION_DOWNLOAD_STOPPED") ||
						fullActionPath.endsWith(".NOTIFICATION_DOWNLOADS_PAUSED")) {
					// The presence of a stop reason is what marks a notification as an error.
					// Without this key a stopped download is never reported.
					if(extras != null && extras.containsKey("notification_download_stop_reason")){
						downloadStopReason = extras.getInt("notification_download_stop_reason");
						isDownloadError  = true;
					}
					// Only the package name is stripped here, so the action keeps its leading dot.
					// That is why the branches below compare against ".NOTIFICATION_..." and not
					// the full prefix form.
					action = fullActionPath.substring(packageName.length());
				} else {
					// Stripping the whole prefix leaves the bare "virtuoso.intent.action..." name
					// that the branches below compare against.
					action = fullActionPath.substring(actionPrefix.length());
				}
				
				if (action.equals("virtuoso.intent.action.SETTING_CHANGED")) {
					if(extras.getInt("flags") > 0){
						virtuosoSettings.refresh();
						synchronized (engineLock) {
							for (IEngineObserver observer : engineObservers) {
								observer.settingChanged(extras.getInt("flags"));
							}
						}
					}
				}
				else if (action.equals("virtuoso.intent.action.BACKPLANE_UPDATED")) {
					int flags = extras.getInt("flags");
					((IInternalBackplaneSettings)backplane.getSettings()).refresh();
					// Settings are refreshed on every update, but engine observers are told only
					// when one of these listed bits is set.
					if (flags > 0 && ((flags & 0x800) > 0 ||
						(flags & 8) > 0 ||
						(flags & 4) > 0 ||
						(flags & 2) > 0 ||
						(flags & 1) > 0 ||
						(flags & 0x400000) > 0 ) )
					{
						synchronized (engineLock) {
							for (IEngineObserver observer : engineObservers) {
								observer.settingChanged(extras.getInt("flags"));
							}
						}
					}
				}
				else if (action.equals("virtuoso.intent.action.ASSET_DELETED")) {
					synchronized (engineLock) {
						String itemString = extras.getString("assetId");
						String key = extras.getString("uuid");
						for (IEngineObserver observer : engineObservers) {
							observer.assetDeleted(key, itemString);
						}
					}
				}
				else if (action.equals("virtuoso.intent.action.ASSET_EXPIRED")) {
					IIdentifier identifierItem = null;
					synchronized (engineLock) {
						if(extras.containsKey("_id")){
							identifierItem = manager.get(extras.getInt("_id"));
						} 
						else {
							identifierItem = (IIdentifier) extras.getParcelable("notification_file");
						}
						if (identifierItem != null) {
							for (IEngineObserver observer : engineObservers) {
								observer.assetExpired(identifierItem);
							}
						}
					}
				}
				else if (action.equals(".NOTIFICATION_DOWNLOAD_COMPLETE")) {
					IAsset parcel = (IAsset)extras.getParcelable("notification_file");
					synchronized (queueLock) {
						for (IQueueObserver observer : queueObservers) {
							observer.engineCompletedDownloadingAsset(parcel);
						}
					}
				}
				else if (action.equals(".NOTIFICATION_DOWNLOAD_START")) {
					IAsset parcel = (IAsset)extras.getParcelable("notification_file");
					synchronized (queueLock) {
						for (IQueueObserver observer : queueObservers) {
							observer.engineStartedDownloadingAsset(parcel);
						}
					}
				}
				else if (action.equals(".NOTIFICATION_DOWNLOAD_STOPPED")) {
					IAsset parcel = (IAsset)extras.getParcelable("notification_file");
					// only these stop reasons are reported as download errors
					if (parcel != null && isDownloadError && (downloadStopReason == 8 ||
							downloadStopReason == 10 ||
							downloadStopReason == 9 ||
							downloadStopReason == 6 ||
							downloadStopReason == 12 ||
							downloadStopReason == 14)) {
						synchronized (queueLock) {
							for (IQueueObserver observer : queueObservers) {
								observer.engineEncounteredErrorDownloadingAsset(parcel);
							}
						}
					}
				}
				
				else if (action.equals(".NOTIFICATION_DOWNLOAD_UPDATE")) {
					IAsset parcel = (IAsset)extras.getParcelable("notification_file");
					synchronized (queueLock) {
						for (IQueueObserver observer : queueObservers) {
							observer.enginePerformedProgressUpdateDuringDownload(parcel);
						}
					}
				}
				
				else if (action.equals(".NOTIFICATION_DOWNLOADS_PAUSED")) {
					// paused downloads are not reported to the observers
				}
				
				else if (action.equals("virtuoso.intent.action.INTENT_SEGMENT_COMPLETE_CALLBACK")) {
					// The id must belong to a segmented asset, because the cast below throws
					// ClassCastException for any other type.
					IIdentifier viFile = manager.get(extras.getInt("virtuoso_file_id"));
					if(viFile != null){
						((VirtuosoSegmentedFile)viFile).setCompletedCount(extras.getInt("virtuoso_file_count"));
						((VirtuosoSegmentedFile)viFile).setExpectedSize(extras.getDouble("virtuoso_file_expected"));
						((VirtuosoSegmentedFile)viFile).setCurrentSize(extras.getDouble("virtuoso_file_current"));
						((VirtuosoSegmentedFile)viFile).setDownloadStatus(extras.getInt("virtuoso_file_status"));
						synchronized (queueLock) {
							for (IQueueObserver observer : queueObservers) {
								observer.engineCompletedDownloadingSegment(viFile);
							}
						}
					}
				}
				else if (action.equals("virtuoso.intent.action.ENGINE_STATUS_UPDATE")) {
					if(extras.containsKey("engineStatus")) {
						int status = extras.getInt("engineStatus");
						if (CommonUtil.Log.iLogLevel > 2) CommonUtil.Log.d(logTag,"Received status "+status+" current Status "+engineStatus);
						synchronized (engineLock) {
							// engineStatus is static and starts at -1, so it is shared by every
							// instance. Observers are called even when the status did not change.
							if (engineStatus != status)  {
								engineStatus = status;
							} else {
								if (CommonUtil.Log.iLogLevel > 2) CommonUtil.Log.w(logTag,"!!!!Received status change for same state!!!!");
							}
							for (IEngineObserver observer : engineObservers) {
								if (CommonUtil.Log.iLogLevel > 2) CommonUtil.Log.d(logTag,"downloadEngineStatusDidChange sent to observer");
								observer.engineStatusChanged(engineStatus);
							}
						}
					}
				}
				else if (action.equals("virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE") ||
						action.equals("virtuoso.intent.action.DEVICE_UNREGISTRATION") ||
						action.equals("virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE") ||
						action.equals("virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE") ||
						action.equals("virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE") ||
						action.equals("virtuoso.intent.action.DEVICE_REGISTRATION")) 
				{
					if (action.equals("virtuoso.intent.action.DEVICE_UNREGISTRATION")) {
						((IInternalBackplaneSettings)backplane.getSettings()).refresh();
					}
					synchronized (backplaneLock) {
						int errorCode = 0;
						// Backplane failure codes are converted with
						// backplaneResponseCodeToResult. The subscription branches pass the raw
						// failure_reason_code instead.
						if(extras.getBoolean("did_fail")){
							errorCode = CommonUtil.backplaneResponseCodeToResult(extras.getInt("failure_reason_code"));
						}
						int type = extras.getInt("backplane_callback_type");
						for (IBackplaneObserver observer : backplaneObservers) {
							observer.requestComplete(type, errorCode);
						}
					}
				}
				else if (action.equals("virtuoso.intent.action.REMOTE_KILL")) {
					// Every observer gets requestComplete(1, 0) before any observer gets
					// requestComplete(0, 0).
					synchronized (backplaneLock) {
						for (IBackplaneObserver observer : backplaneObservers) {
							observer.requestComplete(1, 0);
						}
						for (IBackplaneObserver observer : backplaneObservers) {
							observer.requestComplete(0, 0);
						}
					}
				}
				// Subscription Handling
				else if (action.equals("virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE")) {						
					synchronized (subscriptionLock) {
						if (extras != null) {
							int error = 0;
							// uuid stays "" when the extra is missing, so observers never receive
							// a null from this default.
							String uuid = "";
							boolean didFail  = extras.getBoolean("did_fail");
							if (didFail) {
								error = extras.getInt("failure_reason_code");
							}
							if (extras.containsKey("uuid")) {
								uuid = extras.getString("uuid");
							}
							for (ISubscriptionObserver observer : subscriptionObservers) {
								observer.onSubscribe(error, uuid);
							}
						}

					}
				}

				else if (action.equals("virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE")) {							
					synchronized (subscriptionLock) {
						if (extras != null) {
							
							int error = 0;
							String uuid = "";
							boolean didFail  = extras.getBoolean("did_fail");
							if (didFail) {
								error = extras.getInt("failure_reason_code");
							}
							if (extras.containsKey("uuid")) {
								uuid = extras.getString("uuid");
							}
							for (ISubscriptionObserver observer : subscriptionObservers) {
								observer.onUnsubscribe(error, uuid);
							}
						}

					}
				}
				else if (action.equals("virtuoso.intent.action._SUBSCRIPTIONS")) {						
					synchronized (subscriptionLock) {
						if (extras != null) {
							int error = 0;
							String uuids = "";
							boolean didFail  = extras.getBoolean("did_fail");
							if (didFail) {
								error = extras.getInt("failure_reason_code");
							}
							if (extras.containsKey("uuid")) {
								uuids = extras.getString("uuid");
								
							}
							
							List<String> uuidList = new ArrayList<String>();
							// A string that is not a JSON array makes the JSONArray constructor
							// throw, and observers then receive an empty array with the same error
							// code.
							if(uuids != null && uuids.length() > 0){
								try {
									JSONArray jarray = new JSONArray(uuids);
									for(int i = 0; i < jarray.length(); i++){
										uuidList.add(jarray.get(i).toString());
									}
								} 
								catch (JSONException e) {
									
								}
							}
							
							for (ISubscriptionObserver observer : subscriptionObservers) {
								observer.onSubscriptions(error, uuidList.toArray(new String[0]));
							}
						}
					}
				}
				else {

					if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.w(ApiReceiver.class.getName(), "Unhandled action " + actionPrefix + action);
				}
				
			} else {
				if (CommonUtil.Log.iLogLevel > 2) CommonUtil.Log.d(ApiReceiver.class.getName(), "no action");
			}
		}
       	
    }
	
	/**
	 * Builds an asset from the current cursor row according to its content type
	 * @param cursor the cursor positioned on a file row
	 * @return the asset, or null for an unknown content type
	 */
	private static IIdentifier identifierFromCursor(Cursor cursor) {
		VirtuosoAsset asset = null;
		// Type 1 builds a plain file and type 4 builds a segmented file. Any other type returns
		// null, and the caller adds that null to its list.
		int type = cursor.getInt(cursor.getColumnIndex("contentType"));
		if (type == 1) {
			asset = new VirtuosoFile(cursor);
		} else if (type == 4) {
			asset = new VirtuosoSegmentedFile(cursor);
		} else if (CommonUtil.Log.iLogLevel > 0) {
			CommonUtil.Log.e(logTag, "Unknown identifier type " + type);
		}
		return asset;
	}
	
	/**
	 * Retrieve the assets with any of the given asset ids
	 * @param resolver the content resolver
	 * @param assetIds the asset ids to look for
	 * @param authority the client authority
	 * @return the matching assets, empty if none
	 */
	public static List<IIdentifier> getItemsByAssetId(ContentResolver resolver, String[] assetIds, String authority) {
		List<IIdentifier> list = new ArrayList<IIdentifier>();
		// A null or empty id array returns an empty list without a query.
		if (assetIds != null && assetIds.length > 0) {
			// One placeholder is added per id. For example, three ids give "contentState = 0 AND
			// (assetId =? OR assetId =? OR assetId =?)". The ids are bound as the selection
			// arguments.
			String where = "contentState = 0 AND (assetId =?";
			for (int i = 1; i < assetIds.length; i++) {
				where = where + " OR assetId =?";
			}
			where = where + ")";
			Cursor c = null;
			try {
				c = resolver.query(File.FileColumns.CONTENT_URI(authority), fileColumns, where, assetIds, null);
				if (c != null && c.moveToFirst()) {
					do {
						list.add(identifierFromCursor(c));
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				// A failure while reading is logged, and the rows read so far are still returned.
				if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "Caught exception while fetching assets. " + e);
			} finally {
				// The cursor is closed on every path, including after an exception.
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}
		return list;
	}
	
	/**
	 * @return the downloaded items followed by the expired items
	 */
	public List<IIdentifier> downloadedRootList() {
		// The expired items are appended to the list returned for downloaded items, so the result
		// has downloaded items first and expired items after them.
		List<IIdentifier> list = ((Assets.Downloaded) manager.getDownloaded()).getList();
		for (IIdentifier identifier : ((Assets.Expired) manager.getExpired()).getList()) {
			list.add(identifier);
		}
		return list;
	}
	
	/**
	 * @return the items in the download queue
	 */
	public List<IIdentifier> queuedRootList() {
		return ((Assets.Queue) manager.getQueue()).getList();
	}
	
	/**
	 * @return the deferred items
	 */
	public List<IIdentifier> unqueuedRootList() {
		return ((Assets.Deferred) manager.getDeferred()).getList();
	}
	
	/**
	 * @return all items
	 */
	public List<IIdentifier> fullRootLists() {
		return manager.getList();
	}

	/**
	 * Use this method to create a segmented asset of type HLS.
	 * 
	 * @param registrationUrl The url of the manifest.
	 * 
	 * @param assetUuid The asset id for this content.
	 * 
	 * @return ISegmentedAsset representing the manifest.
	 */
	public ISegmentedAsset virtuosoHLSFile(String registrationUrl, String assetUuid)  {
		return manager.createSegmentedAsset(registrationUrl, assetUuid);
	}

    /**
     * Use this method to create a segmented asset of type HLS.
     *
     * @param registrationUrl The url of the manifest.
     *
     * @param assetUuid The asset id for this content.
     *
     * @param reportProgressOfVariants true to report the progress of all variants, false to report only the
     * progress of the highest bitrate variant.
     *
     * @param encryptionType Specify a custom encryption type identifier.
     * @param encryptionData String format encryption data for use by a client application
     * @return ISegmentedAsset representing the manifest.
     */
    public ISegmentedAsset virtuosoHLSFile(String registrationUrl, String assetUuid, boolean reportProgressOfVariants, String encryptionType, String encryptionData)  {
        return manager.createHlsFile(registrationUrl, assetUuid, reportProgressOfVariants, encryptionType, encryptionData);
    }

	/**
	 * Use this method to create a segmented asset of type HSS.
	 * 
	 * @param registrationUrl The url of the manifest.
	 * 
	 * @param assetUuid The asset id for this content.
	 * @return ISegmentedAsset representing the manifest.
	 */
	public ISegmentedAsset virtuosoHSSFile(String registrationUrl, String assetUuid) {
		return manager.createHssFile(registrationUrl, assetUuid);
	}
	
	/**
	 * Use this method to create a standard file asset using the VirtuosoContentBox API.
	 * 
	 * @param url The url to the item to download. 
	 * @param assetUuid The uuid for this asset.
	 * @param expectedSize A size estimate for this asset
	 * @param encryptionType Specify a custom encryption type identifier.
	 * @param encryptionData String format encryption data for use by a client application
	 * @return IFile representing the item.
	 */
	public IFile virtuosoFile(String url, String assetUuid, double expectedSize, String encryptionType, String encryptionData) {
		return manager.createFileAsset(url, assetUuid, expectedSize, encryptionType, encryptionData);
	}
	
	/**
	 * A convenience for standard file creation without encryption data.
	 * 
	 * @param url The url to the item to download. 
	 * @param assetUuid The uuid for this asset.
	 * @param expectedSize A size estimate for this asset
	 * @return IFile representing the item.
	 */
	public IFile virtuosoFile(String url, String assetUuid, double expectedSize) {
		return this.virtuosoFile(url, assetUuid, expectedSize, null, null);
	}
	/**
	 * A convenience for standard file creation without encryption data and expected size.
	 * 
	 * @param url The url to the item to download. 
	 * @param assetUuid The uuid for this asset.
	 * @return IFile representing the item.
	 */
	public IFile virtuosoFile(String url, String assetUuid) {
		return this.virtuosoFile(url, assetUuid, 0, null, null);
	}
	
	
	
	/**
	 * 
	 * Add an item to the download queue. 
	 * 
	 * @param identifier the identifier (as an IIdentifier) to be added to the Virtuoso queue.
	 */
	public void addToQueue(IIdentifier identifier) {
		manager.getQueue().add((IAsset)identifier);
	}

	/**
	 * 
	 * Add an item at position "index" of the download queue.
	 * @param identifier the identifier (as an IIdentifier) to be added to the Virtuoso queue.
	 * @param index the index for the item to be placed in the Virtuoso queue list
	 */
	public void addToQueueAtIndex(IIdentifier identifier, int index) {
		manager.getQueue().addAt((IAsset)identifier, index);
	}

	/**
	 * Reposition an item on the download queue
	 * 
	 * @param identifier the IIdentifier (as an IAsset type)  to be moved in the queue
	 * @param priority the new queue priority of the item 
	 */
	public void move(IIdentifier identifier, int priority) {
		if (identifier != null) {
			manager.getQueue().move(identifier.getId(), priority);
		}
	}
	
	/**
	 * Expire an asset from the downloaded items list
	 * @param identifier the {@link IIdentifier} to be expired
	 * 
	 */
	public void expire( IIdentifier identifier ) {
		if (identifier != null) {
			manager.expire(identifier.getId());
		}
	}
	
	/**
	 * Flush all items currently in the download queue
	 */
	public void flushQueue() {
		manager.getQueue().flush();
	}
	
	/**
	 * Remove all files from the virtuoso system
	 */
	public void deleteAllFiles() {
		manager.deleteAll();
	}
	
	/**
	 * Delete a specific content object
	 * @param identifier
	 */
	public void delete(IIdentifier identifier) {
		manager.delete(identifier.getId());
	}
	
	/**
	 * Retrieve a ContentIdentifier item from the system using its UUID
	 * @param uuid the asset uuid
	 * @return an IIdentifier item
	 */
	public IIdentifier contentItem(String uuid) {
		return manager.get(uuid);
	}
	
	/**
	 * Retrieve a list of assets from the system using the assetId
	 * @param assetId the content id from the content provider
	 * @return a list of IAsset items
	 */
	public List<IAsset> assets(String assetId) {
		List<IAsset> list = new ArrayList<IAsset>();
		if (!TextUtils.isEmpty(assetId)) {
			List<IIdentifier> identifiers = manager.getByAssetId(assetId);
			for (IIdentifier id : identifiers) {
				list.add((IAsset)id);
			}
		}
		return list;
	}
	
	/**
	 * 
	 * Updates an existing asset in the SDK records
	 * @param asset The asset object to update
	 * @return true if update took place, false otherwise.
	 */
	public boolean update(IIdentifier asset)
	{
		return manager.update((IAsset)asset);
	}
	
	/**
	 * @return the current size of the download queue
	 */
	public int queueSize() {
		return manager.getQueue().size();
	}
	
	/**
	 * @return the disk headroom setting
	 */
	public double headroom() {
		return virtuosoSettings.getHeadroom();
	}
	
	/**
	 * @return The max storage allowed for the downloaded files
	 */
	public double maxStorageAllowed() {
		return virtuosoSettings.getMaxStorageAllowed();
	}
	
	/**
	 * @return The current cellular download quota
	 */
	public double cellularDataQuota() {
		return virtuosoSettings.getCellularDataQuota();
	}
	
	/**
	 * @return The current battery charging threshold
	 */
	public double batteryThreshold() {
		return virtuosoSettings.getBatteryThreshold();
	}
	
	/**
	 * @return Destination storage path
	 */
	public String destinationPath() {
		return virtuosoSettings.getDestinationPath();
	}
	
	/**
	 * Override the headroom setting. Negative values are stored as 0.
	 * @param headroom
	 */
	public void overrideHeadroom(double headroom) {
		// Negative headroom is stored as 0. The cast to long drops fractions, so 1.9 is stored as
		// 1.
		if (headroom < 0) headroom = 0;
		virtuosoSettings.setHeadroom((long)headroom).save();
	}
	
	/**
	 * @return Return the headroom value
	 */
	public double overriddenHeadroom() {
		return virtuosoSettings.getHeadroom();
	}
	
	/**
	 * Reset the headroom to the engine configuration
	 */
	public void resetHeadroomToEngineConfiguration() {
		virtuosoSettings.resetHeadroom().save();
	}
	
	public void throttleDownload(int throttle) {
		virtuosoSettings.setDownloadThrottle(throttle).save();
	}
	
	/**
	 * Builds a new Settings for each call, so it can be used without an instance.
	 */
	static public int getThrottleDownload(Context context, String authority) {
    	Settings settings = new Settings(context, authority);
		return settings.getDownloadThrottle();
	}
	
	public int getThrottleDownload(){
		return virtuosoSettings.getDownloadThrottle();
	}
	
	/**
	 * Override the maximum storage space setting. Negative values are stored as -1.
	 * @param maxStorageAllowed
	 */
	public void overrideMaxStorageAllowed(double maxStorageAllowed) {
		// Negative values mean -1 here, unlike headroom, which uses 0. Fractions are dropped by
		// the cast to long.
		if (maxStorageAllowed < 0) maxStorageAllowed = -1;
		virtuosoSettings.setMaxStorageAllowed((long)maxStorageAllowed).save();
	}
	
	/**
	 * @return the overridden value of the maximum storage capacity
	 */
	public double overriddenMaxStorageAllowed() {
		return virtuosoSettings.getMaxStorageAllowed();
	}
	
	/**
	 * Reset the maximum storage allowed to the engine configuration
	 */
	public void resetMaxStorageAllowedToEngineConfiguration() {
		virtuosoSettings.resetMaxStorageAllowed().save();
	}
	
	/**
	 * Override the cellularDataQuota setting. Negative values are stored as -1.
	 * @param cellularQuota
	 */
	public void overrideCellularDataQuota(double cellularQuota) {
		// Negative quotas are stored as -1, and fractions are dropped by the cast to long.
		if (cellularQuota < 0) cellularQuota = -1;
		virtuosoSettings.setCellularDataQuota((long)cellularQuota).save();
	}
	
	/**
	 * @return the current overridden value of the cellular data quota
	 */
	public double overriddenCellularDataQuota() {
		return virtuosoSettings.getCellularDataQuota();
	}
	
	/**
	 * Reset the value of the cellular data quota to the engine configuration
	 */
	public void resetCellularDataQuotaToEngineConfiguration() {
		virtuosoSettings.resetCellularDataQuota().save();
	}
	
	/**
	 * Override the battery charging threshold setting. Negative values are stored as 0.
	 * @param batteryThreshold
	 */
	public void overrideBatteryThreshold(double batteryThreshold) {
		// Negative thresholds are stored as 0, and the value is narrowed to float.
		if (batteryThreshold < 0) batteryThreshold = 0;
		virtuosoSettings.setBatteryThreshold((float)batteryThreshold).save();
	}
	
	/**
	 * @return the overridden battery threshold
	 */
	public double overriddenBatteryThreshold() {
		return virtuosoSettings.getBatteryThreshold();
	}
	
	/**
	 * Reset the battery threshold to the engine configuration
	 */
	public void resetBatteryThresholdToEngineConfiguration() {
		virtuosoSettings.resetBatteryThreshold().save();
	}

	/**
	 * Override the destination path
	 * @param destinationPath
	 */
	public void overrideDestinationPath(String destinationPath) {
		virtuosoSettings.setDestinationPath(destinationPath).save();
	}
	
	/**
	 * @return The overridden destination path for downloaded items
	 */
	public String overriddenDestinationPath() {
		return virtuosoSettings.getDestinationPath();
	}
	
	/**
	 * Reset the destination path override
	 */
	public void resetDestinationPathToEngineConfiguration() {
		virtuosoSettings.resetDestinationPath().save();
	}
	
	/**
	 * Resets the start time of recording data for the fixed quota.
	 */
	public void resetCellularDataQuota() {
		virtuosoSettings.resetCellularDataQuotaStart().save();
	}
	
	/**
	 * Checks if the current power status lies within the configured battery 
	 * charging threshold for downloads to continue
	 * @return true if power status is okay
	 */
	public boolean powerStatusOK() {
		int battery = virtuosoSettings.getBatteryThresholdAsInt();
        double charge = batteryMonitor.getLevel();
        boolean isOK = true;
        // A negative threshold always fails the check.
        if (battery < 0) {
        	isOK = false;
        }
        else if (batteryMonitor.isCharging() && charge >= 10) {} //charging works 
        else {
        	// The threshold is capped at 100. For example, a threshold of 50 with a level of 40
        	// while not charging fails, and a threshold of 150 is compared as 100.
        	int compare = Math.min(100, battery);
        	if (compare > charge)
        		isOK = false;
        }
        return isOK;
	}
	
	/**
	 * Checks to see if the current networking status lies within the configured cellular limits for downloads to continue
	 * @return true if connection status is okay
	 */
	public boolean networkStatusOK() {
		return CommonUtil.NetworkHelpers.networkStatusOK(appContext, cellularDataQuotaOK());
	}
	
	/**
	 * Checks that the current disk capacity and free headroom allows further downloads to proceed
	 * @return true if the disk status is deemed okay
	 */
	public boolean diskStatusOK () {
		return CommonUtil.diskStatusIsOkay(clientStorageInfo);
	}
	
	/**
	 * Check that the number of downloaded items is below the backplane's maximum permitted downloads
	 * @return true if further downloads are allowed
	 */
	public boolean downloadLimitOK() {
		boolean ok = false;
		((IInternalBackplaneSettings)backplane.getSettings()).refresh();
		long maxPermitted = backplane.getSettings().getMaxPermittedDownloads();
		// A limit of 0 or less means no limit. For example, a limit of 5 with 5 downloaded items
		// returns false.
		if (maxPermitted > 0) {
			Cursor c = null;
			try {
				c = ((Assets)manager).getDownloaded().getCursor();
				long count = c.getCount();
				ok = count < maxPermitted;
			} finally {
				if (c != null)
					c.close();
			}
		} else {
			ok = true;
		}
		return ok;
	}
	
	/**
	 * 
	 * @return The current status of the quota limit
	 */
	public boolean cellularDataQuotaOK() {
		return CommonUtil.cellularDataQuotaOK(virtuosoSettings, virtuosoRegistry);
	}
	
	/**
	 * Get the used cellular data quota from the registry
	 * @return The quota used in Mbytes
	 */
	public double utilizedCellularDataQuota() {
		return CommonUtil.toMbytes(CommonUtil.usedCellQuota(virtuosoRegistry));
	}
	

	/**
	 * @return The start of the cellular quota recording period
	 */
	public long quotaRecordingStart() {
		return virtuosoSettings.getCellularDataQuotaStart();
	}
	
	/**
	 * @return The current storage used in MBs
	 */
	public double storageUsed() {
		return manager.usedMBStorage();
	}
	
	/**
	 * @return how much allowable storage remains in MBs
	 */
	public double allowableStorageRemaining() {
		// The storage info is updated first, so the available space is current.
		clientStorageInfo.update();
		return CommonUtil.toMbytes(clientStorageInfo.getAvailable());
	}
	
	/**
	 * Used to update the global request headers and HTTP timeouts for the engine
	 * @param requestHeaders
	 * @param downloadTimeout
	 * @param idleTimeout
	 */
	public void configure(Bundle requestHeaders, int downloadTimeout, int idleTimeout) {
		// The headers and both timeouts are written together in one save.
		virtuosoSettings
			.setGlobalRequestHeaders(requestHeaders)
			.setHTTPConnectionTimeout(downloadTimeout)
			.setHTTPSocketTimeout(idleTimeout)
			.save();
	}
	
	/**
	 * Sets the number of progress updates that are generated per file segment in the download stream
	 * @param rate
	 */
	public void setSegmentProgressRate(int rate) {
		// Negative rates are stored as 0.
		if (rate < 0 ) rate = 0;
		virtuosoSettings.setProgressUpdatesPerSegment(rate).save();
	}
	
	/**
	 * Resets the segment progress rate
	 */
	public void resetSegmentProgressRate() {
		virtuosoSettings.resetProgressUpdatesPerSegment().save();
	}
	
	/**
	 * @return the current segment progress rate
	 */
	public int getSegmentProgressRate() {
		return virtuosoSettings.getProgressUpdatesPerSegment();
	}
	
	/**
     * Gets the amount of disk used by this app
     * @param authority the client authority
     * @return the amount of bytes currently used for downloads by this application
     */
    static public double appDiskUsage(Context context, String authority) {
    	// A new Assets is built for each call. The result is in bytes, unlike storageUsed, which
    	// returns MB.
    	Assets am = new Assets(context, authority);
        return am.usedBytesStorage();
    }  
    
    static String resolveFilePath(IAsset asset, ContentResolver resolver, String authority, Context context){
    	String filePath = null;
		if(null != asset ){
			String ext = null;
			// type 4 assets are stored in a directory named by their uuid
			if(asset.getType() != 4) {
				// The extension is whatever follows the last dot in the URL's last segment. The
				// length check below keeps it only when it is under 6
				// characters including the dot; for example, ".mp4" is kept.
				int extIndex = asset.getAssetURL().lastIndexOf(".");
				if(extIndex >= 0 && extIndex > asset.getAssetURL().lastIndexOf("/"))
					ext = asset.getAssetURL().substring(extIndex);
			}	
			RegistryInstance reg = new RegistryInstance(resolver, authority);
			Settings settings = new Settings(context, authority);
			String rootPath = reg.get("root_destination_path");
			String targetPath = settings.getDestinationPath();
			// A null destination becomes "/", which yields rootPath followed by a single slash.
			if(targetPath == null) targetPath = "/";
			
			// Exactly one slash is placed between root and target. For example, root "/r/" with
			// target "/m" gives "/r/m/", and root "/r" with target "m" gives "/r/m/".
			if(!targetPath.startsWith("/") && !rootPath.endsWith("/")) {
				targetPath = "/" + targetPath;
			}
			else if(targetPath.startsWith("/") && rootPath.endsWith("/")) {
				targetPath = targetPath.replaceFirst("/", "");
			}
			
			if(!targetPath.endsWith("/")) {
				targetPath = targetPath + "/";
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append(rootPath);
			sb.append(targetPath);
			// Type 4 assets get a directory named by their uuid, and the returned path is that
			// directory with a trailing slash.
			if(asset.getType() == 4)
				sb.append(asset.getUuid() + "/");
			java.io.File targetDir = new java.io.File(sb.toString());
			// The directory is created before the path is returned, so callers can write into it
			// directly. A failure of mkdirs is not reported.
			if(!targetDir.exists()) targetDir.mkdirs();
			if(asset.getType() != 4){
				// Other types get a file named by the uuid plus the kept extension. For example,
				// "/r/m/" with uuid "abc" and ".mp4" gives "/r/m/abc.mp4".
				sb.append(asset.getUuid());
				if(ext != null && ext.length() < 6){
					sb.append(ext);
				}
			}
			filePath = sb.toString();
		}
		return filePath;
    }

	/**
	 * Resets the err state for an IIdentifier item so that it can be re-queued for download.
	 * @param identifier
	 * @return true if the item was successfully reset
	 */
	public boolean resetMaxErrorState(IIdentifier identifier) {
		if (identifier == null) return false;
		return manager.getQueue().resetErrors(identifier.getId());
	}
	
	/**
	 * Stores the backplane configuration, starts the backplane and registers with Google Play services
	 * for push messages. The availability of Google Play services and any registration failure are
	 * reported to the observer.
	 * @param url the URL to the server
	 * @param user the user ID
     * @param externalDeviceId an identifier for the device, may be null
	 * @param publicKey the public key
	 * @param privateKey the private key
	 * @param gcmSenderId the GCM sender id
	 * @param observer receives the push registration results, may be null
	 */
	public void startupWithBackplane(URL url, String user, String externalDeviceId, String publicKey, String privateKey, String gcmSenderId, IPushRegistrationObserver observer) {
		// The configuration is saved before startup, so startup reads the new values.
		backplane.getBackplaneSettings()
			.setURL(url)
	        .setExternalDeviceId(externalDeviceId)
			.setUserId(user)
			.setPrivateKey(privateKey)
			.setPublicKey(publicKey)
			.setGCMSenderId(gcmSenderId)
			.save();
		GcmManager gcmManager = GcmManager.getInstance();
		try {
			// A startup failure is only logged, and push registration is still attempted.
			backplane.startup();
		} catch (BackplaneException e) {
			if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag, "Exception on Start",e);
		}
		try{
			String packageName = CommonUtil.getAuthority(CommonUtil.getApplicationContext());
			int availability = gcmManager.checkGooglePlayServices(null, CommonUtil.getApplicationContext(), packageName, gcmSenderId);
			if(observer != null)
				observer.onServiceAvailabilityResponse(availability);
			// Registration is attempted only when the availability result is 0. Any other result
			// is passed to onRegisterFailed as the error code.
			if(availability == 0)
				gcmManager.register(CommonUtil.getApplicationContext(), packageName, gcmSenderId, observer);
			else{
				if (observer != null) {
					observer.onRegisterFailed(availability, "No registration attempt made. Googleplay services unavailable");
				}
			}
		}
		catch(Exception e){
			// Any exception is reported as code -1 with its message. When the observer is null, it
			// is dropped silently.
			if (observer != null){
				observer.onRegisterFailed(-1, "Exception occurred: " + e.getMessage());

			}
		}
	}
	
	/**
	 * Checks at runtime if Google Play services is available for use.
	 * @param activity
	 * @param packageName
	 * @param gcmSenderId
	 * @return the availability result
	 */
	public int checkGooglePlayServices(Activity activity, String packageName, String gcmSenderId) throws ServiceException {
        // activity must not be null, because its application context is read before the call.
        int availability = GcmManager.getInstance().checkGooglePlayServices(activity, activity.getApplicationContext(), packageName, gcmSenderId);
		return availability;
	}
	
	/**
	 * Registers app for Google Play services.
	 * @param context
	 * @param packageName
	 * @param gcmSenderId
	 * @param observer
	 */
	public void registerGooglePlayServices(Context context, String packageName, String gcmSenderId, IPushRegistrationObserver observer) throws ServiceException {
		GcmManager.getInstance().register(context, packageName, gcmSenderId, observer);
	}
	
	/** Returns the Google Play Services id.
	 */
	public String getGooglePlayServicesRegistrationId(Context context, String packageName){
		return GcmManager.getInstance().getRegistrationId(context, packageName);
	}
	
	/**
	 * Set the maximum number of items to subscribe for.
	 * @param items the maximum number of subscription items
	 */
	public void overrideMaxSubscribedItems(int items) {
		virtuosoSettings.setMaxAssetsForSubscriptions(items).save();
	}
	
	/**
	 * Return the overridden number of items to download for subscriptions
	 * @return
	 */
	public int overriddenMaxSubscribedItems() {
		return virtuosoSettings.getMaxAssetsForSubscriptions();
	}
	
	/**
	 * Set whether the SDK may delete subscribed assets
	 * @param canDelete true if the SDK may delete subscribed assets
	 */
	public void overrideCanDeleteSubscribedItems(boolean canDelete) {
		virtuosoSettings.setCanAutoDeleteForSubscriptions(canDelete).save();
	}
	
	/**
	 * @return the overriden value of the subscription delete status
	 */
	public boolean overriddenCanDeleteSubscribedItems() {
		return virtuosoSettings.getCanAutoDeleteForSubscriptions();
	}
	
	/**
	 * Set the maximum bit rate to consume for subscriptions.
	 * @param rate
	 */
	public void overrideMaxBitRateSubscribedItems(int rate) {
		virtuosoSettings.setMaxBitrateForSubscriptions(rate).save();
	}
	
	/**
	 * @return the overriden value of the subscription max bit rate
	 */
	public int overriddenMaxBitRateSubscribedItems() {
		return virtuosoSettings.getMaxBitrateForSubscriptions();
	}
	
	/**
	 * Set the maximum number of items for a feed
	 * @param feedUuid
	 * @param items the maximum number of items for the feed
	 */
	public void setFeedMaxItems( String feedUuid, int items ) {
		if (TextUtils.isEmpty(feedUuid)) {
			throw new IllegalArgumentException("invalid feed");
		}
		// Empty uuids, unknown feeds and feeds not yet stored all throw IllegalArgumentException.
		// The same rule applies to every feed getter and setter below.
		VirtuosoFeed feed = manager.getFeeds().get(feedUuid);
		if (feed == null || feed.isNew() ) {
        	throw new IllegalArgumentException("invalid feed");
        } else {
        	feed.setMaxItems(items);
        	manager.getFeeds().save(feed);
        }
	}
	
	/**
	 * Return the maximum number of items for a feed
	 * @param feedUuid
	 * @return
	 */
	public int getFeedMaxItems(String feedUuid) {
		if (TextUtils.isEmpty(feedUuid)) {
			throw new IllegalArgumentException("invalid feed");
		}
		VirtuosoFeed feed = manager.getFeeds().get(feedUuid);
		if (feed == null || feed.isNew() ) {
        	throw new IllegalArgumentException("invalid feed");
        } else {
        	return feed.getMaxItems();
        }
		
	}
	
	/**
	 * Set whether the SDK may delete assets of a feed
	 * @param feedUuid
	 * @param canDelete true if the SDK may delete the feed's assets
	 */
	public void setFeedCanDelete(String feedUuid, boolean canDelete) {
		if (TextUtils.isEmpty(feedUuid)) {
			throw new IllegalArgumentException("invalid feed");
		}
		VirtuosoFeed feed = manager.getFeeds().get(feedUuid);
		if (feed == null || feed.isNew() ) {
        	throw new IllegalArgumentException("invalid feed");
        } else {
        	feed.setAutoDelete(canDelete);
        	manager.getFeeds().save(feed);
        }
	}
	
	/**
	 * @param feedUuid
	 * @return the delete status of the feed
	 */
	public boolean getFeedCanDelete( String feedUuid) {
		if (TextUtils.isEmpty(feedUuid)) {
			throw new IllegalArgumentException("invalid feed");
		}
		VirtuosoFeed feed = manager.getFeeds().get(feedUuid);
		if (feed == null || feed.isNew() ) {
			throw new IllegalArgumentException("invalid feed");
        } else {
        	return feed.getAutoDelete();
        }
		
		
	}
	
	/**
	 * Set the maximum bit rate for a feed
	 * @param feedUuid
	 * @param rate
	 */
	public void setFeedMaxBitRate(String feedUuid, int rate) {
		if (TextUtils.isEmpty(feedUuid)) {
			throw new IllegalArgumentException("invalid feed");
		}
		VirtuosoFeed feed = manager.getFeeds().get(feedUuid);
		if (feed == null || feed.isNew() ) {
        	throw new IllegalArgumentException("invalid feed");
        } else {
        	feed.setMaxBitRate(rate);
        	manager.getFeeds().save(feed);
        }
	}
	
	/**
	 * @param feedUuid
	 * @return the max bit rate of the feed
	 */
	public int getFeedMaxBitRate(String feedUuid) {
		if (TextUtils.isEmpty(feedUuid)) {
			throw new IllegalArgumentException("invalid feed");
		}
		VirtuosoFeed feed = manager.getFeeds().get(feedUuid);
		if (feed == null || feed.isNew() ) {
			throw new IllegalArgumentException("invalid feed");
		} 
		return feed.getMaxBitRate();
		
	}
	
	/**
	 * Set this feed to be downloaded in sequence
	 * @param feedUuid
	 * @param setting true to download in sequence
	 */
	public void setFeedDownloadInSequence(String feedUuid, boolean setting) {
		if (TextUtils.isEmpty(feedUuid)) {
			throw new IllegalArgumentException("invalid feed");
		}
		VirtuosoFeed feed = manager.getFeeds().get(feedUuid);
		if (feed == null || feed.isNew() ) {
        	throw new IllegalArgumentException("invalid feed");
        } else {
        	feed.setDownloadInSequence(setting);
        	manager.getFeeds().save(feed);
        }
	}
	/**
	 * Get whether this feed is downloaded in sequence
	 * @param feedUuid
	 */
	public boolean getFeedDownloadInSequence(String feedUuid) {
		if (TextUtils.isEmpty(feedUuid)) {
			throw new IllegalArgumentException("invalid feed");
		}
		VirtuosoFeed feed = manager.getFeeds().get(feedUuid);
		if (feed == null || feed.isNew() ) {
			throw new IllegalArgumentException("invalid feed");
		} 
		return feed.getDownloadInSequence();
		
	}
	
	/**
	 * Broadcasts a subscribe request for a feed
	 * @param pckg The package name of the client app to receive the subscribed message
	 * @param feedUrl The feed to subscribe to
	 * @param maxCount The maximum number of items
	 * @param canDelete Whether items associated with the subscription may be deleted from the device
	 * @param maxQuality the maximum bit rate of any ABR items
	 * @param downloadInSequence true if the items should download in sequence
	 * @param feedType the feed type
	 */
	public void subscribe(String pckg, String feedUrl, int maxCount, boolean canDelete, int maxQuality, boolean downloadInSequence, String feedType) {
		// Unlike the feed setters, there is no empty, null or isNew check here. The feed is
		// changed in memory and sent in the broadcast; nothing here saves it.
		VirtuosoFeed feed = manager.getFeeds().get(feedUrl);
		feed.setMaxItems(maxCount);
		feed.setMaxBitRate(maxQuality);
		feed.setAutoDelete(canDelete);
		feed.setFeedType(feedType);
		feed.setDownloadInSequence(downloadInSequence);
		
		Bundle bundle = new Bundle();
		bundle.putString("com.briridor.virtuososdk.client.pckg", pckg);
		bundle.putParcelable("virtuoso_feed", feed);
		
		// The action is prefixed with pckg, so the request goes to that package's receiver, which
		// may be another client app.
		CommonUtil.Broadcasts.sendBroadcast(pckg + ".virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE_REQUEST", bundle);
		
	}
	
	/**
	 * Broadcasts a subscribe request for a feed for this client
	 * @param feedUrl The feed to subscribe to
	 * @param maxCount The maximum number of items
	 * @param canDelete Whether items associated with the subscription may be deleted from the device
	 * @param maxQuality the maximum bit rate of any ABR items
	 * @param downloadInSequence true if the items should download in sequence
	 * @param feedType the feed type
	 */
	public void subscribe(String feedUrl, int maxCount, boolean canDelete, int maxQuality, boolean downloadInSequence, String feedType) {
		subscribe(authority, feedUrl, maxCount, canDelete, maxQuality, downloadInSequence, feedType);
	}
	
	/**
	 * Broadcasts an unsubscribe request for a feed
	 * @param pckg The package name of the client app to receive the unsubscribed message
	 * @param feedUrl The feed to unsubscribe from
	 */
	public void unsubscribe(String pckg, String feedUrl) {
	
		Bundle bundle = new Bundle();
		bundle.putString("feedUuid", feedUrl);
		bundle.putString("com.briridor.virtuososdk.client.pckg", pckg);
		
		CommonUtil.Broadcasts.sendBroadcast(pckg + ".virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST", bundle);
		
	}
	/**
	 * Broadcasts an unsubscribe request for a feed for this client
	 * @param feedUrl The feed to unsubscribe from
	 */
	public void unsubscribe(String feedUrl) {
		unsubscribe(authority, feedUrl);
	}
	
	/**
	 * Register local IDs to a subscriptions feed
	 * @param pckg The package name of the client app which registered the id
	 * @param feedUrl The url of the feed to which the id was registered
	 * @param localID The localID (asset id) to be added
	 */
	public void registerItem(String pckg, String feedUrl, int localID) {
		if (TextUtils.isEmpty(feedUrl)) {
			throw new IllegalArgumentException("invalid feed");
		}
		// The feed must already be stored. Unknown and new feeds are rejected in the same way as
		// by the feed setters.
		VirtuosoFeed feed = manager.getFeeds().get(feedUrl);
		if (feed == null || feed.isNew()) {
        	throw new IllegalArgumentException("invalid feed");
		}
		manager.getManagedFeedFiles().manageAsset(feedUrl, localID);
	}
	/**
	 * Broadcasts a request for the list of subscriptions
	 * @param pckg The package name of the client app to receive the message for all subscriptions
	 */
	public void subscriptions(String pckg) {
		Bundle bundle = new Bundle();
		bundle.putString("com.briridor.virtuososdk.client.pckg", pckg);
		
		CommonUtil.Broadcasts.sendBroadcast(pckg + ".virtuoso.intent.action._SUBSCRIPTIONS_REQUEST", bundle);
		
	}
	
	/**
	 * Broadcasts a request for the list of subscriptions for this client
	 */
	public void subscriptions() {
		subscriptions(authority);
	}
	
	/**
	 * Sends a sync request to the backplane. Observers added to Backplane are notified when the response 
	 * has been completed. 
	 * @throws BackplaneException 
	 */
	public void requestBackplaneSync()  throws BackplaneException{
		backplane.sync();
	}

	/**
	 * Sends a request to the server to unregister the device.
	 * @throws BackplaneException
	 */
	public void unregisterDevice() throws BackplaneException {
		backplane.unregister();
	}
	
	/**
	 * Retrieve the current user
	 * @return user name string
	 */
	public String user() {
		return backplane.getSettings().getUserId();
	}
	
	public int authenticationStatus() {
		int result = 0;
        // A valid session returns 1. Without one, a backplane state of 2 returns 2, any other
        // positive state returns 1, and 0 or less returns 0.
        if (!backplane.getBackplaneSettings().hasValidSession()) {
            int state = backplane.getAuthenticationStatus();
            if (state > 0) {
                switch (state) {
                    case 2: {
                        result = 2;
                    }
                    break;
                    default:
                        result = 1;
                }
            }
        } else {
            result = 1;
        }
        return result;
	}
	
	/**
	 * 
	 * @return The last authentication time from the backplane or -1 if none
	 */
	public long lastAuthentication() {
		long result = backplane.getLastAuthentication();
		// Zero and negative times are reported as -1.
		if (result <= 0) {
			result = -1;
		}
		return result;
	}
	
	/**
	 * @return the maximum offline period
	 */
	public long maxOffline() {
		return backplane.getSettings().getMaxOffline();
	}
	
	/**
	 * @return the expiry period after first play
	 */
	public long expiryAfterPlay() {
		return backplane.getSettings().getExpiryAfterPlay();
	}
	
	/**
	 * @return The expiry period after download
	 */
	public long expiryAfterDownload() {
		return backplane.getSettings().getExpiryAfterDownload();
	}
	
	/**
	 * @return the maximum number of devices allowed for download
	 */
	public long maxDevicesAllowedForDownload() {
		return backplane.getSettings().getMaxDevicesAllowedForDownload();
	}
	
	/**
	 * @return the used device download quota
	 */
	public int usedDeviceDownloadQuota() {
		return backplane.getSettings().getUsedDownloadQuota();
	}
	
	/**
	 * @return true if downloads are enabled for this device
	 */
	public boolean deviceIsDownloadEnabled() {
		return backplane.getSettings().getDownloadEnabled();
	}
	
	/**
	 * @return the nickname of the device
	 */
	public String deviceNickname() {
		return backplane.getSettings().getDeviceNickname();
	}
	
	/**
	 * Retrieve the current backplane url.
	 * @return
	 */
	public URL backplaneUrl() {
		return backplane.getSettings().getURL();
	}
    
    /*
     * Use To register a new user event. A play_start event sets the first play time of the asset
     * if not yet set and broadcasts an expiry processing request.
     */
    public void registerEvent(IVirtuosoEvent event) {
    	events.addEvent(event);
    	// The event is stored in every case. Only a play_start, matched without regard to case,
    	// can update the asset.
    	if ("play_start".equalsIgnoreCase(event.name())) {
    		IIdentifier identifier = null;
	    	List<IIdentifier> assets = manager.getByAssetId(event.assetId());
	    	// When several assets share the id, only the first returned is used.
	    	if (!assets.isEmpty()){
	    		identifier = assets.get(0);
	    	}
	        if (identifier != null) {
	        	// The first play time is set only once, in seconds since the epoch. For example,
	        	// 1,700,000,000,123 ms gives 1,700,000,000.
	        	if (((IEngVAsset)identifier).getFirstPlayTime() <= 0) {
		        	long now = System.currentTimeMillis()/1000;
		        	((IEngVAsset)identifier).setFirstPlayTime(now);
		        	manager.update(((IEngVAsset)identifier));
		        	// The expiry broadcast is sent after the update is saved, so whoever processes
		        	// it sees the new first play time.
		        	Intent intent = new Intent(authority + ".virtuoso.intent.action.ACTION_PROCESS_EXPIRY");
                    appContext.sendBroadcast(intent);
	        	}
	        }
    	}
    }
    
    public List<IVirtuosoEvent> getEvents() {
    	return events.getEvents();
    }

    public void deleteEventsTo(int eventIndex) {
    	events.deleteEventsTo(eventIndex);
    }
    
    /**
     * 
     * Sends a request to update the nickname of the device
     * @param nickname The new nickname to set.
     * @throws BackplaneException
     */
    public void requestNickNameUpdateForDevice (String nickname) throws BackplaneException{
    	backplane.changeNickname(nickname);
    }

    /**
     * 
     * Sends a request to change the download enablement status of the device.
     * @param enabled specify true to enable
     * @throws BackplaneException
     */
    public void requestDevicesDownloadEnablementChange (boolean enabled) throws BackplaneException{
    	backplane.changeDownloadEnablement(enabled);
    }
    
    /**
     * Use this to retrieve the keystore for the SDK. It is created on first use.
     * @return an instance of the keystore.  
     * @throws KeyStoreException thrown if the keystore creation fails
     * */
    public Marker keyStore() throws KeyStoreException {
    	// The keystore is created on the first call and the same instance is returned afterwards.
    	if (keyStore == null) {
    		keyStore = new SslKeyStore(keyStoreRoot, authority);
    	}
    	return keyStore;
    }

    /**
     * Retrieve the content settings object which allows global downloads settings to be configured
     * @return the content settings
     */
    public ISettings getSettings() {
    	return virtuosoSettings;
    }
    /**
     * Retrieve the backplane
     * @return the backplane
     */
    public IBackplane getBackplane() {
    	return backplane;
    }
    /**
     * Retrieve the asset manager for this object
     * @return the asset manager
     */
    public Assets getAssetManager() {
    	return manager;
    }

	/**
	 * Retrieve the engine service via a IService object
	 * @return A IService object
	 */
	public IService getService() {
		// A new VirtuosoServiceClient is created on every call.
		return new VirtuosoServiceClient(appContext);
	}
    
}
