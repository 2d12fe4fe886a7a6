/*
 * Defines the event table's content URI builder, MIME types and column names as constants for
 * provider queries and inserts. The class holds no state, and neither class can be instantiated.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Class to define the event table columns and content URI.
 */
public final class Event {

    public static final class EventColumns implements BaseColumns
    {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.event";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.event";
        public static final Uri CONTENT_URI(String packageName)
        {
            return Uri.parse("content://" + packageName + "/event");
        }

        public static final String _ID = "_id";
        public static final String NAME = "eventName";
        public static final String TIME = "timeStamp";
        public static final String BEARER = "bearer";
        public static final String PROVIDER = "provider";
        public static final String ASSET_ID = "assetId";
        public static final String CUSTOM = "custom";
        public static final String HAS_NUMERIC_DATA = "hasNumericData";
        public static final String NUMERIC_DATA = "numericData";
        public static final String STRING_DATA = "stringData";


        private EventColumns(){}
    }

    private Event(){}
}
