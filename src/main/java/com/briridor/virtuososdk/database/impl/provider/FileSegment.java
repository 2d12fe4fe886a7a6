/*
 * Defines the contract for the fragment table that holds the pieces of segmented content. It has
 * the type codes stored in fileType, the column names, the MIME types, the URI builder and
 * selection strings. The type-specific selections embed those codes as literals, while the other
 * selections use placeholders.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * @exclude
 *
 */
public final class FileSegment
{
	private FileSegment()
	{}

	/**
	 * @exclude
	 */
	public static final class FileSegmentTypes
	{
		private FileSegmentTypes(){}

		/**
		 * Codes start at 2; WHERE_IS_VIDEO, for example, evaluates to "fileType=2".
		 * FILE_SEGMENT_TYPE_INIT has no matching selection below.
		 */
		public static final int FILE_SEGMENT_TYPE_VIDEO = 2;
		public static final int FILE_SEGMENT_TYPE_AUDIO = 3;
		public static final int FILE_SEGMENT_TYPE_SUBTITLES = 4;
		public static final int FILE_SEGMENT_TYPE_CC = 5;
		public static final int FILE_SEGMENT_TYPE_INIT = 6;
	}

	/**
	 * @exclude
	 */
	public static final class SegmentColumns implements BaseColumns
	{
		private SegmentColumns(){}

		public static final String _ID = "_id";
		/**
		 * Matched by WHERE_PARENT_IS to gather the fragments of one parent entry.
		 */
		public static final String PARENT_UUID = "parentUuid";
		public static final String FILE_TYPE = "fileType";
		public static final String FILE_SUBTYPE = "fileSubtype";
		public static final String FILE_PATH = "filePath";
		public static final String ASSET_URL = "assetUrl";
		public static final String CUSTOM_HEADERS = "customHeaders";
		public static final String CONTENT_LENGTH = "contentLength";
		public static final String MIME_TYPE = "mimeType";
		public static final String ERROR_TYPE ="errorType";
		public static final String CREATION_TIME = "creationTime";
		public static final String COMPLETE_TIME = "completeTime";
		public static final String MODIFY_TIME = "modifyTime";
		public static final String STATUS_CODE = "httpStatusCode";
		public static final String PENDING = "pending";
		public static final String DURATION = "duration";
		public static final String RAW_DATA = "rawData";
		public static final String RAW_ATTRIBS = "rawAttribs";
		/**
		 * Queried as "isRaw=0" by WHERE_IS_NOT_RAW, so it is stored as an integer flag.
		 */
		public static final String IS_RAW = "isRaw";
		public static final String RAW_ID = "rawId";
		public static final String RAW_PARENT = "rawParent";
		public static final String RAW_TAG = "rawTag";
		/**
		 * Column name is "enc_fragment"; ENC_METHOD and ENC_DATA are separate columns beside it.
		 */
		public static final String ENCRYPT = "enc_fragment";
		public static final String ENC_METHOD = "enc_method";
		public static final String ENC_DATA = "enc_data";
        public static final String EXPECTED_SIZE = "expectedSize";
        public static final String CURRENT_SIZE = "currentSize";

		public static final String CONTENT_TYPE ="vnd.android.cursor.dir/vnd.virtuososdk.fragment";
		public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/vnd.virtuososdk.fragment";

		public static final Uri CONTENT_URI(String clientAuthority)
		{
			return Uri.parse("content://" + clientAuthority + "/fragment");
		}		
	}

	/**
	 * @exclude
	 */
	public static class Query
	{
		// Queries
		public static final String WHERE_FILE_TYPE_IS = SegmentColumns.FILE_TYPE + "=?";
		public static final String WHERE_FILE_SUBTYPE_IS = SegmentColumns.FILE_SUBTYPE + "=?";
		/**
		 * Evaluates to "fileType=? AND fileSubtype=?", taking two arguments in that order, type
		 * first.
		 */
		public static final String WHERE_FILE_TYPE_AND_SUBTYPE_IS = WHERE_FILE_TYPE_IS + 
			" AND " + WHERE_FILE_SUBTYPE_IS;
		public static final String WHERE_PARENT_IS = SegmentColumns.PARENT_UUID + "=?";
		/**
		 * No placeholders here, so these selections take null arguments and can be joined with
		 * others using AND.
		 */
		public static final String WHERE_IS_VIDEO = SegmentColumns.FILE_TYPE + "=" + FileSegmentTypes.FILE_SEGMENT_TYPE_VIDEO;
		public static final String WHERE_IS_CC = SegmentColumns.FILE_TYPE + "=" + FileSegmentTypes.FILE_SEGMENT_TYPE_CC;
		public static final String WHERE_IS_NOT_RAW = SegmentColumns.IS_RAW + "=0";
		public static final String WHERE_IS_SUBTITLES = SegmentColumns.FILE_TYPE + "=" + FileSegmentTypes.FILE_SEGMENT_TYPE_SUBTITLES;
		public static final String WHERE_IS_AUDIO = SegmentColumns.FILE_TYPE + "=" + FileSegmentTypes.FILE_SEGMENT_TYPE_AUDIO;

		private Query() { }		
	}
}
