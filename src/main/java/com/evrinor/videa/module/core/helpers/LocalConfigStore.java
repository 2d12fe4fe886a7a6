package com.evrinor.videa.module.core.helpers;

import android.content.Context;

import com.google.gson.JsonObject;
import com.evrinor.support.AndroidUtils;
import com.evrinor.support.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handles loading and saving the main config data file to local
 * internal storage.
 */

public final class LocalConfigStore {
    /***********************************************************************************************
     *
     * SUPPORT
     *
     **********************************************************************************************/

    private static final String TAG                    = Logger.getTag(LocalConfigStore.class);
    /**
     * The single file in app-private internal storage that all three methods open, read and write
     * by this name.
     */
    private static final String FILE_NAME              = "last_config.json";

    /**
     * Checks if the local config is present on internal storage.
     * @param context Any Context.
     * @return True if it is present.
     */
    public static boolean hasLocalConfig(Context context) {
        FileInputStream istream = null;

        try {
            // A missing file makes openFileInput throw FileNotFoundException, which is an
            // IOException. Presence therefore means the open succeeded, and the stream is opened
            // only for this test.
            istream = context.openFileInput(FILE_NAME);

            if (istream == null) {
                throw new IOException("Failed to open " + FILE_NAME + " from internal storage");
            }

            // The finally block still closes the probe stream before this value is returned.
            return true;
        }

        catch (IOException e) {
            return false;
        }

        finally {
            if (istream != null) {
                try {
                    istream.close();
                }

                catch (IOException e) {
                    Logger.error(TAG, "Failed to close temporary file input stream", e);
                }
            }
        }
    }

    /**
     * Reads the local config stored on internal storage.
     * @param context Any context.
     * @return The local config or null if an exception is encountered.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static JsonObject readLocalConfig(Context context) {
        FileInputStream istream = null;

        try {
            Logger.debug(TAG, "Attempting to read " + FILE_NAME + " from internal storage...");
            istream = context.openFileInput(FILE_NAME);

            // A NullPointerException raised while parsing is caught below and gives a null result,
            // the same as an I/O failure.
            JsonObject retVal = AndroidUtils.readJson(istream).getAsJsonObject();
            Logger.info(TAG, "Successfully read " + FILE_NAME + " from internal storage");

            return retVal;
        }

        catch (IOException | NullPointerException e) {
            Logger.error(TAG, "Failed to read " + FILE_NAME + " from internal storage", e);
            return null;
        }

        finally {
            if (istream != null) {
                try {
                    istream.close();
                }

                catch (IOException e) {
                    Logger.error(TAG, "Failed to close file input stream while reading local config", e);
                }
            }
        }
    }

    /**
     * Writes the local config data to internal storage.
     * @param context Any context.
     * @param config The app config json to save.
     * @return True if successful.
     */
    public static boolean writeLocalConfig(Context context, JsonObject config) {
        boolean retVal = false;
        FileOutputStream ostream = null;

        try {
            Logger.debug(TAG, "Attempting to write " + FILE_NAME + " to internal storage...");
            // MODE_PRIVATE truncates any existing file. The previous config is gone once this open
            // succeeds, even if the write fails afterwards.
            ostream = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            AndroidUtils.writeJson(config, ostream);

            Logger.info(TAG, "Successfully wrote " + FILE_NAME + " to internal storage");
            // Set only after writeJson returns. A failure to close afterwards is logged, but true
            // is still reported.
            retVal = true;
        }

        catch (IOException e) {
            Logger.error(TAG, "Failed to write " + FILE_NAME + " to internal storage", e);
        }

        finally {
            if (ostream != null) {
                try {
                    ostream.close();
                }

                catch (IOException e) {
                    Logger.error(TAG, "Failed to close file output stream while saving local config", e);
                }
            }
        }

        return retVal;
    }
}
