/*
 * Declares a feed's settings: sequential download, item and bit-rate limits, auto-delete, pending
 * items and feed type can be read and set, while creation time, update time and newness are
 * read-only.
 */
package com.briridor.virtuososdk.internal.interfaces;

/**
 * A subscribed feed.
 */
public interface IFeed {

	boolean getDownloadInSequence();

	void setDownloadInSequence(boolean downloadInSequence);

	long getCreationTime();

	long getUpdateTime();

	int getMaxItems();

	void setMaxItems(int num);

	int getMaxBitRate();

	void setMaxBitRate(int val);

	boolean getAutoDelete();

	void setAutoDelete(boolean val);

	boolean getHasPendingItems();

	void setHasPendingItems(boolean val);

	boolean isNew();

	String getFeedType();

	void setFeedType(String feedType);
}
