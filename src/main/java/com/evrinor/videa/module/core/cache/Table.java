package com.evrinor.videa.module.core.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for managing entries in a table. Extend this class to support a table type.
 * <H2>Implementing</H2>
 * <ol>
 * <li>Override the {@link Table#getTableName()} method to return a unique name for this table.</li>
 * <li>Override the {@link Table#getColumns()} method to return a list of columns.
 * <ul>
 * <li>Use the {@link Table#CREATION_TIMESTAMP_COLUMN} constant where necessary.</li>
 * </ul>
 * </li>
 * <li>Override the {@link Table#getConstraints()} method to return any constraints to place on this table.</li>
 * <li>The base constructor creates the table if it doesn't exist.</li>
 * <li>Create a record type for your table that extends {@link GroupRecord}.
 * <ul>
 * <li>Objects of that type should be able to be constructed from a single ContentValues object.</li>
 * </ul>
 * </li>
 * <li>Implement the {@link Table#createEntry(ContentValues)} method to create entries of the type above.</li>
 * <li>Add other public functions that provide methods for updating the table with needed rows.
 * <ul>
 * <li>Use {@link Table#insertRow(Object...)} and {@link Table#updateRows(Object[], String, String...)} to
 * perform operations on the table.</li>
 * <li>Use {@link Table#countAll()} and {@link Table#count(String)} in addition to the select methods to retrieve
 * entries.</li>
 * </ul>
 * </li>
 * </ol>
 * @param <T> the type of {@link GroupRecord} objects this table uses
 */
public abstract class Table<T extends GroupRecord> {
	protected final String TAG = Logger.getTag(this);
	
	protected static final Object[] EMPTY_ARGS = new Object[0];
	protected static final String[] EMPTY_COLUMNS = new String[0];
	
	/**
	 * An empty list adds no ORDER BY, so rows come back in SQLite's unspecified order. It is
	 * shared by all tables and must stay empty.
	 */
	protected static final List<Pair<String, String>> DEFAULT_ORDER = new ArrayList<Pair<String, String>>();
	
	/**
	 * The second element is appended right after the column name as its SQL definition, so it
	 * carries its own leading space.
	 */
	protected static final Pair<String, String> CREATION_TIMESTAMP_COLUMN = new Pair<String, String>("creation_timestamp", " INT NOT NULL DEFAULT 0 ");
    protected static final Pair<String, String> GROUP_NAME_COLUMN = new Pair<String, String>("groupname", " TEXT DEFAULT NULL ");
	
	/**
	 * Abstract methods run before subclass fields are initialised, so getTableName(), getColumns()
	 * and getConstraints() must not rely on instance fields. DatabaseManager.init() must already
	 * have run. A failed CREATE is only logged.
	 */
	protected Table() {
		try {
			createTable();
		} catch(Exception e) {
			Logger.error(TAG, "Failed to create table: " + getTableName(), e);
		}
	}


    /**
     * @return the name of this table
     */
    protected abstract String getTableName();

    /**
     * @return the columns to use for this table
     */
    protected abstract ArrayList<Pair<String, String>> getColumns();

    /**
     * @return the constraints to use when generating the table
     */
    protected abstract String getConstraints();

    /**
     * Called by the constructor to create the table from the info returned by the methods above.
     */
    private void createTable() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + getTableName() + " (");

        ArrayList<Pair<String, String>> columns = getColumns();
		for(int i=0; i < columns.size(); i++) {
			if(i != 0) {
				sql.append(",");
			}
			
			sql.append(columns.get(i).first).append(columns.get(i).second);
		}

		// Constraints follow the last column directly, so they must be "" or start with ",".
		// Columns ("id"," INT "),("name"," TEXT ") and ", UNIQUE(name)" give "CREATE TABLE IF NOT
		// EXISTS t (id INT ,name TEXT , UNIQUE(name));".
		sql.append(getConstraints()).append(");");
		DatabaseManager.getInstance().execSQL2(sql.toString());
	}
	
	/**
	 * Values are positional and must match getColumns() one to one in order and count, timestamp
	 * and group columns included.
	 */
	private ContentValues toContentValues(Object... values) {
		final ArrayList<Pair<String, String>> columns = getColumns();

		if(values.length != columns.size()) {
			throw new IllegalArgumentException("Mismatched error: columns (length: " + columns.size() + ") values (length: " + values.length + ")");
		}
		
		ContentValues contentValues = new ContentValues();
		
		for(int i=0; i < columns.size(); i++) {
			final String column = columns.get(i).first;
			final Object value = values[i];
			
			if(value == null) {
				contentValues.putNull(column);
			} else if(value instanceof String) {
				contentValues.put(column, value.toString());
			} else if(value instanceof Integer) {
				contentValues.put(column, (Integer) value);
			} else if(value instanceof Long) {
				contentValues.put(column, (Long) value);
			} else if(value instanceof Double) {
				contentValues.put(column, (Double) value);
			} else if(value instanceof Float) {
				contentValues.put(column, (Float) value);
			} else if(value instanceof Boolean) {
				contentValues.put(column, (Boolean) value);
			} else if(value instanceof byte[]) {
				contentValues.put(column, (byte[]) value);
			} else if(value instanceof Short) {
				contentValues.put(column, (Short) value);
			} else {
				throw new IllegalArgumentException("Could not determine value type");
			}
		}
		
		return contentValues;
	}
	
	protected final boolean insertRow(Object... columns) {
		try {
			final int result = DatabaseManager.getInstance().insert2(getTableName(), toContentValues(columns));
			
			if(result > 0) {
				// insert2 returns only 1 or -1, so listeners always receive a count of 1 for an
				// insert.
				notifyInserted(result);
			}
			
			return result > 0;
		} catch(Exception e) {
			Logger.error(TAG, "Failed to insert into table " + getTableName(), e);
			return false;
		}
	}
	
	protected final boolean updateRows(Object[] values, String whereClause, String... whereArgs) {
		try {
			// Every column is written, so callers pass a full row, not just the changed fields.
			final int result = DatabaseManager.getInstance().update2(getTableName(), toContentValues(values), whereClause, whereArgs);

			if(result > 0) {
				notifyUpdated(result);
			}
			
			return result > 0;
		} catch(Exception e) {
			Logger.error(TAG, "Failed to update table " + getTableName(), e);
			return false;
		}
	}
	
	/**
	 * @return the number of records in this table.
	 */
	public final long countAll() {
		return count(null);
	}

	/**
	 * @param groupname a group to count members of; null for all records
	 * @return the number of records in this group, or -1 on failure.
	 */
	public final long count(String groupname) {
		try {
			// queryForLong also returns -1 on failure, so -1 means failure on either path.
			return groupname == null ? 
					queryForLong("SELECT COUNT(*) FROM " + getTableName() + ";", Table.EMPTY_ARGS) :
						queryForLong("SELECT COUNT(*) FROM " + getTableName() + " WHERE groupname=?;", new String[]{groupname});
		} catch(Exception e) {
			Logger.error(TAG, "Failed to get count from table " + getTableName() + (groupname != null ? " for group " + groupname : ""), e);
			return -1;
		}
	}
	
	/**
     * Executes the provided SQL using simpleQueryForLong() and returns the long result.
     * @param sql the SQL string to execute
     * @param values the value to bind to question marks in the string
     * @return the result from simpleQueryForLong()
     */
    protected final long queryForLong(String sql, Object... values) {
    	return DatabaseManager.getInstance().queryForLong(sql, values);
    }

	
	protected abstract T createEntry(ContentValues values);
	
	/**
	 * @return a list of all database records
	 * @see Table#DEFAULT_ORDER 
	 */
	protected final List<T> selectAll() {
		return query(null, EMPTY_COLUMNS, DEFAULT_ORDER);
	}
	
	/**
	 * @param order an order to apply to the selection
	 * @return a list of all database records
	 * @see Table#DEFAULT_ORDER 
	 */
	protected final List<T> selectOrdered(List<Pair<String, String>> order) {
		return query(null, EMPTY_COLUMNS, order);
	}
	
	/**
	 * Version of {@link #query(String, String[], List)} that provides a default sort order.
	 * @param where the where statement to use, in the form "a = ? AND b = ?"
	 * @param whereArgs the args to use for the bindings in the statement above
	 * @return a list of all database records matching the parameters
	 */
	protected final List<T> selectWhere(String where, String[] whereArgs) {
		return query(where, whereArgs, DEFAULT_ORDER);
	}
	
	/**
	 * Returns all records in this table matching the parameters.
	 * @param where the where statement to use, in the form "a = ? AND b = ?"
	 * @param whereArgs the args to use for the bindings in the statement above
	 * @param order an ordered list of column/order pairs to sort the rows by
	 * @return a list of all database records matching the parameters
	 */
	protected final List<T> query(String where, String[] whereArgs, List<Pair<String, String>> order) {
		Cursor cursor = null;
		try {
			final String tableName = getTableName();
			final ArrayList<Pair<String, String>> columns = getColumns();
			String sortOrder = "";
			
			// Each pair is column and direction, e.g.
			// [("creation_timestamp","DESC"),("groupname","ASC")] gives " ORDER BY
			// creation_timestamp DESC, groupname ASC". A null order ends up in the catch.
			if(!order.isEmpty()) {
				String columnSort = "";
				
				for(Pair<String, String> p : order) {
					if(columnSort.length() > 0) {
						columnSort += ", ";
					}
					
					columnSort += p.first + " " + p.second;
				}
				
				sortOrder = " ORDER BY " + columnSort;
			}
			
			// where is inserted as text. Only whereArgs are bound as parameters.
			String sql = "SELECT * FROM " + tableName +
					(TextUtils.isEmpty(where) ? "" : (" WHERE " + where)) +
					sortOrder + ";";
			
	        Logger.verbose(TAG, "getRows: " + sql);
	        
			cursor = DatabaseManager.getInstance().rawQuery2(sql, whereArgs);
			// rawQuery2 returns null on failure; the resulting exception is caught below.
			List<T> output = new ArrayList<T>(cursor.getCount());
			
			if(cursor.moveToFirst()) {
				do {
					ContentValues values = new ContentValues();
					
					for(Pair<String, String> p : columns) {
						final String column = p.first;
						final int index = cursor.getColumnIndex(column);
						
						// Only declared columns are read, and any missing from the result are
						// skipped.
						if(index != -1) {
							switch(cursor.getType(index)) {
								case Cursor.FIELD_TYPE_INTEGER:
									values.put(column, cursor.getLong(index));
									break;
								case Cursor.FIELD_TYPE_FLOAT:
									values.put(column, cursor.getDouble(index));
									break;
								case Cursor.FIELD_TYPE_STRING:
									values.put(column, cursor.getString(index));
									break;
								case Cursor.FIELD_TYPE_BLOB:
									values.put(column, cursor.getBlob(index));
									break;
								default:
									// NULL and any other type are stored as a null value.
									values.put(column, (String) null);
							}
						}
					}
					
					final T entry = createEntry(values);
					
					// createEntry may return null to drop a row.
					if(entry != null) {
						output.add(entry);
					}
					
				} while(cursor.moveToNext());
			}
			
			return output;
		} catch(Exception e) {
			Logger.error(TAG, "Failed to extract table entries", e);
			// An empty list therefore means either no matching rows or a failure.
			return new ArrayList<T>();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	
	/**
	 * Guarded by its own monitor. Notifications call the listeners on a copy taken under it, so a
	 * listener may be added or removed while they run.
	 */
	private final List<Listener> listeners = new LinkedList<Listener>();
	
	/**
	 * Adds a listener to be notified when the table contents are changed. The listener
	 * will be notified on a background thread.
	 * @param listener the listener to add
	 */
	public final void addListener(Listener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes a listener that is or will be notified when the table changes.
	 * @param listener the listener to remove
	 * @return true if the listener was found and removed, or false if the listener was not found
	 */
	public final boolean removeListener(Listener listener) {
		synchronized(listeners) {
			return listeners.remove(listener);
		}
	}
	
	/**
	 * The codes 0, 1 and 2 must match the values documented on Listener.onChanged.
	 */
	protected final void notifyInserted(int count) {
		notifyListeners(0, count);
	}
	
	protected final void notifyRemoved(int count) {
		notifyListeners(1, count);
	}
	
	protected final void notifyUpdated(int count) {
		notifyListeners(2, count);
	}
	
	protected final void notifyListeners(final int changeType, final int count) {
		// Delivery is asynchronous, so a listener may see the table after later changes have also
		// been made.
		UiThread.runInBackground(new Runnable() {
			
			@Override
			public void run() {
				final List<Listener> copy;
				synchronized(listeners) {
					copy = new ArrayList<Listener>(listeners);
				}
				for(Listener l : copy) {
					l.onChanged(Table.this, changeType, count);
				}
			}
		});
	}
	
	/**
	 * A listener that will be notified on a background thread whenever the contents of a {@link Table}
	 * are changed.
	 */
	public interface Listener {
		
		/**
		 * Called when entries in the table are changed.
		 * @param table the table that was changed
		 * @param changeType the type of change that occurred: 0 insert, 1 delete, 2 update
		 * @param count the number of entries that were changed
		 */
		public void onChanged(Table table, int changeType, int count);
	}
}
