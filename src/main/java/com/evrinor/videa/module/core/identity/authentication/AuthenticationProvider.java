package com.evrinor.videa.module.core.identity.authentication;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.activities.LifecycleAwareActivity;
import com.evrinor.videa.module.core.activities.StartActivity;
import com.evrinor.videa.module.core.channel.DataChannel;
import com.evrinor.videa.module.core.channel.DataChannelImpl;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.components.actions.DefaultActionHandler;
import com.evrinor.videa.module.core.components.actions.NavigationAction;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.LoadableConfig;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.helpers.BackgroundSyncScheduler;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider.AuthenticationListener.AuthenticationAction;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider.AuthenticationListener.AuthenticationAction.ActionFilter;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for all implementations of authentication, such as from MPX.
 */
public abstract class AuthenticationProvider extends LoadableConfig<JsonObject> implements DataChannel {

	private final Application application;
	private boolean receiverRegistered = false;
	
	private final boolean required;
	private final Pair<String, String> defaultScreen;
	private final Pair<String, String> loginScreen;
	
	/**
	 * Each listener is paired with the flag array taken from its ActionFilter. Guard every access
	 * by synchronizing on this set. Arrays compare by identity, so adding the same listener twice
	 * gives two entries.
	 */
	private final Set<Pair<AuthenticationListener, boolean[]>> listeners2;
	private final Set<ActionProvider> actionProviders;
	private final DataChannelImpl registry = new DataChannelImpl(this);
	private final BackgroundSyncScheduler syncScheduler;

	protected AuthenticationProvider(final Application application, final JsonObject json) throws InvalidConfigurationException {
		
		super(json);
		
		this.application = application;
		
		this.listeners2 = new HashSet<>();
		this.actionProviders = new HashSet<>();
		// timeSyncCallback is already set here. All field initializers run after super(json) and
		// before the constructor body, wherever they appear in the file.
		this.syncScheduler = new BackgroundSyncScheduler(application, timeSyncCallback, false);
		
		ConfigManager.getInstance().registerDataChannel(this);

		try {
			
			this.required = JsonUtils.getBooleanOrDefault(json, "required", false);
			
			final JsonObject dObject = JsonUtils.getObject(json, "defaultScreen");
			final JsonObject lObject = JsonUtils.getObject(json, "loginScreen");
			
			// When either object is present it must hold both configId and screenId. A missing key
			// throws, and the exception is rewrapped as InvalidConfigurationException below.
			this.defaultScreen =  (dObject == null ? null : new Pair<>(dObject.get("configId").getAsString(), dObject.get("screenId").getAsString()));
			this.loginScreen = (lObject == null ? null : new Pair<>(lObject.get("configId").getAsString(), lObject.get("screenId").getAsString()));
			
		} catch (RuntimeException e) {
			throw new InvalidConfigurationException(e);
		}
		
	}
	
	private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, final Intent data) {
			
			// The sync may block, so it is moved off the receiving thread.
			Logger.debug(tag, "Received a time sync broadcast intent; requesting data sync...");
			UiThread.runInBackground(new Runnable() {

                @Override
                public void run() {

                    AuthenticationProvider.this.triggerBackgroundSync(application, "time change event");

                }

            });

		}
		
	};
	
	private void triggerBackgroundSync(final Application application, final String reason) {
		
		final ConfigManager configManager = ConfigManager.getInstance();

		// The request is skipped unless the ConfigManager is initialized and this provider is
		// loaded.
		if (configManager.isInitialized() && isLoaded()) {
			
			this.sync(application, new ValueCallback() {

                @Override
                public void onReceiveValue(Object value) {

                    this.handleSyncResult((Boolean) value);

                }

                public void handleSyncResult(Boolean success) {

                    // A null value is treated the same as false.
                    if(success == null || !success) {

                        Logger.error(AuthenticationProvider.this.tag, "Failed to sync authentication provider state (" + (TextUtils.isEmpty(reason) ? "generic background sync" : reason) + ")");

                    } else {

                        Logger.debug(AuthenticationProvider.this.tag, "Background sync completed successfully (" + (TextUtils.isEmpty(reason) ? "generic background sync" : reason) + ")");

                    }

                }

            });

		} else {

            Logger.warn(AuthenticationProvider.this.tag, "Received a sync broadcast request after this authentication provider has been destroyed; ignoring sync request.");

        }
		
	}
	
	protected final Application getApplication() {

        return this.application;

	}
	
	/*
	 * Boot critical
	 */
	
	protected final boolean bindProvider(final Application application) {
		
		// This is marked loaded before INIT is dispatched, so a triggerBackgroundSync requested
		// during initialization passes its isLoaded check.
		this.setLoaded(true);
		
		// The lock on the receiver object serializes this block with the unregistration in
		// shutdown(). The flag keeps repeated calls from registering twice.
		synchronized (this.timeChangeReceiver) {
			
			if (!this.receiverRegistered) {
				
				LocalBroadcastManager.getInstance(this.application).registerReceiver(this.timeChangeReceiver, new IntentFilter(NetworkTimeHelper.ACTION_NETWORK_TIME_CHANGED));
				this.receiverRegistered = true;
				
			}
			
		}

		// This blocks until every action provider has handled INIT. INIT never triggers navigation
		// from publishAction.
		boolean initialized = publishAction(AuthenticationAction.INIT, null);

		if(!initialized) {

            Logger.error(AuthenticationProvider.this.tag, "Initialization failed; action providers failed to sync for the first time!");

            //show error msg
            if(isAuthenticated()) {

                showAuthErrorToast();

            }

        }

		return initialized;

	}
	
	/**
	 * Allows background services to query the next performed sync time, in milliseconds
	 */
	private final BackgroundSyncScheduler.SyncProvider timeSyncCallback = new BackgroundSyncScheduler.SyncProvider() {
		
		@Override
		public final long getIntervalMillis() {

            return AuthenticationProvider.this.computeSyncDelay(NetworkTimeHelper.getInstance().getNetworkTime());

		}
		
		@Override
		public final void performSync(final Application application) {

            AuthenticationProvider.this.triggerBackgroundSync(application, null);

		}
		
	};
	
	/**
	 * Determines the interval until the next background sync: the smallest interval reported by this
	 * {@link AuthenticationProvider} and its {@link ActionProvider} instances, capped at 4 hours,
	 * shortened by 20% and never less than one minute.
	 * 
	 * @param currentTimeMillis the current time in millis
	 */
	private final long computeSyncDelay(final long currentTimeMillis) {
		
		// Example with hours converted to millis. This provider reports 6 h and one action
		// provider reports 2 h. min(4 h, 6 h) = 4 h, then min(4 h, 2 h) = 2 h, and 2 h * 0.8 = 96
		// min.
		long delay = 0;
		
		synchronized (this.actionProviders) {
			
			// 4 hours at most
			delay = Math.min(14400000L, this.getSyncInterval(currentTimeMillis));
			
			for (ActionProvider aActionProvider : this.actionProviders) {

                delay = Math.min(delay, aActionProvider.getSyncInterval(currentTimeMillis));

			}
			
			// An interval of 30 s gives 24 s, which is raised to the 60 000 ms floor. Zero or
			// negative intervals also end up at one minute.
			return Math.max((long) (delay * 0.8), 1000 * 60);
			
		}
		
	}
	
	protected abstract long getSyncInterval(final long currentTimeMillis);

	/*
	 * UI management
	 */
	
	/**
	 * <p>Notifies the {@link AuthenticationProvider} that the state of the provider has changed
	 * and navigation may be required as a result</p>
	 * 
	 * @return {@code false} if navigation was triggered, {@code true} otherwise
	 */
	public final synchronized boolean notifyRefreshed() {

        return this.navigateForAction(null);

	}
	
	/**
	 * <p>Called by {@link ActionProvider} handlers to indicate a refresh requirement.</p>
	 * 
	 * @param action
	 *            The AuthenticationAction that is causing a navigation to be approved. This is required to prevent
	 *            looped navigation events due to refreshing the current screen.
	 *            
	 * @return {@code false} if navigation was triggered, {@code true} otherwise
	 */
	protected final synchronized boolean navigateForAction(final AuthenticationAction action) {
		
		// A null action counts as having a valid activity. For any other action, when no activity
		// is started a config reset is requested instead of navigating.
		final boolean validActivityFound = (LifecycleAwareActivity.isAnyActivityStarted() || action == null);
		
		// If we are authenticated we should either move to the default screen (if one is configured)
		if (this.defaultScreen != null && (action == null || action == AuthenticationAction.LOGIN) && this.isAuthenticated()) {
			
			try {
				
				Logger.debug(this.tag,
				                "Attempting to move to default UIConfig Screen Pair (we are authenticated): " + Utils.pairToString(this.defaultScreen));

				if (validActivityFound) {
					NavigationAction.create(this.defaultScreen.first, this.defaultScreen.second, null).execute(DefaultActionHandler.getInstance(), this.application, null, null);
				} else {
					ConfigManager.getInstance().requestReset();
				}

				return false;
								
			} catch (InvalidConfigurationException e) {
				
				Logger.warn(this.tag, "Could not generate required navigation action from configured default UIConfig and Screen values: "
				                + Utils.pairToString(this.defaultScreen), e);
				// After the reset request, execution falls through and the method returns true.
				ConfigManager.getInstance().requestReset();
								
			}
			
		}
		// Or the login screen (if required is true and one is configured)
		else if (this.required && !this.isAuthenticated()) {
			
			// After a failed LOGIN, no navigation happens, so the login screen is not reopened in
			// a loop. The method returns true.
			if (action != AuthenticationAction.LOGIN) {
				
				boolean performedNavigation = false;
				
				if (this.loginScreen != null) {
					
					try {
						
						Logger.debug(this.tag,
						                "Attempting to move to login UIConfig Screen Pair (we are not authenticated): " + Utils.pairToString(this.loginScreen));

						if (validActivityFound) {
							NavigationAction.create(this.loginScreen.first, this.loginScreen.second, null).execute(DefaultActionHandler.getInstance(), this.application, null, null);
							performedNavigation = true;
						}

					} catch (InvalidConfigurationException e) {
						
						Logger.warn(this.tag, "Could not generate required navigation action from configured login UIConfig and Screen values: "
						                + this.loginScreen.toString(), e);
						
					}
					
				}
				
				// Finally fallback to the primary
				if (performedNavigation == false) {
					
					if (validActivityFound) {
						
						Logger.error(this.tag, "Authentication is required but we could not resolve a login UIConfig and Screen; restarting application");
						this.application.startActivity(Intent.makeRestartActivityTask(new ComponentName(this.application, StartActivity.class)));
						
					} else {
						
						ConfigManager.getInstance().requestReset();
						
					}
									
				}
				
				return false;
				
			}
			
			Logger.warn(this.tag, "User attempted to login but failed; not overriding action");
			
		}
		
		return true;
		
	}
	
	protected abstract String getDebugState();
	
	public final void logState() {
		
		if (CoreConfig.analyticsEnabled) {

            UiThread.runInBackground(new Runnable() {

                @Override
                public void run() {

                    final StringBuilder builder = new StringBuilder();

                    builder.append("{\n");
                    builder.append("\tProvider: ").append(AuthenticationProvider.this.getClass().getSimpleName()).append(",\n");
                    builder.append("\tInitialized: ").append(AuthenticationProvider.this.isLoaded()).append(",\n");
                    builder.append("\tAuthenticated: ").append(AuthenticationProvider.this.isAuthenticated());

                    final String debugState = getDebugState();
                    if (!TextUtils.isEmpty(debugState)) {

                        // Each line of the subclass state is indented and comma-separated to match
                        // the surrounding block.
                        builder.append(",\n\t").append(debugState.replaceAll("\\n", ",\n\t"));

                    }

                    builder.append("\n}");

                    Logger.verbose(AuthenticationProvider.this.tag, builder.toString());

                }

            });

		}
		
	}
	
	/*
	 * Operation termination
	 */
	
	/**
	 * Clears the registered listeners, stops background syncs and unregisters the time change receiver,
	 * so that sync actions no longer affect the authentication state stored within this instance.
	 */
	@Override
	public synchronized void shutdown(Application application) {
		
		super.shutdown(application);
		
		// Only AuthenticationListener entries are dropped. Registered ActionProvider instances are
		// kept.
		synchronized (this.listeners2) {
			this.listeners2.clear();
		}
		
		this.syncScheduler.setActive(false);
		
		synchronized (this.timeChangeReceiver) {
			
			if (this.receiverRegistered) {
				
				LocalBroadcastManager.getInstance(this.application).unregisterReceiver(this.timeChangeReceiver);
				this.receiverRegistered = false;
				
			}
			
		}

        this.registry.notifyDetached();

	}
	
	/*
	 * Listener interface
	 */
	
	/**
	 * Registers an {@link ActionProvider} that reacts to the authentication actions published by this provider
	 */
	public void addListener(final ActionProvider provider) {
		
		synchronized (this.actionProviders) {
			
			this.actionProviders.add(provider);
			
		}
		
	}
	
	/**
	 * Allows the various authentication action providers to adjust to incoming actions
	 * 
	 * Needs to be done synchronously and wait for completion as unknown dependencies may exist.
	 * 
	 * @return boolean indicating the result of processing for all critical dispatchers (true if all were successful)
	 */
	private boolean dispatchToActionProviders(final AuthenticationAction action) {
		
		// The result starts true and only a failing critical provider sets it false. With no
		// action providers, dispatch always succeeds.
		final AtomicBoolean result = new AtomicBoolean(true);
		CountDownLatch countDownLatch = null;
		
		synchronized (this.actionProviders) {
			
			// Asynchronously allow the specific providers to respond to the action
			if (this.actionProviders.size() > 0) {
				
				Logger.debug(this.tag, "Waiting for " + this.actionProviders.size()
				                + " authentication action providers to react to authentication action " + action);
				
				// One count per provider, taken from the set while the lock is held. The wait
				// happens after the lock is released, so addListener and computeSyncDelay are not
				// blocked during dispatch.
				countDownLatch = new CountDownLatch(this.actionProviders.size());
				
				for (final ActionProvider provider : this.actionProviders) {
					
					final CountDownLatch finalCountDownLatch = countDownLatch;
					
					UiThread.runInBackground(new Runnable() {
						
						@Override
						public void run() {
							
							boolean success = provider.handleAction(AuthenticationProvider.this, action);
							
							synchronized (result) {
								
								if (!success && provider.isCritical()) {

                                    result.set(false);

								}
								
							}
							
							// This is the last step of each task. The await returns only once
							// every provider has reached it.
							finalCountDownLatch.countDown();
							
						}
						
					});
					
				}
			
			}
		
		}
		
		// Wait for the call to complete...
		if (countDownLatch != null) {
			
			try {
				// On interrupt, the result so far is returned and the interrupt flag is restored.
				// Providers still running are not waited for.
				countDownLatch.await();
			} catch (InterruptedException e) {

				Logger.warn(this.tag, "Failed while waiting for AuthenticationActionProviders to complete", e);
				Thread.currentThread().interrupt();

			}
			
		}
		
		return result.get();
		
	}

	@Override
	public final void addListener(WeakReference<DataChannelListener> listener) {

        this.registry.addListener(listener);

	}

	@Override
	public final boolean removeListener(DataChannelListener listener) {

        return this.registry.removeListener(listener);

	}

	/**
	 * Adds a listener to a specific {@link AuthenticationAction} only.
	 */
	public void addListener(final AuthenticationListener listener, final ActionFilter filter) {
		
		synchronized (this.listeners2) {
			
			// A null filter is replaced with new ActionFilter(true). Each call stores a fresh flag
			// array.
			this.listeners2.add(new Pair<>(listener, (filter != null ? filter : new ActionFilter(true)).getFlags()));
			
		}
		
	}
	/*
	 * Allow, but do not require instances to remove listeners if required
	 */
	
	public boolean removeListener(final AuthenticationListener listener) {
		
		synchronized (this.listeners2) {
			
			for (final Pair<AuthenticationListener, boolean[]> aListener : this.listeners2) {
				
				// Listeners are compared by identity. Only the first match is removed, and the
				// loop exits at once, so the set is not modified during further iteration.
				if (aListener.first == listener) {

                    return this.listeners2.remove(aListener);

				}
				
			}
		
		}
		
		return false;
		
	}
	
	/**
	 * Procedure for any data providers to analyze and perform actions based on stored state during
	 * MPX updates. This allows internal authentication action subscribers to react to current state
	 * before notifying actually listening components that we have switched between authenticated and
	 * non-authenticated while still ensuring that any/all internal data has already been flushed and cleared.
	 * 
	 * @param action the {@link AuthenticationAction} that triggered this publish from internal authentication action subscribers
	 * @param callback {@link ValueCallback} instance that is notified if it is not {@code null} when the state
	 *                                                                              publication is completed. The {@link ValueCallback}
	 *                                                                              is provided a singular {@link Boolean} indicating
	 *                                                                              if the sync operation succeeded.
	 * @return {@link Boolean} indicating {@code true} if all critical {@link ActionProvider} instances succeeded
	 * in their handling of the specified action.
	 */
	protected boolean publishAction(final AuthenticationAction action, final ValueCallback<Boolean> callback) {
		
		Logger.debug(this.tag, "Publishing authentication action: " + action.name());

        // This blocks until every action provider finishes. Background sync is then enabled only
        // while authenticated, after providers have settled.
        boolean success = this.dispatchToActionProviders(action);

        /*
		 * At this point dispatch callbacks are done and providers have a consistent view of their state. We can now
		 * publish the state to any remaining listeners.
		 */

        this.syncScheduler.setActive(this.isAuthenticated());

        this.logState();

        if(success) {

            // DataChannel listeners are notified on the calling thread. AuthenticationListeners
            // are notified later on the main thread.
            this.registry.notifyDetached();
		
		/*
		 * Notify any outstanding listeners at this point
		 */

            UiThread.postToMain(new Runnable() {

                @Override
                public void run() {

                    synchronized (AuthenticationProvider.this.listeners2) {

                        for (final Pair<AuthenticationListener, boolean[]> listener : listeners2) {

                            // A listener receives only the actions its filter flags accept.
                            if (action.matches(listener.second)) {

                                listener.first.onAction(action);

                            }

                        }

                    }

                }

            });

            // INIT never navigates from here. bindProvider reports the INIT result itself.
            if (action != AuthenticationAction.INIT) {

                this.navigateForAction(action);

            }

            if (callback != null) {

                // The callback runs synchronously on the calling thread. The posted listener
                // notification may not have run yet.
                callback.onReceiveValue(true);

            }

        } else {

            Logger.warn(this.tag, "At least one of the critical authentication action providers failed to respond to action \"" + action + "\"");

            // On a critical failure while authenticated, the session is cleared and channel
            // listeners are notified. Filtered listeners are told LOGOUT instead of the original
            // action.
            if(this.isAuthenticated()) {

                Logger.error(this.tag, "We are currently authenticated after a critical authentication action providers failure; forcing background logout");

                //show error msg
                this.showAuthErrorToast();

                this.clearSession();

                registry.notifyDetached();

                /*
                 * Notify any outstanding listeners at this point
                 */

                UiThread.postToMain(new Runnable() {

                    @Override
                    public void run() {

                        synchronized (AuthenticationProvider.this.listeners2) {

                            for (final Pair<AuthenticationListener, boolean[]> listener : listeners2) {

                                if (AuthenticationListener.AuthenticationAction.LOGOUT.matches(listener.second)) {

                                    listener.first.onAction(AuthenticationListener.AuthenticationAction.LOGOUT);

                                }

                            }

                        }

                    }

                });

            }

            if(callback != null) {

                callback.onReceiveValue(false);

            }

            // This runs after any session clearing, so navigateForAction sees the unauthenticated
            // state.
            if (action != AuthenticationAction.INIT) {

                this.navigateForAction(action);

            }

        }

        return success;

	}

    private void showAuthErrorToast() {
        Resources res = this.application.getResources();

        // The app name is substituted into the error message format.
        final String message = String.format(res.getString(AppResources.Strings.auth_logout_due_to_error), res.getString(AppResources.Strings.app_name));

        UiThread.postToMain(new Runnable() {

            @Override
            public void run() {

                Toast.makeText(AuthenticationProvider.this.application, message, Toast.LENGTH_LONG).show();

            }

        });
    }

    /**
	 * For implementing classes to report the specific clearance necessary to clear an authenticated session
	 */
	protected abstract void clearSession();

	/*
	 * Abstract interface definitions
	 */
	
	public abstract boolean isAuthenticated();
	
	public abstract AuthenticationInfo getAuthenticationInfo();
	
	public abstract Future<Boolean> requestAssetAccess(final CMSAsset asset, final boolean forceCheck);
	
	public abstract void sync(final Context context, ValueCallback<Boolean> callback);
	
	@Override
	public abstract boolean load(final Application application) throws InterruptedException;
	
	public abstract void authenticate(final Activity activity, final Bundle bundle, ValueCallback<Boolean> callback);

    public abstract void logout(final Activity activity, final Bundle bundle, ValueCallback<Boolean> callback);

    /**
	 * Actions capable of listening and responding to {@link AuthenticationProvider} action events
	 */
	public interface ActionProvider {
		
		/**
		 * Methods called by parent {@link AuthenticationProvider} classes in response to authentication events. These
		 * calls are made in the context of background threads and should be treated accordingly
		 * 
		 * @param provider
		 *            the parent {@link AuthenticationProvider} from which this action occurred
		 * @param action
		 *            the {@link AuthenticationAction} to handle
		 */
		public boolean handleAction(AuthenticationProvider provider, AuthenticationAction action);
		
		/**
		 * Provides the time delay (after initialization of handling current) until an action handler needs to be
         * called again for SYNC. This is called from each provider after processing and the result of the delay
         * is the smallest amount of time for all action providers in order to ensure each handler is aware of
         * the need for SYNC within the required time frame
		 */
		public long getSyncInterval(long currentTimeMillis);
		
		/**
		 * Should report whether or not failures that occur within this provider are deemed to be critical to the
		 * stability of the {@link AuthenticationProvider} controlling its execution. For any dispatched action,
		 * if a {@link ActionProvider} that reports itself as critical fails to support the action by returning
		 * {@code false} from {@link #handleAction(AuthenticationProvider, AuthenticationAction)},
		 * the action will not be distributed out to the global {@link AuthenticationListener} instances.
		 * 
		 * @return {@link Boolean} indicating whether or not dispatch failures should be considered as critical to the
		 *                                                                              {@link AuthenticationProvider} providing the source of the action.
		 */
		public boolean isCritical();

	}
	
	/*
	 * Underlying listeners
	 */
	
	/**
	 * Listening interface for the execution of {@link AuthenticationAction} instances during the interaction
	 * with the host {@link AuthenticationProvider}
	 */
	public interface AuthenticationListener {

		public void onAction(AuthenticationAction action);
		
		/**
		 * Actions published by an {@link AuthenticationProvider}.
		 */
		public static enum AuthenticationAction {

			INIT, LOGOUT, LOGIN, RESOURCE_ACCESS_CHANGE, SYNC;

			/**
			 * Whether the flags of an {@link ActionFilter} accept this action.
			 */
			public boolean matches(final boolean[] flags) {
				return flags[this.ordinal()];
			}

			/**
			 * Chooses the actions a listener is told of: none, or all with {@code new ActionFilter(true)},
			 * then each added with {@link #setAction(AuthenticationAction)}.
			 */
			public static final class ActionFilter {

				private final boolean[] flags = new boolean[AuthenticationAction.values().length];

				public ActionFilter() {
					this(false);
				}

				public ActionFilter(final boolean all) {
					Arrays.fill(this.flags, all);
				}

				public ActionFilter setAction(final AuthenticationAction action) {
					this.flags[action.ordinal()] = true;
					return this;
				}

				/**
				 * @return a fresh copy of the flags, indexed by {@link AuthenticationAction#ordinal()}
				 */
				public boolean[] getFlags() {
					return this.flags.clone();
				}

			}

		}

	}

	public static final class AuthenticationInfo implements Parcelable {
		
		private final String userId;
		private final String token;
		
		/**
		 * Instances come only from the Builder or a Parcel. Either field may be null.
		 */
		private AuthenticationInfo(final String userId, final String token) {
			
			this.userId = userId;
			this.token = token;
			
		}
		
		public final String getUserId() {

            return this.userId;

		}
		
		public final String getToken() {

            return this.token;

		}
		
		/*
		 * Parcelable boilerplate
		 */
		
		protected AuthenticationInfo(final Parcel in) {
			
			// The read order must match the write order in writeToParcel.
			this.userId = in.readString();
			this.token = in.readString();
			
		}
		
		@Override
		public final void writeToParcel(final Parcel out, final int flags) {
			out.writeString(this.userId);
			out.writeString(this.token);
		}
		
		public static final Parcelable.Creator<AuthenticationInfo> CREATOR = new Parcelable.Creator<AuthenticationInfo>() {
			@Override
			public final AuthenticationInfo createFromParcel(final Parcel in) {
				return new AuthenticationInfo(in);
			}
			
			@Override
			public final AuthenticationInfo[] newArray(final int size) {
				return new AuthenticationInfo[size];
			}
		};
		
		@Override
		public final int describeContents() {
			return 0;
		}
		
		/*
		 * Builder class definition
		 */
		
		public static final class Builder {
			
			private String userId = null;
			private String token = null;
			
			public final Builder setUserId(final String userId) {
				this.userId = userId;
				return this;
			}
			
			public final Builder setToken(final String token) {
				this.token = token;
				return this;
			}
			
			public final AuthenticationInfo build() {

                return new AuthenticationInfo(this.userId, this.token);
				
			}
			
		}
		
	}

}
