package com.briridor.virtuososdk.client;

/**
 * Defines various observers for clients that plug into the SDK.
 * In general these are empty interfaces with codes passed in back to the user.
 */
public final class Observers {

	/**
	 * Private constructor to prevent instantiation 
	 */
	private Observers() {}

	/**
     * Base observer definition.  All observation interfaces are derived from this
     * internal interface.  Children interfaces that extend IObserver serve to 
     * provide the callback interface to the end developer and to potentially restrict
     * interface implementation.
     */
    public interface IObserver {
        
    }

	/**
	 * An observer interface for callbacks relating to subscription syncing and registration
	 */
	public interface  ISubscriptionObserver extends Observers.IObserver 
	{
		/**
		 * Each callback pairs a result code with the id or ids it concerns. SubscriptionObserver
		 * implements all three as empty methods, so extending it lets a client override only the
		 * callbacks it needs.
		 */
		void onSubscribe(int result, String id);
		/**
		 * Uses the same result and id pairing as onSubscribe().
		 */
		void onUnsubscribe(int result, String id);
		/**
		 * Virtuoso.getSubscriptions() returns void, so the current subscription list has to reach
		 * the caller through a callback such as this one.
		 */
		void onSubscriptions(int result, String[] ids);
	}

	/**
     * An observer interface that can used for general notifications triggered by the engine.
     * The observer's callback code is run on a worker thread, as a result any calls made from this observer must be thread safe
     */
    public interface  IEngineObserver extends Observers.IObserver 
    {
        /**
         * State change callback method.
         * @param state
         */
        void engineStatusChanged(int state);
        
        
        /**
         * A setting has changed
         * @param keyValue the key from IProperties that changed
         */
        void settingChanged(int keyValue);
        
        /**
         * An asset has been deleted from the engine's managed repository
         * @param assetUrl url that the asset represented
         * @param title title of the asset
         */
        void assetDeleted(String assetUrl, String title);
        
        /**
         * An asset has expired
         * @param asset asset to be expired
         */
        void assetExpired(IIdentifier asset);        
    }

	/**
     * An observer interface that is used by the DownloadQueue when significant
     * state changes occur on the associated engine.
     * Some calls are used as callbacks and other calls are simply for informational purposes.
     * Callbacks run on a worker thread, as a result the implementers of this observer method should be aware of any potential
     * threading issues that this may create when processing abd/or modifying data. This interface may be used as a way to pass information from the background worker thread to the
     * UI thread using handlers. It is not illegal to call Download Queue methods on the engine, however the developer should make sure
     * there is no blocking etc., otherwise the engine may block. 
     */
    public interface  IQueueObserver extends IObserver {
        
        /**
         * Called when the user engine has completed processing the download queue. This method will also be called after
         * the asset is deleted from the queue.
         */
        void engineUpdatedQueue();

        /**
         * Called when the user engine has started downloading an asset.
         * @param asset The asset that has been pre-fetched.
         */
        void engineStartedDownloadingAsset(IIdentifier asset);
        
        /**
         * Called when the user engine has performed a progress update that was recorded to database.
         * @param asset The asset that the progress update was for.
         */
        void enginePerformedProgressUpdateDuringDownload(IIdentifier asset);
        
        /**
         * Called when the user engine has completed downloading an asset.  The file will still
         * be managed by the downloads system, as a result, the developer should make a copy if 
         * the file is to be accessed outside of calls to the engine.
         * @param asset The asset that has been pre-fetched.
         */
        void engineCompletedDownloadingAsset(IIdentifier asset);
        
        /**
         * Called when the user engine has encountered an asset error. This will be called multiple times for segmented assets
         * if there are multiple errors that occur during the download.
         * @param asset The asset that encountered an error.
         */
        void engineEncounteredErrorDownloadingAsset(IIdentifier asset);
        
        /**
         * For segmented assets this method indicates the completion of the processing of a single segment.
         * @param asset asset with updated progress, segmented assets only
         */
        void engineCompletedDownloadingSegment(IIdentifier asset);

    }
    
	/**
	* An interface that is used for developer neutral backplane callbacks
	*/
	public interface  IBackplaneObserver extends IObserver 
	{
		/**
		 * Called on completion of an async backplane operation
		 * @param type the type of operation
		 * @param state the status of the operation commpletion
		 */
		void requestComplete(int type, int state);
	}
}
