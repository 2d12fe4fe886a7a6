/*
 * Reads, writes and deletes name/value rows at the registry URI of one authority through a
 * ContentResolver. Single reads go straight to the provider. All three write paths take one static
 * lock, so every instance in the process serialises its writes, and each stored value goes through
 * write as an update followed, when needed, by an insert.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reads and writes the registry of one authority.
 */
public class RegistryInstance
{
	private static final String logTag = RegistryInstance.class.getName();
	/**
	 * Static, so writers of different authorities also wait on each other.
	 */
	private static final Lock sharedLock = new ReentrantLock();

	protected final String authority;
	protected final ContentResolver contentResolver;
	protected final Lock registryLock = sharedLock;

	public RegistryInstance(ContentResolver contentResolver, String authority)
	{
		this.contentResolver = contentResolver;
		this.authority = authority;
	}

	/**
	 * @return the value stored under name, or null
	 */
	public String get(String name)
	{
		Cursor cursor = null;
		try
		{
			cursor = contentResolver.query(Registry.RegistryColumns.CONTENT_URI(authority),
					new String[] { Registry.RegistryColumns.VALUE }, Registry.RegistryColumns.NAME + "=?", new String[] { name }, null);
			// Only the first matching row counts; no row, a null cursor or any exception gives
			// null.
			if (cursor != null && cursor.moveToFirst())
			{
				return cursor.getString(0);
			}
		}
		catch (Exception e)
		{
			if (CommonUtil.Log.iLogLevel > 0)
				CommonUtil.Log.e(logTag, "registry read of " + name + " failed", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Stores value under name, replacing any earlier value.
	 */
	public void set(String name, String value)
	{
		// Holding the lock around write means two writers cannot both miss the update and then
		// both insert the same name.
		registryLock.lock();
		try
		{
			write(name, value);
		}
		finally
		{
			registryLock.unlock();
		}
	}

	/**
	 * @return every name and value of the registry
	 */
	public Bundle getBundle()
	{
		Bundle bundle = new Bundle();
		Cursor cursor = null;
		try
		{
			cursor = contentResolver.query(Registry.RegistryColumns.CONTENT_URI(authority),
					new String[] { Registry.RegistryColumns.NAME, Registry.RegistryColumns.VALUE }, null, null, null);
			// Runs without the lock; for a repeated name the later row wins, and a query exception
			// reaches the caller, unlike in get.
			while (cursor != null && cursor.moveToNext())
			{
				bundle.putString(cursor.getString(0), cursor.getString(1));
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return bundle;
	}

	/**
	 * Stores every key of the bundle with its string value.
	 */
	public void updateRegistry(Bundle bundle)
	{
		if (bundle == null)
			return;
		registryLock.lock();
		try
		{
			for (String key : bundle.keySet())
			{
				Object value = bundle.get(key);
				// Non-string values are stored through toString, e.g. the Integer 5 becomes "5"; a
				// null value is written as null rather than removing the row.
				write(key, value == null ? null : value.toString());
			}
		}
		finally
		{
			registryLock.unlock();
		}
	}

	/**
	 * Removes the entries named by the keys of the bundle.
	 */
	public void removeValues(Bundle bundle)
	{
		if (bundle == null)
			return;
		registryLock.lock();
		try
		{
			Uri uri = Registry.RegistryColumns.CONTENT_URI(authority);
			for (String key : bundle.keySet())
			{
				// Only the keys are used; the values are ignored, and a key with no row deletes
				// nothing.
				contentResolver.delete(uri, Registry.RegistryColumns.NAME + "=?", new String[] { key });
			}
		}
		finally
		{
			registryLock.unlock();
		}
	}

	private void write(String name, String value)
	{
		Uri uri = Registry.RegistryColumns.CONTENT_URI(authority);
		ContentValues values = new ContentValues();
		values.put(Registry.RegistryColumns.VALUE, value);
		int rows = contentResolver.update(uri, values, Registry.RegistryColumns.NAME + "=?", new String[] { name });
		// Zero rows updated means the name is new, so NAME is added to the same values and the row
		// is inserted; e.g. set("a", "1") on an empty registry updates 0 rows, then inserts a=1.
		if (rows <= 0)
		{
			values.put(Registry.RegistryColumns.NAME, name);
			contentResolver.insert(uri, values);
		}
	}
}
