/*
 * Caches downloaded image bytes for offline use, one row per pair of CMS asset uid and image url,
 * with an optional group name and a creation timestamp. The uid column references
 * offline_cms_asset with ON DELETE CASCADE. Where SQLite foreign keys are enforced, removing an
 * asset through OfflineCmsAssetTable therefore also removes its images. save refuses a uid and url
 * pair that is already stored, and getImage looks a row up by url alone through the shared
 * instance from createTable.
 */
package com.evrinor.videa.module.core.cache.media;

import android.content.ContentValues;
import android.util.Pair;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.cache.GroupRecord;
import com.evrinor.videa.module.core.cache.Table;
import com.evrinor.videa.module.core.helpers.NetworkTimeHelper;

import java.util.ArrayList;
import java.util.List;

public final class OfflineImageTable extends Table
{
    private static final ArrayList<Pair<String, String>> columns = new ArrayList<Pair<String, String>>(5);

    static
    {
        columns.add(CREATION_TIMESTAMP_COLUMN);
        columns.add(GROUP_NAME_COLUMN);
        columns.add(new Pair<String, String>("uid", " TEXT NOT NULL CONSTRAINT fk_uid REFERENCES offline_cms_asset(uid) ON DELETE CASCADE"));
        columns.add(new Pair<String, String>("url", " TEXT NOT NULL "));
        columns.add(new Pair<String, String>("image", " BLOB NOT NULL "));
    }

    @Override
    protected GroupRecord createEntry(ContentValues cv)
    {
        return this.newRow(cv);
    }

    /**
     * Returns the shared {@link OfflineImageTable} instance.
     *
     * @return            an instance of {@link OfflineImageTable}
     */
    public static OfflineImageTable createTable()
    {
        return InstanceHolder.instance;
    }

    public final boolean hasUidAndUrl(final String uid, final String url)
    {
        String sql = " SELECT COUNT(uid)  FROM " + this.getTableName() + " WHERE uid=? AND url=?";
        // The primary key is (uid,url), so the count is 0 or 1.
        return queryForLong(sql, uid, url) == 1L;
    }

    public final boolean hasUrl(final String url)
    {
        String sql = " SELECT COUNT(url)  FROM " + this.getTableName() + " WHERE url=?";
        // url alone is not unique. If the same url is saved under two uids, the count is 2 and
        // this returns false, so getImage then returns null.
        return queryForLong(sql, url) == 1L;
    }

    public final boolean save(final String uid, final String url, final byte[] image)
    {
        // Saves the image with no group name.
        return this.save(uid, null, url, image);
    }

    public final boolean save(final String uid, final String groupName, final String url, final byte[] image)
    {
        try
        {
            // An existing pair throws here and is caught below, so save returns false without
            // inserting.
            final boolean exists = this.hasUidAndUrl(uid, url);
            if(exists)
            {
                throw new IllegalStateException("UID " + uid + " and URL " + url + " already exists in table " + this.getTableName());
            }

            Logger.warn(TAG, "Saving UID " + uid + (groupName != null ? ("with group " + groupName) : "") + " with url " + url);
            // Values follow the column order: timestamp, group, uid, url, image.
            return this.insertRow(NetworkTimeHelper.getInstance().getNetworkTime(), groupName, uid, url, image);
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to save UID " + uid + (groupName != null ? ("and GROUP " + groupName) : "") + " and URL " + url + " to table " + this.getTableName(), e);
            return false;
        }
    }

    public final ImageRow getImage(final String url)
    {
        try
        {
            if(hasUrl(url))
            {
                final List<ImageRow> images = this.selectWhere("url=?", new String[]{url});
                // Returns the row only when exactly one matches; any other count, or an exception,
                // gives null.
                if(images.size() == 1)
                {
                    return images.get(0);
                }
            }
        }
        catch(Exception e)
        {
            Logger.error(TAG, "Failed to get image for " + url + " from table " + this.getTableName(), e);
        }
        return null;
    }

    protected ImageRow newRow(final ContentValues cv)
    {
        try
        {
            return new ImageRow(cv);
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
        return "offline_image";
    }

    @Override
    protected String getConstraints()
    {
        // The composite key lets one url appear under several uids and one uid own several urls.
        return " , PRIMARY KEY(uid,url) ";
    }

    @Override
    protected final ArrayList<Pair<String, String>> getColumns()
    {
        return columns;
    }

    /**
     * Representation of an entry in the {@link OfflineImageTable}.
     */
    public final class ImageRow extends GroupRecord
    {
        //columns
        private final String uid;
        private final String url;
        /**
         * Raw image bytes as read from the row. getImage hands back this same array, so a caller's
         * changes alter the row object.
         */
        private final byte[] image;

        /**
         * Throws NullPointerException for any missing column; newRow turns that into a logged
         * null.
         */
        public ImageRow(final ContentValues cv)
        {
            super(cv);

            this.uid = cv.getAsString("uid");
            if(this.uid == null)
            {
                throw new NullPointerException("uid column is null");
            }

            this.url = cv.getAsString("url");
            if(this.url == null)
            {
                throw new NullPointerException("url column is null");
            }

            this.image = cv.getAsByteArray("image");
            if(this.image == null)
            {
                throw new NullPointerException("image column is null");
            }
        }

        public byte[] getImage()
        {
            return image;
        }
    }

    //Enforce singletons
    private static final class InstanceHolder
    {
        private static final OfflineImageTable instance = new OfflineImageTable();
    }
    /**
     * Private so that the holder's instance, returned by createTable, is the only one.
     */
    private OfflineImageTable()
    {
    }
}
