/*
 * Resolves binding tokens under app.session, app.favorites and app.watchHistory to strings, using
 * config-managed providers for authentication, favourites and watch history plus the current
 * screen and back stack. Tokens are matched against a static PrefixIndex of resolvers filled once
 * when the class loads. One singleton owns the back-stack value providers and the listener set.
 * Copies made by withContext share both of these and add only a bound context and component, which
 * resolvers use for asset- or screen-specific values. bindScreen must run before back-stack tokens
 * return anything; notifyBackStackChanged then tells listeners on the main thread.
 */
package com.evrinor.videa.module.core.databinding;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evrinor.support.Logger;
import com.evrinor.trie.PrefixIndex;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.activities.screens.ScreenStack;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.screens.Screen;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.evrinor.videa.module.core.identity.authentication.rights.RightsAuthenticationProvider;
import com.evrinor.videa.module.core.identity.favourites.FavouritesProvider;
import com.evrinor.videa.module.core.identity.watchhistory.WatchHistoryProvider;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

/**
 * {@link Bindable} implementation used to retrieve values from the current session, configuration, and application
 * including information like authentication status, favorites and watch history.
 * <p>
 * Note that, to optimize the way we perform resolution of bindings, this Bindable has more of a "singleton on the inside" feel than most others.
 */
public final class SessionBindable implements Bindable {
	
	// Constants
	//================================================================================
	/**
	 * This {@link String} represents the tag used for logging and debugging purposes.
	 */
	private static final String TAG = Logger.getTag(SessionBindable.class);

	// Class Members
	//================================================================================
	/**
	 * This {@link PrefixIndex} contains all {@link SessionResolver} instances that have been registered for their respective prefixes.
	 */
	private static final PrefixIndex<SessionResolver> resolvers = new PrefixIndex<>();

	/**
	 * Runs once when the class loads, so every instance, contextual or not, uses the same resolver
	 * set.
	 */
	static
	{
		resolvers.add("app.session.uiconfig.name", new SessionResolver() {
			@Override
			public String resolve(String token, Bindable context, BaseComponent component)
			{
				return ConfigManager.getInstance().getCurrentConfig().getName();
			}
		});

		resolvers.add("app.session.screen.name", new SessionResolver() {
			@Override
			public String resolve(String token, Bindable context, BaseComponent component)
			{
				// Stays null, and null is returned, when there is no component or the component is
				// not inside a Screen.
				String screenName = null;
				
				if(component != null)
				{
					Screen assetScreen = component.getScreen();
					if(assetScreen != null)
					{
						screenName = assetScreen.getName();
					}
					else
					{
						Logger.warn(TAG, "The provided component is not a child of a Screen; cannot determine current screen name");
					}
				}
				else
				{
					Logger.error(TAG, "The provided component was null; cannot determine current screen name");
				}
				
				return screenName;
			}
		});
		
		resolvers.add("app.session.authenticated", new SessionResolver() {
			@Override
			public String resolve(String token, Bindable context, BaseComponent component)
			{
				final AuthenticationProvider authenticationProvider = ConfigManager.getInstance().getAuthenticationProvider();
				// With no authentication provider the token resolves to "false" rather than null.
				boolean authenticated = false;
				
				if(authenticationProvider != null)
				{
					authenticated = authenticationProvider.isAuthenticated();
				}
				
				return Boolean.toString(authenticated);
			}
		});
		
		resolvers.add("app.session.authentication.mvpd", new SessionResolver() {
			@Override
			public String resolve(String token, Bindable context, BaseComponent component)
			{
				final AuthenticationProvider authenticationProvider = ConfigManager.getInstance().getAuthenticationProvider();
				// Starts empty so a missing provider yields "" instead of null.
				String mvpd = "";
				
				if(authenticationProvider != null)
				{
					final AuthenticationProvider.AuthenticationInfo authInfo = authenticationProvider.getAuthenticationInfo();
					
					mvpd = (authInfo != null ? authInfo.getToken() : null);
					
					// An empty or missing token becomes "Unknown" when the user is authenticated,
					// and "" otherwise.
					if(TextUtils.isEmpty(mvpd))
					{
						if(authenticationProvider.isAuthenticated())
						{
							mvpd = "Unknown";
						}
						else
						{
							mvpd = "";
						}
					}
				}
				else
				{
					Logger.warn(TAG, "No authentication provider is defined; cannot determine authentication mvpd; using empty string");
				}
				
				return mvpd;
			}
		});
		
		resolvers.add("app.session.authentication.username", new SessionResolver() {
			@Override
			public String resolve(String token, Bindable context, BaseComponent component)
			{
				final AuthenticationProvider authenticationProvider = ConfigManager.getInstance().getAuthenticationProvider();
				// Null is returned when there is no provider or it has no AuthenticationInfo.
				String username = null;
				
				if(authenticationProvider != null)
				{
					final AuthenticationProvider.AuthenticationInfo authInfo = authenticationProvider.getAuthenticationInfo();
					username = (authInfo != null ? authInfo.getUserId() : null);
				}
				else
				{
					Logger.warn(TAG, "No authentication provider is defined; cannot determine authentication username.");
				}
				
				return username;
			}
		});
		
		resolvers.add("app.session.authorized", new SessionResolver() {
			@Override
			public String resolve(String token, Bindable context, BaseComponent component)
			{
				// Defaults to "false"; only a missing provider flips the result to "true".
				String authorized = Boolean.toString(false);
				
				final AuthenticationProvider authenticationProvider = ConfigManager.getInstance().getAuthenticationProvider();
				if(authenticationProvider != null)
				{
					//parse out any passed-in rights IDs rather than relying on whatever the current content may happen to be
					final String[] rightsIds = DataBinder.splitPath("app.session.authorized", token).second;
					
					Future<Boolean> authorizationResult = null;
					
					// Explicit rights IDs are supported only by a RightsAuthenticationProvider;
					// any other provider gives "false" at once.
					if(rightsIds.length > 0)
					{
						if(authenticationProvider instanceof RightsAuthenticationProvider)
						{
							authorizationResult = ((RightsAuthenticationProvider)authenticationProvider).refreshResourceAccessForCodes(true, rightsIds);
						}
						else
						{
							Logger.error(TAG, "Could not determine how to handle authorization tokens; cannot give accurate valuation for authorization.");
							return Boolean.toString(false);
						}
					}
					else
					{
						// Without rights IDs, the bound context must be a CMSAsset; otherwise the
						// result is "false".
						if(context instanceof CMSAsset)
						{
							authorizationResult = authenticationProvider.requestAssetAccess((CMSAsset)context, true);
						}
						else
						{
							Logger.error(TAG, "Attempt to determine authorization status implicitly with no bound CMSAsset.");
							return Boolean.toString(false);
						}
					}
					
					// Only a future that is already complete is read, so this call never blocks; a
					// pending request gives "false" now, and the binding has to be refreshed
					// later.
					if(authorizationResult.isDone())
					{
						try
						{
							return authorizationResult.get().toString();
						}
						catch(InterruptedException | ExecutionException | CancellationException e)
						{
							Logger.warn(TAG, "Interrupted while trying to get the results from the authentication provider", e);
						}
					}
					else
					{
						Logger.warn(TAG, "Could net retrieve a cached authorization value; the caller value may have to update later when we have the correct value.");
					}
					
					// Reached after a failed or pending lookup; the value falls back to "false".
					Logger.error(TAG, "Could not determine authorization status for literal: " + token);
					authorized = Boolean.toString(false);
				}
				else
				{
					Logger.warn(TAG, "No authentication provider is defined; assume user is authorized.");
					// With no provider at all, access is assumed, so the token resolves to "true".
					authorized = Boolean.toString(true);
				}
				
				return authorized;
			}
		});
		
		resolvers.add("app.watchHistory", new SessionResolver()
		{
			@Override
			public String resolve(String token, Bindable context, BaseComponent component)
			{
				String value = null;
				final WatchHistoryProvider watchHistoryProvider = ConfigManager.getInstance().getWatchHistoryProvider();
				if(watchHistoryProvider != null)
				{
					// A token containing "[]" asks for a saved position; the brackets are removed,
					// and the first argument, or null if there is none, is passed to
					// getSavedPosition.
					if(token.contains("[]"))
					{
						//remove the empty brackets before splitting the token into its path and arguments
						final String[] queryArgs = DataBinder.splitPath("app.watchHistory", token.replaceAll("\\[\\]", "")).second;
						
						value = Long.toString(watchHistoryProvider.getSavedPosition(queryArgs.length >= 1 ? queryArgs[0] : null, true));
					}
					else
					{
						// The whole token is matched exactly here, so any suffix other than
						// percentage or resumePoint falls to the default case and returns null.
						switch(token)
						{
							case "app.watchHistory.percentage":
								if(context instanceof CMSAsset)
								{
									final CMSAsset asset = (CMSAsset)context;
									// The asset's name serves as the watch history key; an empty
									// name skips the lookup.
									final String uid = asset.getName();
									if(!TextUtils.isEmpty(uid))
									{
										final WatchHistoryProvider.WatchHistoryEntry entry = watchHistoryProvider.getEntry(uid);
										
										if(entry != null)
										{
											value = Float.toString(entry.getPercentDone());
										}
										else
										{
											Logger.warn(TAG, "The watch history entry for UID does not exist; defaulting to -1.");
										}
									}
									else
									{
										Logger.error(TAG, "The bound CMSAsset does not have a valid UID; cannot get watched percentage!");
									}
								}
								else
								{
									Logger.error(TAG, "Attempt to determine asset percentage with no bound CMSAsset for watch history entry.");
								}

								// Any failure above leaves value null, which becomes "-1.0", so
								// callers can tell "no entry" apart from 0 percent.
								if(value == null)
								{
									value = Float.toString(-1f);
								}
								
								break;
							case "app.watchHistory.resumePoint":
								if(context instanceof CMSAsset)
								{
									final CMSAsset asset = (CMSAsset)context;
									final String uid = asset.getName();
									if(!TextUtils.isEmpty(uid))
									{
										final WatchHistoryProvider.WatchHistoryEntry entry = watchHistoryProvider.getEntry(uid);
										
										if(entry != null)
										{
											value = Long.toString(entry.getPositionMs());
										}
										else
										{
											Logger.error(TAG, "The watch history entry for UID \"" + uid + "\" either does not exist; cannot determine playback resume point.");
										}
									}
									else
									{
										Logger.error(TAG, "The bound CMSAsset does not have a valid UID; cannot get asset resume point!");
									}
								}
								else
								{
									Logger.error(TAG, "Attempt to determine asset resume point with no bound CMSAsset for watch history entry.");
								}
								
								// Any failure above gives "0", which is the start of playback.
								if(value == null)
								{
									value = Long.toString(0L);
								}
								
								break;
							default:
								Logger.error(TAG, "Could not determine how to handle watch history request: " + token);
								break;
						}
					}
				}
				else
				{
					Logger.warn(TAG, "No watch history provider is defined; cannot determine watched status!");
				}
				
				return value;
			}
		});
		
		resolvers.add("app.favorites", new SessionResolver()
		{
			@Override
			public String resolve(String token, Bindable context, BaseComponent component)
			{
				// Null is returned when no provider exists or no branch matches, for example an
				// unknown suffix with a bound asset.
				String value = null;
				final FavouritesProvider faveProvider = ConfigManager.getInstance().getFavouritesProvider();
				if(faveProvider != null)
				{
					// The global count is the only favourites token that works without a bound
					// CMSAsset.
					if(token.equals("app.favorites.count"))
					{
						value = Long.toString(faveProvider.getTotalCount());
					}
					else if(context instanceof CMSAsset)
					{
						if(token.equals("app.favorites.isFavorited"))
						{
							value = Boolean.toString(faveProvider.getFavouriteFactory().isFavourite((CMSAsset) context));
						}
						else if(Pattern.matches("app.favorites.[\\w]+.count".replaceAll("\\.", "\\\\."), token))
						{
							final String[] parts = token.split("\\.");
							if(parts.length == 4)
							{
								value = Long.toString(faveProvider.getGroupCount(parts[2]));
							}
							else
							{
								Logger.error(TAG, "Failed to find group for count; invalid token: " + token);
							}
						}
					}
					else
					{
						Logger.error(TAG, "Attempt to resolve favourite binding with no bound CMSAsset.");
					}
				}
				else
				{
					Logger.error(TAG, "No favourites provider defined; cannot resolve binding.");
				}
				
				return value;
			}
		});
		
		resolvers.add("app.session.backstack", new SessionResolver()
		{
			@Override
			public String resolve(String token, Bindable context, BaseComponent component)
			{
				String value = null;
				
				// Reads from the singleton's map; contextual copies share that same map, so the
				// result is the same whichever instance is resolving.
				final ValueProvider backStackValue = getInstance().backStackValues.get(token);
				if(backStackValue != null)
				{
					value = backStackValue.get();
				}
				else
				{
					Logger.error(TAG, "Could not extract back stack index from field: " + token);
				}
				
				return value;
			}
		});
	}

	// Interface Definitions
	//================================================================================
	private interface SessionResolver
	{
		/**
		 * Gets the full field as written, plus the calling instance's context and component,
		 * either of which may be null.
		 */
		String resolve(String token, Bindable context, BaseComponent component);
	}
	/**
	 * This interface describes a provider of values to be used in session
	 * listener notifications.
	 */
	public interface ValueProvider
	{
		/**
		 * Computes its value on each call, so listeners that call get() see the back stack as it
		 * is at that moment.
		 */
		String get();
	}

	/**
	 * This interface describes a receiver of notifications when
	 * the session bindable has to be updated.
	 */
	public interface SessionListener
	{
		/**
		 * Gets the provider rather than a value, so the listener decides when to read it.
		 */
		void onChanged(ValueProvider valId);
	}

	// Class Methods
	//================================================================================
	/**
	 * This method returns the shared {@link SessionBindable} instance that is to be used for all objects that require
	 * access to the current user session state.
	 * <p>
	 * Example field values:
	 * app.session.uiconfig.name
	 * app.session.screen.name
	 * app.session.authentication.mvpd
	 * app.session.authentication.username
	 * app.session.authorized ( will use the CMSAsset's rights if there is one bound )
	 * app.session.authenticated
	 * app.favorites.count ( global count )
	 * app.favorites.isFavorited ( checks the singular bound CMSAsset )
	 * app.favorites.${GROUP}.count ( translates to app.favorites.Movies.count e.g. )
	 * app.watchHistory.percentage ( returns the watch percentage of the bound CMSAsset )
	 * app.watchHistory.resumePoint ( returns the playback resume point of the bound CMSAsset )
	 * app.session.backstack.current.id, app.session.backstack.previous.id, app.session.backstack.first.id
	 */
	public static SessionBindable getInstance()
	{
		// The holder class is initialised by the JVM on first access, so the instance is created
		// lazily and only once.
		return SingletonHolder.INSTANCE;
	}
	
	// Instance Members
	//================================================================================
	/**
	 * This {@link Map} includes screen back stack ids for quick access based
	 * on the back stack position.
	 */
	private final Map<String, ValueProvider> backStackValues;

	/**
	 * This instance represents the bindable that is currently being used as the context of this particular {@link SessionBindable}.
	 * If no context is present, this {@link SessionBindable} will assume that it is the global instance.
	 */
	private final Bindable context;
	
	/**
	 * This instance represents the {@link BaseComponent} that was provided together with the context, if any.
	 */
	private final BaseComponent component;

	/**
	 * Shared by the singleton and all contextual copies; every access locks on the set itself.
	 */
	private final Set<SessionListener> listeners;
	/**
	 * Use {@link #getInstance()} to obtain the shared instance.
	 */
	private SessionBindable()
	{
		// A synchronized map, because isSessionToken iterates it on the caller's thread while the
		// map is locked, and notify runs read it from background threads.
		backStackValues = Collections.synchronizedMap(new WeakHashMap<>());
		component = null;
		context = null;
		listeners = new HashSet<>();
	}

	private SessionBindable(Bindable context, BaseComponent component)
	{
		// Shares the singleton's back-stack map and listener set, so bindScreen, clear and
		// addListener on a copy act on the global state.
		backStackValues = SessionBindable.getInstance().backStackValues;
		this.context = context;
		this.component = component;
		this.listeners = SessionBindable.getInstance().listeners;
	}
	
	// Access Methods
	//================================================================================
	public final void bindScreen(final ScreenStack screenStack)
	{
		// The ScreenStack is held weakly so these providers do not keep it alive; once it is
		// collected, all three tokens resolve to null.
		final WeakReference<ScreenStack> screenRef = new WeakReference<>(screenStack);
		this.backStackValues.put("app.session.backstack.current.id", () -> {
            final ScreenStack screen = screenRef.get();
            final String value;

            if(screen == null) {
                value = null;
            } else {
                final ScreenStack.ScreenInfo[] infos = screen.getScreenInfos();
                // The top of the stack is the last ScreenInfo; for example, with infos [A, B, C]
                // current is C, previous is B and first is A.
                value = infos.length == 0 ? null : infos[infos.length - 1].getScreenId();
            }

            return value;
        });
		this.backStackValues.put("app.session.backstack.previous.id", () -> {
            final ScreenStack screen = screenRef.get();
            final String value;

            if(screen == null) {
                value = null;
            } else {
                final ScreenStack.ScreenInfo[] infos = screen.getScreenInfos();
                // Needs at least two entries; with a single screen, previous is null.
                value = infos.length < 2 ? null : infos[infos.length - 2].getScreenId();
            }

            return value;
        });
		this.backStackValues.put("app.session.backstack.first.id", () -> {
            final ScreenStack screen = screenRef.get();
            final String value;

            if(screen == null) {
                value = null;
            } else {
                final ScreenStack.ScreenInfo[] infos = screen.getScreenInfos();
                value = infos.length == 0 ? null : infos[0].getScreenId();
            }

            return value;
        });
	}

	public final void clear()
	{
		// Removes all three providers from the shared map, so back-stack tokens resolve to null
		// until bindScreen runs again.
		this.backStackValues.clear();
	}
	
	/**
	 * With neither a context nor a component, this instance is returned unchanged.
	 */
	public final SessionBindable withContext(Bindable contextBindable, BaseComponent component)
	{
		// A copy is only made when it would bind something, so the global instance is handed out
		// unchanged otherwise.
		if(contextBindable != null || component != null)
		{
			return new SessionBindable(contextBindable, component);
		}
		else
		{
			return this;
		}
	}
	
	@Override
	public String bindValue(String field)
	{
		String value = null;
		
		// Resolvers are looked up by the prefix they were registered under; the back-stack map
		// below is only consulted when no resolver matches.
		final SessionResolver resolver = resolvers.find(field);
		if(resolver != null)
		{
			// This instance's context and component are passed in, which is what lets the same
			// resolver answer differently per bound asset or component.
			value = resolver.resolve(field, this.context, this.component);
		}
		else
		{
			final ValueProvider backStackValue = this.backStackValues.get(field);
			if(backStackValue != null)
			{
				value = backStackValue.get();
			}
			else
			{
				Logger.error(TAG, "Could not determine how to handle the provided token: " + field);
			}
		}

		return value;
	}
	
	// Bindable Implementation
	//================================================================================
	@Override
	public void dump(OutputStream writer)
	{
		// Nothing is written; the only effect is the warning about the context.
		if(this.context != null)
		{
			Logger.warn(TAG, "Serializing a SessionBindable will cause its bindable context to be lost!");
		}
	}
	
	@Override
	public Bindable.BindableType getType()
	{
		return Bindable.BindableType.SESSION;
	}
	
	// Parcelable Implementation
	//================================================================================
	/**
	 * A static field representing an implementation of a {@link android.os.Parcelable.Creator} for use by the Android system.
	 */
	public static final Parcelable.Creator<SessionBindable> CREATOR = new BindableParcelCreator() {
		@Override
		protected SessionBindable createBindable(BindableType boundType, Parcel in)
		{
			// Always hands back the global singleton, so any context or component the parceled
			// copy held is gone.
			return SessionBindable.getInstance();
		}

		@Override
		public SessionBindable[] newArray(int size)
		{
			return new SessionBindable[size];
		}
	};
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		if(this.context != null)
		{
			Logger.warn(TAG, "Parceling a SessionBindable will cause its bindable context to be lost!");
		}
		
		// Only the type marker is written, matching the creator, which reads nothing else.
		dest.writeInt(this.getType().getMarker());
	}

	// Utility Methods
	//================================================================================
	public static boolean needsAuthentication(final String field)
	{
		// Plain substring checks, so any field containing either token, even inside a longer
		// expression, counts.
		return (field.contains("app.session.authenticated")
				|| field.contains("app.session.authorized"))
				? true : false;
	}

	public static boolean isSessionToken(final String field)
	{
		boolean sessionToken = false;

		if(field.contains("app.session"))
		{
			// Back-stack tokens count as session tokens even before bindScreen has registered
			// their providers.
			if(field.contains("app.session.backstack"))
			{
				return true;
			}

			final Map<String, ValueProvider> sessionValues = SessionBindable.getInstance().backStackValues;
			// Iterating a Collections.synchronizedMap view requires holding the map's own lock for
			// the whole loop.
			synchronized(sessionValues)
			{
				for(final Map.Entry<String, ValueProvider> entry : sessionValues.entrySet())
				{
					// Other app.session fields only count when they contain a key currently in the
					// back-stack map.
					if(field.contains(entry.getKey()))
					{
						sessionToken = true;
						break;
					}
				}
			}
		}

		return sessionToken;
	}

	public static boolean isWatchHistoryToken(final String field)
	{
		// Substring test, so the token may sit anywhere inside the field.
		return (field.contains("app.watchHistory")) ? true : false;
	}

	public static boolean isFavoritesToken(final String field)
	{
		return (field.contains("app.favorites")) ? true : false;
	}
	
	//================================================================================
	// Callback Methods
	//================================================================================
	public final void addListener(final SessionListener sl)
	{
		// Duplicate adds have no effect, because the set holds each listener once.
		synchronized(this.listeners) {
			this.listeners.add(sl);
		}
	}

	public final boolean removeListener(final SessionListener sl)
	{
		synchronized(this.listeners) {
			return this.listeners.remove(sl);
		}
	}

	public final void notifyListeners(final ValueProvider value)
	{
		// The listener set is locked on a background thread, and each onChanged call is then
		// posted to the main thread, so listeners run on the main thread.
		UiThread.runInBackground(new Runnable() {
			@Override
			public void run() {
				synchronized(SessionBindable.this.listeners) {
					for (final SessionListener listener : SessionBindable.this.listeners) {
						UiThread.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onChanged(value);
                            }
                        });
					}
				}
			}
		});
	}
	
	public final void notifyBackStackChanged()
	{
		UiThread.runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				// Only providers registered by bindScreen are notified; before bindScreen, or
				// after clear, nothing is sent.
				final ValueProvider current = SessionBindable.this.backStackValues.get("app.session.backstack.current.id");
				if(current != null)
				{
					// Each notifyListeners call moves to a background thread again, so the three
					// notifications may reach listeners in any order.
					notifyListeners(current);
				}
				
				final ValueProvider previous = SessionBindable.this.backStackValues.get("app.session.backstack.previous.id");
				if(previous != null)
				{
					notifyListeners(previous);
				}
				
				final ValueProvider first = SessionBindable.this.backStackValues.get("app.session.backstack.first.id");
				if(first != null)
				{
					notifyListeners(first);
				}
			}
		});
	}

	// Singleton Holder
	//================================================================================
	/**
	 * This class holds the shared instance so that it is created lazily on first access.
	 */
	private static final class SingletonHolder
	{
		/**
		 * Built with no context or component, and owns the map and listener set that every copy
		 * shares.
		 */
		private static final SessionBindable INSTANCE = new SessionBindable();
	}
}
