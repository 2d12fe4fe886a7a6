/*
 * Stores CMS assets for offline use in an SQLite table keyed by uid. Each asset is serialized into
 * a blob by BindableStreamCodec and kept with the UI config id it belongs to, an optional group
 * name and a creation timestamp. A single shared instance is reached through createTable. save
 * checks that the uid is new before inserting. The remove methods delete by config id, by uid, or
 * by both, and report removals through notifyRemoved. getUids and getAssets read back all rows or
 * one group's rows, and rows read through the base table are rebuilt as CmsAssetRow objects that
 * decode the blob again.
 */
package com.evrinor.videa.module.core.cache.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cache.DatabaseManager;
import com.evrinor.videa.module.core.cache.GroupRecord;
import com.evrinor.videa.module.core.cache.Table;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.BindableStreamCodec;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class OfflineCmsAssetTable extends Table
{
    /**
     * Column definitions in declaration order. The insertRow call in save passes its values in
     * this same order (timestamp, group, config id, uid, blob), so reordering here means
     * reordering that call too.
     */
    private static final ArrayList<Pair<String, String>> columns = new ArrayList<Pair<String, String>>(5);

    static
    {
        columns.add(CREATION_TIMESTAMP_COLUMN);
        columns.add(GROUP_NAME_COLUMN);
        columns.add(new Pair<String, String>("ui_config_id", " TEXT NOT NULL "));
        columns.add(new Pair<String, String>("uid", " TEXT NOT NULL "));
        // Holds the bytes written by BindableStreamCodec, not a readable form of the asset.
        columns.add(new Pair<String, String>("cms_asset", " BLOB NOT NULL "));
    }

    /**
     * Delegates to newRow, so a row whose values cannot be read yields null instead of an
     * exception.
     */
    @Override
    protected GroupRecord createEntry(ContentValues cv)
    {
        return this.newRow(cv);
    }

    /**
     * Returns the shared {@link OfflineCmsAssetTable} instance.
     *
     * @return            an instance of {@link OfflineCmsAssetTable}
     */
    public static OfflineCmsAssetTable createTable()
    {
        // The holder class is initialized on the first call, so the table object is created lazily
        // and only once.
        return InstanceHolder.instance;
    }

    public final boolean containsUid(final String uid)
    {
        // uid is the primary key, so the count is 0 or 1 and comparing it to 1 tests whether the
        // uid is present.
        String sql = " SELECT COUNT(uid)  FROM " + this.getTableName() + " WHERE uid=?";
        return queryForLong(sql, uid) == 1L;
    }

    public final boolean save(final String configId, final String uid, final CMSAsset cmsasset, final String groupName)
    {
        try
        {
            // A duplicate uid throws here and lands in the catch below, so save logs and returns
            // false instead of inserting.
            final boolean exists = this.containsUid(uid);
            if(exists)
            {
                throw new IllegalStateException("UID " + uid + " already exists in table " + this.getTableName());
            }

            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // Serializes the whole asset into memory before the insert; a codec failure is caught
            // below and save returns false.
            BindableStreamCodec.getInstance().write(cmsasset, bout);

            final byte[] bytes = bout.toByteArray();

            try
            {
                // A failure to close is only logged; the bytes already taken from the stream are
                // still saved.
                bout.close();
            }
            catch(IOException e)
            {
                Logger.error(TAG, "Failed to close output stream for bindable writing", e);
            }

            Logger.warn(TAG, "Saving UID " + uid + " for UIConfigId " + configId + (groupName != null ? (" with group " + groupName) : ""));
            // The row is stamped with the network time from NetworkTimeHelper; groupName may be
            // null, which the log line above allows for.
            return this.insertRow(NetworkTimeHelper.getInstance().getNetworkTime(), groupName, configId, uid, bytes);
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to save UID " + uid + " for UIConfigId " + configId + (groupName != null ? ("with group " + groupName) : "") + " from table " + this.getTableName(), e);
            return false;
        }
    }

    public final int removeByConfigId(final String configId)
    {
        try
        {
            Logger.debug(TAG, "Removing for UIConfigId " + configId);
            // Removes every asset of the config and returns the number deleted: 0 when none
            // matched, and -1 only when the delete throws.
            final int result = DatabaseManager.getInstance().delete2(this.getTableName(), "ui_config_id=?", new String[]{configId});
            if(result > 0)
            {
                // Listeners are told only when rows were actually deleted, and they receive the
                // count.
                this.notifyRemoved(result);
            }
            return result;
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to delete for UIConfigId " + configId + " from table " + this.getTableName(), e);
            return -1;
        }
    }

    public final boolean removeUidForConfig(final String configId, final String uid)
    {
        try
        {
            Logger.debug(TAG, "Removing UID " + uid + " for UIConfigId " + configId);
            // Both the config id and the uid must match, so a uid stored under another config is
            // left in place and the method returns false.
            final int result = DatabaseManager.getInstance().delete2(this.getTableName(), "ui_config_id=? AND uid=?", new String[]{configId, uid});
            if(result > 0)
            {
                this.notifyRemoved(result);
            }

            return result > 0;
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to delete UID " + uid + " for UIConfigId " + configId + " from table " + this.getTableName(), e);
            return false;
        }
    }

    public final boolean removeUid(final String uid)
    {
        try
        {
            Logger.debug(TAG, "Request to remove UID " + uid);
            // Deletes by uid alone, whatever config id the row carries.
            final int result = DatabaseManager.getInstance().delete2(this.getTableName(), "uid=?", new String[]{uid});
            if(result > 0)
            {
                this.notifyRemoved(result);
            }

            Logger.debug(TAG, "Result of UID " + uid + " removal from table " + this.getTableName() + ": " + result);

            return result > 0;
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to remove UID " + uid + " from table " + this.getTableName(), e);
            return false;
        }
    }

    public final List<String> getAllUids()
    {
        // A null group name drops the WHERE clause, so this returns every uid in the table.
        return getUids(null);
    }

    public final List<String> getUids(String groupName)
    {
        Cursor c = null;
        //attempt to query database and get rows
        try
        {
            // Example: groupName "kids" builds "SELECT uid FROM offline_cms_asset WHERE
            // groupname=?;" with "kids" bound; null builds the query without the WHERE and binds
            // an empty array.
            String sql = "SELECT uid FROM " + this.getTableName() + (groupName != null ? " WHERE groupname=?" : "") + ";";
            c = (groupName != null ? DatabaseManager.getInstance().rawQuery2(sql, new String[]{groupName}) : DatabaseManager.getInstance().rawQuery2(sql, new String[0]));

            if(c == null)
            {
                throw new NullPointerException("Null uid cursor from database");
            }

            // No matching rows gives an empty list, but a failed query or read gives null, so
            // callers must tell the two apart.
            final List<String> rows = new ArrayList<String>(c.getCount());

            if(c.moveToFirst())
            {
                do
                {
                    String uid = c.getString(c.getColumnIndex("uid"));
                    if(uid != null)
                    {
                        rows.add(uid);
                    }
                }
                while(c.moveToNext());
            }
            return rows;
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to extract table entries", e);
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }
        // Reached only after an exception was caught and logged; the finally block has already
        // closed the cursor.
        return null;
    }

    /**
     * Uses the same query shape as getUids but decodes each blob. A row that decodes to something
     * other than CMSAsset is skipped and logged, so the list can be shorter than the row count. An
     * exception from the codec aborts the whole read and returns null.
     */
    public final List<CMSAsset> getAssets(String groupName)
    {
        Cursor c = null;
        //attempt to query database and get rows
        try
        {
            String sql = "SELECT cms_asset FROM " + this.getTableName() + (groupName != null ? " WHERE groupname=?" : "") + ";";
            c = (groupName != null ? DatabaseManager.getInstance().rawQuery2(sql, new String[]{groupName}) : DatabaseManager.getInstance().rawQuery2(sql, new String[0]));

            if(c == null)
            {
                throw new NullPointerException("Null asset cursor from database");
            }

            final List<CMSAsset> rows = new ArrayList<CMSAsset>(c.getCount());

            if(c.moveToFirst())
            {
                do
                {
                    Bindable result = BindableStreamCodec.getInstance().read(new ByteArrayInputStream(c.getBlob(c.getColumnIndex("cms_asset"))));
                    if(result instanceof CMSAsset)
                    {
                        rows.add((CMSAsset)result);
                    }
                    else
                    {
                        Logger.error(TAG, "Failed to deserialize an asset from table");
                    }
                }
                while(c.moveToNext());
            }
            return rows;
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to extract table entries", e);
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }
        return null;
    }

    /**
     * Creates a new {@link CmsAssetRow} from a {@link ContentValues} object.
     *
     * @param cv        the column values of the row
     * @return          the new row, or null if the values could not be read
     */
    protected CmsAssetRow newRow(final ContentValues cv)
    {
        // Any exception from CmsAssetRow, including its NullPointerException for a missing or
        // undecodable column, is logged and turned into null.
        try
        {
            return new CmsAssetRow(cv);
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to create table row from column values", e);
        }
        return null;
    }

    @Override
    protected String getTableName()
    {
        return "offline_cms_asset";
    }

    @Override
    protected String getConstraints()
    {
        // Appended after the column definitions, hence the leading comma. It makes uid unique
        // across all configs, and the uid foreign key in OfflineImageTable points at this column.
        return " , PRIMARY KEY(uid) ";
    }

    @Override
    protected final ArrayList<Pair<String, String>> getColumns()
    {
        return columns;
    }

    /**
     * Representation of an entry in the {@link OfflineCmsAssetTable}.
     */
    public final class CmsAssetRow extends GroupRecord
    {
        /**
         * Filled from the row's ContentValues; every one is required, and the constructor throws
         * rather than leave one unset.
         */
        private final String uiConfigId;
        private final String uid;
        private final CMSAsset asset;

        /**
         * Inner class, so each row keeps a reference to the table instance. The two text columns
         * are checked before the blob is decoded.
         */
        public CmsAssetRow(final ContentValues cv)
        {
            super(cv);

            //get ui_config_id column
            this.uiConfigId = cv.getAsString("ui_config_id");
            if(this.uiConfigId == null)
            {
                throw new NullPointerException("ui_config_id column is null");
            }

            //get uid column
            this.uid = cv.getAsString("uid");
            if(this.uid == null)
            {
                throw new NullPointerException("uid column is null");
            }

            //get asset column
            try
            {
                // Checked before reading, so a missing column is turned into an IOException and
                // then reported the same way as a decode failure.
                if(cv.containsKey("cms_asset") == false)
                {
                    throw new IOException("cms_asset column is missing");
                }

                final byte[] buffer = cv.getAsByteArray("cms_asset");
                final ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
                final Bindable result = BindableStreamCodec.getInstance().read(bin);
                // The codec may return any Bindable; only a CMSAsset is accepted.
                if(result instanceof CMSAsset == false)
                {
                    throw new ClassCastException("Could not extract CMSAsset from table");
                }

                this.asset = (CMSAsset)result;
            }
            catch(ClassCastException | IOException e)
            {
                // Both failures become a NullPointerException without the cause attached, which
                // newRow catches and logs. Other runtime exceptions from the codec pass through
                // unchanged.
                throw new NullPointerException("Unable to convert CMSAsset buffer to bindable");
            }
        }
    }

    //Enforce singletons
    private static final class InstanceHolder
    {
        private static final OfflineCmsAssetTable instance = new OfflineCmsAssetTable();
    }
    /**
     * Private so that the holder's instance, returned by createTable, is the only one.
     */
    private OfflineCmsAssetTable()
    {
    }
}
