package com.evrinor.videa.module.core.store.booleans;

import android.content.ContentValues;
import android.util.Pair;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cache.GroupRecord;
import com.evrinor.videa.module.core.cache.Table;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;

import java.util.ArrayList;

public final class BooleanTable extends Table<BooleanTable.BooleanRow>
{
    private static final ArrayList<Pair<String, String>> columns = new ArrayList<>(4);

    static
    {
        // Column order matters: save passes the timestamp, the group, the path and the value to
        // insertRow and updateRows positionally, in this order.
        columns.add(CREATION_TIMESTAMP_COLUMN);
        columns.add(GROUP_NAME_COLUMN);

        //Column for the path that the value corresponds to
        columns.add(new Pair<>("path", " TEXT NOT NULL "));

        //Column for the boolean value (1 or 0)
        columns.add(new Pair<>("value", " INTEGER NOT NULL DEFAULT 0 "));
    }

    //*********************************************************************
    //Types
    //*********************************************************************

    /**
     * An object representative of the table layout for an individual boolean item.
     */
    public final class BooleanRow extends GroupRecord
    {
        /**
         * BooleanRow is an inner, non-static class, so it is built through a table instance, as
         * newRow does.
         */
        private final String path;
        private final boolean flag;

        public BooleanRow(ContentValues columnValues)
        {
            super(columnValues);
            this.path = columnValues.getAsString("path");

            if(this.path == null)
            {
                throw new NullPointerException("path column is null");
            }

            Integer value = columnValues.getAsInteger("value");
            if(value == null)
            {
                throw new NullPointerException("value column is null");
            }

            // Only a stored 1 reads as true. A 0 or any other integer reads as false, which
            // matches the value=1 test in isTrue.
            this.flag = (value == 1 ? true : false);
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
        private static final BooleanTable INSTANCE = new BooleanTable();
    }

    //*********************************************************************
    //Static Methods
    //*********************************************************************

    /**
     * Gets the static shared instance of the table.
     *
     * @return The table singleton instance.
     */
    public static BooleanTable getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    //*********************************************************************
    //Instance Methods
    //*********************************************************************

    /**
     * Private constructor for BooleanTable. Use {@link #getInstance()}.
     */
    private BooleanTable()
    {
    }

    @Override
    protected String getTableName()
    {
        return "local_boolean";
    }

    @Override
    protected String getConstraints()
    {
        // The path is the primary key, so each path holds one boolean and the counts in hasPath
        // and isTrue are 0 or 1.
        return " , PRIMARY KEY(path) ";
    }

    @Override
    protected final ArrayList<Pair<String, String>> getColumns()
    {
        return columns;
    }

    @Override
    protected BooleanRow createEntry(ContentValues columnValues)
    {
        return this.newRow(columnValues);
    }

    /**
     * Checks whether the provided PATH has an entry, not considering flag value.
     */
    private boolean hasPath(String path)
    {
        String query = " SELECT COUNT(value) " +
                " FROM " + this.getTableName() +
                " WHERE path=?";
        //Count of exactly one row?
        return (1 == this.queryForLong(query, (Object[]) new String[] { path }));
    }

    /**
     * Checks whether the supplied PATH has a TRUE value saved.
     */
    public final boolean isTrue(String path)
    {
        String query = " SELECT COUNT(value) " +
                " FROM " + this.getTableName() +
                " WHERE path=? AND value=?";
        //Count of exactly one row?
        return 1 == this.queryForLong(query, new Object[] { path, 1 });
    }

    /**
     * Saves a boolean value for the supplied path, inserting or updating its row.
     *
     * @return Whether the value was saved.
     */
    public final boolean save(String path, String group, boolean flag)
    {
        // Stays false when the check, the insert or the update throws.
        boolean output = false;

        try
        {
            int value = flag ? 1 : 0;
            // Insert for a new path, otherwise update in place, since a second insert would
            // collide with the path key.
            if(!hasPath(path))
            {
                Logger.error(TAG, "Inserting boolean "
                        + String.valueOf(flag)
                        + " to " + path
                        + (group != null ? " with group " + group : ""));

                output = this.insertRow(NetworkTimeHelper.getInstance().getNetworkTime(), group, path, value);
            }
            else
            {
                Logger.error(TAG, "Update boolean "
                        + String.valueOf(flag)
                        + " to " + path
                        + (group != null ? " with group " + group : ""));

                // The update rewrites all four columns, so the group and timestamp are replaced
                // too. For example, save(p, null, true) on an existing row sets the value to 1 and
                // its group to null.
                output = this.updateRows(new Object[] { NetworkTimeHelper.getInstance().getNetworkTime(), group, path, value }, "path=?", new String[] { path });
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, "Failed to save boolean "
                            + String.valueOf(flag)
                            + " and PATH " + path
                            + " and GROUP " + group
                            + " to table " + this.getTableName(), e);
        }

        return output;
    }

    /**
     * Returns null instead of throwing when the path or value column is missing.
     */
    @SuppressWarnings("ReturnOfNull")
    protected BooleanRow newRow(ContentValues columnValues)
    {
        BooleanRow row;

        try
        {
            row = new BooleanRow(columnValues);
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to create table row from column values", e);
            row = null;
        }

        return row;
    }
}
