/*
 * Defines the contract for the content table that holds downloadable assets. It has the
 * contentState codes, column names for the whole asset plus extra columns used by segmented and
 * HLS playlists, the MIME types, a URI builder and parameterised selection strings. The only logic
 * is string building for the URI and the selections.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * @exclude
 *
 */
public final class File
{
	private File(){}
	
	/**
	 * These codes are the values of the contentState column; WHERE_DELETED matches only
	 * CONTENT_STATE_FOR_DELETE, not the remote or internal delete states.
	 */
	public static final int CONTENT_STATE_INVALID = -1;
	public static final int CONTENT_STATE_OKAY = 0;
	public static final int CONTENT_STATE_FOR_DELETE = 1;
	public static final int CONTENT_STATE_FOR_DELETE_REMOTE = 2;
	public static final int CONTENT_STATE_EXPIRED = 3;
	public static final int CONTENT_STATE_FOR_DELETE_INTERNAL = 4;

	/**
	 * @exclude
	 */
	public static final class FileColumns implements BaseColumns
	{
		private FileColumns(){}
		
		/**
		 * Same name as BaseColumns._ID, so provider code using either constant refers to one
		 * column.
		 */
		public static final String _ID = "_id";
		public static final String ASSET_ID = "assetId";
		public static final String FEED_UUID = "feedUuid";
		public static final String PARENT_UUID = "parentUuid";
		public static final String UUID = "uuid";
		public static final String TYPE = "contentType";
		public static final String SUBTYPE = "subContentType";
		public static final String PENDING = "pending";
		public static final String ADDED = "addedToQueue";
		public static final String REMOVED = "removed";
		/**
		 * Holds one of the CONTENT_STATE_* codes above.
		 */
		public static final String CONTENT_STATE = "contentState";
		public static final String SUBSCRIBED = "subscribed";
		public static final String DESCRIPTION = "description";
		public static final String MIME_TYPE = "mimeType";
		public static final String CONTENT_LENGTH = "contentLength";
		public static final String FILE_PATH = "filePath";
		public static final String ASSET_URL = "assetUrl";
		public static final String CUSTOM_HEADERS = "customHeaders";
		/**
		 * Stored per row as well as being used to build the URI.
		 */
		public static final String CLIENT_AUTHORITY = "clientAuthority";
		public static final String CREATION_TIME = "creationTime";
		public static final String COMPLETE_TIME = "completeTime";
		public static final String MODIFY_TIME = "modifyTime";
		public static final String FIRST_PLAY_TIME = "firstPlayTime";
		public static final String STATUS_CODE = "httpStatusCode";
        public static final String ERROR_TYPE = "errorType";
        public static final String EAD="ead";
        public static final String ERROR_COUNT = "errorCount";
        public static final String EAP = "eap";
		public static final String EXPECTED_SIZE = "expectedSize";
		public static final String QUEUE_POSITION = "queuePosition";

        /**
         * Columns from here down apply to playlist and segmented entries; the same table stores
         * both single files and playlists.
         */
        public static final String PLAYLIST = "playlist";
       
		// playlist custom addons
		public static final String SEGMENTED_MANIFEST_STRING="manifest_string";
		public static final String CURRENT_SIZE = "currentSize";
		public static final String AUTO_CREATED = "autoCreated";
		
		// segmented content
		public static final String SUM_SIZE = "sumSize";

        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";

        public static final String START_WINDOW = "startWindow";
        public static final String END_WINDOW = "endWindow";
		// common to hlssegmented
        public static final String SEGMENTED_TARGET_DURATION = "targetDuration";
        public static final String SEGMENTED_CODECS = "hlsCodecs";
        public static final String SEGMENTED_VERSION = "hlsVersion";
        // hls segment
        public static final String SEGMENTED_BITRATE = "bitrate";
        public static final String SEGMENTED_AUDIO_BITRATE = "audio_bitrate";
		/**
		 * Total and completed fragment counts are kept separately, for all fragments and for video
		 * fragments only.
		 */
		public static final String SEGMENTED_FRAG_COUNT = "hlsFragmentCount";
		public static final String SEGMENTED_VIDEO_FRAG_COUNT = "hlsVideoFragmentCount";
		public static final String SEGMENTED_FRAG_COMPLETED_COUNT = "hlsFragmentCompletedCount";
		public static final String SEGMENTED_VIDEO_FRAG_COMPLETED_COUNT = "hlsVideoFragmentCompletedCount";

        public static final String SEGMENTED_TYPE = "playlistType";
        public static final String HLS_DOWNLOAD_ENCRYPTION_KEYS = "hlsdownloadEncryptionKeys";
        public static final String RETRY_COUNT = "hlsRetryCount";
        public static final String SUBSCRIPTION_CREATION_TIME = "subscription_creation_time";

		/**
		 * Directory MIME type for the whole table; CONTENT_ITEM_TYPE is the single-row form.
		 */
		public static final String CONTENT_TYPE ="vnd.android.cursor.dir/vnd.virtuososdk.file";
		public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/vnd.virtuososdk.file";
		
		public static final Uri CONTENT_URI(String clientAuthority)
		{
			return Uri.parse("content://" + clientAuthority + "/content");
		}
	}


	/**
	 * @exclude
	 */
	public static final class Query
	{
		// Queries
		public static final String WHERE_ASSET_ID_IS = FileColumns.ASSET_ID + "=?";
		/**
		 * The _id is bound as a string argument, as selection arguments are strings.
		 */
		public static final String WHERE_ID_IS = FileColumns._ID + "=?";
		public static final String WHERE_UUID_IS = FileColumns.UUID + "=?";
		public static final String WHERE_FILE_PATH_IS = FileColumns.FILE_PATH + "=?";
		public static final String WHERE_FEED_UUID_IS = FileColumns.FEED_UUID + "=?";

		/**
		 * A literal with no placeholder, evaluating to "contentState=1", so callers pass null
		 * selection arguments.
		 */
		public static final String WHERE_DELETED= FileColumns.CONTENT_STATE + "=" + File.CONTENT_STATE_FOR_DELETE;

		/**
		 * Tests only filePath with a single placeholder, so callers supply exactly one argument,
		 * the file path.
		 */
		public static final String WHERE_ASSET_ID_IS_AND_PENDING_AUTO_CREATED=FileColumns.FILE_PATH + "=?";

		private Query(){}
		
	}
}
