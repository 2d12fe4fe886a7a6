package com.briridor.virtuososdk.database.impl;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Tracks the number of open cursors and informs the {@link VSdkDb}
 * helper when the open count reaches 0 or leaves 0, by setting its
 * close requested flag.
 */
class TrackingCursor extends SQLiteCursor
{	
	/**
	 * The log tag and open count are static, so one counter spans every TrackingCursor instance.
	 */
	private static String logTag = TrackingCursor.class.getName();
	private static int openCount = 0;

	/**
	 * Instantiates instance of TrackingCursor with requested parameters.
	 */
	public TrackingCursor(SQLiteDatabase pdb, SQLiteCursorDriver pdriver, String pquery, SQLiteQuery sqlquery)
	{
		super(pdb, pdriver, pquery, sqlquery);
		int noCursors = incrementCount();
		
		// Logs only beyond 25 open cursors, to surface buildup without noise.
		if (noCursors > 25){
			if (CommonUtil.Log.iLogLevel > 2) {
					CommonUtil.Log.d(logTag , "Cursor created, open: " + noCursors);
			}
		}
	}
	
	/**
	 * Closes the cursor.
	 */
	@Override
	public synchronized void close() {
		// The isClosed() guard makes a repeated close() decrement the count only once.
		if (!isClosed()){
			super.close();
			int noCursors =  decrementCount();
			if (noCursors > 25){
				if (CommonUtil.Log.iLogLevel > 2) {
					CommonUtil.Log.d(logTag , "Cursor closed, open: " + noCursors);
				}
			}
		}
	}
	
	private static synchronized int incrementCount(){
		// On the 0-to-1 transition the helper's close request is cleared. With a null helper the
		// count still changes but no flag is set.
		if (openCount == 0 && VSdkDb.getHelper() != null){
			VSdkDb.getHelper().setCloseRequested(false);
		}
		openCount++;
		return openCount;
	}
	
	private static synchronized int decrementCount(){
		openCount--;
		// When the last cursor closes, the helper is flagged so it may close.
		if (openCount == 0 && VSdkDb.getHelper() != null){
			VSdkDb.getHelper().setCloseRequested(true);
		}
		return openCount;
	}
	
}
