/*
 * Android service that runs the download engine for one client package and connects it to the
 * device, the content database and the backplane server. onCreate reads the client package from
 * manifest meta-data and builds the storage, settings and registry helpers. It then creates the
 * downloader with a StorageQuotaProvider that answers its storage, quota and next-item queries,
 * and attaches monitors, content observers and broadcast receivers that pass device, database and
 * client events to it. DownloaderEventObserver takes the engine's callbacks back, updates the
 * download queue and broadcasts notifications, while the receivers run backplane, subscription and
 * device requests on short-lived threads. AlarmManager drives a two-hourly backplane sync and a
 * one-shot expiry alarm, and Handlers drive the weekly cell quota reset and storage retries.
 * syncFailureState, the static sync counter and the reference-counted static wake lock link failed
 * syncs to later retries.
 */
package com.briridor.virtuososdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.briridor.virtuososdk.backplane.DeviceRequest;
import com.briridor.virtuososdk.backplane.LogEvents;
import com.briridor.virtuososdk.backplane.RegisterRequest;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.backplane.SubscribeRequest;
import com.briridor.virtuososdk.backplane.SubscriptionsRequest;
import com.briridor.virtuososdk.backplane.SyncRequest;
import com.briridor.virtuososdk.backplane.UnsubscribeRequest;
import com.briridor.virtuososdk.backplane.ValidateRequest;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.download.DownloaderInterfaces.DownloadProvider;
import com.briridor.virtuososdk.download.DownloaderInterfaces.DownloaderObserver;
import com.briridor.virtuososdk.download.DownloaderInterfaces.IDownloader;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFeed;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.manager.FileManager;
import com.briridor.virtuososdk.manager.IntegrityManager;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.queue.QueueManager;
import com.briridor.virtuososdk.subscriptions.SubscriptionsManager;
import com.briridor.virtuososdk.utility.ClientStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.Pinger;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Each lifecycle entry point (onBind, onRebind, and starts through onStartCommand or onStart)
 * rebroadcasts downloader status and starts an expiry sweep on a new thread. Only the start path
 * also reschedules the expiry alarm and acts on an intent action.
 */
public class VirtuosoService extends Service {
    
    
    /**
     * Repeat period of the backplane alarm: 12*60*60*1000/6 = 7,200,000 ms, which is two hours.
     * scheduleBackplaneAlarm uses it both as the first delay and as the interval.
     */
    public final static long BACKPLANE_SYNC_REPEAT_INTERVAL = 12 * 60 * 60 * 1000 / 6;
	/**
	 * Counts runs across all BackplaneSyncTask instances. It is read and changed only inside the
	 * block synchronized on BackplaneSyncTask.class, and it is set back to 0 once it reaches 12.
	 */
	private static long backplaneSyncCount = 0;
    
    /**
     * Non-null while a register or deregister request runs: registerClient and deregisterClient
     * refuse to start another, and each worker clears it in its finally block. It is volatile so
     * the clearing write made on the worker thread is seen by the thread that checks it.
     */
    private volatile Thread registrationThread;

    private static String logTag = "com.briridor.virtuososdk.VirtuosoService";
    /**
     * Static Handler built in createStorageHandler on the thread running onCreate, so storage
     * checks are handled on that thread's Looper. cancelStorageCheck and sendStorageMessage expect
     * it to exist already.
     */
    private static Handler storageHandler = null;
	private IDownloader downloader;
	private ConnectivityMonitor connectivityMonitor;
	private BatteryMonitor batteryMonitor;
	private LocalWifiMonitor localWifiMonitor = null;
	private CpuMonitor cpuMonitor = null;
	private MonitorObserver monitorObserver;
	/**
	 * Provider name last computed by updateProvider: the operator name on a mobile network, the
	 * pinger's answer on any other connected network, or null when no usable network exists. It is
	 * mirrored into the registry key "provider".
	 */
	private String provider = null;
	
	private FileManager fileManager = null;
	
	private DownloaderEventObserver downloaderObserver;
	private StorageQuotaProvider downloadProvider;
	
	private NewItemObserver newItemObserver;
	private RemovalObserver removalObserver;
	private RemoteRemovalObserver remoteRemovalObserver;
	
	/**
	 * Set once a start intent has been handled; onBind sends the DOWNLOAD_UPDATE broadcast only
	 * while it is still false.
	 */
	private boolean serviceStarted = false;
	private CellQuotaResetTask cellQuotaResetTask;
	
	private ContentResolver contentResolver;
	private RegistryInstance registry;
	private Settings settings;
	
	private ClientStorageInfo storageInfo;
	private String clientPackage;
	private Assets assets;
    private Pinger pinger; // used to determine provider from ping reply.  
    /**
     * Bit flags written by BackplaneSyncTask. Bit 1 marks the last sync as failed, and bit 2 marks
     * that a failing run held the wake lock and kept an extra hold. MonitorObserver.isOkay retries
     * while the value is non-zero, and a successful sync sets it back to 0. It is volatile because
     * sync threads write it and monitor callbacks read it.
     */
    private volatile int syncFailureState = 0;

	// message types
	private final int STORAGE_CHECK = 1;
	private final int ACQUIREWAKELOCK = 2;
	
	/**
	 * One reference-counted partial wake lock for the whole process, created lazily by
	 * getWakeLock; wakeLockCount only tracks holds for the log lines.
	 */
	public static PowerManager.WakeLock iWakeLock = null;
	private static int wakeLockCount = 0;

    /**
     * Binder handed to bound clients. Every call forwards to the downloader, and pause and resume
     * also store the choice in the registry, where other code in this service reads it.
     */
    private final IVirtuosoService.Stub binder = new IVirtuosoService.Stub() {

        public int state() {
        	return downloader.state();
        }
        
        public void pauseDownloads() {
            if (CommonUtil.Log.iLogLevel > 2) {
                CommonUtil.Log.d(logTag, "pauseDownloads");
            }
            downloader.Pause();
            RegistryInstance reg = new RegistryInstance(
                    contentResolver,
                    clientPackage);
            // Stores "2" under downloader_init_state. On PROCESS_DEFERRED_SUBSCRIPTIONS,
            // subscriptionsReceiver checks for this value and leaves the engine paused instead of
            // resuming it.
            reg.set(
                    "downloader_init_state",
                    "2");
        }

        public void resumeDownloads() {
            if (CommonUtil.Log.iLogLevel > 2) {
                CommonUtil.Log.d(logTag, "resumeDownloads");
            }
            downloader.Resume();
            RegistryInstance reg = new RegistryInstance(
                    contentResolver,
                    clientPackage);
            // Stores "1", so a later deferred-subscription scan goes on to call Resume().
            reg.set(
                    "downloader_init_state",
                    "1");
        }
        
        // The current, windowed and overall figures differ only in which downloader measurement is
        // read; each is converted with mbs().
        public double getCurrentThroughput() {
            return downloader.currentThroughput().mbs();
        }
        
        public double getWindowedThroughput() {
            return downloader.windowedThroughput().mbs();
        }
        
        public double getOverallThroughput() {
            return downloader.overallThroughput().mbs();
        }

        // Test settings pass straight through to the downloader, and resetTestSettings clears them
        // there.
        public void setTestSettings(Bundle extras) {
        	downloader.setTestSettings(extras);
        }

        public void resetTestSettings() {
        	downloader.clearTestSettings();
        }

	};

	/**
	 * Empty named subclass; createStorageHandler builds an anonymous subclass of it that holds the
	 * message handling.
	 */
	private static class StorageHandler extends Handler {
	}

	public VirtuosoService() {
	}

    @Override
    public IBinder onBind(Intent arg0) {
        
        // A bind that comes before any start intent first announces DOWNLOAD_UPDATE. The current
        // status is then broadcast and expired content is swept on a new thread, since
        // expireContent queries and updates the file table page by page.
        if (!serviceStarted) {
            CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.DOWNLOAD_UPDATE");
        }
        downloader.broadcastStatus();

        Runnable r = new Runnable() {
            public void run() {
                expireContent();
            }
        };
        
        new Thread(r).start();
        return binder;
    }
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// handler is created first because scheduleCellQuotaReset, called later in onCreate, posts
    	// to it; Handler() binds to the Looper of the thread running onCreate.
    	handler = new Handler();
    	CommonUtil.setApplicationContext(getApplicationContext());

    	// make sure the client set the client package metadata.
    	try {
	        // The client package scopes every content URI, registry entry and broadcast action in
	        // this service. A missing meta-data bundle throws inside the try and is rethrown as a
	        // RuntimeException, and an empty value is rejected just below, so onCreate cannot
	        // continue without it.
	        clientPackage = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.briridor.virtuososdk.client.pckg");
    	} catch (Exception e) {
    		throw new RuntimeException("cannot retrieve authority", e);
    	}
        if(TextUtils.isEmpty(clientPackage))
        	throw new RuntimeException("cannot retrieve client. was the metadata for com.briridor.virtuososdk.client.pckg specified in the manifest under application?");

    	// setup internals
    	fileManager = new FileManager(getApplicationContext(), clientPackage);
    	assets = new Assets(getApplicationContext(), clientPackage);
    	settings = new Settings(getApplicationContext(), clientPackage);
    	contentResolver = getApplicationContext().getContentResolver();
    	registry = new RegistryInstance(
                contentResolver,
                clientPackage);

        // storageInfo is shared by the StorageQuotaProvider, the storage handler, quotaUpdate and
        // hasStorageSpace; each of them calls update() before reading the available space.
        storageInfo = new ClientStorageInfo(clientPackage,getApplicationContext(),registry,settings);
    	
    	newItemObserver = new NewItemObserver();
    	remoteRemovalObserver = new RemoteRemovalObserver();
    	removalObserver = new RemovalObserver();
    	
    	connectivityMonitor = ConnectivityMonitor.getInstance();
    	batteryMonitor = BatteryMonitor.getInstance();

    	cpuMonitor = CpuMonitor.instance();
    	cpuMonitor.startMonitoring();

    	pinger = new Pinger();
    	// Starts the provider lookup on a background thread; provider is only filled in when that
    	// thread finishes.
    	checkNetwork();
    	
    	downloaderObserver = new DownloaderEventObserver();
    	
    	downloadProvider = new StorageQuotaProvider(
    	        settings,
    	        registry,
    	        assets,
    	        contentResolver,
    	        storageInfo);
    	
    	// The downloader is built with downloaderObserver and downloadProvider, so both must exist
    	// first, and monitorObserver in turn needs the downloader.
    	downloader = new DownloaderImpl(getApplicationContext(), clientPackage, downloaderObserver, downloadProvider, batteryMonitor, cpuMonitor,assets);
    	monitorObserver = new MonitorObserver(getApplicationContext(), downloader, registry);

        // Sets the provider key to the last known provider code.
        registry.set(
                "provider",
                provider);
    	
    	// The downloader is told that setup is complete before any monitor, observer or receiver
    	// is attached, since those are added after this point and can call into it.
    	downloader.InitiliazationComplete();

        // From here on, connectivity, battery and local wifi changes reach the downloader through
        // monitorObserver. releaseResources detaches it from the connectivity and battery monitors
        // and releases the wifi monitor.
        connectivityMonitor.addObserver(monitorObserver);
        batteryMonitor.addObserver(monitorObserver);
        localWifiMonitor = LocalWifiMonitor.instance();
        localWifiMonitor.addObserver( monitorObserver );
    	
        // weekly callback to reset the cell quota
        scheduleCellQuotaReset();

        // create the storage post check scheduler
        createStorageHandler();
        
        // register all the receivers we need.
        registerReceivers();

        // make sure the root directory exists on startup for apps which dont read the doc for this.
        CommonUtil.Directory.createRoot(CommonUtil.getApplicationContext());
        
        // schedule backplane alarm
        scheduleBackplaneAlarm();

        // schedule the integrity check
        new IntegrityManager(getApplicationContext(), clientPackage).start();
      
        // enforce exclusive service
        enforceExclusiveService();

        //seed since
        final SubscriptionsManager subsManager = new SubscriptionsManager(getApplicationContext(), clientPackage);
        // When getSince returns zero or less for this client, seedSince runs on a thread of its
        // own so onCreate does not wait for it.
        if(subsManager.getSince(clientPackage) <= 0) {
            Thread runner = new Thread(new Runnable() {
                @Override
                public void run() {
                    subsManager.seedSince();
                }
            });

            runner.start();
        }
    }


    
    /**
     * Chooses between resetting now and waiting, with quotaStart in seconds. Example: if
     * quotaStart is one day before now, 86,400 is below 604,800, so the task is posted with
     * (quotaStart + 604,800 - now) * 1000 = 518,400,000 ms, six days. If a week or more has
     * passed, resetCellQuota runs at once and posts the next run itself.
     */
    private void scheduleCellQuotaReset() {
        if (cellQuotaResetTask == null) cellQuotaResetTask = new CellQuotaResetTask();

        long now = (new Date()).getTime() / 1000;
        long quotaStart = settings.getCellularDataQuotaStart();
        long interval = 7 * 24 * 60 * 60; // one week in seconds
        if (now - interval >= quotaStart) {
            resetCellQuota(cellQuotaResetTask, true);
        } else {
            // Removing the task before posting keeps a single pending reset for it on handler.
            handler.removeCallbacks(cellQuotaResetTask);
            handler.postDelayed(cellQuotaResetTask, (quotaStart + interval - now) * 1000);
        }
    }

    private class NewItemObserver extends ContentObserver {

        public NewItemObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean asValue) {
            // The one-argument callback delegates to the two-argument one, so both platform entry
            // points take the same path.
            onChange(asValue, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            downloader.NewItem();
        }

        void registerObserver() {
            getApplicationContext().getContentResolver().registerContentObserver( Uri.parse("content://"+clientPackage+"/dq/switch"), true, this);
        }

        void unregisterObserver() {
            getApplicationContext().getContentResolver().unregisterContentObserver(this);
        }

    }
    
    /**
     * Same pattern for /dq/removal: a change tells the downloader that an item was removed, with
     * ItemRemoved(false).
     */
    private class RemovalObserver extends ContentObserver {

        public RemovalObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean asValue) {
            onChange(asValue, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            downloader.ItemRemoved(false);
        }

        void registerObserver() {
            getApplicationContext().getContentResolver().registerContentObserver( Uri.parse("content://"+clientPackage+"/dq/removal"), true, this);
        }

        void unregisterObserver() {
            getApplicationContext().getContentResolver().unregisterContentObserver(this);
        }

    }
    
    /**
     * Same pattern for /dq/remoteremoval, which calls ItemRemoved(true) so the downloader can tell
     * remote removals from local ones.
     */
    private class RemoteRemovalObserver extends ContentObserver {

        public RemoteRemovalObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean asValue) {
            onChange(asValue, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            downloader.ItemRemoved(true);
        }

        void registerObserver() {
            getApplicationContext().getContentResolver().registerContentObserver( Uri.parse("content://"+clientPackage+"/dq/remoteremoval"), true, this);
        }

        void unregisterObserver() {
            getApplicationContext().getContentResolver().unregisterContentObserver(this);
        }

    }
    
    /**
     * Create storage handler.  
     * 
     * On a storage check it puts the downloader into retry mode if there is
     * space available, otherwise it schedules another check.
     */
    private void createStorageHandler() {
    	// Handles STORAGE_CHECK on the Looper of the thread that called onCreate; any other what
    	// value is only logged.
    	storageHandler = new StorageHandler() {
            @Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case STORAGE_CHECK:
					handleStorageCheck(msg);
					break;

				default:
		            if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.e(logTag,"c[] Wrong message " + msg.what);
					break;
				}
			}

			// While storageInfo is missing or reports no free space, a new check is queued every 5
			// seconds. Once available space is above 0, the downloader is told to retry and the
			// chain of checks stops.
			private void handleStorageCheck(Message msg) {
				if ( storageInfo == null ) {
		            scheduleStorageRetry();
				} else {
					// check to see if space is available, if not drop through and schedule retry again.
					storageInfo.update();
					if (storageInfo.getAvailable() > 0.0)
						downloader.RetryOnStorageChange();
					else
			            scheduleStorageRetry();
				}
			}
		};
    }
	
	/**
	 * The active-network lookup and provider resolution run on a new thread. With no
	 * ConnectivityManager or no active network, updateProvider is never called and provider keeps
	 * its previous value.
	 */
	private void checkNetwork() {
    	Runnable run = new Runnable() {
            @Override
            public void run() {
                ConnectivityManager mgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (mgr == null) return;
                NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
                if (networkInfo == null) return;
                updateProvider(networkInfo);
            }
        };
        new Thread(run).start();
    }
    
    private void updateProvider(NetworkInfo networkInfo) {
        // provider is cleared first, so any network that is not connected-or-connecting and
        // available leaves it null. A mobile network uses the telephony operator name, and any
        // other type asks the pinger.
        provider = null;
        if (networkInfo != null 
                && networkInfo.isConnectedOrConnecting() 
                && networkInfo.isAvailable()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                
                TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                provider = tm.getNetworkOperatorName();
                
            } else {
                provider = pinger.providerfromPing();
            }
        }
    }
    
	/**
	 * Returns the process load when app is true and the system-wide load otherwise, both as
	 * cpuMonitor reports them; CpuThreshold makes the same choice for thresholds.
	 */
	public float CpuLoad(boolean app) {
	    if (app) {
	        return cpuMonitor.processUsage();
	    } else {
	        return cpuMonitor.systemUsage();
	    }
	}
	
	public int CpuThreshold(boolean app) {
	    if (app) {
	        return cpuMonitor.processThreshold();
	    } else {
	        return cpuMonitor.systemThreshold();
	    }
	}

	/**
	 * Cancels any scheduled retry of low storage call. 
	 */
	private void cancelStorageCheck() {
		// Drops every STORAGE_CHECK still queued, whether scheduleStorageCheck or
		// scheduleStorageRetry posted it.
		storageHandler.removeMessages(STORAGE_CHECK);
	}

	/**
	 * Checks the storage space at the specifc delay ms.
	 * @param delay delay in milliseconds
	 */
	private void scheduleStorageCheck(long delay) {
		// Cancelling first means the new check replaces any pending ones, so this path leaves
		// exactly one check queued.
		cancelStorageCheck();
		sendStorageMessage(delay);
	}

	/**
	 * Checks storage after specific delay ms.
	 */
	private void scheduleStorageRetry() {
	    // Unlike scheduleStorageCheck, this does not cancel queued checks, so each call adds one
	    // more message. The storage handler and the downloader's failure path both use it.
	    sendStorageMessage(5 * 1000); //5 seconds 
	}
	
	private void sendStorageMessage(long delay) {
		Message msg = new Message();
		msg.what = STORAGE_CHECK;
		storageHandler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Exits the process if this non exported service is found declaring the
	 * start service intent filter action in its own package.
	 */
	private void enforceExclusiveService() {

		final String serviceName = "virtuososdk.intent.action.START_VIRTUOSO_SERVICE_3.12.0.15887";
		Runnable run = new Runnable() {
            @Override
			public void run() {
				// The check runs on a new thread because it queries the package manager. The
				// package is searched only when CommonUtil.isExported reports false. A service in
				// this same package that answers the action ends the process with System.exit(0),
				// right after the log line.
				if (!CommonUtil
						.isExported(VirtuosoService.this.getApplicationContext())) {
					Intent intent = new Intent();
					intent.setAction(serviceName);
					PackageManager m = VirtuosoService.this
							.getApplicationContext().getPackageManager();
					for (ResolveInfo info : m.queryIntentServices(intent, 0)) {
						String pckg = info.serviceInfo.packageName;
						if (pckg != null
								&& pckg.equals(VirtuosoService.this
										.getApplicationContext().getPackageName())) {
							if (CommonUtil.Log.iLogLevel > 1)
								CommonUtil.Log
										.i(logTag,
												"Illegal: private virtuoso must not declare intent filter action + : "
														+ serviceName);
							System.exit(0);
						}
					}

				}

			}
		};
        new Thread(run).start();
	}
	

    @Override
    public void onDestroy() {
        if (CommonUtil.Log.iLogLevel > 2)
            CommonUtil.Log.d(logTag,
                    "onDestroy(): Entering the onDestroy method");
		// Receivers and observers are removed before releaseResources runs downloader.cleanup(),
		// so broadcasts and content changes stop being dispatched first. The pending cell quota
		// reset is removed so handler does not run it after destruction.
		unregisterReceivers();
        handler.removeCallbacks(cellQuotaResetTask);
        releaseResources();
        super.onDestroy();
    }
    
    /**
     * Detaches monitorObserver from the connectivity and battery monitors, releases the wifi
     * monitor, stops CPU sampling and lets the downloader clean up its own state.
     */
    private void releaseResources() {
        connectivityMonitor.removeObserver(monitorObserver);
        batteryMonitor.removeObserver(monitorObserver);
        localWifiMonitor.release();
    	cpuMonitor.stopMonitoring();
    	downloader.cleanup();
    }

	@Override
	public void onLowMemory() {
        // Low memory is only logged here; no cache or engine state is released.
        if (CommonUtil.Log.iLogLevel > 0)
            CommonUtil.Log.w(logTag, "Service: OnLowMemory()");
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}
   
    @Override
    public void onRebind(Intent intent) {
        // Same status broadcast and background expiry sweep as onBind, without the DOWNLOAD_UPDATE
        // announcement.
        if (CommonUtil.Log.iLogLevel > 2)
            CommonUtil.Log.d(logTag, "onRebind");
    	super.onRebind(intent);
    	downloader.broadcastStatus();
        Runnable r = new Runnable() {
            public void run() {
                expireContent();
            }
        };
        
        new Thread(r).start();
    }

    
    
    /**
     * START_STICKY asks the system to recreate the service after it is killed. In that case it may
     * deliver a null intent, which handleStartIntent copes with.
     */
    @Override
    public int onStartCommand(Intent intent,int flags, int startId) {
    	// Process the intent
    	handleStartIntent(intent);
    	// want our service to continue running
    	return START_STICKY;
    }
    
    
    @Override
    public void onStart(Intent intent, int startId) {
    	// Takes the same path as onStartCommand.
    	handleStartIntent(intent);
    }
    
    private void handleStartIntent(Intent intent) {
    	
        if (CommonUtil.Log.iLogLevel > 2)
            CommonUtil.Log.d(logTag,
                    "onStart(): Entering the onStart method");

        // The status broadcast, expiry sweep, expiry alarm and integrity check run for every
        // start, including a null intent or one with no action. Only the action-specific steps and
        // the SERVICE_STARTED broadcast depend on the intent.
        serviceStarted = true;
        downloader.broadcastStatus();
        Runnable r = new Runnable() {
            public void run() {
                expireContent();
            }
        };
        new Thread(r).start();
        
        // replace the current expiry alarm.
        scheduleExpiryAlarm();

        // kick off integrity check
        new IntegrityManager(getApplicationContext(), clientPackage).start();

        // A null intent, as from a sticky restart, stops here, so SERVICE_STARTED is not broadcast
        // for it.
        if (intent == null) {
            if (CommonUtil.Log.iLogLevel > 0)
                CommonUtil.Log.e(logTag, "c): Intent is null: not starting service");
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            if (CommonUtil.Log.iLogLevel > 0)
                CommonUtil.Log.w(logTag, "onStart(): No Action: not starting service");
            return;
        }
        
        if (CommonUtil.Log.iLogLevel > 2)
            CommonUtil.Log.d(logTag, "onStart(): action is " + action);

        if (action.equals("virtuoso.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING")) {
            CommonUtil.Log.infoAlways(logTag, "setting log level");
            Bundle extras = intent.getExtras();
            // The level comes from the "loglevel" extra; with no extras or no such key it becomes
            // 0. At level 0, every check of the form iLogLevel > 0, > 1 or > 2 in this class skips
            // its log line, while infoAlways still writes.
            CommonUtil.Log.iLogLevel = extras != null ? extras.getInt("loglevel", 0) : 0;
            CommonUtil.Log.infoAlways(logTag, "setting log level to " + CommonUtil.Log.iLogLevel);
        }
        
        // This unprefixed action syncs with useWakelock true, while the client-prefixed action
        // handled by apiReceiver syncs without the lock.
        if (action.equals("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE")) {
        	backplaneSync(true);
        }
        
        broadcastServiceStarted();
    }

    private void broadcastServiceStarted() {
    	// Like the other actions this service sends, the action is prefixed with clientPackage.
    	final String action = clientPackage + ".virtuosos.intent.action.SERVICE_STARTED";
    	CommonUtil.Broadcasts.sendBroadcast(action);
	}

	
	/** determines next content expiry time
	 * @return next expiry time in seconds, with a five second margin added.
	 */
	private long getNextContentExpiry() {
	    // All times here are seconds since the epoch, the same unit handleFileComplete stores for
	    // completion time.
	    long now = System.currentTimeMillis() / 1000;
	    long queryExpiry = Long.MAX_VALUE;
	    ContentResolver resolver = getApplicationContext()
	            .getContentResolver();
	    
	    // Query in windows of 250 entries to save resources on systems with a lot of entries in the DB.
	    int windowOffset = 0;
	    int windowSize = 250;
	    
	    Uri uri = File.FileColumns.CONTENT_URI(clientPackage);
	    String[] projection = {
	            "_id",
	            "completeTime",
	            "firstPlayTime",
	            "ead",
	            "eap",
	            "startWindow",
	            "endWindow",
	            "errorType",
	            "expectedSize",
	            "contentLength",
	            "filePath"
	    };
	    // A row qualifies unless errorType is 11, and then only if endWindow is still in the
	    // future, or eap is non-negative and firstPlayTime is set, or ead is non-negative and
	    // completeTime is set. PermissionManager.effectiveExpiry then combines those values per
	    // row.
	    String selection = "errorType<>11 AND (endWindow>" + now
	            + " OR (eap>= 0 AND firstPlayTime> 0) OR (ead>= 0 AND completeTime> 0))";
	    // The sort-order argument carries a LIMIT clause, which pages through matching rows
	    // ordered by _id, 250 at a time: offsets 0, 250, 500 and so on.
	    String query = "_id LIMIT " + windowOffset + ", " + windowSize;
	    Cursor c = null;
	    
	    try {
	        c = resolver.query(uri, projection, selection, null, query);
	        
	        // iterate through all possible item using a window to save resources.
	        while(c != null && c.getCount() > 0) {

	            c.moveToFirst();
	            while (!c.isAfterLast()) {
	                long cT = c.getLong(c.getColumnIndex("completeTime"));
	                long fP = c.getLong(c.getColumnIndex("firstPlayTime"));
	                long ed = c.getLong(c.getColumnIndex("ead"));
	                long ep = c.getLong(c.getColumnIndex("eap"));
	                long la = c.getLong(c.getColumnIndex("endWindow"));
	                
	                // Only expiries still in the future count, and the smallest wins. Example:
	                // rows with expiries now-10, now+300 and now+60 leave queryExpiry at now+60.
	                long expiry = PermissionManager.effectiveExpiry(ed, ep, la, cT, fP);
	                if (expiry > now && expiry < queryExpiry)
	                    queryExpiry = expiry;
	                c.moveToNext();
	            }
	            windowOffset += windowSize;
	            query = "_id LIMIT " + windowOffset + ", " + windowSize;
	            // Each page's cursor is closed before the next query. The loop ends when a page
	            // comes back empty or null, and the finally block closes the last cursor.
	            c.close();
	            c = resolver.query(uri, projection, selection, null,
	                    query);
	        }
	        
	    } finally {
	        if (c != null)
		        c.close();
	    }
	    
	    // if we found an alarm time then add a small buffer to allow all expiry functions to be completed before
	    // we hit an alarm
	    if (queryExpiry < Long.MAX_VALUE) {
	        queryExpiry+=5;
	        if (CommonUtil.Log.iLogLevel > 2)
	            CommonUtil.Log.d(
	                    logTag,
	                    "Found next content expiry of "
	                            + Long.toString(queryExpiry));

	    }
        // Long.MAX_VALUE means no qualifying expiry, and scheduleExpiryAlarm then sets no alarm
        // from this source.
        return queryExpiry;
	}
	
	/**
	 * Finds the next start window after now and notifies the lists holding
	 * items whose start window has already opened.
	 */
	private long getNextStartWindow() {
	    
	    // Besides returning the next opening time plus 5 s, or Long.MAX_VALUE when there is none,
	    // this sends change notifications for windows that have just opened.
	    long now = System.currentTimeMillis() / 1000;
	    long queryStart = Long.MAX_VALUE;
	    
	    boolean iFoundClosest = false, iNotifyQueueChange = false, iNotifyDownloadedChange = false, iNotifyDeferredChange = false;
	    
	    ContentResolver resolver = getApplicationContext().getContentResolver();
	    Uri uri = File.FileColumns.CONTENT_URI(clientPackage);
	    String[] projection = {
	            "_id",
	            "startWindow",
	            "errorType",
	    };
	    
	    // startWindow > now-10 keeps windows that opened in the last ten seconds, which are the
	    // ones that raise notifications. Rows whose start window equals their creation time are
	    // excluded, as are rows with errorType 11.
	    String selection = "errorType<>11 AND startWindow<>creationTime AND startWindow>" + (now-10);
	    
	    int offset = 0;
	    // Ascending startWindow order lets the scan stop at the first row after now, because no
	    // later row can open sooner.
	    String query = "startWindow ASC LIMIT " + offset + ", " + 250;
	            
	    Cursor c = null;
	    //iterate through all possible item using a window to save resources.
	    try {
	        c = resolver.query(uri, projection, selection, null, query);
	        while(c != null && c.getCount() > 0 && !iFoundClosest) {
	    
	            c.moveToFirst();
	        	long s = 0l;
	        	int errorType = 0;
	        	while (!c.isAfterLast() && !iFoundClosest) {
	        		// Columns are read by position, so indexes 1 and 2 must stay startWindow and
	        		// errorType in the projection above.
	        		s = c.getLong(1);
	        		errorType = c.getInt(2);
	        		// Example: with now = 1000 and rows at startWindow 995 with errorType 10 and
	        		// 1200 with errorType 0, the downloaded list is notified and 1205 is returned.
	        		// The 1200 row is not yet open, so the deferred flag stays down.
	        		if (s <= now) {
	        			// errorType 0 maps to the deferred list, 10 to downloaded, and every other
	        			// value to the queue.
	        			if ( errorType == 0) {
	        				iNotifyDeferredChange = true;
	        			} else if (errorType == 10) {
	        				iNotifyDownloadedChange = true;
	        			} else {
	        				iNotifyQueueChange = true;
	        			}
	        		}
	        		
	        		if (s > now && s < queryStart) {
	        		    
        		        queryStart = s;
        		        iFoundClosest = true;
	        		}
	        		c.moveToNext();
	        	}
	        	
	        	if (iFoundClosest)
	        	    break;
	            
	            offset += 250;
	            query = "startWindow ASC LIMIT " + offset + ", 250";
	            c.close();
	            c = resolver.query(uri, projection, selection, null, query);
	        }
        
    	} finally {
    	    if (c != null && !c.isClosed()) {
    	        c.close();
    	    }
    	}
	    
	    // same margin that we apply to content expiry
        if (queryStart < Long.MAX_VALUE) {
            queryStart += 5;
            if (CommonUtil.Log.iLogLevel > 2)
                CommonUtil.Log.d(logTag, "Found next start window of "
                        + queryStart + " will ret "
                        + Long.toString(queryStart)
                        + "current time is: "+now);
        }
        
        if (CommonUtil.Log.iLogLevel > 2)
            CommonUtil.Log.d(logTag, "will notify queue: "+iNotifyQueueChange +" downloaded: "+iNotifyDownloadedChange+" deferred: "+iNotifyDeferredChange);
	    // Notifications go out after the cursor is closed, at most one per list however many rows
	    // opened.
	    if (iNotifyQueueChange) {
        	resolver.notifyChange(this.assets.getQueue().CONTENT_URI(), null);
        }
        
        if(iNotifyDeferredChange) {
        	resolver.notifyChange(this.assets.getDeferred().CONTENT_URI(), null);
        }
        
    	if ( iNotifyDownloadedChange ) {
    		resolver.notifyChange(this.assets.getDownloaded().CONTENT_URI(),null);
    	}
    	
    	return queryStart;
	}
	
    /**
     * Walks candidate rows page by page, asks PermissionManager.canPlay about each one, and
     * expires through assets.expire every row for which it returns 4. It is called from bind,
     * rebind, start, the ACTION_PROCESS_EXPIRY receiver and locked backplane syncs, always on a
     * thread other than the caller's.
     */
    private void expireContent() {
		ContentResolver resolver = getApplicationContext()
                .getContentResolver();
		int windowOffset = 0;
		int windowSize = 250;
		Uri uri = File.FileColumns.CONTENT_URI(clientPackage);
		String[] projection = {
				"_id",
				"errorType",
				"uuid",
				"completeTime",
				"firstPlayTime",
				"ead",
				"eap",
				"startWindow",
				"endWindow",
				"errorType",
				"expectedSize",
				"contentLength",
				"filePath"
		};

        String query = "_id LIMIT " + windowOffset + ", " + windowSize;
        long now = System.currentTimeMillis() / 1000;
        // Mirrors the selection in getNextContentExpiry: endWindow already passed instead of still
        // ahead, with the same eap and ead clauses.
        String selection = "errorType<>11 AND (endWindow<" + now
                + " OR (eap>= 0 AND firstPlayTime> 0) OR (ead>= 0 AND completeTime> 0))";
        Cursor c = null;
        
		try {
			c = resolver.query(uri, projection, selection, null, query);
			
		    while(c != null && c.getCount() > 0) {
				int expired = 0;
				// moveToNext from the starting position, before the first row, visits each row of
				// the page once.
				while (c != null && c.moveToNext()) {
					String uuid = c.getString(c
							.getColumnIndex("uuid"));
			        long cT = c.getLong(c.getColumnIndex("completeTime"));
			        long fP = c.getLong(c.getColumnIndex("firstPlayTime"));
			        long ed = c.getLong(c.getColumnIndex("ead"));
			        long ep = c.getLong(c.getColumnIndex("eap"));
			        long fa = c.getLong(c.getColumnIndex("startWindow"));
			        long la = c.getLong(c.getColumnIndex("endWindow"));
			        PermissionManager p = new PermissionManager();
			        // The file size for the permission check comes from
			        // PermissionManager.getFileSize, using errorType, expectedSize and
			        // contentLength.
			        double size = p.getFileSize((int) c.getLong(c.getColumnIndex("errorType")), c.getDouble(c.getColumnIndex("expectedSize")), c.getDouble(c.getColumnIndex("contentLength")));
			        String filePath = c.getString( c.getColumnIndex("filePath") );
			        int permission = p.canPlay(getApplicationContext(), clientPackage, ed, ep, fa, la, cT, fP, size,filePath);
			        if (permission == 4) {
			            // An exception from a single expire is swallowed so one row does not stop
			            // the sweep; that row is then not counted in expired.
			            try {
			                if (CommonUtil.Log.iLogLevel > 2)
			                    CommonUtil.Log.d(logTag,"Found expired content(" + uuid + ")");
  			                int id = c.getInt( c.getColumnIndex("_id") );
			                assets.expire(id);
			                expired++;

			            } catch (Exception e) {
			            }
			        }
				}
				// The offset advances by the page size minus the rows expired in that page.
				// Example: a page of 250 rows with 3 expired moves the offset from 0 to 247.
				windowOffset += windowSize - expired;
	            query = "_id LIMIT " + windowOffset + ", " + windowSize;
	            if ( c != null ) {
	            	c.close();
	            	c = null;
	            }
	            c = resolver.query(uri, projection, selection, null, query);
		    }
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
	}
	
	private void backplaneSync(boolean useWakelock) {
		// Short form used by start intents; such a sync is never forced.
		backplaneSync(useWakelock, false);
	}
	
    
    /**
     * Runnable for one sync. Its body is synchronized on the class object, so overlapping syncs
     * from alarms, receivers and retries run one after another and update backplaneSyncCount and
     * syncFailureState in turn.
     */
    private class BackplaneSyncTask implements Runnable {
    	final String logTag = BackplaneSyncTask.class.getName();
    	boolean usingLock = false;
    	boolean forceSync = false;
    	
    	BackplaneSyncTask(boolean lock, boolean force){
    		usingLock = lock;
    		forceSync = force;
    	}
    	
		@Override
		public void run() {
		    synchronized (BackplaneSyncTask.class) {
		    ++backplaneSyncCount;
		    BackplaneSettings s = new BackplaneSettings(getApplicationContext(), clientPackage);
		    // When the backplane is disabled, the run still counts toward backplaneSyncCount, and
		    // a lock-holding run releases one hold before returning.
		    if(s.getBackplaneFeatureDisabled()) {
		    	CommonUtil.Log.d(logTag, "Backplane Disabled - no need to sync.");
		    	if (usingLock) releaseWakeLock(getApplicationContext(), "");
		    	return; // no need to sync if we have disabled the backplane
		    }
		    // A sync happens when there are subscriptions, on the 12th counted run, when the
		    // caller holds the wake lock, or when forced; otherwise the run only bumps the
		    // counter. Example: with no subscriptions and only unlocked, unforced calls, runs 1 to
		    // 11 do nothing and run 12 syncs.
		    Boolean doSync = assets.getFeeds().hasSubscriptions() || backplaneSyncCount >= 12 || usingLock == true || forceSync;
		    // a sync is forced on every 12th run.
		    if (backplaneSyncCount >= 12) {
		        backplaneSyncCount = 0;
		    }

		    if (doSync == true) {
		        SyncRequest req = new SyncRequest(CommonUtil.getApplicationContext(), clientPackage);
		        JSONObject syncResp = req.executeToJson(getApplicationContext(), new Bundle());
		        if (!Request.isSuccess(syncResp)) {
		            if (CommonUtil.Log.iLogLevel > 0)
		                CommonUtil.Log.w(VirtuosoService.logTag, "Backplane sync failed: " + Request.getResponseString(syncResp));

		            // our wifi may or may not be in a bad state so we reset it and wait
		            // for network connection or do another retry
		            boolean kept = (syncFailureState & 2) == 2;
		            // Bit 1 is raised and bit 2 is carried over. Example: a state of 3 before the
		            // call gives kept = true and leaves 3, while a state of 0 gives kept = false
		            // and sets 1.
		            syncFailureState = 1 | (syncFailureState & 2);
		            if (usingLock) {
		                if (CommonUtil.Log.iLogLevel > 1)
		                    CommonUtil.Log.i(VirtuosoService.logTag, "will re-acquire wakelock and retry");
		                // On failure the shared lock is acquired a second time (not when an alarm run
		                // finds a hold already kept) before the single
		                // release at the end of run(), so the hold the caller brought in survives
		                // the failure. Example: one hold on entry, two after this call, one after
		                // the release below. That last hold is dropped only by a later sync that
		                // succeeds.
		                if (!kept || forceSync) acquireWakeLock(VirtuosoService.this, "VirtuosoService:BackplaneSync");

		                // indicate failure and usingLock
		                // so if our wifi changes during the lock we will
		                // reaquire the lock.
		                syncFailureState |= 2;
		            } else {
		                if (CommonUtil.Log.iLogLevel > 1)
		                    CommonUtil.Log.i(VirtuosoService.logTag,
		                            "will retry on connection gain");
		            }
		            // Every failure, with or without the lock, broadcasts WIFI_RESET locally and
		            // resets LocalWifiMonitor; MonitorObserver.isOkay(true) later retries while
		            // syncFailureState is non-zero.
		            CommonUtil.Broadcasts.sendLocalBroadcast("virtuoso.intent.action.WIFI_RESET");
		            LocalWifiMonitor.reset();
		        } else {
		            
		            // a previous failure acquired the lock, so treat this run as holding it
		            // and release it below.
		            if ((syncFailureState & 2) == 2) {
		            	// Example: a forced retry from isOkay arrives with state 3, so usingLock
		            	// becomes true and the single release below drops the hold kept at the
		            	// failure. An unforced locked run releases one hold here and one below.
		            	if (usingLock && !forceSync) releaseWakeLock(getApplicationContext(), "");
		            	usingLock = true;
		            }
		                
		            
		            syncFailureState = 0;// lower flag to indicate all is well
		            // The response is committed only after success, and a remote_wipe flag in it
		            // skips the catalog update.
		            req.commit(getApplicationContext(), clientPackage, syncResp);
		            if(!syncResp.optBoolean("remote_wipe", false)) {
		                sendCatalogUpdate(clientPackage);
		            }
		        }
		        
		        // Only runs that hold the lock, including one adopted from an earlier failure,
		        // sweep expired content inline before releasing their hold.
		        if (usingLock) {
		            expireContent();
		            releaseWakeLock(getApplicationContext(), "");
		        } 
		    }
		    }
		}
		
        /**
         * Starts the app's subscription service, found through
         * CommonUtil.appsSubscriptionServiceClass, with action <app package>.CATALOG_UPDATE and
         * subscription_sync set to 1.
         */
        private void sendCatalogUpdate(String packageName) {
        	final Context ctx  = VirtuosoService.this.getApplicationContext();
            final String CATALOG_UPDATE_ACTION = ctx.getPackageName() + ".CATALOG_UPDATE";

            @SuppressWarnings("unchecked")
            final Class serviceClass = CommonUtil.appsSubscriptionServiceClass(ctx);
            Intent intent = new Intent(ctx, serviceClass);
            intent.setAction(CATALOG_UPDATE_ACTION);
            intent.putExtra("subscription_sync", 1);
            if (CommonUtil.Log.iLogLevel > 1) {
                CommonUtil.Log.d(VirtuosoService.logTag, "sending " + CATALOG_UPDATE_ACTION);
            }
            ctx.startService(intent);
        }
		
	}
    
	/** performs a backplane sync on a background thread.
	 * 
	 * @param useWakelock whether a wakelock is held for the sync
	 * @param force backplane execution regardless of other setting values
	 */
	private void backplaneSync(boolean useWakelock, boolean force) {
		CommonUtil.Log.d(logTag,"backplaneSync usingLock: "+useWakelock + " force: " + force);
		// Each sync runs on a new thread; the sync bodies run one at a time.
		Thread runner = new Thread(new BackplaneSyncTask(useWakelock, force));
		runner.start();
	}
	
	/**
	 * Saves a subscribe or unsubscribe event only for a successful operation with a non-empty
	 * uuid. did_fail with a failure_reason_code of 0 still counts as success, since only a
	 * non-zero code stops it. Other event types or a null bundle return at once.
	 */
	private void recordSubscriptionEvent(String authority, int type, Parcelable data) {
		// first make sure we have some data to operate on otherwise we have to abort.
		if (data == null || (type != EVENT_TYPE_SUBSCRIBE && type != EVENT_TYPE_UNSUBSCRIBE))
			return;
		
		Bundle bundle = (Bundle) data;
		int failureReason = 0;
		if (bundle.getBoolean("did_fail")) {
			failureReason = bundle.getInt("failure_reason_code");
		}

		if (failureReason == 0) {
			if (!bundle.containsKey("uuid"))
				return;
			
			String uuid = bundle.getString("uuid");
			if (!TextUtils.isEmpty(uuid))
				InterfaceFactory.virtuosoEvent((type == EVENT_TYPE_SUBSCRIBE) ? "subscribe" : "unsubscribe", uuid, null).save(getApplicationContext(), authority);
		}
	}
    
    private void handleSettingInterrupt(Bundle extras) {
    	// flags is a bit set. Any of 0x800, 8, 4, 2, 1 or 0x400000 logs the interrupt, but only
    	// 0x800 or 0x400000 reach downloader.SettingChange. Example: flags 6 only logs, while
    	// flags 0x802 passes the whole value 0x802 to the downloader.
    	final int reason = extras.getInt("flags");
    	
        if ((reason & (0x800 | 8 | 4 | 2 | 1 | 0x400000)) > 0) {

            if (CommonUtil.Log.iLogLevel > 2)
                CommonUtil.Log.d(logTag, "doInterruptOnSettingChange");

            // notify the downloader if one of the settings we use changed.
            if ((reason & (0x800 | 0x400000)) > 0)
            	downloader.SettingChange(reason);
        }
    }
	
	/**
	 * Answers the downloader's pull queries: storage and cellular allowances, the next item to
	 * fetch and the progress-update settings. The interface methods ignore their IDownloader
	 * argument and delegate to the public helpers.
	 */
	class StorageQuotaProvider implements DownloadProvider {
	    private final ContentResolver resolver;
	    private final Settings settings;
	    private final RegistryInstance registry;
	    private final Assets assets;
	    private final ClientStorageInfo storageInfo;
	    
	    StorageQuotaProvider(Settings settings, RegistryInstance registry, Assets assets, ContentResolver resolver,
	            ClientStorageInfo storageInfo) {
	        super();
	        this.resolver = resolver;
	        this.settings = settings;
	        this.registry = registry;
	        this.assets = assets;
	        this.storageInfo = storageInfo;
	    }
	    
	    public double getAvailableStorage()
	    {
			// storageInfo is refreshed before it is read, so each query sees current free space.
			storageInfo.update();
			return storageInfo.getAvailable();
	    }
	    
	    /**
	     * A negative cellular quota setting means no quota, so the allowance falls back to free
	     * storage. Otherwise CommonUtil.availableCellQuota computes what is left from the registry
	     * and settings. storageInfo.update() runs first in both cases.
	     */
	    public double getCellQuotaRemaining() {
	        if (CommonUtil.Log.iLogLevel > 2) {
	            CommonUtil.Log.d(logTag, "getAllowedCellQuota.");
	        }
	        storageInfo.update();
	        // If no quota set, then download should just depend on available
	        // storage.
	        return settings.getCellularDataQuota() < 0 ? storageInfo.getAvailable() : CommonUtil.availableCellQuota(
	                registry, settings);

	    }

	    /**
	     * With no next item, this returns null when the queue is empty or errored is below qsize.
	     * When qsize <= errored and qsize is non-zero, it returns a bundle holding only
	     * JUST_MAX_ERRED_ITEMS. Example: qsize 3 and errored 3 set the flag, while qsize 0 returns
	     * null.
	     */
	    public Bundle getNextDownloadBundle() {
	        IIdentifier i = assets.getDownloadQueue().getNextDownload();
	        Bundle extras = null;
	        if (i == null) {
	            
	            int qsize = assets.getDownloadQueue().size();
	            int errored = assets.getDownloadQueue().maxErroredCount();
	            if (qsize <= errored && qsize != 0) {
	                if (CommonUtil.Log.iLogLevel > 0)
	                    CommonUtil.Log.w(logTag, "no downloads or all errored, qsize: "
                                + qsize + 
                                " errored: "+ errored);

	                // signal that only items at the maximum error count remain.
    	            extras = new Bundle();
    	            extras.putBoolean("JUST_MAX_ERRED_ITEMS", true); 
	            }
	        } else {
	            // update file path before download for migration purposes
	            if ( i.getType() ==  1) {
	            	IEngVFile f = (IEngVFile) i;
	                if (CommonUtil.Log.iLogLevel > 2)
	                    CommonUtil.Log.d(logTag, "updating file path.");
	            	f.regenerateFilePath(resolver, clientPackage, VirtuosoService.this.getApplicationContext());
                    assets.getDownloadQueue().updateFromDownloader(f, true);
	            } else if (i.getType() ==  4) {
	            	IEngVSegmentedFile f = (IEngVSegmentedFile) i;
	                if (CommonUtil.Log.iLogLevel > 2)
	                    CommonUtil.Log.d(logTag, "updating file path hls.");
	            	f.regenerateFilePath(resolver, clientPackage, VirtuosoService.this.getApplicationContext());
                    assets.getDownloadQueue().updateFromDownloader(f, true);
	            }
	            
	            // check if we have a next download and refresh our free cellspace to see the limit on downloads
	            storageInfo.update();
	            // The item bundle carries the progress settings, the item itself and two size
	            // caps. max_download_size comes from free storage, and max_download_size_cellular
	            // follows the same rule as getCellQuotaRemaining.
	            extras = new Bundle();
	            extras.putAll(getProgressUpdateBundle());
	            extras.putInt("segment_download_progress_rate", settings.getProgressUpdatesPerSegment());
	            extras.putParcelable("download_file_data", i);
                extras.putDouble("max_download_size_cellular",
                        settings.getCellularDataQuota() < 0 ? storageInfo.getAvailable() : CommonUtil
                                .availableCellQuota(registry, settings));
                extras.putDouble("max_download_size",
                        storageInfo.getAvailable());
	            
	        }
	        return extras;
	    }

	    public Bundle getProgressUpdateBundle() {
	        Bundle b = new Bundle();
	        // Progress updates are configured both by time and by percent, and both values are
	        // read fresh from settings on each call.
	        b.putLong("virtuososdk.progressupdate.onMillisecond", settings.getProgressUpdateByTime());
	        b.putInt("virtuososdk.progressupdate.onPercent", settings.getProgressUpdateByPercent());
	        return b;
	    }
	    
	    // == Interface Methods ==========================================
	    
	    @Override
	    public double getAllowedStorageQuota(IDownloader d) {
	        return getAvailableStorage();
	    }

	    @Override
	    public double getAllowedCellQuota(IDownloader d) {
	        return getCellQuotaRemaining();
	    }

	    @Override
	    public Bundle getItemBundle(IDownloader d) {
	        return getNextDownloadBundle();
	    }
	    
	    @Override
	    public Bundle getProgressUpdateConfiguration(IDownloader d) {
	        return getProgressUpdateBundle();
	    }
	}
	
	/**
	 * One observer registered with the connectivity, battery and local wifi monitors; it forwards
	 * each event to the downloader and keeps provider current.
	 */
	class MonitorObserver implements BatteryMonitor.IBatteryObserver, ConnectivityMonitor.IOnConnectivityChangeObserver, LocalWifiMonitor.IWifiCheckObserver {

	    private final Context context;
	    private final IDownloader downloader;
	    private final RegistryInstance registry;

	    MonitorObserver(Context c, IDownloader downloader, RegistryInstance registry) {
	        this.context = c.getApplicationContext();
	        this.registry = registry;
	        this.downloader = downloader;
	    }

		@Override
		public void isOkay(boolean ok) {
          if (CommonUtil.Log.iLogLevel > 2)
              CommonUtil.Log.d(VirtuosoService.logTag,
                  new StringBuilder("received is okay from monitor [").append((ok == true) ? "true]" : "false]").toString());
			// Only a true result polls connectivity and may retry a failed sync. Every failure
			// sets bit 1 of syncFailureState, so a retry from here always runs forced, and it uses
			// the wake lock only when bit 2 is set.
			if (ok == true) {
				// poll the connectivity manager to get the latest state of connectivity and
				// update the state of the downloader
				ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (conMgr != null) {
				    this.onConnectivityChange(conMgr.getActiveNetworkInfo());
	                
	                // retry a previously failed sync.
	                if (syncFailureState > 0) {
	                    if (CommonUtil.Log.iLogLevel > 1)
	                        CommonUtil.Log.i(logTag, "retrying sync due to previous failure");
	                    backplaneSync( (syncFailureState&2) == 2, (syncFailureState&1) == 1);
	                }
				}
			}
		}

	    @Override
	    public void onConnectivityChange(NetworkInfo networkInfo) {
	        // provider is recomputed on the monitor's calling thread and stored in the registry
	        // before the downloader hears of the change.
	        updateProvider(networkInfo);
	        registry.set("provider", provider);
            if (CommonUtil.Log.iLogLevel > 2)
                CommonUtil.Log.d(VirtuosoService.logTag,
                    "sending onConnectivityChange to downloader");
	        downloader.onConnectivityChange(networkInfo);
	    }

	    @Override
	    public void onPowerConnected() {
            if (CommonUtil.Log.iLogLevel > 2)
                CommonUtil.Log.d(VirtuosoService.logTag,
                    "sending onPowerConnected to downloader");
	        downloader.onPowerConnected();
	    }

	    @Override
	    public void onPowerDisconnected() {
            if (CommonUtil.Log.iLogLevel > 2)
                CommonUtil.Log.d(VirtuosoService.logTag,
                    "sending onPowerDisconnected to downloader");
	        downloader.onPowerDisconnected();
	    }

	    @Override
	    public void onBatteryLevelChanged(int level) {
            if (CommonUtil.Log.iLogLevel > 2)
                CommonUtil.Log.d(VirtuosoService.logTag,
                    "sending onBatteryLevelChanged to downloader");
	        downloader.onBatteryLevelChanged(level);
	    }
	}

    /**
     * Event type codes accepted by recordSubscriptionEvent; any other value makes it return
     * without saving.
     */
    static final int EVENT_TYPE_SUBSCRIBE    = 33;
    static final int EVENT_TYPE_UNSUBSCRIBE  = 34;
    
    /**
     * Handles callbacks from the downloader
     */
    class DownloaderEventObserver implements DownloaderObserver {

        /**
         * status selects the callback kind: 0 engine status, 1 file start, 2 and 37 progress (37
         * being a heartbeat), 3 completion and 16 removal. 4 and 6 to 15 are ignored, and any
         * other value is logged.
         */
        @Override
        public void downloadUpdate(IDownloader downloader, int status,
                Parcelable data) {
            switch (status) {
            case 0: {
                Bundle bundle = (Bundle) data;
                VirtuosoEngineStatus vStatus = (VirtuosoEngineStatus) bundle.getParcelable("download_update_data");
                if (CommonUtil.Log.iLogLevel > 2) CommonUtil.Log.d(logTag, "Got status " + vStatus.status());
                // Engine status 1 with forceIdleOnNewItemAfterDeleteDuringIdle returns before the
                // status broadcast and any notification; without that extra it goes on to the
                // broadcast and notification steps below.
                switch (vStatus.status()) {
                    case 1:
                        Bundle extras = vStatus.extras();
                        if (extras.getBoolean("forceIdleOnNewItemAfterDeleteDuringIdle")) {
                            if (CommonUtil.Log.iLogLevel > 2) CommonUtil.Log.d(logTag,"Got EXTRA_DELETION_DURING_IDLE_FORCED_NEW_IDLE");
                            return; 
                        } else {
                            break;
                        }
                    case 4:
                        Bundle statusExtras = vStatus.extras();
                        if (statusExtras != null) {
                            int reason = statusExtras.getInt( "failure_reason" );
                            // Failure reasons 4 and 5 queue a storage retry in 5 seconds, and the
                            // case then continues into the error handling for status 5.
                            if (reason == 5 || reason == 4) {
                                scheduleStorageRetry();
                            }
                        }
                        // NO BREAK intentional
                    case 5:
                        if (CommonUtil.Log.iLogLevel > 2) CommonUtil.Log.d(logTag,"Got error status");
                        IIdentifier i = null;
                        IAsset f = (IAsset) vStatus.extras().getParcelable(
                                "virtuoso_file");
                        if (f == null) {
                            if (CommonUtil.Log.iLogLevel > 2) CommonUtil.Log.d(logTag,"Null File sent when reporting update");
                        } else {
                            
                            // A file in download status 5 with nothing written yet has its path
                            // cleared: the file path for type 1, the base directory for type 4.
                            // getNextDownloadBundle regenerates paths for both types before a new
                            // attempt.
                            switch(f.getDownloadStatus()) {
                                case 5:
                                    // file copy error: reset the path if nothing was written yet.
                                    if (f.getCurrentSize() <= 0) {
                                        if (CommonUtil.Log.iLogLevel > 2)
                                            CommonUtil.Log
                                                .d(logTag,"***** Resetting file path");
                                        if (f.getType() == 1) {
                                            ((IEngVFile)f)
                                                .setFilePath("");
                                        } else if (f.getType() == 4) {
                                            ((IEngVSegmentedFile)f).setLocalBaseDir("");
                                        }
                                    }
                                    break;
                            }
                            i = assets.get(f.getId());
                            
                        }
                        
                        // Only assets still in the store are processed: status 5 counts an error,
                        // and status 4 only persists the file with adjusted values preserved. The
                        // outgoing virtuoso_file is then replaced by the stored record, or by null
                        // when the asset is gone.
                        if (i != null) {
                            if (5 == vStatus.status()) {
                                handleFileError(downloader, (IEngVAsset) f);
                            } else {
                                updateDownloadQueue((IEngVIdentifier) f, true);
                            }
                            i = assets.get(f.getId());
                        }
                        vStatus.extras().putParcelable("virtuoso_file",
                                i);
                        bundle.putParcelable("download_update_data",
                                vStatus);
                        break;
                }
                // Broadcast a downloader status change.
                downloader.broadcastStatus();
                
                // Statuses 1 to 5 produce a notification broadcast unless
                // DO_NOT_ISSUE_STOP_NOTIFICATON is present. Status 2 uses the paused action and
                // the rest use the stopped action. With null extras the notification still goes
                // out, without a file or reason.
                switch (vStatus.status()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:

                        Bundle notificationBundle = new Bundle();
                        Bundle statusExtras = vStatus.extras();
                        String  logId = "";
                        boolean issueNotification = true;
                        
                        if (statusExtras != null) {
                            issueNotification = !statusExtras.containsKey("DO_NOT_ISSUE_STOP_NOTIFICATON");
                            if (issueNotification) {
                                IIdentifier file = (IIdentifier) statusExtras.getParcelable("virtuoso_file");
                                if (file != null) {
                                    logId = file.getUuid();
                                    notificationBundle.putParcelable("notification_file", file);
                                }
                                notificationBundle.putInt(
                                        "notification_download_stop_reason",
                                        statusExtras.getInt("failure_reason"));
                            }
                        }
                        
                        if (issueNotification) {
                            notificationBundle.putInt("notification_num_queued_files", 
                                    assets.getDownloadQueue().size());
                            notificationBundle.putInt("notification_engine_status"
                                                        , vStatus.status());
                            String notificationAction = ".NOTIFICATION_DOWNLOAD_STOPPED";
                            if (vStatus.status() == 2)
                                notificationAction = ".NOTIFICATION_DOWNLOADS_PAUSED";
    
                            if (CommonUtil.Log.iLogLevel > 2)
                                CommonUtil.Log.d("com.briridor.virtuososdk.NOTIFICATION SEND", "notification: [" + downloader.authority()+notificationAction + "] for file ["+logId+"]");
                            
        		            CommonUtil.Broadcasts.sendBroadcast(downloader.authority()+notificationAction, notificationBundle);
                        }
                        
                    break;
                }
            }
                break;
            case 1: {
                Bundle bundle = (Bundle) data;
                Object o = bundle.getParcelable("download_update_data");
                // The start bookkeeping runs only for assets still in the store, but the start
                // notification is sent in every case.
                IIdentifier i = (IIdentifier) o;
                if (assets.get(i.getId()) != null)
                    handleFileStart(i, bundle, downloader);
                
                int numQueuedFiles = assets.getDownloadQueue().size();
                Bundle notificationBundle = new Bundle();
                notificationBundle.putParcelable("notification_file", (Parcelable) o);
                notificationBundle.putInt("notification_num_queued_files", numQueuedFiles); 
	            
	            CommonUtil.Broadcasts.sendBroadcast(downloader.authority()+".NOTIFICATION_DOWNLOAD_START", notificationBundle);
            }
                break;
            case 2: 
            case 37: {
                Bundle bundle = (Bundle) data;
                Object o = bundle.getParcelable("download_update_data");
                IIdentifier i = (IIdentifier) o;
                if (i != null) {
                    boolean heartBeat = (37 == status); 
                    // Progress is handled only while the queue reports contentstate 0 for the
                    // item. A heartbeat persists it with preserved values and ends the case
                    // without notifying. Ordinary progress also sends an update notification, and
                    // it is skipped entirely while the downloader state is 2.
                    if (((Assets.Queue) assets.getQueue()).contentstate(i.getId()) == 0) {
                        if (heartBeat) {
                            handleFileUpdate(i, false, bundle, downloader, true);
                            break;
                        }

                        if (downloader.state() != 2) {
                            handleFileUpdate(i, false, bundle, downloader, true);

                            int numQueuedFiles = assets.getDownloadQueue().size();
	                        Bundle noticationBundle = new Bundle();
	                        noticationBundle.putParcelable("notification_file", (Parcelable) o);
	                        noticationBundle.putInt("notification_num_queued_files", numQueuedFiles);
	                        CommonUtil.Broadcasts.sendBroadcast(downloader.authority()+".NOTIFICATION_DOWNLOAD_UPDATE", noticationBundle);
                        }
                    }
                }
            }
                break;
            case 3: {
                Bundle bundle = (Bundle) data;
                Object o = bundle.getParcelable("download_update_data");
                IAsset f = (IAsset) o;
                IIdentifier i = assets.get(f.getId());
                if (i != null) {
                	
                	// If either the stored record or the incoming one has download status 11, the
                	// incoming record is set to 11. A type 1 file also gets size 0, and the file
                	// is removed with state 3 before the normal completion path runs.
                	if ( ((IEngVAsset) i).getDownloadStatus() == 11 || f.getDownloadStatus() == 11 ) {
                		((IEngVAsset)f).setDownloadStatus(11);
                		if (f.getType() == 1) {
	                		((IEngVFile) f).setCurrentSize(0.0d);
                		}
                		// the asset has expired, remove its file
                		removeFile(f, downloader.authority(), true, false, true, 3);
                	} 
                    
                    handleFileUpdate(f, true, bundle, downloader);
                    
                    Bundle notificationBundle = new Bundle();
                    notificationBundle.putParcelable("notification_file", (Parcelable) o);
                    CommonUtil.Broadcasts.sendBroadcast(downloader.authority()+".NOTIFICATION_DOWNLOAD_COMPLETE", notificationBundle);
                }
            }
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                break;
            case 16: {
                Bundle bundle = (Bundle) data;
                IIdentifier identifier = (IIdentifier) bundle.getParcelable("virtuoso_file");
                if (identifier == null) {
                    if (CommonUtil.Log.iLogLevel > 0)
                        CommonUtil.Log.w(logTag,"EItemDownloadRemoved called with no file as extra data. signalling deletion run");
                    contentResolver.notifyChange(Uri.parse("content://"+clientPackage+"/assets/deletion"), null);
                } else {
                    IEngVAsset assetFile = (IEngVAsset)identifier;
                    // Delete method 2 marks a remote removal and 1 a local one, and download
                    // status 11 overrides both with 3. Statuses outside the listed cases return
                    // without removing the file.
                    int iDeleteMethod = bundle.containsKey("INTERNAL_FILE_REMOVED_REMOTE") ? 2 : 1;
                    
                    switch (assetFile.getDownloadStatus()) {
                        case 1:
                        case 2:
                            if (CommonUtil.Log.iLogLevel > 1)
                                CommonUtil.Log.i(logTag, "no error on file removing it from disk");  
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            if (CommonUtil.Log.iLogLevel > 1)
                                CommonUtil.Log.i(logTag, "Download Completed with error removing file as requested");
                            break;
                        case 10:
                            if (CommonUtil.Log.iLogLevel > 1)
                                CommonUtil.Log.i(logTag, "Download Completed removing file on disk");
                            break;
                        case 11:
                            if (CommonUtil.Log.iLogLevel > 1)
                                CommonUtil.Log.i(logTag, "expired file removing it only from disk");
                            iDeleteMethod = 3;
                            break;
                        default:
                            if (CommonUtil.Log.iLogLevel > 0)
                                CommonUtil.Log.e(logTag,"ILLEGAL STATE: unhandled file error condition.");
                            return;
                    }
                    
                    removeFile(identifier, downloader.authority(), true, bundle.containsKey("INTERNAL_FILE_REMOVED_REMOTE"), true, iDeleteMethod);
                }
            }    
                break;
            default: {
                if (CommonUtil.Log.iLogLevel > 0)
                    CommonUtil.Log.e(logTag,"unhandled download callback type "+status);
            }
            }
        }

        @Override
        public void quotaUpdate(IDownloader downloader, Bundle b) {
            if (CommonUtil.Log.iLogLevel > 2) {
                CommonUtil.Log.d(logTag, "QuotaUpdate Callback");
            }
            // Only usage reported for bearer 2 is added to cell_quota_used, which is stored as a
            // string. Example: 10.0 already used plus a bearer_data_usage of 5 stores "15.0".
            if (b != null && 2 == b.getInt("bearer", 0)) {
                double d = CommonUtil.usedCellQuota(registry) + b.getInt("bearer_data_usage", 0);
                registry.set( "cell_quota_used", String.valueOf(d) );
                CommonUtil.Log.d( logTag, "UPDATED CELLQUOTA USAGE");
                storageInfo.update();
            }
        }

        @Override
        public void segmentsComplete(IDownloader downloader, Bundle bundle) {
            // Segment completion is rebroadcast with the client package added, except while the
            // downloader state is 2.
            if (downloader.state() != 2) {
                bundle.putString("com.briridor.virtuososdk.client.pckg",
                        downloader.authority());
                CommonUtil.Broadcasts.sendBroadcast(downloader
                        .authority() + ".virtuoso.intent.action.INTENT_SEGMENT_COMPLETE_CALLBACK",
                        bundle);
            }
        }

        @Override
        public void hlsProgressUpdate(IDownloader downloader, Bundle bundle, boolean heartBeat) {
            // Heartbeats, and progress while the downloader state is 2, are persisted with
            // adjusted values preserved and send no notification. Other progress is persisted
            // without preserving and sends an update notification.
            IEngVSegmentedFile f = (IEngVSegmentedFile) bundle.getParcelable("virtuoso_file");
            if (assets.get(f.getId()) != null) {
                updateDownloadQueue(f, downloader.state() == 2 || heartBeat);
                if (downloader.state() != 2 && !heartBeat) {
                    int numQueuedFiles = assets.getDownloadQueue().size();
                    Bundle noticationBundle = new Bundle();
                    noticationBundle.putParcelable("notification_file", f);
                    noticationBundle.putInt("notification_num_queued_files", numQueuedFiles);
                    
                    CommonUtil.Broadcasts.sendBroadcast(downloader.authority()+".NOTIFICATION_DOWNLOAD_UPDATE", noticationBundle);
                }
            }
        }

        @Override
        public void saveFileState(IDownloader downloader, Bundle bundle, boolean preserveAdjustedValues) {
            // Persists the file from the virtuoso_file extra, preserving adjusted values when the
            // downloader asks for it.
            updateDownloadQueue((IEngVIdentifier) bundle.getParcelable("virtuoso_file"), preserveAdjustedValues);
        }

        private void updateDownloadQueue(IEngVIdentifier f, boolean preserveAdjusted) {
            assets.getDownloadQueue().updateFromDownloader((IEngVAsset) f, preserveAdjusted);
        }
        
        private void handleFileUpdate(IIdentifier iIdentifier, boolean completed, Bundle data, IDownloader downloader) {
            handleFileUpdate(iIdentifier, completed, data, downloader, false);
        }
        
        /**
         * Completed items go through handleFileComplete. Otherwise preserveAdjustedFileSize
         * chooses between persisting the item, preserving only while the downloader state is 2,
         * and notifying the queue URI without writing anything.
         */
        private void handleFileUpdate(IIdentifier iIdentifier, boolean completed, Bundle data, IDownloader downloader, boolean preserveAdjustedFileSize) {
            
            if (completed) {
                handleFileComplete(downloader, (IEngVAsset)iIdentifier, data);
            } else if (preserveAdjustedFileSize) {
                updateDownloadQueue((IEngVIdentifier) iIdentifier, downloader.state() == 2);
            } else {
    	        // signal a file update
    	        getApplicationContext().getContentResolver().notifyChange(assets.getQueue().CONTENT_URI(), null);
            }
        }

        private void handleFileComplete(IDownloader downloader, IEngVAsset edv, Bundle data) {
            edv.setPending(false);
            // Completion time is stored in seconds. The ACTION_PROCESS_EXPIRY broadcast below
            // sends apiReceiver to sweep and replace the expiry alarm, since completeTime feeds
            // the ead clauses of the expiry queries.
            edv.setCompletionTime((new Date()).getTime() / 1000);
            assets.getDownloadQueue().markComplete(edv);
            
            // Automatically process expired content.
            // Intentionally broadcasted as an intent so user code can kill
            // off this if they wish.
            CommonUtil.Broadcasts
                    .sendBroadcast(downloader.authority()
                            + ".virtuoso.intent.action.ACTION_PROCESS_EXPIRY");
            
            if (CommonUtil.Log.iLogLevel > 1)
              CommonUtil.Log.i(logTag, "+handleFileComplete");
            if (edv.autoCreated()) {
              if (CommonUtil.Log.iLogLevel > 1)
                CommonUtil.Log.i(logTag, "+handleFileComplete + file is autocreated, starting scan.");
              new QueueManager(getApplicationContext(), clientPackage).scan();
            }
        }

        private void handleFileStart(IIdentifier iIdentifier, Bundle data, IDownloader downloader) {
            markFileDownloading(downloader, (IEngVAsset) iIdentifier);
        }
        
        /**
         * Sets download status 2 and persists the item without preserving adjusted values.
         */
        private boolean markFileDownloading(IDownloader downloader,
                IEngVAsset iIdentifier) {
            iIdentifier.setDownloadStatus(2);
            assets.getDownloadQueue().updateFromDownloader(iIdentifier, false);
            return false;
        }
        
        private void handleFileError(IDownloader downloader, IEngVAsset iIdentifier) {
            
            // Update status with error
            if (iIdentifier.getType() == 1 || iIdentifier.getType() == 4)
            	iIdentifier.setErrorCount(iIdentifier.getErrorCount() + 1L);

            assets.getDownloadQueue().markErrored(iIdentifier);

            // record an error event once the maximum error count is reached
            if (iIdentifier.getErrorCount() >= DownloaderImpl.MAX_DOWNLOAD_ERRORS.intValue()) {
                errorOnFile(iIdentifier);
            }
        }
        
        private void errorOnFile(IEngVAsset iIdentifier) {
            // Builds a download_error event tagged cellular or wifi, with the current size and a
            // text naming the download status; statuses without a case get no text.
            EventInstance events = new EventInstance(getContentResolver(), clientPackage);
            String network = CommonUtil.NetworkHelpers.isCell(getApplicationContext()) ? "cellular" : "wifi";
            IEngVEvent e = InterfaceFactory.virtuosoEvent("download_error", iIdentifier.getAssetId(), network);
            e.setData((long) iIdentifier.getCurrentSize());
            switch (iIdentifier.getDownloadStatus()) {
                case 0:
                    e.setData("Download Not Pending: VirtuosoService(" + Long.toString(iIdentifier.getDownloadStatus()) + ")");
                    break;
                case 1:
                    e.setData("Download Pending: VirtuosoService(" + Long.toString(iIdentifier.getDownloadStatus()) + ")");
                    break;
                case 2:
                    e.setData("Downloading: VirtuosoService(" + Long.toString(iIdentifier.getDownloadStatus()) + ")");
                    break;
                case 3:
                    e.setData("Network Error: VirtuosoService(" + Long.toString(iIdentifier.getDownloadStatus()) + ")");
                    break;
                case 4:
                    e.setData("Reachability Error(File or Network Not Reachable): VirtuosoService(" + Long.toString(iIdentifier.getDownloadStatus()) + ")");
                    break;
                case 5:
                    e.setData("File Copy Error: VirtuosoService(" + Long.toString(iIdentifier.getDownloadStatus()) + ")");
                    break;
                case 6:
                    e.setData("MIME Mismatch: VirtuosoService(" + Long.toString(iIdentifier.getDownloadStatus()) + ")");
                    break;
                case 7:
                    e.setData("File Size Mismatch: VirtuosoService(" + Long.toString(iIdentifier.getDownloadStatus()) + ")");
                    break;
                case 10:
                    e.setData("Download Complete: VirtuosoService(" + Long.toString(iIdentifier.getDownloadStatus()) + ")");
                    break;
                case 11:
                    e.setData("Asset Expired: VirtuosoService(" + Long.toString(iIdentifier.getDownloadStatus()) + ")");
                    break;
            }
            events.addEvent(e);
        }
        
        private void removeFile(IIdentifier f, String authority, boolean notify, boolean fromBackplane, boolean onCompleteSetRemoved, int state) {
            // Builds a deletion request and hands it to fileManager, which performs the removal.
            fileManager.remove(createDeletionObject(f, authority, notify, fromBackplane, onCompleteSetRemoved, state));
        }

        /**
         * The file name comes from the local base directory for type 4 and the internal file path
         * for type 1, and stays null for other types; a null f yields a null request. The deletion
         * reason is remote when fromBackplane is set and user otherwise.
         */
        private FileManager.FileDeletionObject createDeletionObject(IIdentifier f, String mAuthority, boolean mNotify, boolean fromBackplane, boolean mOnCompleteSetRemoved, int mState) {
            String mFileName = null;
            FileManager.FileDeletionObject mFileDeletionObject = null;
            if (f != null) {
                
                if (f.getType() == 4)
                    mFileName = ((IEngVSegmentedFile)f).getLocalBaseDir();
                else if (f.getType() == 1)
                    mFileName = ((IEngVFile)f).internalFilePath();

                mFileDeletionObject = fileManager.new FileDeletionObject();
                mFileDeletionObject.mAuthority = mAuthority;
                mFileDeletionObject.mContext = getApplicationContext();
                mFileDeletionObject.mFileName = mFileName;
                mFileDeletionObject.mId = f.getId();
                mFileDeletionObject.mNotify = mNotify;
                mFileDeletionObject.mUuid = f.getUuid();
                mFileDeletionObject.mDeleteReason = fromBackplane ? FileManager.DELETION_REASON_REMOTE : FileManager.DELETION_REASON_USER;
                mFileDeletionObject.mState = mState;
                mFileDeletionObject.mOnCompleteSetRemoved = mOnCompleteSetRemoved;
                mFileDeletionObject.mAssetId = ((IAsset)f).getAssetId();
            }
            return mFileDeletionObject;
        }
        
    }
	
	/**
	 * Dispatches the client-prefixed API actions registered in registerReceivers. Expiry sweeps
	 * and backplane requests start their own threads.
	 */
	private BroadcastReceiver apiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            final String action = data.getAction();
            if (action == null) {
                if (CommonUtil.Log.iLogLevel > 0)
                    CommonUtil.Log.e("com.briridor.virtuososdk.VirtuosoService-ApiReceiver", "onReceive(): null action");
                return;
            }

            if (CommonUtil.Log.iLogLevel > 2)
                CommonUtil.Log.d("com.briridor.virtuososdk.VirtuosoService-ApiReceiver", "got action [" + action + "]");
            
            // Process-expiry both sweeps now on a thread and recomputes the single expiry alarm.
            if (action.equals(clientPackage + ".virtuoso.intent.action.ACTION_PROCESS_EXPIRY")) {
            	  Runnable r = new Runnable() {
            		  public void run() {
            			  expireContent();
            		  }
            	  };
            	  
            	  new Thread(r).start();
            	  //replace the current expiry alarm
            	  scheduleExpiryAlarm();
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.SETTING_CHANGED")){
                
                Bundle extras = data.getExtras();
                handleSettingChanged(extras);

            } else if (action.equals(clientPackage + ".virtuoso.intent.action.BACKPLANE_UPDATED")){

            	Bundle extras = data.getExtras();
        		handleSettingInterrupt(extras);
        		
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.ASSET_EXPIRED") || action.equals(clientPackage + ".virtuoso.intent.action.ASSET_DELETED")) {
                
                Bundle extras = data.getExtras();
                handleAssetDeleted(extras);

            } else if (action.equals(clientPackage + ".virtuoso.intent.action.BACKPLANE_SYNC_DEVICE")) {
                // This path syncs without the wake lock. force comes from the force_backplane_sync
                // extra and defaults to false.
                boolean force = false;
                Bundle extras = data.getExtras();
                if(extras != null) {
                    force = extras.getBoolean("force_backplane_sync");
                }
                backplaneSync(false, force);

            } else if (action.equals(clientPackage + ".virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST")) {
            	deregisterClient();
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST")) {
                registerClient();
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.NAME_CHANGE_REQUEST")) {
            	updateDeviceNickname(data.getExtras());
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST")) {
            	requestDeviceEnable(false, data.getExtras());
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST")) {
            	requestDeviceEnable(true, data.getExtras());
            } else {
            	if (CommonUtil.Log.iLogLevel > 0) CommonUtil.Log.w("com.briridor.virtuososdk.VirtuosoService-ApiReceiver", "onReceive(): unknown action: " + action);
            }
        }
	};
    
	/**
	 * Handles backplane result broadcasts. Every action needs extras holding the client package;
	 * the work uses that pckg value, while the action match uses this service's clientPackage.
	 */
	private BroadcastReceiver backplaneReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent data) {
            final String action = data.getAction();
            if (action == null) {
                if (CommonUtil.Log.iLogLevel > 0)
                    CommonUtil.Log.e("com.briridor.virtuososdk.VirtuosoService-BackplaneApiReceiver", "onReceive(): null action");
                return;
            }
            if (CommonUtil.Log.iLogLevel > 2) {
                CommonUtil.Log.d("com.briridor.virtuososdk.VirtuosoService-BackplaneApiReceiver", "got action [" + action + "]");
            }
            
            final Bundle b = data.getExtras();
            if (b == null) {
                return;
            }
            
            // get the client the broadcast is for
            final String pckg = b.getString("com.briridor.virtuososdk.client.pckg");
            if (pckg == null) {
                if (CommonUtil.Log.iLogLevel > 0)
                    CommonUtil.Log.e("com.briridor.virtuososdk.VirtuosoService-BackplaneApiReceiver", "no client in extras");
                return;
            }
    		
            // Already registered: a sync runs on a thread, and its response is committed only on
            // success.
            if (action.equals(clientPackage + ".virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY")) {
                final String client = pckg;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                    	SyncRequest req = new SyncRequest(getApplicationContext(), client);
                    	JSONObject jObj = req.executeToJson(getApplicationContext(), new Bundle());
                        if (Request.isSuccess(jObj))
                            req.commit(getApplicationContext(), client, jObj);
                    }
                });

                t.start();

            } else if (action.equals(clientPackage + ".virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE")) {
                // Authentication is set only when did_fail is false, but the DEVICE_REGISTRATION
                // broadcast, the sync and the since seeding run in both cases.
                if (!b.getBoolean("did_fail")) {
                    BackplaneSettings settings = new BackplaneSettings(getApplicationContext(), pckg);
                    settings.setAuthenticated();
                }
                CommonUtil.Broadcasts
                        .sendBroadcast(clientPackage
                                + ".virtuoso.intent.action.DEVICE_REGISTRATION",
                                b);
                final String client = pckg;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                    	SyncRequest req = new SyncRequest(getApplicationContext(), client);
                    	JSONObject jObj = req.executeToJson(getApplicationContext(), new Bundle());
                        if (Request.isSuccess(jObj))
                            req.commit(getApplicationContext(), client, jObj);
                    }
                });

                t.start();
                final SubscriptionsManager subsManager = new SubscriptionsManager(getApplicationContext(), client);
                if(subsManager.getSince(client) <= 0) {
                    Thread runner = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            subsManager.seedSince();
                        }
                    });

                    runner.start();
                }
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.BACKPLANE_UNREGISTRATION_COMPLETE")) {
            	handleBackplaneUnregistration(b);
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE")) {
                // A successful sync marks the client authenticated and records a sync_with_server
                // event. It also sends pending log events on a thread and remotely deletes every
                // local asset whose asset id is in delete_asset_arr.
                if (!b.getBoolean("did_fail")) {
                    BackplaneSettings settings = new BackplaneSettings(context,
                            pckg);
                    settings.setAuthenticated();

                    // Add sync event
                    EventInstance events = new EventInstance(getContentResolver(), pckg);
                    events.addEvent(InterfaceFactory.virtuosoEvent("sync_with_server", null));
                    
                    // send the pending log events.
        			final String client = pckg;
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                        	LogEvents req = new LogEvents(getApplicationContext(), client);
                        	req.executeToJson(getApplicationContext(), new Bundle());
                        }
                    });

                    t.start();
                    
                    if (b.containsKey("delete_asset_arr")) {
                    	String[] arr = b.getStringArray("delete_asset_arr");
                    	for (String assetId : arr) {
                    		for (IIdentifier i : assets.getByAssetId(assetId)) {
                    			assets.remotedelete((IAsset)i);
                    		}
                    	}
                    }
                }
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE")) {
                // nothing to do for a request failure
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.BACKPLANE_REMOTE_WIPE")) {
            	// Remote wipe sends pending log events and then a RegisterRequest with flags
            	// false, true on a background thread; both responses are discarded.
            	Runnable t = new Runnable() {
            		public void run() {
                		// send a log event to host
                    	LogEvents req = new LogEvents(getApplicationContext(), pckg);
                    	JSONObject jObj = req.executeToJson(getApplicationContext(), new Bundle());

                    	// notify host
                    	RegisterRequest reg = new RegisterRequest(getApplicationContext(), pckg, false, true);
                    	jObj = reg.executeToJson(getApplicationContext(), new Bundle());
            		}
            	};
            	
            	new Thread(t).start();
            } else if (CommonUtil.Log.iLogLevel > 0) {
                CommonUtil.Log.e("com.briridor.virtuososdk.VirtuosoService-BackplaneApiReceiver", "unhandled backplane action");
            }
		}
	};
	
	/**
	 * Handles subscription actions. Like backplaneReceiver it needs the client package extra, but
	 * it returns silently when that extra is missing.
	 */
	private BroadcastReceiver subscriptionsReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent data) {
            final String action = data.getAction();
            if (action == null) {
                if (CommonUtil.Log.iLogLevel > 0)
                    CommonUtil.Log.e("com.briridor.virtuososdk.VirtuosoService-SubsApiReceiver", "onReceive(): null action");
                return;
            }
            if (CommonUtil.Log.iLogLevel > 2) {
                CommonUtil.Log.d("com.briridor.virtuososdk.VirtuosoService-SubsApiReceiver", "got action [" + action + "]");
            }
            
            final Bundle b = data.getExtras();
            if (b == null) {
                return;
            }
            
            // get the client the broadcast is for
            final String pckg = b.getString("com.briridor.virtuososdk.client.pckg");
            
            if (pckg == null) {
                return;
            }
            
            if (action.equals(clientPackage + ".virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE")) {
                recordSubscriptionEvent(pckg, EVENT_TYPE_SUBSCRIBE, b);
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE")) {
                recordSubscriptionEvent(pckg, EVENT_TYPE_UNSUBSCRIBE, b);
            } else if (action.equals(clientPackage + ".virtuoso.intent.action._SUBSCRIPTIONS")) {
                // nothing to do
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS")) {
                // Example: after pauseDownloads the registry holds "2" and this scan leaves the
                // downloader paused; after resumeDownloads, or with no stored value, it calls
                // Resume().
                new QueueManager(getApplicationContext(),clientPackage).scan();
                // a delete wakes the engine, but downloads the client paused stay paused
                if (!"2".equals(registry.get("downloader_init_state")))
                    downloader.Resume();
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE_REQUEST")) {
                final VirtuosoFeed feed = (VirtuosoFeed) b.getParcelable("virtuoso_feed");
                if (feed != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SubscribeRequest req = new SubscribeRequest(getApplicationContext(), clientPackage, feed.getUuid());
                            Bundle extras = new Bundle();
                            extras.putBoolean("auto_delete", feed.getAutoDelete());
                            extras.putBoolean("sequential_download", feed.getDownloadInSequence());
                            extras.putInt("max_assets", feed.getMaxItems());
                            long maxBitRate = feed.getMaxBitRate();
                            // A negative max bitrate means no cap and is sent as
                            // Integer.MAX_VALUE; -1, for example, becomes 2,147,483,647.
                            maxBitRate = maxBitRate < 0 ? Integer.MAX_VALUE : maxBitRate;
                            extras.putLong("max_bitrate", maxBitRate);
                            JSONObject json = req.executeToJson(getApplicationContext(), extras);
                            if (Request.isSuccess(json)) {
                                try {
                                    // The feed is saved locally only after the server accepts the
                                    // request. A failing save is logged.
                                    assets.getFeeds().save(feed);
                                } catch (Exception e) {
                                    if (CommonUtil.Log.iLogLevel > 0)
                                        CommonUtil.Log.e(logTag, "feed save failed: " + e.getMessage());
                                }
                            } 
                        }
                    }).start();
                }
            } else if (action.equals(clientPackage + ".virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST")) {
                final String feedUuid = b.getString("feedUuid");
                // An empty or missing feedUuid sends nothing.
                if (!TextUtils.isEmpty(feedUuid)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Context ctx = CommonUtil.getApplicationContext();
                            UnsubscribeRequest req = new UnsubscribeRequest(ctx, clientPackage, feedUuid);
                            Bundle extras = new Bundle();
                            JSONObject json = req.executeToJson(getApplicationContext(), extras);
                            // Local assets of the feed are deleted one by one before the feed
                            // record itself, and only after the server accepted the unsubscribe;
                            // on failure nothing local changes.
                            if (Request.isSuccess(json)) {
                                if (CommonUtil.Log.iLogLevel > 1)
                                    CommonUtil.Log.i("com.briridor.virtuososdk.VirtuosoService-SubsApiReceiver", "unsubscribe success");

                                VirtuosoFeed feed = assets.getFeeds().get(feedUuid);
                                if (feed != null) {
                                    for(IIdentifier id: assets.getFeeds().getAssets(feed)) {
                                        assets.delete(id.getId());
                                    }
                                }

                                // delete the local copy
                                SubscriptionsManager.deleteFeed(ctx, clientPackage, feedUuid);
                            } else {
                                 if (CommonUtil.Log.iLogLevel > 1) {
                                     CommonUtil.Log.i("com.briridor.virtuososdk.VirtuosoService-SubsApiReceiver", "unsubscribe failure");
                                 }
                            }
                        }
                    }).start();
                }
            } else if (action.equals(clientPackage + ".virtuoso.intent.action._SUBSCRIPTIONS_REQUEST")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Context ctx = CommonUtil.getApplicationContext();
                        SubscriptionsRequest req = new SubscriptionsRequest(ctx, clientPackage);
                        Bundle extras = new Bundle();
                        // The response of the subscriptions request is not used here.
                        JSONObject json = req.executeToJson(getApplicationContext(), extras);
                    }
                }).start();
            }
        }
    };
    
    /**
     * Deregisters the client from the backplane after sending any pending logs.
     */
    protected void deregisterClient() {
        // While registrationThread is set, a second register or deregister call is refused; the
        // check and the assignment below are separate steps.
        if (null != registrationThread) {
            if (CommonUtil.Log.iLogLevel > 0)
		    CommonUtil.Log.w(logTag, "registration requst outstanding");
            return;
        }
        
        BackplaneSettings bps = new BackplaneSettings(getApplicationContext(),clientPackage);
        int status = bps.getAuthenticationStatus();
        // An authentication status of zero or below means there is nothing to deregister;
        // handleBackplaneUnregistration stores -1 or -2 after an unregistration.
        if(status <= 0) {
        	// no point
        	if (CommonUtil.Log.iLogLevel > 2)
                CommonUtil.Log.d(logTag, "deregistering client not registered no point in going further");
        	return;
        }
        
        final String client = clientPackage;
        Runnable r = new Runnable() {
            public void run() {
                try {
                
                // start with sending off all pending logs
                LogEvents req = new LogEvents(CommonUtil.getApplicationContext(), client);
                // Pending log events are sent first and their response is not checked, so a failed
                // upload does not block the deregistration.
                JSONObject eventResp = req.executeToJson(getApplicationContext(), new Bundle());
                
                // now do the deregistration
                RegisterRequest reg = new RegisterRequest(CommonUtil.getApplicationContext(), client, false, false);
                JSONObject jObj = reg.executeToJson(getApplicationContext(), new Bundle());
                if (Request.isSuccess(jObj)) {
                    if (CommonUtil.Log.iLogLevel > 1)
                        CommonUtil.Log.i(logTag, "unregistration complete");

                } else if (CommonUtil.Log.iLogLevel > 0) {
                    CommonUtil.Log.w(logTag, "unregistration failure: " + Request.getResponseString(jObj));
                }
                } finally {
                    registrationThread = null;
                }
                
            }
        };
        
        registrationThread = new Thread(r);
        registrationThread.start();
    }
    
    

    protected void registerClient() {
        if (null != registrationThread) {
            if (CommonUtil.Log.iLogLevel > 0)
                CommonUtil.Log.w(logTag, "registration requst outstanding");
            return;
        }
        BackplaneSettings bps = new BackplaneSettings(getApplicationContext(),clientPackage);
        final int status = bps.getBackplaneAuthenticationStatus();
        // A status above zero announces REGISTRATION_ALREADY and returns without contacting the
        // server.
        if(status > 0) {
            // already registered
            if (CommonUtil.Log.iLogLevel > 2)
                CommonUtil.Log.d(logTag, "client already registered");
            Intent i = new Intent(clientPackage + ".virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY");
            i.putExtra("com.briridor.virtuososdk.client.pckg", clientPackage);
            getApplicationContext().sendBroadcast(i);
            return;
        }
        
        
        // send the device removal or wipe event - can happen even if not authenticated
        if (status != -2) {
            // A reset event is queued for every status except -2, labeled install for 0 and
            // remote_wipe otherwise. handleBackplaneUnregistration stores -1 after a remote wipe
            // and -2 after a local one, so re-registering after a remote wipe reports remote_wipe.
            EventInstance events = new EventInstance(getContentResolver(), clientPackage);
            IEngVEvent e = InterfaceFactory.virtuosoEvent("reset", null);
            e.setData((status == 0) ? "install" : "remote_wipe");
            events.addEvent(e);
        }

        final String client = clientPackage;
        Runnable r = new Runnable() {
            public void run() {
                try {
                
                ValidateRequest validate = new ValidateRequest(
                		CommonUtil.getApplicationContext(), client);
                JSONObject jObjValidate = validate.executeToJson(getApplicationContext(), new Bundle());
                boolean success = Request.isSuccess(jObjValidate); 
                // Registration runs only after validation succeeds. Each step logs its own
                // failure, and the finally block frees registrationThread whatever happens.
                if (success) {
                    if (CommonUtil.Log.iLogLevel > 1)
                        CommonUtil.Log.i(logTag, "validation complete");

                    RegisterRequest reg = new RegisterRequest(
                    		CommonUtil.getApplicationContext(), client, true, false);
                    JSONObject jObj = reg.executeToJson(getApplicationContext(), new Bundle());
                    if (Request.isSuccess(jObj)) {
                        if (CommonUtil.Log.iLogLevel > 1)
                            CommonUtil.Log.i(logTag, "registration complete");
                    } else if (CommonUtil.Log.iLogLevel > 0) {
                        CommonUtil.Log.w(logTag, "registration failure: " + Request.getResponseString(jObj));
                    }
                } else if (CommonUtil.Log.iLogLevel > 0) {
                    CommonUtil.Log.w(logTag, "validation failure: " + Request.getResponseString(jObjValidate));
                }
                } finally {
                    registrationThread = null;
                }
            }
        };
        
        registrationThread = new Thread(r);
        registrationThread.start(); 
    }

	protected void updateDeviceNickname(Bundle extras) {
		// Without a nickname extra nothing is sent. The request describes the given backplane
		// device, or this device from BackplaneSettings when none is given, and an empty nickname
		// falls back to the device id.
		if ( extras != null && extras.containsKey("nickname") ) {
			final String n = extras.getString("nickname");
			final Parcelable data = extras.getParcelable( "backplane_device" );
			
			Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
	        		DeviceRequest req = new DeviceRequest(CommonUtil.getApplicationContext(),clientPackage,0);
	        		BackplaneSettings settings = new BackplaneSettings(getApplicationContext(),clientPackage);
	        		Bundle params = new Bundle();
	        		if ( data != null ) {
	        			IBackplaneDevice bd  = (IBackplaneDevice) data;
	        			params.putString("device_id", bd.id());
	        			params.putString("device_model", bd.deviceModel());
	        			params.putString("device_version", bd.deviceVersion());
	        			params.putString("client_version", bd.clientVersion());
	        			params.putString("protocol_version", bd.deviceProtocol());
	        			params.putString("external_device_id", bd.externalId());
	        			params.putString("nick_name", TextUtils.isEmpty(n) ? bd.id() : n);
	        		} else {
	        			params.putString("device_id", settings.getDeviceId());
	        			params.putString("nick_name", TextUtils.isEmpty(n) ? settings.getDeviceId() : n);
	        		}
	        		@SuppressWarnings("unused")
					JSONObject jObj = req.executeToJson(getApplicationContext(), params);
                }
            });

            t.start();
		}
	}
	
	protected void requestDeviceEnable(final boolean enable, Bundle extras) {
		final Bundle _extras = extras;
		Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
            	String deviceId = null;
            	// The target id comes from the backplane_device extra and falls back to this
            	// device's id when missing or empty. It goes into the enabled or the disabled
            	// list, and the other list is sent empty.
            	if ( _extras != null && _extras.containsKey("backplane_device") ) {
                	IBackplaneDevice bd = (IBackplaneDevice) _extras.getParcelable( "backplane_device" );
                	deviceId = bd.id();
            	}
            	if (TextUtils.isEmpty(deviceId)) {
            		BackplaneSettings b = new BackplaneSettings(getApplicationContext(), clientPackage);
            		deviceId = b.getDeviceId();
            	}
                DeviceRequest req = new DeviceRequest(CommonUtil.getApplicationContext(),clientPackage,1);
                ArrayList<String> enabled = new ArrayList<String>();
                ArrayList<String> disabled = new ArrayList<String>();
                if ( enable ) {
                	enabled.add( deviceId );
                } else {
                	disabled.add( deviceId );
                }
                
                Bundle params = new Bundle();
                params.putStringArrayList("devices_enabled", enabled);
                params.putStringArrayList("devices_disabled", disabled);
                
                @SuppressWarnings("unused")
                JSONObject jObj = req.executeToJson(getApplicationContext(), params);
            }
        });

        t.start();
	}

	private void handleSettingChanged(Bundle extras) {
		// always refresh the settings.
		settings.refresh();
		
		String client = extras.getString("com.briridor.virtuososdk.client.pckg");
		int reason = extras.getInt("flags");
        // flags is a bit set, and 0x100 calls BatterySettingChanged instead of SettingChange.
        // Example: flags 0x140 triggers BatterySettingChanged and, through 0x40, restarts the cell
        // quota timer, while flags 0x8000 only refreshes the headers and timeouts.
        if ((reason & (0x20 | 0x10 | 0x80 | 0x400 | 0x100 | 0x800 | 0x1000 | 0x2000 | 0x4000)) > 0) {

            if (CommonUtil.Log.iLogLevel > 2)
                CommonUtil.Log.d(logTag, "doInterruptOnSettingChange");

            if ((reason & 0x100) > 0) {
            	downloader.BatterySettingChanged();
            } else {
            	downloader.SettingChange(reason);
            }
        }
        
        // Update HTTP headers and timeouts on the downloader
        if ((reason & (0x8000 | 0x20000 | 0x10000)) > 0) {
            downloader.setClientConfiguration(settings.getGlobalRequestHeaders(),
                    settings.getHTTPConnectionTimeout(),
                    settings.getHTTPSocketTimeout());
        }
        
        if ((reason & 0x40) > 0) {
            clientResetCellQuotaStart(client);
        }
	}
	
    public void clientResetCellQuotaStart(String client) {
        // Restarts the weekly timer from now without touching the stored quota start or the used
        // amount, then tells the downloader through flag 64 (0x40) that the quota changed.
        handler.removeCallbacks(cellQuotaResetTask);
        
        // reschedule cell quota to run a week later
        handler.postDelayed(cellQuotaResetTask,
                CELL_QUOTA_RESET_INTERVAL_MILLISECONDS);
        
        // inform that a setting changed that will modify the cell quota
        downloader.SettingChange(64);
    }
	
	protected void handleAssetDeleted(Bundle extras) {
		if (extras != null) {
			if (extras.containsKey("_id")) {
				int id = extras.getInt("_id");
		        // When storage is short, a check is queued one second out, replacing pending ones,
		        // before the downloader hears of the deletion. If space is still short, the check
		        // then retries every 5 seconds.
		        if(!hasStorageSpace(clientPackage)) {
		            scheduleStorageCheck(1000);
		        }
		        downloader.deletionComplete(id);
			}
		}
	}

	private boolean hasStorageSpace(String authority) {
        String s = Environment.getExternalStorageState();
        
        if (CommonUtil.Log.iLogLevel > 2)
            CommonUtil.Log.d(logTag, "diskStatus is " + s);
        
        storageInfo.update();
        // Requires mounted external storage and more than 0.008 from CommonUtil.toMbytes of the
        // available space.
        return s.equals(Environment.MEDIA_MOUNTED) && CommonUtil.toMbytes(storageInfo.getAvailable()) > 0.008;
    }

	private void registerReceivers() {
        // Each action gets its own IntentFilter, and the clientPackage prefix ties every action to
        // this client.
        CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.SETTING_CHANGED"));
        CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.BACKPLANE_UPDATED"));
        CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.ASSET_DELETED"));
        CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.ASSET_EXPIRED"));
        CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.BACKPLANE_SYNC_DEVICE"));
        CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.ACTION_PROCESS_EXPIRY"));
        CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST"));
        CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST"));
        CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.NAME_CHANGE_REQUEST"));
        CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST"));
        CommonUtil.Broadcasts.registerReceiver(apiReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST"));
        CommonUtil.Broadcasts.registerReceiver(backplaneReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE"));
        CommonUtil.Broadcasts.registerReceiver(subscriptionsReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE"));
        CommonUtil.Broadcasts.registerReceiver(subscriptionsReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE"));
        CommonUtil.Broadcasts.registerReceiver(subscriptionsReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action._SUBSCRIPTIONS"));
        CommonUtil.Broadcasts.registerReceiver(subscriptionsReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE_REQUEST"));
        CommonUtil.Broadcasts.registerReceiver(subscriptionsReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST"));
        CommonUtil.Broadcasts.registerReceiver(subscriptionsReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action._SUBSCRIPTIONS_REQUEST"));
        CommonUtil.Broadcasts.registerReceiver(subscriptionsReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS"));
        CommonUtil.Broadcasts.registerReceiver(backplaneReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.BACKPLANE_UNREGISTRATION_COMPLETE"));
        CommonUtil.Broadcasts.registerReceiver(backplaneReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY"));
        CommonUtil.Broadcasts.registerReceiver(backplaneReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE"));
        CommonUtil.Broadcasts.registerReceiver(backplaneReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE"));
        CommonUtil.Broadcasts.registerReceiver(backplaneReceiver, new IntentFilter(clientPackage + ".virtuoso.intent.action.BACKPLANE_REMOTE_WIPE"));

        // fileManager's observer and the three dq observers are paired with the unregister calls
        // in unregisterReceivers.
        fileManager.registerContentObserver();
        newItemObserver.registerObserver();
        remoteRemovalObserver.registerObserver();
    	removalObserver.registerObserver();
    }
    
    private void unregisterReceivers() {
        // apiReceiver is unregistered both as a local and as a global receiver. Each later step
        // sits in its own try so one failure does not stop the rest, and pending storage checks
        // are cancelled last.
        CommonUtil.Broadcasts.unregisterLocalReceiver(apiReceiver);
    	try {
    		CommonUtil.Broadcasts.unregisterReceiver(apiReceiver);
    	} catch (Exception ex) { }
    	try {
    		CommonUtil.Broadcasts.unregisterReceiver(backplaneReceiver);
    	} catch (Exception ex) { }
    	try {
    		CommonUtil.Broadcasts.unregisterReceiver(subscriptionsReceiver);
    	} catch (Exception ex) { }
    	try {
    		fileManager.unregisterContentObserver();
    	} catch (Exception ex) { }
    	try {
    		newItemObserver.unregisterObserver();
    	} catch (Exception ex) { }
    	try {
    		remoteRemovalObserver.unregisterObserver();
    	} catch (Exception ex) { }
    	try {
    		removalObserver.unregisterObserver();
    	} catch (Exception ex) { }

    	// cancel storage check
    	cancelStorageCheck();
    }

    private void handleBackplaneUnregistration(final Bundle b) {
        Runnable r = new Runnable() {
            public void run() {
            	final String pckg = b.getString("com.briridor.virtuososdk.client.pckg");
            	final boolean remote = b.getBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote");
                // A failed unregistration only announces DEVICE_UNREGISTRATION, and only when it
                // was not remote. Success wipes all assets, resets backplane settings with status
                // -1 for remote or -2 for local, resets client settings and zeroes cell_quota_used
                // before announcing REMOTE_KILL or DEVICE_UNREGISTRATION.
                if (b.getBoolean("did_fail", false)) {
                	if (!remote) {
                		CommonUtil.Broadcasts
                		.sendBroadcast(clientPackage
                				+ ".virtuoso.intent.action.DEVICE_UNREGISTRATION",
                				b);
                	}
                } else {
                    assets.deleteAll();
                    ((BackplaneSettings) new BackplaneSettings(getApplicationContext(),pckg).reset())
                            .setAuthenticationStatus(remote ? -1 : -2).save();
                    new Settings(getApplicationContext(),pckg).reset();
                    new RegistryInstance(contentResolver, pckg).set("cell_quota_used", "0");
                    
                    if (remote) {
                    	CommonUtil.Broadcasts.sendBroadcast(clientPackage + ".virtuoso.intent.action.REMOTE_KILL");
                    } else {
                        CommonUtil.Broadcasts
                        .sendBroadcast(clientPackage
                                + ".virtuoso.intent.action.DEVICE_UNREGISTRATION",
                                b);
                    }
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
    }
    
    
    private void scheduleBackplaneAlarm() {

        final Context context = getApplicationContext();
        final String action = "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE";
        // The alarm intent targets VirtuosoServiceStarter with the unprefixed
        // BACKPLANE_SYNC_DEVICE action and request code 0. FLAG_NO_CREATE returns null when no
        // matching PendingIntent exists, so an alarm set by an earlier onCreate is kept rather
        // than restarted.
        final Intent intent = new Intent(context, VirtuosoServiceStarter.class);
        intent.setAction(action);
        AlarmManager manager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // only schedule the repeating alarm if it is not already pending
        boolean alreadyScheduled = ((PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_NO_CREATE)) != null);

        if (manager != null && !alreadyScheduled) {
               PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
               // The first run comes one interval after scheduling, two hours of elapsed realtime,
               // and the alarm wakes the device each time.
               manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
               SystemClock.elapsedRealtime() + BACKPLANE_SYNC_REPEAT_INTERVAL,
               BACKPLANE_SYNC_REPEAT_INTERVAL, pendingIntent);
        } 

    }
    
    private void scheduleExpiryAlarm() {

        final Context context = getApplicationContext();

        // Get our next expiry time. Expiry checks have an arbitrary 5 seconds late appended to ensure that content 
        // wil have actually expired if we trigger this alarm. This was implemented as a way to ensure no 
        // boundary condition issues for the "atTime" flag.
        long nextExpiryTime = getNextContentExpiry();
        
        long nextStartWindowTime = getNextStartWindow();
        long currentTime = System.currentTimeMillis()/1000;
        if ((nextExpiryTime < Long.MAX_VALUE && nextExpiryTime > currentTime) || 
        	(nextStartWindowTime < Long.MAX_VALUE && nextStartWindowTime > currentTime)) {

            
            final Intent intent = new Intent(clientPackage+".virtuoso.intent.action.ACTION_PROCESS_EXPIRY");
            long startTime = (nextStartWindowTime < nextExpiryTime) ?  nextStartWindowTime : nextExpiryTime;
            
            if(nextStartWindowTime < nextExpiryTime)
            	intent.putExtra("startwindow_processing",true);
            if (CommonUtil.Log.iLogLevel > 2)
                CommonUtil.Log.d(logTag, "creating alarm for "+startTime+ "current time is: "+currentTime);
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                // Request code 0 and the same action give an equal PendingIntent each time, so
                // AlarmManager.set replaces the previous expiry alarm rather than adding another.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,intent,PendingIntent.FLAG_ONE_SHOT);
                manager.set(AlarmManager.RTC_WAKEUP, startTime*1000, pendingIntent);
            } 
        }
    }


    private static synchronized PowerManager.WakeLock 
    getWakeLock(Context context) {
        // Creates the process-wide lock on first use. Reference counting means each acquire must
        // be matched by a release before the lock is actually freed.
        if (iWakeLock == null) {
            PowerManager pm = 
                (PowerManager)context.getSystemService(POWER_SERVICE);
            iWakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "VirtuosoService:WakeLock"+
                                         ":" + System.currentTimeMillis());
            iWakeLock.setReferenceCounted(true);
        }
        return iWakeLock;
    }

    public static synchronized void acquireWakeLock(Context context, String id) {
        PowerManager.WakeLock wl = getWakeLock(context);
        // Every call adds one hold, and the count is kept only for logging.
        wl.acquire();
        wakeLockCount++;
        if (CommonUtil.Log.iLogLevel > 1)
            CommonUtil.Log.i(logTag, "acquireWakeLock(): id = " + id
                    + ", count = " + wakeLockCount);
        if (CommonUtil.Log.iLogLevel > 1)
            CommonUtil.Log.i(logTag, iWakeLock.toString());
    }

    public static synchronized void releaseWakeLock(Context context, String id) {
        try { 
	    	PowerManager.WakeLock wl = getWakeLock(context);
	        // One hold is released only if the lock is held, so surplus releases do nothing.
	        // Exceptions are logged, not thrown, and wakeLockCount follows successful releases
	        // only.
	        if (wl.isHeld()) {
	            wl.release();
	            wakeLockCount--;
	        }
	        if (CommonUtil.Log.iLogLevel > 1)
	            CommonUtil.Log.i(logTag, "releaseWakeLock(): id = " + id
	                    + ", count = " + wakeLockCount);
	        if (CommonUtil.Log.iLogLevel > 1)
	            CommonUtil.Log.i(logTag, iWakeLock.toString());
    	} catch (Exception e) {
            if (CommonUtil.Log.iLogLevel > 0)
                CommonUtil.Log.e(logTag, "Caught exception releasing wakelock: " + e.getMessage());
    	}
    }

    /**
     * 7*24*60*60*1000 = 604,800,000 ms, seven days; the product stays below the int limit, so the
     * constant is exact.
     */
    static final long CELL_QUOTA_RESET_INTERVAL_MILLISECONDS = 7 * 24 * 60 * 60 * 1000; // Cellular quota reset interval in ms.
    /**
     * Handler used for the cell quota resets.
     */
    private Handler handler;
    
    /**
     * Resets the cellular data consumed to zero, and reschedules another reset.
     */
    private class CellQuotaResetTask implements Runnable {
        public void run() {
            // Posted on handler, so it runs on the Looper of the thread that ran onCreate.
            resetCellQuota(this, true);
        }
    }

    /**
     * Resets the cellular quota. Called when the cell quota interval has
     * expired. Optionally notifies the downloader of the setting change,
     * since the cell quota available for downloads has changed, and
     * schedules the next reset.
     */
  private void resetCellQuota(CellQuotaResetTask task, boolean doBroadcast) {
    // The task is removed first so a direct call does not leave a second copy queued. The stored
    // start is reset and saved, the used amount is zeroed, the downloader is told through 64 when
    // doBroadcast is set, and the next reset is posted a week out.
    handler.removeCallbacks(task);
    settings.resetCellularDataQuotaStart().save();
    Settings s = new Settings(getApplicationContext(),clientPackage);
    s.resetCellularDataQuotaStart();
    new RegistryInstance(contentResolver, clientPackage).set("cell_quota_used", "0");
    
    // inform that a setting changed that will modify the cell quota
    if ( doBroadcast )
    	downloader.SettingChange(64);

    handler.postDelayed(task, CELL_QUOTA_RESET_INTERVAL_MILLISECONDS); 
  }

}
