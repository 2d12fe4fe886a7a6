package com.briridor.virtuososdk.client;

/**
 * Control of the download service from the client.
 */
public interface IService {

	/**
	 * Told when the service connection comes and goes.
	 */
	public interface IConnectionObserver {
		void connected();

		void disconnected();
	}

	boolean bind();

	void unbind();

	boolean isBound();

	int getStatus() throws ServiceException;

	void pauseDownloads() throws ServiceException;

	void resumeDownloads() throws ServiceException;

	double getOverallThroughput() throws ServiceException;

	double getWindowedThroughput() throws ServiceException;

	double getCurrentThroughput() throws ServiceException;

	void setConnectionObserver(IConnectionObserver observer);
}
