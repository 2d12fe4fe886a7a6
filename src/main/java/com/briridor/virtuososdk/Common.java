package com.briridor.virtuososdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * The Common class contains the intents and constants used by the VAE engine and its public interfaces.  Each of these constants is defined explicitly
 * here and referred to from other areas of the Virtuoso SDK
 */
public final class Common 
{

    /** The identifier for the specific bound service to start.  This value depends on the version of the SDK. */
    public static final String START_VIRTUOSO_SERVICE = "virtuososdk.intent.action.START_VIRTUOSO_SERVICE_3.12.0.15887";
    
    /** The client package identifier. */
    public static final String CLIENT_PACKAGE = "com.briridor.virtuososdk.client.pckg";
     
    /** The base name of the action that will allow you to change the log level */
    public static final String CONFIGURE_VIRTUOSO_SERVICE_LOGGING = "virtuoso.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING";
    /** Name of extra that contains the log level value to set on the VAE engine */
    public static final String EXTRA_VIRTUOSO_SERVICE_LOGLEVEL = "loglevel";
    
    /** Action suffix for managing subscriptions */
    public static final String MANAGE_SUBSCRIPTIONS = ".MANAGE_SUBSCRIPTIONS";
    
    /** Default connection timeout */
    public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 60*1*1000;
    /** Default socket timeout */
    public static final int DEFAULT_HTTP_SOCKET_TIMEOUT = 30*1*1000;
    
    /**
     * Holds only constants and nested constant classes. The private constructor stops
     * instantiation.
     */
    private Common()
    {
    }
    
    /** Bit flags identifying individual settings */
    public static final class SettingFlag
    {
        /**
         * Each setting is a single bit, so flags can be combined with OR. For example,
         * SETTING_QUOTA | SETTING_QUOTA_START_DATE gives 0xC0.
         */
        public static final int SETTING_MOFF = 0x01;
        public static final int SETTING_MDD  = 0x02;
        public static final int SETTING_EAP  = 0x04;
        public static final int SETTING_EAD  = 0x08;
        public static final int SETTING_MAX_STORAGE  = 0x010;
        public static final int SETTING_HEADROOM  = 0x020;
        public static final int SETTING_QUOTA_START_DATE  = 0x040;
        public static final int SETTING_QUOTA  = 0x080;
        public static final int SETTING_BATTERY_THRESHOLD  = 0x0100;
        public static final int SETTING_DESTINATION_PATH  = 0x0200;
        public static final int SETTING_SEGMENT_RATE  = 0x0400;
        public static final int SETTING_DEVICE_DOWNLOAD_ENABLED  = 0x0800;
        /**
         * 0x1000 is skipped, so there is no flag between SETTING_DEVICE_DOWNLOAD_ENABLED and this
         * one.
         */
        public static final int SETTING_PROGRESS_UPDATE_PERCENT  = 0x02000;
        public static final int SETTING_PROGRESS_UPDATE_TIME  = 0x04000;
        public static final int SETTING_GLOBAL_HTTP_HEADERS  = 0x08000;
        public static final int SETTING_HTTP_SOCKET_TIMEOUT  = 0x010000;
        public static final int SETTING_HTTP_CONNECTION_TIMEOUT  = 0x020000;
        public static final int SETTING_SUBSCRIPTIONS_CAN_AUTO_DELETE  = 0x040000;
        /**
         * 0x80000 is skipped between SETTING_SUBSCRIPTIONS_CAN_AUTO_DELETE and this flag.
         */
        public static final int SETTING_SUBSCRIPTIONS_MAX_BITRATE  = 0x0100000;
        public static final int SETTING_SUBSCRIPTIONS_MAX_EPISODES  = 0x0200000;
        public static final int SETTING_MPD  = 0x0400000;
        /**
         * As an int this is -1, with all 32 bits set, including bits that no named flag uses.
         */
        public static final int SETTING_ALL = 0xFFFFFFFF;

        private SettingFlag()
        {
        }
    }
    
    /** Value used to indicate that a setting value is not set */
    public static final int SETTING_NOT_SET = -1000;
    
    
    /**
     * This class contains the engine status values
     */
    public static final class EngineStatus
    {
        /** Engine is in the process of downloading */
        public static final int DOWNLOADING = 0;
        /** The engine has nothing to do. */
        public static final int IDLE = 1;
        /** The engine is paused. */
        public static final int PAUSED = 2;
        /** The engine is disabled */
        public static final int DISABLED = 3;
        /** The engine is blocked */
        public static final int BLOCKED = 4;
        /** The engine has halted downloading due to an error */
        public static final int ERROR = 5;
        /** The engine has halted/disabled due to client authentication failure */
        public static final int AUTH_FAILURE = 6;

        private EngineStatus()
        {
        }
    }
    
    /**
     * This class contains the engine authentication status values
     */
    public static final class AuthenticationStatus
    {
        /** No auth information provided */
        public static final int NOT_AUTHENTICATED = 0;
        /** We have valid auth information */
        public static final int AUTHENTICATED = 1;
        /** We have expired auth information */
        public static final int AUTHENTICATION_EXPIRED = 2;

        private AuthenticationStatus()
        {
        }
    }
 
    /**
     * Defines constants that the engine uses to indicate to an incoming URI call what type of asset identifier
     * is being expressed.
     */
    public static final class AssetIdentifierType
    {
    	/** Default identifier type */
    	public static final int IDENTIFIER = 0;
    	/** File identifier type */
    	public static final int FILE_IDENTIFIER = 1;
    	/** Segmented asset identifier type */
    	public static final int SEGMENTED_ASSET_IDENTIFIER = 4;

    	private AssetIdentifierType()
    	{
    	}
    }

    /**
     * This class contains the asset status values
     */
    public static final class AssetStatus
    {
        /** The asset will not be downloaded */
        public static final int DOWNLOAD_NOT_PENDING = 0;
        /** The asset will be downloaded at some point. */
        public static final int DOWNLOAD_PENDING = 1;
        /** The asset is in the process of downloading. */
        public static final int DOWNLOADING = 2;
        /** An error occurred downloading the asset. */
        public static final int DOWNLOAD_NETWORK_ERROR = 3;
        /** A reachability error occurred, we are offline. */
        public static final int DOWNLOAD_REACHABILITY_ERROR = 4;
        /** A copy error occurred after downloading the asset. */
        public static final int DOWNLOAD_FILE_COPY_ERROR = 5;
        /** Downloaded file mime type does not match what was expected */
        public static final int DOWNLOAD_FILE_MIME_MISMATCH = 6;
        /** Downloaded file size does not match what was expected */
        public static final int DOWNLOAD_FILE_SIZE_MISMATCH = 7;
        /** The asset is ready for playing. */
        public static final int DOWNLOAD_COMPLETE = 10;
        /** The asset has expired. */
        public static final int EXPIRED = 11;

        private AssetStatus()
        {
        }
    }
	
	/**
	 * Event definitions and helpers for enabling and recording events.
	 */
	public static final class Events
	{
		/**
		 * These values, not the constant names, form the stored preference keys as
		 * "com.briridor.virtuososdk.events." plus the value, so EVENT_ASSET_DELETED is kept under
		 * "com.briridor.virtuososdk.events.asset_delete". Changing a value makes the engine lose
		 * any setting stored under the old key.
		 */
		public static final String EVENT_RESET = "reset";
		public static final String EVENT_DOWNLOAD_START = "download_start";
		public static final String EVENT_DOWNLOAD_COMPLETE = "download_complete";
		public static final String EVENT_DOWNLOAD_ERROR = "download_error";
		/**
		 * The value is "max_error_reset", which differs from the constant name. Callers must pass
		 * the constant, not a string built from the name.
		 */
		public static final String EVENT_MAX_ERRORS_RESET = "max_error_reset";
		public static final String EVENT_PLAY_START = "play_start";
		public static final String EVENT_PLAY_STOP = "play_stop";
		public static final String EVENT_QUEUE_FOR_DOWNLOAD = "queue_for_download";
		public static final String EVENT_ASSET_REMOVED_FROM_QUEUE = "asset_removed_from_queue";
		public static final String EVENT_ASSET_DELETED = "asset_delete";
		public static final String EVENT_ASSET_EXPIRE = "asset_expire";
		public static final String EVENT_SUBSCRIBE = "subscribe";
		public static final String EVENT_UNSUBSCRIBE = "unsubscribe";
		public static final String EVENT_APP_LAUNCH = "app_launch";
		public static final String EVENT_SYNC_WITH_SERVER = "sync_with_server";
		
		/**
		 * Stays null until a context is available. Every public method calls initialize before
		 * reading it.
		 */
		private static SharedPreferences preferences = null;
		
		static {
			// At class load an application context may not exist yet. In that case preferences
			// stays null until a later call supplies or finds one.
			initialize((Context)null);
		}
		
		// so cant construct this
		private Events()
		{
		}
		
		/**
		 *  Enables or Disables all events
		 * 
		 * @param[in] context 
		 *		Which context this is running against. Usually the Application context
		 * @param[in] enable
		 *		Whether to change the event preference to disabled ( false ) or enabled ( true )
		 */
		public static void enableAllEvents(Context context, boolean enable) {
			initialize( context );
			
			if( context == null ) context = CommonUtil.getApplicationContext();
			
			if( context != null) {
				// initialize falls back to the same application context. Reaching this point with
				// a context therefore means preferences has been loaded.
				SharedPreferences.Editor editor = preferences.edit();
			
				// Only nine events are written here. The six that enableEvent refuses to change
				// (reset, download start, download complete, play start, play stop and queue for
				// download) keep their stored values.
				editor.putBoolean( "com.briridor.virtuososdk.events." + Common.Events.EVENT_APP_LAUNCH, enable);

				editor.putBoolean( "com.briridor.virtuososdk.events." + Common.Events.EVENT_ASSET_REMOVED_FROM_QUEUE , enable);
				editor.putBoolean( "com.briridor.virtuososdk.events." + Common.Events.EVENT_ASSET_DELETED , enable);
				editor.putBoolean( "com.briridor.virtuososdk.events." + Common.Events.EVENT_ASSET_EXPIRE , enable);
				editor.putBoolean( "com.briridor.virtuososdk.events." + Common.Events.EVENT_SYNC_WITH_SERVER , enable);
				editor.putBoolean( "com.briridor.virtuososdk.events." + Common.Events.EVENT_SUBSCRIBE , enable);
				editor.putBoolean( "com.briridor.virtuososdk.events." + Common.Events.EVENT_UNSUBSCRIBE , enable);
				editor.putBoolean( "com.briridor.virtuososdk.events." + Common.Events.EVENT_DOWNLOAD_ERROR , enable);
				editor.putBoolean( "com.briridor.virtuososdk.events." + Common.Events.EVENT_MAX_ERRORS_RESET , enable);
				
				// commit writes synchronously on the calling thread. Its success flag is not
				// checked.
				editor.commit();
			}
		}
		
		/** Enable or disable recording of an event. If a context is not provided
		 * one will be obtained from the CommonUtil object.
		 * This method will throw an IllegalArgumentException if an unrecognized event string is used
		 * 
		 * @param[in] context 
		 *		Which context this is running against. Usually the Application context
		 * @param[in] eventName
		 *		The name of the event to change eg. {@link Common.Events#EVENT_PLAY_STOP}. Must be one of the predefined strings contained
		 *		in this class. Note reset, download start, download complete, play start, play stop and queue for download cannot be changed.
		 * @param[in] enable
		 *		Whether to change the event preference to disabled ( false ) or enabled ( true )
		 * @return the current state of the event.  Value will be false if the operation fails.
		 * 
		 * @throws IllegalArgumentException
		 * 		if an invalid parameter is passed
		 */
		public static boolean enableEvent(Context context, String eventName, boolean enable) {
			
			initialize( context );
			
			boolean ret;
			if( context == null ) context = CommonUtil.getApplicationContext();
			
			// Without any context the call returns false and never validates eventName, so an
			// unknown name does not throw in this case.
			if( context == null) {
				ret = false;
			} else {
				// An event name counts as valid only if its key already exists in the preferences
				// file. Only the names seeded by initialize pass, so custom event names and a null
				// name (looked up as "...events.null") throw.
				if( !preferences.contains( "com.briridor.virtuososdk.events." + eventName )) {
					throw new IllegalArgumentException("The event you tried to enable is not a virtuoso SDK event.");
				} else {
					// These six events cannot be switched. Nothing is written, and the stored
					// value is returned whatever enable was.
					if( 
						Common.Events.EVENT_RESET.equals(  eventName ) || 
						Common.Events.EVENT_DOWNLOAD_START.equals(  eventName ) ||
						Common.Events.EVENT_DOWNLOAD_COMPLETE.equals(  eventName ) ||
						Common.Events.EVENT_PLAY_START.equals( eventName) ||
						Common.Events.EVENT_PLAY_STOP.equals( eventName ) ||
						Common.Events.EVENT_QUEUE_FOR_DOWNLOAD.equals( eventName ) ) {
						// The Android engine cannot disable this event.
						enable = true;
						// Because the key is known to exist, the default argument is never used
						// here.
						ret = preferences.getBoolean("com.briridor.virtuososdk.events." + eventName, enable);
					} else {
						SharedPreferences.Editor editor = preferences.edit();
						
						editor.putBoolean("com.briridor.virtuososdk.events." + eventName, enable);
						
						editor.commit();
						// Returns the requested value without reading it back after the commit.
						ret = enable;
					}
				}
			}
			
			return ret;
		}
		
		/** 
		 * Determine whether an event is currently enabled. If no context is available a context object
		 * can be obtained from the CommonUtil object
		 * 
		 * @param[in] context
		 * 		Which context this is running against. Usually the Application context.
		 * 
		 * @param[in] eventName
		 *		The name of the event to check for eg. Common.Events.EVENT_PLAY_STOP. Must be one of the predefined strings contained
		 *		in this class.
		 *                  
		 * @return 
		 *         A boolean indicating what the state of the event is - "true" if the event is enabled or "false" if it is not.
		 * @throws IllegalArgumentException
		 * 		if an invalid parameter is passed
		 *
		 */
		public static boolean isEventEnabled(Context context, String eventName ) {
			initialize( context );
			
			boolean enabled = false;
			if( context == null ) context = CommonUtil.getApplicationContext();
			
			// Having no context gives false, which looks the same as a disabled event.
			if( context == null) {
				enabled = false;
			} else {
				if( !preferences.contains( "com.briridor.virtuososdk.events." + eventName )) {
					throw new IllegalArgumentException("The event you tried to enable is not a virtuoso SDK event.");
				} else {
					// The default of true is never used, because the key has just been found.
					enabled = preferences.getBoolean("com.briridor.virtuososdk.events." + eventName, true);
				}
			}
			
			return enabled;
		}
		
		/**
		 *  Add an App Launch event. The Virtuoso SDK must be initialized before 
		 *  these events can be added.  
		 *  
		 *  @param[in] applicationContext
		 *    A context object used to save the event. 
		 *  @return
		 *    A boolean indicating the status of the event add operation - "true" if the event was added
		 *    successfully, otherwise "false".
		 *
		 */
		public static boolean addAppLaunchEvent(Context applicationContext)
		{
			// The context passed to save is exactly the caller's. The CommonUtil fallback applies
			// only inside initialize.
			initialize( applicationContext );
			return createAppLaunchEvent().save(applicationContext);
		}
		
		/**
		 *  Add an Asset Start Play event. The Virtuoso SDK must be initialized before 
		 *  these events can be added.  
		 *  
		 *  @param[in] applicationContext
		 *    A context object used to save the event. 
		 *  @param[in] channel
		 *    The name of the asset. 
		 *  @return
		 *    A boolean indicating the status of the event add operation - "true" if the event was added
		 *    successfully, otherwise "false".
		 *
		 */
		public static boolean addPlayStartEvent(Context applicationContext, String channel)
		{
			initialize( applicationContext );
			return createPlayStartEvent(channel).save(applicationContext);
		}
		
		/**
		 *  Add an Asset Stop Play event. The Virtuoso SDK must be initialized before 
		 *  these events can be added.  
		 *  
		 *  @param[in] applicationContext
		 *    A context object used to save the event. 
		 *  @param[in] channel
		 *    The name of the asset. 
		 *  @param[in] seconds
		 *    Player event data. Usually indicates the current play time.
		 *  @return
		 *    A boolean indicating the status of the event add operation - "true" if the event was added
		 *    successfully, otherwise "false".
		 *
		 */
		public static boolean addPlayStopEvent(Context applicationContext, String channel, long seconds)
		{
			initialize( applicationContext );
			return createPlayStopEvent(channel, seconds).save(applicationContext);
		}
		
		/**
		 *  Add an Application event. The Virtuoso SDK must be initialized before 
		 *  these events can be added.  
		 *  
		 *  @param[in] context
		 *    A context object used to save the event. 
		 *  @param[in] eventName
		 *    The Name of the event. 
		 *  @param[in] eventType
		 *    A type definition for the event. 
		 *  @param[in] data
		 *    Event data.
		 *  @return
		 *    A boolean indicating the status of the event add operation - "true" if the event was added
		 *    successfully, otherwise "false".
		 *
		 */
		public static boolean addCustomEvent(Context context, String eventName, String eventType, String data)
		{
			initialize( context );
			return createCustomEvent(eventName, eventType, data).save(context);
		}
		
		/**
		 *  Add an Application event. The Virtuoso SDK must be initialized before 
		 *  these events can be added. This function accepts the data parameter as 
		 *  a long.  
		 *  
		 *  @param[in] context
		 *    A context object used to save the event. 
		 *  @param[in] eventName
		 *    The name of the event. 
		 *  @param[in] eventType
		 *    A type definition for the event. 
		 *  @param[in] data
		 *    Event data.
		 *  @return
		 *    A boolean indicating the status of the event add operation - "true" if the event was added
		 *    successfully, otherwise "false".
		 *
		 */
		public static boolean addCustomEvent(Context context, String eventName, String eventType, long data)
		{
			initialize( context );
			return createCustomEvent(eventName, eventType, data).save(context);
		}
		
		/**
		 * Runs its body only while preferences is still null, and is synchronized so two threads
		 * cannot both load it. If no context can be found, preferences stays null and the next
		 * public call tries again.
		 */
		private static synchronized void initialize( Context context ) {
			// If this is the first time this method is executed initialize the defaults.
			if( preferences == null) {
				if( context == null ) context = CommonUtil.getApplicationContext();
				if( context != null ) {
					preferences = context.getSharedPreferences( "com.briridor.virtuososdk.events", Context.MODE_PRIVATE );
					// Set the defaults for each event on initialization
					setEventDefault( Common.Events.EVENT_RESET, true );
					
					// Defaults are written only for keys that are absent. A value the app has
					// already changed therefore survives process restarts and later
					// initialization.
					setEventDefault( Common.Events.EVENT_DOWNLOAD_START, true );
					setEventDefault( Common.Events.EVENT_DOWNLOAD_COMPLETE, true );
					setEventDefault( Common.Events.EVENT_DOWNLOAD_ERROR, true );
					setEventDefault( Common.Events.EVENT_MAX_ERRORS_RESET, true );
					setEventDefault( Common.Events.EVENT_PLAY_START, true );
					setEventDefault( Common.Events.EVENT_PLAY_STOP, true );
				
					setEventDefault( Common.Events.EVENT_QUEUE_FOR_DOWNLOAD, true );
					setEventDefault( Common.Events.EVENT_ASSET_REMOVED_FROM_QUEUE, true );
					setEventDefault( Common.Events.EVENT_ASSET_DELETED, true );
					setEventDefault( Common.Events.EVENT_ASSET_EXPIRE, true );
					
					setEventDefault( Common.Events.EVENT_SUBSCRIBE, true );
					setEventDefault( Common.Events.EVENT_UNSUBSCRIBE, true );
					
					// Only app_launch and sync_with_server start disabled. Every other event
					// starts enabled.
					setEventDefault( Common.Events.EVENT_APP_LAUNCH, false );
					setEventDefault( Common.Events.EVENT_SYNC_WITH_SERVER, false );
				}			
			}
		}
		
		/**
		 * Must only be called once preferences has been set, which initialize ensures. Each key is
		 * committed separately, so a first run can make up to fifteen synchronous writes.
		 */
		private static synchronized void setEventDefault( String eventName, boolean enabled ) {
			String eventPrefsName = "com.briridor.virtuososdk.events." + eventName;
			if(!preferences.contains( eventPrefsName) ) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(eventPrefsName, enabled);
				editor.commit();
			}
		}
		
		private static IVirtuosoEvent createAppLaunchEvent() {
			// An app launch event carries nothing in either of the other two slots.
			return InterfaceFactory.virtuosoEvent( Common.Events.EVENT_APP_LAUNCH, null, null );
		}
		
		private static IVirtuosoEvent createPlayStartEvent( String channel) {
			return InterfaceFactory.virtuosoEvent(Common.Events.EVENT_PLAY_START, channel , null);
		}
		
		private static IVirtuosoEvent createPlayStopEvent( String channel , long seconds) {
			IEngVEvent event = InterfaceFactory.virtuosoEvent(Common.Events.EVENT_PLAY_STOP, channel , null);
			// The play position in seconds becomes the event data, and the asset name goes in the
			// second slot.
			event.setData( seconds );
			return event;
		}
		
		private static IVirtuosoEvent createCustomEvent( String eventName, String eventType, String data ) {
			// eventType goes in the same slot that play events use for the channel. setCustom
			// marks the event as application-defined.
			IEngVEvent event = InterfaceFactory.virtuosoEvent(eventName, eventType , null);
			event.setData( data );
			event.setCustom();
			return event;
		}
		
		private static IVirtuosoEvent createCustomEvent( String eventName, String eventType, long data ) {
			IEngVEvent event = InterfaceFactory.virtuosoEvent(eventName, eventType , null);
			event.setData( data );
			event.setCustom();
			return event;
		}

	}
	
	/** Constants the engine uses internally to identify registration callback events */
	public static final class BackplaneCallbackType {
		public static final int REMOTE_WIPE = 0;
		public static final int SYNC = 1;
		public static final int REGISTER = 2;
		public static final int VALIDATE = 3;
		public static final int UNREGISTER = 4;
		public static final int NAME_CHANGE = 5;
		public static final int DOWNLOAD_ENABLEMENT_CHANGE = 6;

		private BackplaneCallbackType()
		{
		}
	}
	
	/** The response codes the engine will use to respond to a given backplane message */
	public static final class BackplaneResult {
		public static final int SUCCESS = 0;
		public static final int FAILURE = 1;
		public static final int DEVICE_NOT_REGISTERED = 2;
		public static final int DOWNLOAD_LIMIT_REACHED = 3;
		public static final int INVALID_CREDENTIALS = 4;

		private BackplaneResult()
		{
		}
	}
	
	/**
	 * Logging levels that can be set on the VAE Service.
	 *  
	 */
	public static final class LogLevels {
        /**
         * Values rise with verbosity, from 0 for disabled to 3 for verbose.
         */
        public static final int LOG_LEVEL_DISABLED = 0;
        public static final int LOG_LEVEL_ERRORS = 1;
        public static final int LOG_LEVEL_INFO = 2;
        public static final int LOG_LEVEL_VERBOSE = 3;

        private LogLevels()
        {
        }
	}
	
	/**
	 * Notification intent actions and extras that may be broadcast to the application.
	 */
	public static final class Notifications {
		
		/** A download of a file in the engine download queue has started. */
		public static final String INTENT_NOTIFICATION_DOWNLOAD_START = ".NOTIFICATION_DOWNLOAD_START";
		
		/** A download of a file in the engine download queue has finished. */
		public static final String INTENT_NOTIFICATION_DOWNLOAD_COMPLETE = ".NOTIFICATION_DOWNLOAD_COMPLETE";
		
		/** A download of a file in the engine download queue has stopped. */
		public static final String INTENT_NOTIFICATION_DOWNLOAD_STOPPED = ".NOTIFICATION_DOWNLOAD_STOPPED";
		
		/** Reports ongoing progress of a file that is downloading. */
		public static final String INTENT_NOTIFICATION_DOWNLOAD_UPDATE = ".NOTIFICATION_DOWNLOAD_UPDATE";
		
		/** Indicates downloads have paused. */
		public static final String INTENT_NOTIFICATION_DOWNLOADS_PAUSED = ".NOTIFICATION_DOWNLOADS_PAUSED";
		
		// Event intent actions
		public static final String INTENT_EVENT_RESET = ".EVENT_RESET";
	    /**
	     * Like MANAGE_SUBSCRIPTIONS, these begin with a dot. They are action suffixes rather than
	     * complete action strings.
	     */
	    public static final String INTENT_EVENT_DOWNLOAD_START = ".EVENT_DOWNLOAD_START";
	    public static final String INTENT_EVENT_DOWNLOAD_COMPLETE = ".EVENT_DOWNLOAD_COMPLETE";
	    public static final String INTENT_EVENT_DOWNLOAD_ERROR = ".EVENT_DOWNLOAD_ERROR";
	    public static final String INTENT_EVENT_MAX_ERRORS_RESET = ".EVENT_MAX_ERRORS_RESET";
	    public static final String INTENT_EVENT_PLAY_START = ".EVENT_PLAY_START";
	    public static final String INTENT_EVENT_PLAY_STOP = ".EVENT_PLAY_STOP";
	    public static final String INTENT_EVENT_QUEUE_FOR_DOWNLOAD = ".EVENT_QUEUE_FOR_DOWNLOAD";
	    public static final String INTENT_EVENT_ASSET_REMOVED_FROM_QUEUE = ".EVENT_ASSET_REMOVED_FROM_QUEUE";
	    public static final String INTENT_EVENT_ASSET_DELETED = ".EVENT_ASSET_DELETED";
	    public static final String INTENT_EVENT_ASSET_EXPIRE = ".EVENT_ASSET_EXPIRE";
	    /**
	     * The stream play events have no matching name in Events. They cannot be switched through
	     * enableEvent or isEventEnabled.
	     */
	    public static final String INTENT_EVENT_STREAM_PLAY_START = ".EVENT_STREAM_PLAY_START";
	    public static final String INTENT_EVENT_STREAM_PLAY_STOP = ".EVENT_STREAM_PLAY_STOP";
	    public static final String INTENT_EVENT_SUBSCRIBE = ".EVENT_SUBSCRIBE";
	    public static final String INTENT_EVENT_UNSUBSCRIBE = ".EVENT_UNSUBSCRIBE";
	    public static final String INTENT_EVENT_APP_LAUNCH = ".EVENT_APP_LAUNCH";
	    public static final String INTENT_EVENT_SYNC_WITH_SERVER = ".EVENT_SYNC_WITH_SERVER";
	     
	    
	    // Extras on the broadcast notifications
	    
	    /** An extra on the notification intent indicating which file the notification applies to. */
    	public static final String EXTRA_NOTIFICATION_FILE = "notification_file";
    	
    	/** An extra available on the notification data indicating the event the notification wants to notify about. */
    	public static final String EXTRA_NOTIFICATION_EVENT = "notification_event";
    	
    	/** An extra available on the notification data indicating the state of the engine. */
    	public static final String EXTRA_NOTIFICATION_ENGINE_STATUS = "notification_engine_status";
    	
    	/** An extra available on the notification data indicating the number of files currently in the queue. */
    	public static final String EXTRA_NOTIFICATION_NUM_QUEUED = "notification_num_queued_files";

    	/** An extra available on the notification data indicating the reason for the engine stopping the download. */
    	public static final String EXTRA_NOTIFICATION_DOWNLOAD_STOP_REASON= "notification_download_stop_reason";
    	/**
    	 * Notification event tag.
    	 */
	    public static final String NOTIFICATION_EVENT_TAG = ".EVENT";
	    
	private Notifications()
	{
	}
	
		/**
		 * Download enablement stop reason definition.
		 */
		public static final class DownloadStopReason
		{
			/** No Error. Used for stoppages where there is no error. */
			public static final int NO_ERROR = 0;
			/** Blocked by cell error. */
			public static final int BLOCKED_CELL = 1;
			/** Blocked due to downloads being paused. */
			public static final int BLOCKED_PAUSED = 2;
			/** Blocked due to low battery. */
			public static final int BLOCKED_BATTERY = 3;
			/** Blocked due to insufficient headroom in the client file space. */
			public static final int BLOCKED_HEADROOM = 4;
			/** Blocked due to insufficient storage for the client. */
			public static final int BLOCKED_STORAGE = 5;
			/** Blocked by an HTTP error occurrence. */
			public static final int BLOCKED_ERROR_HTTP = 6;
			/** Blocked due to no network connection available. */
			public static final int BLOCKED_NETWORK = 7;
			/** Blocked due to a file error */
			public static final int ERROR_FILE = 8;
			/** Blocked due to file mime type mismatch error. */
			public static final int ERROR_FILE_MIME_TYPE = 9;
			/** Blocked due to file size not matching the expected size. */
			public static final int ERROR_FILE_EXPECTED_SIZE = 10;
			/** Blocked due to the error maximum being hit. */
			public static final int ERRORS_MAXED = 12;
			/** Blocked due to the current asset being expired. */
			public static final int ERROR_EXPIRED = 13;
			/** Blocked due to an unknown error occurrence. */
			public static final int ERROR_UNKNOWN = 14;
			/** Downloading stopped due to a priority change */
			public static final int PRIORITY_CHANGE = 15;
			/** The current file was removed. */
			public static final int FILE_REMOVED = 16;
			/** The current file expired. */
			public static final int FILE_EXPIRED = 17;
			/** The current download failed due to authentication */
			public static final int BLOCKED_AUTHENTICATION = 18;

			private DownloadStopReason()
			{
			}
		}
	
	}
}
