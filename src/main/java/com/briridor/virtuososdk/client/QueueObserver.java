package com.briridor.virtuososdk.client;

/**
 * Default implementation of the IQueueObserver.
 * Used to observe callbacks for queue related engine events.
 * 
 * Users may override interface methods to watch for specific
 * callbacks.
 */
public class QueueObserver implements Observers.IQueueObserver 
{
    /** The tag to use when logging this class */
	public static final String LOG_TAG = "com.briridor.virtuososdk.QueueObserver";


	/**
	 * Every callback here is a no-op. Per IQueueObserver they run on an engine worker thread, so
	 * overrides must hand UI work off, for example through a Handler, and avoid blocking the
	 * engine.
	 */
	@Override
	/** {@inheritDoc}*/
	public void engineStartedDownloadingAsset(IIdentifier asset) {
		// do nothing here, possibly override in subclass.
	}

	@Override
	/** {@inheritDoc}*/
	public void enginePerformedProgressUpdateDuringDownload(IIdentifier asset) {
		// do nothing here, possibly override in subclass.
	}

	@Override
	/** {@inheritDoc}*/
	public void engineCompletedDownloadingAsset(IIdentifier asset) {
		// do nothing here, possibly override in subclass.
	}

	@Override
	/** {@inheritDoc}*/
	public void engineEncounteredErrorDownloadingAsset(IIdentifier asset) {
		// do nothing here, possibly override in subclass.
	}

	@Override
	/** {@inheritDoc}*/
	public void engineCompletedDownloadingSegment(IIdentifier asset) {
		// do nothing here, possibly override in subclass.
	}

	@Override
	/** {@inheritDoc}*/
	public void engineUpdatedQueue() {
		// do nothing here, possibly override in subclass.
	}
    

}
