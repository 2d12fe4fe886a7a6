package com.evrinor.videa.module.core.store.favourites;

import android.content.ContentValues;
import android.util.Pair;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cache.DatabaseManager;
import com.evrinor.videa.module.core.cache.GroupRecord;
import com.evrinor.videa.module.core.cache.Table;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;
import com.evrinor.videa.module.core.identity.favourites.LocalFavouritesProvider.LocalFavourite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * A table used to store local favourite IDs, with a creation timestamp and a group name.
 */
public final class FavouritesTable extends Table<FavouritesTable.FavouriteRow>
{
    private static final ArrayList<Pair<String, String>> columns = new ArrayList<>(3 * 2);
    
    static
    {
        // The order of these columns matters: save passes the timestamp, the group and then the ID
        // to insertRow positionally, in this same order.
        columns.add(CREATION_TIMESTAMP_COLUMN);
        columns.add(GROUP_NAME_COLUMN);
        //Column for the favourite ID
        columns.add(new Pair<>("id", " TEXT NOT NULL "));
    }

    //*********************************************************************
    //Types
    //*********************************************************************
    
    /**
     * A table row holding a local favourite ID and its group.
     */
    public static final class FavouriteRow extends GroupRecord
    {
        //*********************************************************************
        //Members
        //*********************************************************************
        
        private final String favouriteId;

        //*********************************************************************
        //Instance Methods
        //*********************************************************************
        
        public FavouriteRow(ContentValues values)
        {
            super(values);
            // A row without an ID is rejected here; newRow turns that rejection into a logged null
            // instead of an exception.
            this.favouriteId = values.getAsString("id");
            
            if(this.favouriteId == null)
            {
                throw new NullPointerException("id column is null");
            }
        }
        
        public final LocalFavourite toFavourite()
        {
            return new LocalFavourite(this.favouriteId, this.getGroupName());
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
        private static final FavouritesTable INSTANCE = new FavouritesTable();
    }

    //*********************************************************************
    //Static Methods
    //*********************************************************************

    /**
     * Gets the static shared instance of the favourites table.
     *
     * @return The table singleton instance.
     */
    public static FavouritesTable getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    //*********************************************************************
    //Instance Methods
    //*********************************************************************

    @Override
    protected FavouriteRow createEntry(ContentValues columnValues)
    {
        // May return null when the column values cannot form a FavouriteRow.
        return this.newRow(columnValues);
    }

    @Override
    protected final String getTableName()
    {
        return "local_favourites";
    }

    @Override
    protected final ArrayList<Pair<String, String>> getColumns()
    {
        return columns;
    }
    
    @Override
    protected final String getConstraints()
    {
        // The ID alone is the primary key, so a favourite ID is stored at most once whatever its
        // group, and the count in hasId is 0 or 1.
        return " , PRIMARY KEY(id) ";
    }

    /**
     * Converts stored column values into a row, returning null instead of throwing when the ID is
     * missing or construction fails.
     */
    @SuppressWarnings("ReturnOfNull")
    protected final FavouriteRow newRow(ContentValues columnValues)
    {
        FavouriteRow row;

        try
        {
            row = new FavouriteRow(columnValues);
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to create table row from column values", e);
            row = null;
        }

        return row;
    }
    
    /**
     * Returns all the Local Favourites that are members of specified group. If the group is null
     * then all items will be returned.
     *
     * @param groupName The name of the group for which favourites are required.
     * @return The collection of the favourites in the group. Never null, but may be empty.
     */
    public final Collection<LocalFavourite> getIdsInGroup(final String groupName)
    {
        try
        {   
            // A HashSet merges favourites that are equal under LocalFavourite's own equality and
            // keeps no row order.
            Collection<LocalFavourite> output = new HashSet<>();

            // Was a Group name specified?
            final List<FavouriteRow> rowList = groupName != null ?
                                                            this.selectWhere("groupname=?", new String[] { groupName } ) :
                                                            this.selectAll();

            for(FavouriteRow row : rowList)
            {
                output.add(row.toFavourite());
            }
            
            return output;
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to get ids from table " + this.getTableName(), e);
            // On failure the caller gets an immutable empty set, unlike the mutable HashSet
            // returned on success.
            return Collections.emptySet();
        }
    }

    /**
     * Returns a specific favourite object with the supplied ID.
     *
     * @param id The key ID of the favourite
     * @return The favourite object if found, or {@code null} if not.
     */
    public final LocalFavourite getFavourite(final String id)
    {
        try
        {
            List<FavouriteRow> list = this.selectWhere("id=?", new String[] { id });
            // With the ID as primary key the list holds zero or one row.
            return (list.size() > 0) ? list.get(0).toFavourite() : null;
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to get item with id " + id, e);
            return null;
        }
    }

    /**
     * Returns whether the supplied favourite object exists in the local store.
     *
     * @param favourite The favourite object to check
     *
     * @return Whether the requested favourite object exists in the local store.
     */
    public final boolean contains(final LocalFavourite favourite)
    {
        // A null favourite throws here; save catches that and returns false.
        return this.hasId(favourite.getUid());
    }

    /**
     * Returns whether a given ID exists in the local store.
     *
     * @param id The ID to check for
     *
     * @return Whether the requested ID exists in the local store.
     */
    public final boolean hasId(final String id)
    {
        //Build and execute a query on the number of the records in this table with the specified identifier
        String query = " SELECT COUNT(id) " +
                " FROM " + this.getTableName() +
                " WHERE id=?";
        //Exactly one row? Success!
        return (1 == this.queryForLong(query, (Object[]) new String[]{ id }));
    }

    /**
     * Saves an item into the table if it does not exist there yet.
     *
     * @param favourite The local favourite to save.
     *
     * @return Whether the favourite was successfully saved
     */
    public final boolean save(final LocalFavourite favourite)
    {
        // Stays false for an ID already stored or for any failure. An existing row is never
        // overwritten, so its group and timestamp stay as first saved.
        boolean output = false;
        
        try
        {
            // Already exists in store?
            if(!this.contains(favourite))
            {
                Logger.debug(TAG, "Inserting favourite: " + favourite);

                output = this.insertRow(
                        NetworkTimeHelper.getInstance().getNetworkTime(),
                        favourite.getGroup(),
                        favourite.getUid());
            }
            else
            {
                Logger.warn(TAG, "Favourite already exists in table: " + favourite);
            }
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to save favourite: " + favourite, e);
        }
        
        return output;
    }

    /**
     * Removes an item from the database table if it exists there.
     *
     * @param id The ID of the favourite to delete.
     *
     * @return Whether an item was deleted.
     */
    public final boolean removeById(final String id)
    {
        // Every path below overwrites this initial value.
        boolean output = true;

        try
        {
            Logger.debug(TAG, "Request to remove ID " + id);

            int affected = DatabaseManager.getInstance().delete2(this.getTableName(),
                    "id=?", new String[] { id });

            // Notify about the removed rows when something was deleted
            if(affected > 0)
            {
                // notifyRemoved is only called with a positive count. A delete that matches
                // nothing sends no notification and returns false.
                this.notifyRemoved(affected);
            }

            Logger.debug(TAG, "Result of deletion of ID " + id +
                    " from table " + this.getTableName() + ": " + affected);

            output = (affected > 0);
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to delete ID " + id +
                    " from table " + this.getTableName(), e);

            output = false;
        }
        
        return output;
    }
}
