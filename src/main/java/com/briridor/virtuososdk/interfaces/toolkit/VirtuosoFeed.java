package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.briridor.virtuososdk.internal.interfaces.IFeed;

/**
 * Implementation of {@link IFeed}
 */
public class VirtuosoFeed extends VirtuosoIdentifier implements IFeed {
	
	public VirtuosoFeed()
	{
		super(5, 5);
		
		// Feed times are seconds since 1970, unlike VirtuosoEvent timestamps, which are in
		// milliseconds.
		creationTime = System.currentTimeMillis()/1000;
		updateTime = creationTime;
		// Integer.MAX_VALUE stands for "no limit", the same value setMaxItems stores for zero or
		// less.
		maxItems = Integer.MAX_VALUE;
		bitRate = 1;
		deleteItems = 1;
		pendingItems = 0;
		
		setAutoDeleteAfterDownload(true);
		setDownloadInSequence(true);
	}
	
	/*
	 * constructor that sets UUID
	 */
	public VirtuosoFeed(String uuid) {
		this();
		this.uuid = uuid;
	}

	VirtuosoFeed(Cursor cursor) {
		// Defaults are applied first, then every persisted column overwrites them.
		this();
		loadFromCursor(cursor);
	}

	/**
	 * Constructor for creation as a list item
	 * @param in
	 */
	public VirtuosoFeed(Parcel in)
	{
		// This does not call this(), so no defaults apply. Every field comes from the parcel.
		readFromParcel(in);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// The superclass fields come first, and this order must mirror writeToParcel exactly.
		super.readFromParcel(in);
		creationTime = in.readLong();
		updateTime = in.readLong();
		maxItems = in.readInt();
		bitRate = in.readInt();
		deleteItems = in.readInt();
		pendingItems = in.readInt();
        feedType = readStringProperty(in);
		setAutoDeleteAfterDownload(in.readInt() == 1);
		setDownloadInSequence(in.readInt() ==1);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);	
		dest.writeLong(creationTime);
		dest.writeLong(updateTime);
		dest.writeInt(maxItems);
		dest.writeInt(bitRate);
		dest.writeInt(deleteItems);
		dest.writeInt(pendingItems);
        writeStringProperty(dest, feedType);
		dest.writeInt(autoDelete ? 1 : 0); 
		dest.writeInt(downloadInSequence ? 1 : 0); 
	}
	
	/**
	 * load parameters from a Cursor
	 * @param cursor
	 */
	void loadFromCursor(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		creationTime = cursor.getLong(cursor.getColumnIndex("creationTime"));
		// The column name must stay spelled as "udpateTime" to match the key written in
		// getContentValues.
		updateTime = cursor.getLong(cursor.getColumnIndex("udpateTime"));
		bitRate = cursor.getInt(cursor.getColumnIndex("bitRate"));
		maxItems = cursor.getInt(cursor.getColumnIndex("maxItems"));
		deleteItems = cursor.getInt(cursor.getColumnIndex("deleteItems"));
		pendingItems = cursor.getInt(cursor.getColumnIndex("pendingItems"));
		this.uuid = cursor.getString(cursor.getColumnIndex("feedUuid"));
		this.feedType = cursor.getString(cursor.getColumnIndex("feedType"));
		// deleteItemsAfter drives autoDelete. The separate deleteItems column drives
		// getAutoDelete.
		setAutoDeleteAfterDownload(cursor.getInt(cursor.getColumnIndex("deleteItemsAfter")) == 1);
		setDownloadInSequence(cursor.getInt(cursor.getColumnIndex("downloadSequentially")) == 1);
	}
	
	long creationTime;
	long updateTime;
	int  maxItems;
	int  deleteItems;
	int  pendingItems;
	int  bitRate;	
	boolean autoDelete;
	boolean downloadInSequence;
	String feedType;
	
	
	/**
	 * set whether we should delete the asset after download is a complete success
	 * @param doDelete true to delete after download
	 */
	public void setAutoDeleteAfterDownload(boolean doDelete)
	{
		autoDelete = doDelete;
	}
	
	/**
	 * check whether the asset should be deleted before download completes
	 * @return boolean check whether deletion takes place before download of asset completes
	 */
	public boolean getAutoDeletePrior()
	{
		// Always the inverse of getAutoDeleteAfter. There is no separate prior flag.
		return !autoDelete;
	}
	
	/**
	 * check whether the asset should be deleted after download is completed
	 * @return boolean check whether deletion takes place after download of asset completes
	 */
	public boolean getAutoDeleteAfter()
	{
		return autoDelete;
	}
	
	/**
	 * @return true if download of items is supposed to take place sequentially.
	 */
	@Override
	public boolean getDownloadInSequence() {
		return downloadInSequence;
	}

	/**
	 * store new download in sequence pref.
	 * @param downloadInSequence true if the items in the feed are to be downloaded in sequence
	 */
	@Override
	public void setDownloadInSequence(boolean downloadInSequence) {
		this.downloadInSequence = downloadInSequence;
	}


	/**
	 * Time feed was created
	 * @return time in seconds since 1970
	 */
	@Override
	public long getCreationTime()
	{
		return creationTime;
	}
	
	/**
	 * Last time feed was updated
	 * @return time in seconds since 1970
	 */
	@Override
	public long getUpdateTime()
	{
		return updateTime;
	}
	
	/**
	 * Set the last update time to now.
	 */
	public void setUpdated()
	{
		updateTime = System.currentTimeMillis()/1000;
	}
	
	/**
	 * Get the maximum number of items from this feed that can be downloaded.
	 * @return maximum number of items
	 */
	@Override
	public int getMaxItems()
	{
		return maxItems;
	}
	
	/**
	 * Set maximum number of items from this feed that can be downloaded.
	 * @param num maximum number, zero or less for no limit
	 */
	@Override
	public void setMaxItems(int num)
	{
		// For example, 0 or -3 store Integer.MAX_VALUE, while 25 stores 25.
		maxItems = num <= 0 ? Integer.MAX_VALUE : num;
	}

	/**
	 * @return  bit rate to download at.
	 */
	@Override
	public int getMaxBitRate()
	{
		return bitRate;
	}
	
	/**
	 * Set bit rate to download
	 * @param val bit rate to download at
	 */
	@Override
	public void setMaxBitRate(int val)
	{
		bitRate = val;
	}
	
	/**
	 * Should items from this feed be deleted automatically?
	 * @return true if items deleted.
	 */
	@Override
	public boolean getAutoDelete()
	{
		// Any positive stored value counts as true, not just 1.
		return deleteItems > 0;
	}

	/**
	 * Should items from this feed be deleted automatically?
	 * @param val true for deleted, false otherwise.
	 */
	@Override
	public void setAutoDelete(boolean val)
	{
		deleteItems = val ? 1 : 0;
	}
	
	/**
	 * Does this feed have pending items?
	 * @return true if yes
	 */
	@Override
	public boolean getHasPendingItems()
	{
		return pendingItems > 0;
	}

	/**
	 * Does this feed have pending items?
	 * @param val true if yes, false if no
	 */
	@Override
	public void setHasPendingItems(boolean val)
	{
		pendingItems = val? 1 : 0;
	}
	
	/**
	 * @return True if this is a new object, false otherwise
	 */
	@Override
	public boolean isNew() {
		// id comes from the row's _id, so zero or less means the feed has not been stored yet.
		return id <= 0;
	}
	
	/**
	 * ContentValues for persisting the feed in the database.
	 * @return ready to be saved to the database.
	 */
	public ContentValues getContentValues() {
		// _id is not included, so the caller decides the row. The keys must match those read in
		// loadFromCursor.
		ContentValues values = new ContentValues();
		values.put("creationTime", Long.valueOf(creationTime));
		values.put("udpateTime", Long.valueOf(updateTime));
		values.put("deleteItems", Integer.valueOf(deleteItems));
		values.put("bitRate", Integer.valueOf(bitRate));
		values.put("maxItems", Integer.valueOf(maxItems));
		values.put("pendingItems", Integer.valueOf(pendingItems));
		values.put("feedUuid", uuid);
	    values.put("feedType", feedType);
		values.put("deleteItemsAfter",  Integer.valueOf(autoDelete ? 1 : 0));
		values.put("downloadSequentially",  Integer.valueOf(downloadInSequence ? 1 : 0));
		return values;
	}
	
	/**
	 *@return Get the feed type string (returns null if not set)
	 */
	@Override
	public String getFeedType(){
		return feedType;
	}
	
	/**
	 * @param feedType set feed type string
	 */
	@Override
	public void setFeedType(String feedType){
		this.feedType = feedType;
	}
}
