package com.evrinor.videa.module.core.cache;

import android.content.ContentValues;

/**
 * Abstract model for a record in a {@link Table} with grouping.
 */
public abstract class GroupRecord {

	private final String groupName;
	private final long creationTimestamp;
	
	public GroupRecord(ContentValues row) {
		final Long timestamp = row.getAsLong("creation_timestamp");
		groupName = row.getAsString("groupname");
		
		// creation_timestamp is required and groupname may be null. Failing here avoids unboxing a
		// null Long.
		if(timestamp == null) {
			throw new NullPointerException("creation_timestamp column is null");
		}
		
		creationTimestamp = timestamp;
	}
	
	/**
	 * @return the creation timestamp of this record
	 */
	public final long getCreationTimestamp() {
		return creationTimestamp;
	}
	
	/**
	 * The name of the group this record is a part of.
	 * @return the group name
	 */
	public final String getGroupName() {
		return groupName;
	}
}
