/*
 * Defines the contract for the feed table: column names, MIME types, a URI builder taking a client
 * authority, and selection and sort strings. Transaction.markPendingItems uses these to set a
 * feed's pending-items flag through the resolver.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * @exclude
 */
public final class Feed
{
	private Feed(){
		
	}
	private static final String logTag=Feed.class.getName(); 
	
	public static final int UNSET = -1;

	/**
	 * @exclude
	 */
	public static final class FeedColumns implements BaseColumns
	{
		private FeedColumns(){
			
		}
		public static final String _ID = "_id";
		public static final String CREATION_TIME = "creationTime";
		public static final String UPDATE_TIME = "udpateTime";
		public static final String FEED_UUID = "feedUuid";
		public static final String FEED_TYPE = "feedType";
		public static final String MAX_ITEMS = "maxItems";
        public static final String BIT_RATE = "bitRate";
        public static final String FEED_DELETE_AFTER_DOWNLOAD = "deleteItemsAfter";
		public static final String PENDING_ITEMS = "pendingItems";
		public static final String DELETE_ITEMS = "deleteItems";
		public static final String FEED_DOWNLOAD_SEQUENTIALLY="downloadSequentially";

		public static final String CONTENT_TYPE ="vnd.android.cursor.dir/vnd.virtuososdk.feed";
		public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/vnd.virtuososdk.feed";
		
		public static final Uri CONTENT_URI(String clientAuthority)
		{
			return Uri.parse("content://" + clientAuthority + "/feed");
		}
	}

	/**
	 * @exclude
	 */
	public static class Query
	{
		// Queries
		public static final String WHERE_FEED_UUID_IS = FeedColumns.FEED_UUID + "=?";
		/**
		 * Matches the 1 that markPendingItems writes for true.
		 */
		public static final String WHERE_PENDING_ITEMS = FeedColumns.PENDING_ITEMS + "=1";

		private Query(){}
		
	}
	
	/**
	 * @exclude
	 */
	public static class Sort
	{
		// Sorts
		public static final String PENDING_ITEMS_SORT = FeedColumns.CREATION_TIME + " ASC";

		private Sort(){}
	}
	
	/**
	 * @exclude
	 */
	public static class Transaction
	{
		private Transaction()
		{
		}
		
		/**
		 * Sets pendingItems to 1 or 0 on every row whose feedUuid matches, passing the uuid as a
		 * bound argument; an unmatched uuid changes nothing, and the returned row count is
		 * ignored.
		 */
		public static void markPendingItems(Context context, String clientAuthority, String feedUuid, boolean hasPendingItems)
		{
			// The log line does not say whether the flag is being set or cleared.
			if(CommonUtil.Log.iLogLevel>1) CommonUtil.Log.i(logTag, "marking collection: has pending items: " + feedUuid);
			ContentResolver contentResolver = context.getContentResolver();
			ContentValues cv = new ContentValues();
			cv.put(FeedColumns.PENDING_ITEMS, hasPendingItems ? 1: 0);
			contentResolver.update(FeedColumns.CONTENT_URI(clientAuthority), cv, Query.WHERE_FEED_UUID_IS, new String[]{feedUuid});
		}
	}
}
