package com.evrinor.videa.module.core.cache.watchhistory;

import android.content.ContentValues;
import android.util.Pair;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cache.DatabaseManager;
import com.evrinor.videa.module.core.cache.GroupRecord;
import com.evrinor.videa.module.core.cache.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache table implementation for watch history records. Includes queries, persistence, and a data
 * class to populate.
 */
public final class WatchHistoryTable extends Table
{
    /**
     * saveProgress passes values to insertRow and updateRows in this column order: timestamp,
     * group, uid, position, duration, percent done.
     */
    private static final ArrayList<Pair<String, String>> columns = new ArrayList<Pair<String, String>>(6);
    private static final List<Pair<String, String>> sortOrder;

    static
    {
        columns.add(CREATION_TIMESTAMP_COLUMN);
        columns.add(GROUP_NAME_COLUMN);
        columns.add(new Pair<String, String>("uid", " TEXT NOT NULL "));
        columns.add(new Pair<String, String>("position_ms", " INTEGER DEFAULT 0 "));
        columns.add(new Pair<String, String>("asset_duration_ms", " INTEGER DEFAULT 0 "));
        // A fraction from 0 to 1, not a percentage. For example, 30000 ms watched of 120000 ms
        // stores 0.25.
        columns.add(new Pair<String, String>("percent_done", " DOUBLE(2,51) DEFAULT 0 "));

        sortOrder = new ArrayList<Pair<String, String>>(1);
        // Default order is newest first. saveProgress rewrites the timestamp on update, so an
        // asset watched again moves to the front.
        sortOrder.add(new Pair<String, String>("creation_timestamp", " DESC "));
    }

    @Override
    protected GroupRecord createEntry(final ContentValues cv)
    {
        return this.newRow(cv);
    }

    /**
     * Returns the shared {@link WatchHistoryTable} instance.
     * <p>
     * <b><i>NOTE:</i></b> Using a singleton pattern here.
     *
     * @return  an instance of {@link WatchHistoryTable}
     */
    public static WatchHistoryTable createTable()
    {
        return InstanceHolder.instance;
    }

    /**
     * Get a count from the table of all the rows matching our below threshold query
     *
     * @param groupName the groupName to use to limit the query
     * @param completionThreshold float used to percentage the completion of the asset.  So if we are
     *                            saying anything less than 50% completion is an "in process" watch
     *                            history then the value should be .5. If left null no threshold is used
     * @return  the count of rows returned by the query or -1 if there is any kind of exception thrown
     */
    public final long countBelowThreshold(final String groupName, final Float completionThreshold)
    {
        // A null threshold means no percent filter is applied.
        if(completionThreshold == null)
        {
            //shortcircuit if we aren't querying for a specific percentage threshold
            return this.count(groupName);
        }

        try
        {
            final long result;
            if(groupName != null)
            {
                final String sql = "SELECT COUNT(*) FROM " + this.getTableName() + " WHERE groupname=? AND percent_done<?";
                // The threshold is bound as text; for example, 0.5f becomes "0.5". The comparison
                // is strict, so a row at exactly 0.5 is not counted for threshold 0.5.
                result = this.queryForLong(sql, groupName, Float.toString(completionThreshold));
            }
            else
            {
                final String sql = "SELECT COUNT(*) FROM " + this.getTableName() + " WHERE percent_done<?";
                result = this.queryForLong(sql, Float.toString(completionThreshold));
            }
            return result;
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to get count from table " + this.getTableName() + (groupName != null ? " for group " + groupName : "") + " with completion threshold " + completionThreshold, e);
            // -1 keeps an error distinct from a count of zero.
            return -1;
        }
    }

    /**
     * Query {@link WatchHistoryRow} results filtered by asset completion threshold. Sort is designated by the caller.
     *
     * @param groupName the groupName to use to limit the query
     * @param completionThreshold float used to percentage the completion of the asset.  So if we are
     *                            saying anything less than 50% completion is an "in process" watch
     *                            history then the value should be .5. If left null no threshold is used
     * @param sortOrder the columns and directions to sort by
     * @return          the matching rows, or an empty list on failure
     */
    private List<WatchHistoryRow> queryRows(final String groupName, final Float completionThreshold, final List<Pair<String, String>> sortOrder)
    {
        //attempt to query database and get records within constraints
        try
        {
            final List<WatchHistoryRow> rows;
            // Each null argument drops its condition. With both null, every row is returned in
            // sortOrder.
            if(groupName != null && completionThreshold != null)
            {
                rows = this.query("groupname=? AND percent_done<?", new String[]{groupName, Float.toString(completionThreshold)}, sortOrder);
            }
            else if (groupName != null)
            {
                rows = this.query("groupname=?", new String[]{groupName}, sortOrder);
            }
            else if (completionThreshold != null)
            {
                rows = this.query("percent_done<?", new String[]{Float.toString(completionThreshold)}, sortOrder);
            }
            else
            {
                rows = this.selectOrdered(sortOrder);
            }
            return rows;
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to get uids from table " + this.getTableName(), e);
        }
        return new ArrayList<>();
    }

    /**
     * Query {@link WatchHistoryRow} uid results filtered by asset completion threshold.
     *
     * @param groupName the groupName to use to limit the query
     * @param completionThreshold float used to percentage the completion of the asset.  So if we are
     *                            saying anything less than 50% completion is an "in process" watch
     *                            history then the value should be .5. If left null no threshold is used
     * @return          a list of uids from the table
     */
    public final List<String> getUidsBelow(final String groupName, final Float completionThreshold)
    {
        // Uses the table's default order, newest first.
        return this.queryUids(groupName, completionThreshold, WatchHistoryTable.sortOrder);
    }

    /**
     * Never returns null. Any failure, including a null row list, yields an empty list, which
     * looks the same as no matches.
     */
    private List<String> queryUids(final String groupName, final Float completionThreshold, final List<Pair<String, String>> sortOrder)
    {
        //attempt to query database and get records within constraints
        try
        {
            final List<WatchHistoryRow> rows = queryRows(groupName, completionThreshold, sortOrder);
            final List<String> uids = new ArrayList<String>(rows.size());
            for(WatchHistoryRow r : rows)
            {
                uids.add(r.getUid());
            }
            return uids;
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to get uids from table " + this.getTableName(), e);
        }
        return new ArrayList<>();
    }

    public final WatchHistoryRow getRow(final String uid)
    {
        // Reads the row only when exactly one is counted. Returns null for an unknown uid or on
        // error.
        if(this.containsUid(uid))
        {
            try
            {
                final List<WatchHistoryRow> rows = this.selectWhere("uid=?", new String[]{uid});
                if(rows.size() == 0)
                {
                    throw new NullPointerException("Empty row list from database");
                }
                return rows.get(0);
            }
            catch(Exception e)
            {
                Logger.error(TAG, "Failed to get uid " + uid + " from table " + this.getTableName(), e);
            }
        }
        return null;
    }

    public final boolean containsUid(final String uid)
    {
        String sql = " SELECT COUNT(uid)  FROM " + this.getTableName() + " WHERE uid=?";
        return queryForLong(sql, uid) == 1L;
    }

    /**
     * Update or create a WatchHistory Entry for the specified uid.
     *
     * @param timestamp timestamp stored with the entry
     * @param uid       asset uid to use for db key
     * @param position  the position the user has viewed to so far
     * @param duration  the duration of the playback asset
     * @param groupName the groupname to use to for assets
     * @return boolean indicating whether or not it was successful or not
     */
    public final boolean saveProgress(final long timestamp, final String uid, final long position, final long duration, final String groupName)
    {
        try
        {
            final double percentDone;
            // A zero or negative duration stores 0 instead of dividing by zero. Otherwise the
            // ratio is clamped: 90000 of 60000 ms stores 1, and a negative position stores 0.
            if (duration > 0)
            {
                percentDone = Math.max(0, Math.min(1, (double) position/ (double) duration));
            }
            else
            {
                percentDone = 0;
            }

            final boolean result;
            // Insert or update keyed by uid. The update passes every column value, timestamp and
            // group included, in column order.
            if (!this.containsUid(uid))
            {
                Logger.debug(TAG, "Inserting UID " + uid + " with POSITION " + position + (groupName != null ? " with group " + groupName : ""));
                result = this.insertRow(timestamp, groupName, uid, position, duration, percentDone);
            }
            else
            {
                Logger.debug(TAG, "Updating UID " + uid + " with POSITION " + position + (groupName != null ? " with group " + groupName : ""));
                result = this.updateRows(new Object[]{timestamp, groupName, uid, position, duration, percentDone}, "uid=?", new String[]{uid});
            }
            return result;
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to save UID " + uid + (groupName != null ? (" and GROUP " + groupName) : "") + " from table " + this.getTableName(), e);
        }
        return false;
    }

    /**
     * Returns true only when a row was deleted. Listeners are notified only in that case.
     */
    public final boolean removeUid(String uid)
    {
        try
        {
            Logger.debug(TAG, "Request to remove UID " + uid);
            final int result = DatabaseManager.getInstance().delete2(this.getTableName(), "uid=?", new String[]{uid});
            if(result > 0)
            {
                this.notifyRemoved(result);
            }

            Logger.debug(TAG, "Result of UID " + uid + " from table " + this.getTableName() + ": " + result);

            return result > 0;
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to delete UID " + uid + " from table " + this.getTableName(), e);
            return false;
        }
    }

    /**
     * Creates a new {@link WatchHistoryRow} from a {@link ContentValues} object.
     *
     * @param cv        the column values of the row
     * @return          the new row, or null if the values could not be read
     */
    protected WatchHistoryRow newRow(final ContentValues cv)
    {
        try
        {
            return new WatchHistoryRow(cv);
        }
        catch(Exception e)
        {
            // A null return here covers missing columns and percent_done outside 0 to 1.
            Logger.error(TAG, "Failed to create table row from column values", e);
        }
        return null;
    }

    @Override
    protected String getTableName()
    {
        return "local_watchhistory";
    }

    @Override
    protected String getConstraints()
    {
        return " , PRIMARY KEY(uid) ";
    }

    @Override
    protected final ArrayList<Pair<String, String>> getColumns()
    {
        return columns;
    }

    /**
     * Representation of an entry in the {@link WatchHistoryTable}.
     */
    public static final class WatchHistoryRow extends GroupRecord
    {
        //columns
        private final String uid;
        private final long positionMs;
        private final long assetDurationMs;
        private final double percentDone;

        /**
         * Throws NullPointerException for any missing column and for percent_done outside 0 to 1.
         * saveProgress never stores a value outside that range.
         */
        public WatchHistoryRow(final ContentValues cv)
        {
            super(cv);

            this.uid = cv.getAsString("uid");
            if(this.uid == null)
            {
                throw new NullPointerException("uid column is null");
            }

            final Long pos = cv.getAsLong("position_ms");
            if(pos == null)
            {
                throw new NullPointerException("position_ms column is null");
            }
            this.positionMs = pos;

            final Long dur = cv.getAsLong("asset_duration_ms");
            if(dur == null)
            {
                throw new NullPointerException("asset_duration_ms column is null");
            }
            this.assetDurationMs= dur;

            final Double done = cv.getAsDouble("percent_done");
            if (done == null)
            {
                throw new NullPointerException("percent_done column is null");
            }
            // Both ends are inclusive: 0 and 1 are accepted.
            if (done > 1 || done < 0)
            {
                throw new NullPointerException("Invalid percentage completed found in percent_done: " + done);
            }
            this.percentDone = done;
        }

        public String getUid()
        {
            return this.uid;
        }

        public long getPositionMs()
        {
            return this.positionMs;
        }

        public long getAssetDurationMs()
        {
            return this.assetDurationMs;
        }
    }

    //Enforce singletons
    private static final class InstanceHolder
    {
        /**
         * Created lazily on the first createTable call through JVM class initialization.
         */
        private static final WatchHistoryTable instance = new WatchHistoryTable();
    }
    private WatchHistoryTable()
    {
    }
}
