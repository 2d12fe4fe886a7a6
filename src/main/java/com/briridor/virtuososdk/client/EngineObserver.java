package com.briridor.virtuososdk.client;

/**
 * Default implementation of the IEngineObserver.  This implementation
 * can be used for integrating code or observation of commonly used
 * engine events.  Simply extend this class and override any 
 * of the possible methods of interest for the engine notifications.
 */
public class EngineObserver implements Observers.IEngineObserver {

	/**
	 * Empty callbacks: events a subclass does not override are ignored. They run on a worker
	 * thread, so overrides must be thread safe.
	 */
	@Override
	/** {@inheritDoc}*/
	public void engineStatusChanged(int status) {
	}

	@Override
	/** {@inheritDoc}*/
	public void settingChanged(int setting) {
	}

	@Override
	/** {@inheritDoc}*/
	public void assetDeleted(String id, String title) {
	}

	@Override
	/** {@inheritDoc}*/
	public void assetExpired(IIdentifier asset) {
	}

}
