package com.evrinor.videa.module.core.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.CoreConfig;

/**
 * Singleton giving access to the app database.
 */
public final class DatabaseManager {
	private static final String TAG = Logger.getTag(DatabaseManager.class);
	
    private DatabaseHelper helper;

    /**
     * The holder class loads on the first getInstance() call, so the instance is created lazily,
     * once and thread-safely by class initialization.
     */
    private static final class InstanceHolder {
    	private static final DatabaseManager INSTANCE = new DatabaseManager();
    }
    
    /**
     * @return the singleton instance of this object.
     */
    public static DatabaseManager getInstance() {
    	return InstanceHolder.INSTANCE;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        /**
         * The schema version follows the app version code, so every app update triggers onUpgrade
         * or onDowngrade. SQLiteOpenHelper rejects versions below 1.
         */
        private static final int DATABASE_VERSION = CoreConfig.versionCode;
        private static final String DATABASE_NAME = CoreConfig.packageId + ".db";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Each Table creates its own table with CREATE TABLE IF NOT EXISTS, so nothing is done
         * here.
         */
        @Override
        public final void onCreate(SQLiteDatabase db) {
        }
        
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);

            // SQLite's foreign key enforcement is per connection and off by default, so it is
            // switched on at every open, for writable connections only.
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.debug(TAG, "onUpgrade(old = " + oldVersion + ", new = " + newVersion + ")");
        }

        /**
         * A downgrade is handled like an upgrade; SQLiteOpenHelper's default onDowngrade throws
         * instead.
         */
        @Override
        public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
        
        @Override
        public final void close() {
        	Logger.debug(TAG, "Closing database...");
        	try {
        		// getWritableDatabase() may open the database just to close it. Failures are
        		// logged, not thrown.
        		this.getWritableDatabase().close();
        	} catch(Exception e) {
        		Logger.error(TAG, "Failed to close database", e);
        	}
        }
    }

    /**
     * Must run before any other call. Until it does, helper is null and every method fails into
     * its catch, returning its failure value. A second call logs and replaces the helper.
     */
    public final synchronized void init(Context context) {
        if (helper != null) {
            Logger.error(TAG, "Duplicate call to init make: this should only happen once.");
        }

        helper = new DatabaseHelper(context);
    }

    /**
     * Inserts a row into the database using an SQLiteDatabase opened in writable mode.
     * If an error occurs, it will be logged and ignored, and no data will be added.
     * @param table the name of the table to insert into
     * @param values the content to insert
     * @return 1 if the row was inserted, -1 otherwise
     */
    public final int insert2(String table, ContentValues values) {
    	try {
    		final long result = helper.getWritableDatabase().insert(table, null, values);
    		if(result == -1) {
    			Logger.error(TAG, "insert() returned -1 for table: " + table);
    		} else {
    			return 1;
    		}
    	} catch(Exception e) {
    		Logger.error(TAG, "Failed database insertion for table: " + table, e);
    	}
    	
    	return -1;
    }
    
    /**
     * Updates a row in the database using an SQLiteDatabase opened in writable mode.
     * @param table the table to update entries for
     * @param values the values to save to they entry
     * @param whereClause the where clause to use in the form of "a = ? AND b = ?"
     * @param whereArgs values for each of the question marks in the where clause above
     * @return the number of records updated, or -1 on failure
     */
    public final int update2(String table, ContentValues values, String whereClause, String... whereArgs) {
        try {
            // 0 means no row matched, which is distinct from -1 for an exception.
            return helper.getWritableDatabase().update(table, values, whereClause, whereArgs);
        } catch(Exception e) {
            Logger.error(TAG, "Failed database update for table: " + table, e);
        }

        return -1;
    }

    /**
     * Deletes an entity from the database.
     * @param table the table to remove entries from
     * @param whereClause the where clause to use in the form of "a = ? AND b = ?"
     * @param whereArgs values for each of the question marks in the where clause above
     * @return the number of rows affected, or -1 on failure
     */
    public final int delete2(String table, String whereClause, String... whereArgs) {
        try {
            return helper.getWritableDatabase().delete(table, whereClause, whereArgs);
        } catch(Exception e) {
            Logger.error(TAG, "Failed to delete from table: " + table + " WHERE " + whereClause, e);
            return -1;
        }
    }
    
    /**
     * Returns a Cursor from a rawQuery() call on the database.
     * @param sql the SQL string to execute
     * @param args values for the question marks in the SQL string
     * @return the resulting cursor, or null on failure
     */
    public final Cursor rawQuery2(String sql, String[] args) {
        try {
    	    // The caller must close the returned cursor and must check for null.
    	    return helper.getWritableDatabase().rawQuery(sql, args);
        } catch(Exception e) {
            Logger.error(TAG, "Failed to call rawQuery: " + sql, e);
            return null;
        }
    }
    
    /**
     * Executes the provided SQL without returning a value.
     * @param sql the SQL string to execute
     * @return true if the command was executed successfully
     */
    public final boolean execSQL2(String sql) {
    	try {
    		helper.getWritableDatabase().execSQL(sql);
    		return true;
    	} catch(Exception e) {
			Logger.error(TAG, "Failed to call execSQL: " + sql, e);
    		return false;
    	}
    }

    /**
     * Executes the provided SQL using simpleQueryForLong() and returns the long result.
     * @param sql the SQL string to execute
     * @param values the value to bind to question marks in the string
     * @return the result from simpleQueryForLong(), or -1 on failure
     */
    public final long queryForLong(String sql, Object... values) {
    	try {
    		SQLiteStatement statement = helper.getWritableDatabase().compileStatement(sql);
    		try {
    		
    		// SQLite bind indices start at 1, so index i binds values[i-1].
    		for(int i=1; i <= values.length; i++) {
    			Object value = values[i-1];
    			
    			if(value == null) {
    				statement.bindNull(i);
    			} else if(value instanceof String) {
    				statement.bindString(i, value.toString());
    			} else if(value instanceof Integer || value instanceof Long) {
    				statement.bindLong(i, ((Number) value).longValue());
    			} else if(value instanceof Float || value instanceof Double) {
    				statement.bindDouble(i, ((Number) value).doubleValue());
    			} else if(value instanceof byte[]) {
    				statement.bindBlob(i, (byte[]) value);
    			} else {
    				// Short, Byte, Boolean and other types land here and the method returns -1.
    				throw new IllegalArgumentException("Could not determine value type");
    			}
    		}
    		
    		// Reads the first column of the first row. A query with no rows throws, which the
    		// catch turns into -1.
    		return statement.simpleQueryForLong();
    		} finally {
    			statement.close();
    		}
    	} catch(Exception e) {
			Logger.error(TAG, "Failed to call simpleQueryForLong: " + sql, e);
			return -1;
    	}
    }
}
