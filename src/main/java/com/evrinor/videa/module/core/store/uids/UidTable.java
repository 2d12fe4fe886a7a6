package com.evrinor.videa.module.core.store.uids;

import android.content.ContentValues;
import android.util.Pair;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cache.DatabaseManager;
import com.evrinor.videa.module.core.cache.GroupRecord;
import com.evrinor.videa.module.core.cache.Table;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A table used to store unique IDs per path. Note that multiple rows may exist, one per UID.
 * So care should be taken with queries to select the right UIDs.
 */
public final class UidTable extends Table<UidTable.UidRow>
{
    private static final ArrayList<Pair<String, String>> columns = new ArrayList<>(4);

    static
    {
        // Column order matters: saveUid passes the timestamp, the group, the path and the UID to
        // insertRow positionally, in this order.
        columns.add(CREATION_TIMESTAMP_COLUMN);
        columns.add(GROUP_NAME_COLUMN);
        
        //Column for the path that the UID corresponds to
        columns.add(new Pair<>("path", " TEXT NOT NULL "));
        //Column for the UID value
        columns.add(new Pair<>("uid", " TEXT NOT NULL "));
    }

    //*********************************************************************
    //Types
    //*********************************************************************

    /**
     * An object representative of the table layout for an individual UID item.
     */
    public final class UidRow extends GroupRecord
    {
        private final String path;
        private final String uid;
        
        public UidRow(ContentValues columnValues)
        {   
            super(columnValues);
            this.path = columnValues.getAsString("path");
            
            if(this.path == null)
            {
                throw new NullPointerException("path column is null");
            }
            
            this.uid = columnValues.getAsString("uid");
            
            if(this.uid == null)
            {
                throw new NullPointerException("uid column is null");
            }
        }
        
        public final String getUid()
        {   
            return this.uid;
        }
    }

    //*********************************************************************
    //Static Members
    //*********************************************************************

    /**
     * The instance of the table, initialized lazily in a thread safe manner.
     */
    private static final class InstanceHolder
    {
        //Instance
        private static final UidTable INSTANCE = new UidTable();
    }

    //*********************************************************************
    //Static Methods
    //*********************************************************************

    /**
     * Gets the static shared instance of the table.
     *
     * @return The table singleton instance.
     */
    public static UidTable getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    //*********************************************************************
    //Instance Methods
    //*********************************************************************

    /**
     * Private constructor for UidTable. Use {@link #getInstance()}.
     */
    private UidTable()
    {
    }

    @Override
    protected String getTableName()
    {
        return "local_uid";
    }

    @Override
    protected String getConstraints()
    {
        // The key is the path and UID pair, so the same UID may appear under several paths but
        // only once per path.
        return " , PRIMARY KEY(path,uid) ";
    }

    @Override
    protected final ArrayList<Pair<String, String>> getColumns()
    {
        return columns;
    }

    @Override
    protected UidRow createEntry(ContentValues columnValues)
    {
        return this.newRow(columnValues);
    }

    /**
     * Returns the number of UIDs within the specified path and/or group. If the path is null,
     * the count is taken for the group alone.
     * 
     * @param path The path name 
     * @param group The group name
     * 
     * @return The number of entries in the table for UIDs in the path and group (if not null),
     * or -1 if the count failed.
     */
    public final long countUids(final String path, final String group)
    {
        try
        {
            // No path specified?
            if (path == null)
            {
                // With no path, the result comes from count(group) alone.
                return this.count(group);
            }
            else if(group == null)
            {
                String query = "SELECT COUNT(*) " +
                               " FROM " + this.getTableName() +
                               " WHERE path=?;";

                // Without a group, all rows for the path are counted across every group.
                return this.queryForLong(query, (Object[])new String[]{path});
            }
            else
            {
                // Both specified so a join by AND
                String query = "SELECT COUNT(*) " +
                        " FROM " + this.getTableName() +
                        " WHERE path=? AND groupname=?;";

                return this.queryForLong(query, (Object[])new String[] {path, group});
            }
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to get count from table " + this.getTableName(), e);
            // -1 marks a failed count, so callers must not treat it as a size.
            return -1;
        }
    }
    
    /**
     * Returns the list of UIDs in a given path and/or group. If the path is null, returns the list
     * of ALL UIDs irrespective of group and path. If not null, path and group are used in the
     * query.
     *
     * @param path The path identifier or null to get everything
     * @param group The group identifier to filter on
     *
     * @return The list of Strings representing the UIDs, never null.
     */
    public final List<String> getUids(final String path, final String group)
    {
        try
        {
            final List<UidRow> rows;
            
            // A null path ignores the group as well, so getUids(null, "g") returns every UID in
            // the table.
            if(path == null)
            {
                rows = this.selectAll();            
            }
            else if(group == null)
            {
                rows = this.selectWhere("path=?", new String[] { path } );
            }
            else
            {
                rows = this.selectWhere("path=? AND groupname=?", new String[] { path, group } );
            }
            
            if(rows.size() == 0)
            {
                // An empty result is routed through the catch below. It is logged as an error and
                // still yields an empty list.
                throw new IllegalStateException("Empty row list from database");
            }
            
            final List<String> output = new ArrayList<>(rows.size());
            
            for(UidRow row : rows)
            {
                output.add(row.getUid());
            }
            
            return output;
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to get uids from table " + this.getTableName(), e);
            
            // Return an empty list rather than null
            return new ArrayList<>();
        }
    }
    
    /**
     * Returns whether a given UID exists in the local store.
     *
     * @param path The path to check in.
     * @param uid The UID to check for
     *
     * @return Whether the requested UID exists in the table
     */
    public final boolean hasUid(final String path, final String uid)
    {
        // Under the composite key the count is 0 or 1, so true means exactly this path and UID
        // pair is stored.
        String query = " SELECT COUNT(uid) " +
                " FROM " + this.getTableName() +
                " WHERE path=? AND uid=?";
        //Exactly one row? Success!
        return 1 == this.queryForLong(query, (Object[])new String[] { path, uid });
    }

    /**
     * Saves a UID into the table. Fails if it currently exists in the DB.
     *
     * @param path The path for the item to save the UID in.
     * @param uid The UID to save
     * @param group The group for the item
     *
     * @return Whether the UID was successfully saved
     */
    public final boolean saveUid(final String path, final String uid, final String group)
    {
        try
        {
            // UID already exists in store?
            if(!this.hasUid(path, uid))
            {
                Logger.error(TAG, "Saving UID " + uid
                        + " to " + path
                        + (group != null ? " with group " + group : ""));

                // Only a path and UID pair not yet stored is inserted; the timestamp is taken at
                // insert time.
                return this.insertRow(NetworkTimeHelper.getInstance().getNetworkTime(),
                        group,
                        path,
                        uid);
            }
            else
            {
                // A duplicate is thrown so that the catch logs it and reports false, like any
                // other failure.
                throw new IllegalStateException("UID already exists in table " + this.getTableName() + " / " + path +
                        (group != null ? " / " + group : ""));
            }
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to save UID " + uid +
                    " and PATH " + path +
                    (group != null ? " and GROUP " + group : "") +
                    " from table " + this.getTableName(), e);

            return false;
        }
    }

    /**
     * Removes a UID from the database table.
     *
     * @param path The path for the UID.
     * @param uid The UID to delete
     *
     * @return Whether a row was deleted for the provided path/UID combination. 
     */
    public final boolean removeUid(final String path, final String uid)
    {
        boolean output = true;
        
        try
        {
            Logger.debug(TAG, "Request to remove UID " + uid + ", PATH " + path);
    
            // Deletes by the full key, so at most one row goes, and the same UID stays under other
            // paths.
            int affected = DatabaseManager.getInstance().delete2(this.getTableName(),
                    "path=? AND uid=?", new String[] { path, uid });
    
            // Notify about the removed rows when something was deleted
            if(affected > 0)
            {
                // notifyRemoved is only called with a positive count.
                this.notifyRemoved(affected);
            }
    
            Logger.debug(TAG, "Result of UID " + uid + ", PATH " + path + " from table "
                    + this.getTableName() + ": " + affected);
            
            output = (affected > 0);
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to delete UID " + uid +
                    ", PATH + " + path + " from table " + this.getTableName(), e);
            output = false;
        }

        return output;
    }

    /**
     * Returns null instead of throwing when the path or UID column is missing.
     */
    @SuppressWarnings("ReturnOfNull")
    protected UidRow newRow(ContentValues columnValues)
    {
        UidRow row;

        try
        {
            row = new UidRow(columnValues);
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to create table row from column values", e);
            row = null;
        }

        return row;
    }
}
