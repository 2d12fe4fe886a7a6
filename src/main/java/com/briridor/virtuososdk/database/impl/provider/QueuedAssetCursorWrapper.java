/*
 * Wraps an asset cursor so that a column can be read only when it is both in the caller's
 * projection and in CLIENT_FULL_PROJECTION. The constructor computes a flag for each projection
 * index, and every getter checks that flag first. Numeric and blob getters throw
 * NullPointerException for columns that fail the check, while getString and isNull return null and
 * true, and also require isFileAvailable for the index.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

/**
 * @exclude
 *
 */
public class QueuedAssetCursorWrapper extends AssetCursorWrapper {

	/**
	 * One flag per projection index, fixed at construction.
	 */
	final protected boolean projectedColumns[];

	/**
	 * @param c the cursor
	 * @param clientAuth the authority
	 * @param projection the requested columns
	 */
	public QueuedAssetCursorWrapper(Cursor c, String clientAuth, String[] projection) {
		super(c, clientAuth, projection);
		// A null projection fails here.
		projectedColumns = new boolean[projection.length];
		List<String> validColumns = Arrays.asList(CLIENT_FULL_PROJECTION());
		for(int i=0;i<projection.length;i++)
		{
			// Uses the wrapped cursor's column names by index, so it relies on the cursor's
			// columns following projection order.
			projectedColumns[i] = validColumns.contains(getColumnName(i));
		}
	}
	
	/**
	 * Returns true if the column requested is part of the projection
	 */
	protected boolean isProjected(int columnIndex)
	{
		// An index past the projection gives false rather than an array exception.
		return columnIndex < projectedColumns.length && projectedColumns.length > 0 && projectedColumns[columnIndex];
	}

    @Override
	public byte[] getBlob(int columnIndex)
	{
		// Throws rather than returning a default value, so reading a hidden column fails loudly
		// for the numeric and blob getters.
		if(!isProjected(columnIndex))
			throw new NullPointerException();
		return super.getBlob(columnIndex);
	}
	
    @Override
	public double getDouble(int columnIndex)
	{
		if(!isProjected(columnIndex))
			throw new NullPointerException();
		return super.getDouble(columnIndex);
	}

    @Override
	public float getFloat(int columnIndex)
	{
		if(!isProjected(columnIndex))
			throw new NullPointerException();
		return super.getFloat(columnIndex);
	}	

    @Override
	public int getInt(int columnIndex)
	{
		if(!isProjected(columnIndex))
			throw new NullPointerException();
		return super.getInt(columnIndex);
	}

    @Override
	public long getLong(int columnIndex)
	{
		if(!isProjected(columnIndex))
			throw new NullPointerException();
		return super.getLong(columnIndex);
	}
	
    @Override
	public short getShort(int columnIndex)
	{
		if(!isProjected(columnIndex))
			throw new NullPointerException();
		return super.getShort(columnIndex);
	}

    @Override
	public String getString(int columnIndex)
	{
		String val = null;
		// Unlike the numeric getters, a hidden or unavailable column reads as null instead of
		// throwing.
		if(isProjected(columnIndex) && isFileAvailable(columnIndex))
		{
			val = super.getString(columnIndex);
		}
		return val;
	}

    @Override
	public boolean isNull(int columnIndex)
	{
		// Starts true, so hidden or unavailable columns report null, consistent with getString.
		boolean val = true;
		if(isProjected(columnIndex) && isFileAvailable(columnIndex))
		{
			val = super.isNull(columnIndex);
		}
		return val;
	}
	
	
	
}
