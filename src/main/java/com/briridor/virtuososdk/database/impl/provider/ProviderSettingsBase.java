/*
 * Mirrors one settings row of a content provider: cachedValues holds the row as last loaded or
 * saved, and pendingValues holds staged changes until saveToProvider writes them. The constructor
 * calls the subclass hook refresh2() to load, so subclass loading code runs before the subclass
 * constructor body. A query that finds no row stages the subclass defaults and inserts them.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.briridor.virtuososdk.internal.interfaces.IPersistable;
import com.briridor.virtuososdk.internal.interfaces.IResettable;
import com.briridor.virtuososdk.utility.CommonUtil;

abstract class ProviderSettingsBase implements IPersistable, IResettable {

	protected final String packageName;
	final protected Context context;
	protected ContentValues cachedValues;
	protected ContentValues pendingValues; 
	
	public ProviderSettingsBase(Context context, String packageName) {
		pendingValues = new ContentValues();
		cachedValues = new ContentValues();
		this.packageName = packageName;
		if (context == null) context = CommonUtil.getApplicationContext();
		this.context = context;
		refresh2();
	}

	@Override
	public synchronized IPersistable reset() {
		setDefaults();
		persist();
		return this;
	}
	
	abstract void setDefaults();
	
	abstract void refresh2();
	
	abstract String[] getProjection();
	
	abstract Uri getContentUri(String namespace);
	
	protected synchronized void loadFromProvider(Context c) {
		ContentResolver resolver = c.getContentResolver();
		Uri uri = getContentUri(packageName);
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, getProjection(), null, null, null);
			// A null cursor and a cursor with zero rows both mean no row is stored yet.
			if (cursor == null || cursor.getCount() <= 0) {
				setDefaults();
				saveToProvider(c);
			}
			else {
				cursor.moveToFirst();
				// Cleared first so that no value from an earlier load survives the copy.
				cachedValues.clear();
				DatabaseUtils.cursorRowToContentValues(cursor, cachedValues);
			}
		} catch (Exception e) {
            if (CommonUtil.Log.iLogLevel > 2) {
                CommonUtil.Log.d(Settings.class.getName(), "load exception: ", e);
            }
			throw new RuntimeException("load exception: ", e);
		} finally {
			if (cursor != null) { 
				cursor.close();
			}
		}
	}
	
	protected synchronized void saveToProvider(Context context) {
		if (pendingValues.size() > 0) {
			ContentResolver resolver = context.getContentResolver();
			Uri uri = getContentUri(packageName);
			// Merged before writing so an insert sends the whole cached row, while an update sends
			// only the pending columns, matched by _id.
			cachedValues.putAll(pendingValues);
			if (!cachedValues.containsKey(Settings.Columns._ID)) {
				Uri created = resolver.insert(uri, cachedValues);
				String id = created.getLastPathSegment();
				cachedValues.put(Settings.Columns._ID, Integer.parseInt(id));
			}
			else {
				String where = Settings.Columns._ID + "=" + cachedValues.getAsInteger(Settings.Columns._ID);
				resolver.update(uri, pendingValues, where, null);
			}
			pendingValues.clear();
		}
	}

}
