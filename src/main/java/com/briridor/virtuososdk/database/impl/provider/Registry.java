/*
 * Holds the column names, MIME types and URI builder that RegistryInstance and VirtuosoProvider
 * use to reach the registry table of one authority.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The registry: name/value pairs the SDK keeps in its provider.
 */
public final class Registry
{
	private Registry(){}

	public static final class RegistryColumns implements BaseColumns
	{
		private RegistryColumns(){}

		public static final String _ID = "_id";
		public static final String NAME = "name";
		public static final String VALUE = "value";

		public static final String CONTENT_TYPE ="vnd.android.cursor.dir/vnd.virtuososdk.registry";
		public static final String CONTENT_ITEM_TYPE ="vnd.android.cursor.item/vnd.virtuososdk.registry";

		/**
		 * A new Uri is parsed on each call, so callers such as RegistryInstance rebuild it for
		 * every read or write.
		 */
		public static final Uri CONTENT_URI(String clientAuthority)
		{
			return Uri.parse("content://" + clientAuthority + "/registry");
		}
	}
}
