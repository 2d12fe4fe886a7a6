package com.briridor.virtuososdk.client;

/**
 * Default implementation of the ISubscriptionObserver.  This implementation
 * can be used for integrating code or observation of commonly used
 * subscription events.  Simply extend this class and override any 
 * of the possible methods of interest for the subscription notifications.
 *
 */
public class SubscriptionObserver implements Observers.ISubscriptionObserver {

	/**
	 * Empty defaults: results for callbacks a subclass does not override are discarded.
	 */
	@Override
	/** {@inheritDoc}*/
	public void onSubscribe(int result, String id) {
	}

	@Override
	/** {@inheritDoc}*/
	public void onUnsubscribe(int result, String id) {
	}

	@Override
	/** {@inheritDoc}*/
	public void onSubscriptions(int result, String[] ids) {
	}

}
