package com.briridor.virtuososdk.database.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

/**
 * The cursor factory of the SDK database: every query gives a {@link TrackingCursor}.
 */
public class ManifestParser implements SQLiteDatabase.CursorFactory {

	@Override
	public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
		return new TrackingCursor(db, masterQuery, editTable, query);
	}
}
