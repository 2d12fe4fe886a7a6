/*
 * Reads and writes three subscription settings (max_items, can_delete, bitrate) as name/value
 * string rows in the registry content provider for one authority, using the inherited get and set.
 * Setters return this so calls can be chained before saving. getBundle queries only these three
 * names into a Bundle. resetDevice passes the keys to the base class's removeValues, while reset
 * deletes the rows directly under the registry lock.
 */
package com.briridor.virtuososdk.subscriptions;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.Registry;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.utility.CommonUtil;

public class SubscriptionsSettings extends RegistryInstance
{
	/**
	 * Logging Tag
	 */
	private static final String logTag = SubscriptionsSettings.class.getName();
	
	public static final String MAX_ITEMS = "max_items";
	public static final String CAN_DELETE = "can_delete";
	public static final String BITRATE = "bitrate";
	
	public SubscriptionsSettings(ContentResolver contentResolver, String authority) 
	{
		super(contentResolver, authority);
	}
	
	public String maxItems()
	{
		return super.get(MAX_ITEMS);
	}

	public String canDelete(int param)
	{
		return super.get(CAN_DELETE);
	}

	public String bitrate()
	{
		return super.get(BITRATE);
	}
	
	public SubscriptionsSettings setMaxItems(String val)
	{
		super.set(MAX_ITEMS, val);
		return this;
	}
	
	public SubscriptionsSettings setCanDelete(String val)
	{
		super.set(CAN_DELETE, val);
		return this;
	}

	public SubscriptionsSettings setBitrate(String val)
	{
		super.set(BITRATE, val);
		return this;
	}

	public void update(Bundle bundle) 
	{
		this.updateRegistry(bundle);
	}
	
	@Override
	public Bundle getBundle()
	{
		Cursor cursor = null;
		Bundle bundle = new Bundle();
		String[] projection = new String[]
		{ 
			"name",
			"value",
		};
		// The three placeholders are bound in order to selectionArgs, so any of the three setting
		// names matches.
		String selection = "name=? OR name=? OR name=?";
		String[] selectionArgs = new String[]{MAX_ITEMS, CAN_DELETE, BITRATE};
		Uri uri = Registry.RegistryColumns.CONTENT_URI( authority);
		try
		{
			cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
			if(cursor != null)
			{
				// On an empty cursor isAfterLast is already true, so the loop is skipped and an
				// empty bundle is returned.
				cursor.moveToFirst();
				while(!cursor.isAfterLast())
				{
					// Column 0 is the row name and column 1 its value, following the projection
					// order, so each setting becomes its own Bundle key.
					bundle.putString(cursor.getString(0), cursor.getString(1));
					cursor.moveToNext();
				}
			}			
		}
		catch(Exception e)
		{
			// A failed query is only logged, and at level 3 or higher; any rows read before the
			// failure stay in the returned bundle.
			if(CommonUtil.Log.iLogLevel > 2)
				CommonUtil.Log.d(logTag, "backplane getBundle exception: ", e);
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		return bundle;
	}	
		
	public void resetDevice()
	{
		// Remove the subscription settings values
		Bundle b = new Bundle();
		b.putChar(MAX_ITEMS, 'r');
		b.putChar(CAN_DELETE, 'r');
		b.putChar(BITRATE, 'r');
		removeValues(b);
	}
	
	public void reset()
	{
		/*
		 * Remove the subscription settings rows
		 */
		String selection = "name=? OR name=? OR name=?";
		String[] selectionArgs = new String[]{MAX_ITEMS,CAN_DELETE,BITRATE};
		deleteRows(selection, selectionArgs);
	}
	
	private void deleteRows(String whereClause, String[] whereArgs)
	{
		// If locking fails, the error is logged and the delete still runs without the lock; the
		// unlock in finally is still attempted.
		try
		{
			super.registryLock.lock();
		}
		catch(Exception e)
		{
			if(CommonUtil.Log.iLogLevel > 0)
				CommonUtil.Log.e(logTag, "Lock Failed in registry doReset", e);
		}
		try
		{
			Uri uri = Registry.RegistryColumns.CONTENT_URI(authority);
			// Only IllegalArgumentException is caught here; other exceptions propagate, but the
			// finally block still releases the lock first.
			contentResolver.delete(uri, whereClause, whereArgs);
		}
		catch(IllegalArgumentException e)
		{
			if(CommonUtil.Log.iLogLevel > 0)
				CommonUtil.Log.e(logTag, "removeOverrideValues(): delete issue ", e);
		}
		finally
		{
			try
			{
				super.registryLock.unlock();
			}
			catch(Exception e)
			{
				if(CommonUtil.Log.iLogLevel > 0)
					CommonUtil.Log.e(logTag, "removeOverrideValues(): Exception unlocking mutex.  Gracefully handled and reported for tracking.", e);
			}
		}
	}	
}
