package com.evrinor.videa.module.core.offlinedownloads;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import com.evrinor.async.UiThread;
import com.evrinor.holder.ValueHolder;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.cache.media.OfflineCmsAssetTable;
import com.evrinor.videa.module.core.config.LoadableConfig;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.offlinedownloads.listeners.StatusListener;
import com.evrinor.videa.module.core.offlinedownloads.listeners.StatusListenerAdapter;
import com.evrinor.videa.module.core.offlinedownloads.state.ConnectionState;
import com.evrinor.videa.module.core.offlinedownloads.state.DownloadState;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseOfflineProvider extends LoadableConfig<JsonObject>
{
	// Log tag
	protected final String logTag = Logger.getTag(getClass());
	// Long indicating how much storage this config can use in bytes
	private final long maxStorage;
	// Long indicating how much storage should be left free in bytes
	private final long reservedStorage;
	// Float indicating the battery percentage threshold
	private final float batteryThreshold;
	// Integer indicating bitrate of which stream is to be downloaded
	private final int offlineBitrate;
	// String indicating reference to the offline configuration
	private final String offlineConfig;
	// String indicating reference to the offline alert to be used in string table
	private final String offlineAlert;
	// Holds the current connection state
	private ConnectionState connectionState;
	// Holds current status
	private DownloadState status;
	// Listeners
	private final Set<StatusListener> listeners;
	
	
	
	public BaseOfflineProvider(final JsonObject jsonObject) throws InvalidConfigurationException
	{
		super(jsonObject);
		
		try
		{
			// With no "maxStorageAllowed" the cap is 5 × 1024⁴ = 5,497,558,138,880 bytes (5 TiB).
			this.maxStorage = JsonUtils.getLongOrDefault(jsonObject, "maxStorageAllowed", 1024L * 1024 * 1024 * 1024 * 5);
			// With no "reservedStorage" the default is 500 × 1024² = 524,288,000 bytes (500 MiB).
			this.reservedStorage = JsonUtils.getLongOrDefault(jsonObject, "reservedStorage", 1024L * 1024 * 500);
			// The threshold is read as a long and widened to float, so a fractional value in the
			// JSON does not survive; the default is 0.
			this.batteryThreshold = JsonUtils.getLongOrDefault(jsonObject, "batteryThreshold", 0L);
			this.offlineBitrate = JsonUtils.getIntOrDefault(jsonObject, "offlineBitrate", Integer.MAX_VALUE);
			// This key is required: if it is missing, Gson returns null here and the resulting
			// NullPointerException becomes an InvalidConfigurationException.
			this.offlineConfig = jsonObject.get("offlineConfig").getAsString();
			this.offlineAlert = JsonUtils.getString(jsonObject, "offlineAlert");
			this.connectionState = ConnectionState.IDLE;
			this.status = DownloadState.IDLE;
			this.listeners = new HashSet<StatusListener>();
		}
		catch(final RuntimeException e)
		{
			// Any RuntimeException from parsing is reported to callers as a configuration error.
			throw new InvalidConfigurationException(e);
		}
	}
	
	/**
	 * Counts onStart calls not yet matched by onStop; only the 0→1 and 1→0 transitions reach the
	 * subclass hooks.
	 */
	private final AtomicInteger activeCount = new AtomicInteger(0);
	private static final String ACTION_BACKGROUND_SYNC = CoreConfig.packageId + ".OfflineProvider.INTENT_ACTION_BACKGROUND_SYNC";
	private PendingIntent syncPendingIntent = null;
	/**
	 * One permit, so only one sync runs at a time and later ones wait. Its monitor is also used on
	 * its own to guard syncPendingIntent.
	 */
	private final Semaphore syncLock = new Semaphore(1);
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			Logger.debug(logTag, "Background sync receiver got action: " + action);
			// onReceive runs on the main thread, so the sync is handed to a background thread.
			if(ACTION_BACKGROUND_SYNC.equals(action)) UiThread.runInBackground(syncTask);
			else Logger.error(logTag, "Background sync receiver got invalid action: " + action);
		}
	};
	// Removes entries that exist only in the local offline database or only in the provider's catalog
	private final Runnable syncTask = new Runnable() {
		@Override
		public void run()
		{
			// If interrupted before acquiring, return without releasing, since no permit is held.
			try { syncLock.acquire(); }
			catch(final InterruptedException e) { Logger.warn(logTag, "Interrupted while waiting for sync to complete", e); return; }
			
			try
			{
				final List<String> offlineDBList = OfflineCmsAssetTable.createTable().getAllUids();
				if(offlineDBList == null) Logger.error(logTag, "Got null list for our local offline database; canceling sync");
				else if(!BaseOfflineProvider.this.isLoaded()) Logger.error(logTag, "This provider has not been initialized; canceling sync");
				else
				{
					final OfflineProvider provider = getCatalog();
					
					List<String> catalogList;
					
					// Returning here still releases the permit through the finally block.
					try { catalogList = provider.getItemIds(); }
					catch(final IllegalStateException e)
					{
						Logger.warn(logTag, "Error occurred while getting items from offline provider; canceling sync", e);
						return;
					}

					// Fresh sets are passed, so the source lists are left alone and duplicate uids
					// collapse. The first set is purged from the local table, the second from the
					// provider.
					final Pair<Set<String>, Set<String>> diff = Utils.removeCommonElements(new HashSet<String>(offlineDBList), new HashSet<String>(catalogList));
	                
					Logger.debug(logTag, "Background Sync -  OfflineDB(" + offlineDBList.size() + "), Catalog(" + catalogList.size() + ")");
	                
					if(diff.first.size() > 0)
					{
						Logger.warn(logTag, "A total of " + diff.first.size() + " items were orphaned in our local offline database.");
						for(final String uid : diff.first)
						{
							OfflineCmsAssetTable.createTable().removeUid(uid);
						}
					}
					else
					{
						Logger.debug(logTag, "The integrity of our local offline database is in tact.");
					}
	                
					if(diff.second.size() > 0)
					{
						Logger.warn(logTag, "A total of " + diff.second.size() + " items were orphaned in our offline providers database.");
						for(final String uid : diff.second)
						{
							provider.removeItem(uid);
						}
					}
					else
					{
						Logger.debug(logTag, "The integrity of our offline provider database is in tact.");
					}
				}
			}
			finally
			{
				syncLock.release();
			}
		}
	};
	
	
	
	/**
	 * Runs a sync right away instead of waiting for the daily alarm.
	 */
	protected final void scheduleSync()
	{
		UiThread.runInBackground(syncTask);
	}



	/**
	 * Getter for the maximum amount of storage this provider can use.
	 * @return A long indicating the amount of storage that can be used in the system.
	 */
	public final long getMaxStorage()
	{
		return maxStorage;
	}

	/**
	 * Getter for the amount of storage to reserve on the file system at all times.
	 * @return A long indicating the amount of storage that should be left free on the system in bytes.
	 */
	public final long getReservedStorage()
	{
		return reservedStorage;
	}
	
	/**
	 * Getter for the battery percentage threshold when offline download should be allowed.
	 * @return A float indicating the battery percentage threshold.
	 */
	public final float getBatteryThreshold()
	{
		return batteryThreshold;
	}

	/**
	 * Getter for the bitrate of which stream is to be downloaded.
	 * @return An integer indicating the bitrate.
	 */
	public final int getOfflineBitrate()
	{
		return offlineBitrate;
	}
	
	/**
	 * Getter for reference to the offline configuration to be applied.
	 * @return A string indicating the offline configuration.
	 */
	public final String getOfflineConfig()
	{
		return offlineConfig;
	}

	/**
	 * Getter for reference to the offline alert to be used in string table
	 * @return A string indicating offline alert.
	 */
	public final String getOfflineAlert()
	{
		return offlineAlert;
	}
	
	/**
	 * Starts this provider on a background thread and waits until it is initialized or fails.
	 * @param appContext An {@link Application} indicating the app's context.
	 * @return A boolean indicating whether or not the load was successful.
	 */
	@Override
	public final boolean load(final Application appContext)
	{
		// Stays null until startProvider returns, so "not finished yet" is kept apart from
		// "returned false".
		final ValueHolder<Boolean> initResult = new ValueHolder<Boolean>(null);
		// Released either by an immediate success or by a connection-state change to a settled
		// state.
		final CountDownLatch latch = new CountDownLatch(1);
		
		final StatusListenerAdapter listener = new StatusListenerAdapter() {
			@Override
			public void onConnectionChanged(final ConnectionState newState, final ConnectionState previousState) {
				switch(newState) {
				// Falling through into default is harmless because it only breaks.
				case CONNECTED: case ERROR: case IDLE: case DISCONNECTED:
					latch.countDown();
				default: break;
				}
			}
		};
		
		// Registered before the provider starts so that an early state change is not missed.
		this.addListener(listener);
		
		boolean result = true;
		
		// Skipped when already loaded or connected; the result then stays true.
		if(!this.isLoaded() && this.getConnectionState() != ConnectionState.CONNECTED) {
			UiThread.runInBackground(new Runnable() {
				@Override public void run() {
					final boolean success = BaseOfflineProvider.this.startProvider(appContext);
					initResult.set(success);
					if(success) {
						Logger.debug(logTag, "Provider is reporting immediate initialization");
						latch.countDown();
					} else {
						Logger.debug(logTag, "Base initialization completed, waiting for " + ConnectionState.CONNECTED.toString() + " state transition...");
					}
					// onStart is posted whether or not startProvider succeeded, so the start
					// counter rises on every attempt.
					UiThread.postToMain(new Runnable() {
						@Override public void run() {
							BaseOfflineProvider.this.onStart();
						}
					});
				}
			});
			try  {
				// Blocks the calling thread with no timeout until startProvider succeeds or the
				// connection state settles.
				latch.await();
				final Boolean set = initResult.get();
				
				// A transition to ERROR, IDLE or DISCONNECTED without an immediate success ends up
				// on the failure path. If the latch opens before startProvider returns, only
				// CONNECTED counts.
				if(BaseOfflineProvider.this.getConnectionState() == ConnectionState.CONNECTED || (set != null && set)) {
					this.setLoaded(true);
					synchronized(syncLock) {
						// The receiver and alarm are registered only once per load/stop cycle. The
						// null check prevents registering them twice.
						if(syncPendingIntent == null) {
							final Intent intent = new Intent();
							intent.setAction(ACTION_BACKGROUND_SYNC);
							intent.setPackage(CoreConfig.packageId);
							appContext.registerReceiver(syncReceiver, new IntentFilter(ACTION_BACKGROUND_SYNC));
							// Schedule an inexact background sync once per day
							((AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
									AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY,
									syncPendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0));
						}
					}
				}
				else throw (new InterruptedException("Failed to move to connected state"));
			}
			catch(final InterruptedException e) {
				Logger.warn(this.logTag, "Interrupted while waiting for initialization", e);
				this.setLoaded(false);
			} finally {
				// The temporary listener is removed on every path, including failure.
				this.removeListener(listener);
			}
			
			result = this.isLoaded();
		} else this.removeListener(listener);
		
		return (result);
	}
	
	/**
	 * Notifies subclasses of the connection if this provider has been loaded.
	 */
	public final void dispatchConnected()
	{
		// onConnected is not called before a load has succeeded.
		if(this.isLoaded()) {
			this.onConnected();
		}
	}
	
	/**
	 * Start the offline provider. This is a background thread call.
	 * @param appContext An {@link Application} indicating the app context.
	 * @return True if the provider initialized immediately, or false if initialization is reported
	 * through a transition to the connected state.
	 */
	protected abstract boolean startProvider(final Application appContext);
	
	/**
	 * Notifies subclasses that this provider has been connected.
	 */
	protected abstract void onConnected();
	
	/**
     * Setter for the current status of the config.
     * @param status Current status of the config.
     */
	protected final synchronized void setStatus(final DownloadState status)
	{
		// Setting the same status again notifies no one.
		if(this.status.equals(status))
		{
			Logger.debug(logTag, "Request to move to same status: " + status);
			return;
		}
		
		final DownloadState oldStatus = this.status;
		this.status = status;
		
		// Listeners are called while this object's monitor is held.
		for(final StatusListener listener : listeners)
		{
			listener.onStatusChanged(status, oldStatus);
		}
		
	}
	
	/**
	 * Gets the current connection state for the provider
	 * @return An instance of {@link ConnectionState}
	 */
	public final ConnectionState getConnectionState()
	{
		return (this.connectionState);
	}
	
	/**
	 * Internally used to modify the connection state of the provider and to notify connection listeners
	 * of the change.
	 * @param connectionState An instance of {@link ConnectionState} indicating the new state.
	 */
	protected final synchronized void setConnectionState(final ConnectionState connectionState)
	{
		// Setting the same connection state again notifies no one.
		if(this.connectionState.equals(connectionState))
		{
			Logger.debug(this.logTag, "Request to move to same connection state: " + connectionState);
			return;
		}
		
		final ConnectionState previousState = this.connectionState;
		this.connectionState = (connectionState);
		
		synchronized(listeners) {
			for(final StatusListener listener : this.listeners)
			{
				listener.onConnectionChanged(connectionState, previousState);
			}
		}
		
		if(connectionState == ConnectionState.CONNECTED) this.dispatchConnected();
	}

	/**
	 * Forwards the removed item notification to status listeners.
	 * @param uid A string indicating the uid of the offline item that was removed.
	 * @see StatusListener#onItemRemoved(String)
	 * @see #notifyItemAdded(String)
	 */
	protected final void notifyItemRemoved(final String uid)
	{
		synchronized(listeners) {
			for(final StatusListener listener : listeners)
			{
				listener.onItemRemoved(uid);
			}
		}
	}

	/**
	 * Forwards the added item notification to status listeners.
	 * @param uid A string indicating the uid of the offline item that was added.
	 * @see StatusListener#onItemAdded(String)
	 * @see #notifyItemUpdated(String)
	 */
	protected final void notifyItemAdded(final String uid)
	{
		synchronized(listeners) {
			for(final StatusListener listener : listeners)
			{
				listener.onItemAdded(uid);
			}
		}
	}

	/**
	 * Forwards the updated item notification to status listeners.
	 * @param uid A string indicating the uid of the offline item that was updated.
	 * @see StatusListener#onItemUpdated(String)
	 * @see #notifyItemAdded(String)
	 */
	protected final void notifyItemUpdated(final String uid)
	{
		synchronized(listeners) {
			for(final StatusListener listener : listeners)
			{
				listener.onItemUpdated(uid);
			}
		}
	}

	/**
	 * Getter for the {@link OfflineProvider} catalog instance that will handle offline download behaviors.
	 * @return An instance of {@link OfflineProvider}
	 */
	public abstract OfflineProvider getCatalog();
	
	/**
	 * Returns the provider name associated with this implementation.
	 * @return A string indicating name of the provider.
	 */
	public abstract String getProviderName();
	
	/**
	 * Adds an offline manager status listener and begins forwarding status change updates to the listener.
	 * Should be removed once no longer needed.
	 * @param listener An instance of {@link StatusListener} indicating the listener to add.
	 */
	public final void addListener(final StatusListener listener)
	{
		synchronized(listeners) {
			if(!listeners.contains(listener)) listeners.add(listener);
		}
	}

	/**
	 * Removes the offline manager status listener and stops forwarding status changes updates to the listener.
	 * Returns whether or not the listener was successfully removed. If the listener was not attached to begin with,
	 * a value of false will be returned.
	 * @param listener The listener to remove
	 * @return true if successfully removed, false otherwise.
	 */
	public final boolean removeListener(final StatusListener listener)
	{
		synchronized(listeners) {
			return listeners.remove(listener);
		}
	}
	
	/**
	 * Return the class name of this instance. Used primarily for debugging.
	 * @return A string indicating the class name of this instance.
	 */
	public final String getClassName()
	{
		return this.getClass().getSimpleName();
	}
	
	/**
	 * Stops the provider, clears all listeners and cancels the background sync.
	 * @param appContext An {@link Application} indicating the app context.
	 */
	@Override
	public void shutdown(final Application appContext)
	{
		try {
			UiThread.runOnMainAndWait(new Runnable() {
				@Override public void run() {
					if(activeCount.get() > 0) activeCount.set(1);
					BaseOfflineProvider.this.onStop();
				}
			});
		} catch(final InterruptedException e) {
			Logger.warn(this.logTag, "Interrupted while attempting to stop offline provider", e); 
		}
		// Listeners are cleared first, so none of them hears the IDLE transition below.
		synchronized(listeners) { listeners.clear(); }
		this.setConnectionState(ConnectionState.IDLE);
		// Only cancels and unregisters what load registered. Resetting to null lets a later load
		// register them again.
		synchronized(syncLock) {
			if(syncPendingIntent != null) {
				((AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE)).cancel(syncPendingIntent);
				syncPendingIntent = null;
				appContext.unregisterReceiver(syncReceiver);
			}
		}
		// The superclass runs last, after the alarm and receiver are gone.
		super.shutdown(appContext);
	}
	
	@Override
	public String toString()
	{
		return this.logTag + " :: " + this.getProviderName();
	}
	
	/**
	 * Increments the start counter.
	 */
	public final void onStart()
	{
		final int count = this.activeCount.addAndGet(1);
		
		Logger.debug(this.logTag, "onStart - (Counter = " + count + ")");
		
		// Only the first start after the count reaches zero calls onStarted.
		if(count == 1)
		{
			this.onStarted();
		}
	}
	
	/**
	 * Decrements the start counter.
	 */
	public final void onStop()
	{
		final int count = this.activeCount.get();
		
		// Keeps the counter from going below zero when calls are unbalanced.
		if(count == 0)
		{
			Logger.warn(this.logTag, "onStop called out of step; already at 0");
		}
		else
		{
			// onStopped runs only when the counter drops from 1 to 0.
			if(this.activeCount.addAndGet(-1) == 0)
			{
				this.onStopped();
			}
			
			// Logs the value read before the decrement, minus one.
			Logger.debug(this.logTag, "onStop - (Counter = " + (count - 1) + ")");
		}
	}
	
	/**
	 * Called when the start counter moves from 0 to 1.
	 */
	protected abstract void onStarted();
	
	/**
	 * Called when the start counter drops back to 0.
	 */
	protected abstract void onStopped();
}
