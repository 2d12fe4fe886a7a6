/*
 * Defines the columns, MIME types and URI builder of the manifest table, where each row holds one
 * playlist line of an asset, with its uuid, language, type and sub-folder.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The lines of the HLS master playlists of the assets, used to rebuild them for playback.
 */
public final class RootManifest
{
	private RootManifest(){}

	public static final class RootManifestColumns implements BaseColumns
	{
		private RootManifestColumns(){}

		public static final String _ID = "_id";
		public static final String UUID = "uuid";
		public static final String LINE = "line";
		public static final String LANG = "lang";
		public static final String TYPE = "type";
		public static final String SUB_FOLDER = "sub_folder";

		public static final String CONTENT_TYPE ="vnd.android.cursor.dir/vnd.virtuososdk.manifest";
		public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/vnd.virtuososdk.manifest";

		/**
		 * VirtuosoProvider maps the single segment "manifest" to this table and reports the
		 * directory MIME type for it even when a row id follows.
		 */
		public static final Uri CONTENT_URI(String clientAuthority)
		{
			return Uri.parse("content://" + clientAuthority + "/manifest");
		}
	}
}
