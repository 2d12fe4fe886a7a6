package com.briridor.virtuososdk.manager;

import android.content.Context;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;

/**
 * Class to manage the checks for determining whether an asset can be played or downloaded.
 */
public class PermissionManager {

    public static final class Permission {
        /** Means either that permission has not yet been determined, or is unknown for other reasons.*/
        public static final int ACCESS_NONE = 0;
        /** Means access to content is allowed by all checks.*/
        public static final int ACCESS_ALLOWED = 1;
        /** Means the play attempt was disallowed because the session is invalid.*/
        public static final int ACCESS_DENIED_MOFF = 2;
        /** Means the play attempt was disallowed because the request was made before the open window.*/
        public static final int ACCESS_DENIED_WINDOW = 3;
        /** Means the play or download attempt was disallowed because the item has expired.*/
        public static final int ACCESS_DENIED_EXPIRED = 4;
        /** Means the download attempt was disallowed because download is disabled for the item.*/
        public static final int ACCESS_DENIED_DISABLED = 5;
        /** Means the download attempt was disallowed because download is disabled for the device.*/
        public static final int ACCESS_DENIED_DEVICE_DISABLED = 6;
        /** Means the playback attempt was disallowed because the asset or file does not exist.*/
        public static final int ACCESS_DENIED_DOES_NOT_EXIST = 7;
        /** Means the playback attempt was disallowed because the file size does not match the expected size.*/
        public static final int ACCESS_DENIED_FILE_SIZE = 8;

        private Permission() {}
    }

    private static final String TAG = PermissionManager.class.getName();


    /**
     * Check if an asset can be downloaded.
     * This is true if all of these are true
     *  - download is enabled for the asset
     *  - download is enabled for the device
     *  - the expire download date of the asset is in the future
     *
     * @param context application context
     * @param backplaneId the identifier of the backplane to which this asset belongs
     * @param downloadEnabled is download enabled flag for asset
     * @param expiryDownloadDate of the asset.
     * @return {@link Permission#ACCESS_ALLOWED}, {@link Permission#ACCESS_DENIED_EXPIRED}, {@link Permission#ACCESS_DENIED_DISABLED} or {@link Permission#ACCESS_DENIED_DEVICE_DISABLED}
     */
    public int canDownload(Context context, String backplaneId, boolean downloadEnabled, long expiryDownloadDate) {
        // Checks run in a fixed order (item flag, device setting, expiry) and only the first
        // failing reason is returned.
        if (CommonUtil.Log.iLogLevel > 1) {
            CommonUtil.Log.i(TAG, "+ canDownload");
        }

        // Determine whether download is allowed
        int permissionResult = Permission.ACCESS_ALLOWED;

        // is download allowed for asset
        if (!downloadEnabled) {
            permissionResult = Permission.ACCESS_DENIED_DISABLED;

            if (CommonUtil.Log.iLogLevel > 1) {
                CommonUtil.Log.i(TAG, "PermissionManager: DENIED:  download dislabed for item");
            }
        } else {
            // is download allowed for device
            BackplaneSettings settings = new BackplaneSettings(context, backplaneId);
            if (!settings.getDownloadEnabled()) {
                permissionResult = Permission.ACCESS_DENIED_DEVICE_DISABLED;

                if (CommonUtil.Log.iLogLevel > 1) {
                    CommonUtil.Log.i(TAG, "PermissionManager: DENIED:  download disabled for device");
                }
            } else {

                // is expiry date valid
                if (System.currentTimeMillis() / 1000 >= expiryDownloadDate) {
                    permissionResult = Permission.ACCESS_DENIED_EXPIRED;

                    if (CommonUtil.Log.iLogLevel > 1) {
                        CommonUtil.Log.i(TAG, "PermissionManager: DENIED:  item expired");
                    }
                }
            }
        }

        return permissionResult;
    }

    /**
     * Check if the passed start time has been reached.
     * @param downloadStartTS The start window in seconds since UNIX epoch.
     * @return true if the start time has been reached, false otherwise
     */
    private boolean isWindowStarted(long downloadStartTS) {
        // Returns true if the date is past the activation date, otherwise false
        return System.currentTimeMillis() / 1000 >= downloadStartTS;
    }

    /**
     * Check if the current time is within the open window
     * @param downloadStartTS The start window in seconds since UNIX epoch.
     * @param downloadEndTS The end window in seconds since UNIX epoch.
     * @return true if the current date is within the open window, false otherwise
     */
    private boolean isWithinWindow(long downloadStartTS, long downloadEndTS) {
        long now = System.currentTimeMillis() / 1000;
        // Test now is greater than or equal to start and less than or equal to end of window
        return (now >= downloadStartTS && now <= downloadEndTS);
    }

    /**
     * Checks the expiry times and selects the most restrictive as the final expiry time.
     * @param downDur download duration
     * @param playDur play duration
     * @param eadIn original download expiry
     * @param dls time of download
     * @param play time of play
     * @return most restrictive expiry time from download expiry, download duration and play duration
     */
    public static long effectiveExpiry(long downDur, long playDur, long eadIn, long dls, long play) {
        // Long.MAX_VALUE stands for "no limit" for both derived expiries, so a missing duration
        // never makes the result more restrictive.
        long dEad = Long.MAX_VALUE;
        long pEad = Long.MAX_VALUE;
        long ead = eadIn;

        // A download duration counts only when it is positive, is not the Long.MAX_VALUE "no
        // limit" marker, and a download time has been recorded (dls of 0 means none). For example,
        // dls 1000 and downDur 3600 give dEad 4600.
        if ((downDur > 0) && (downDur != Long.MAX_VALUE) && (dls != 0)) {
            dEad = dls+downDur;
        }
        // The same rule applies to play: play of 0 means no playback yet, so the play duration
        // does not apply.
        if ((playDur > 0) && (playDur != Long.MAX_VALUE) && (play != 0)) {
            pEad = play+playDur;
        }

        if (dEad >= Long.MAX_VALUE) {
            dEad = Long.MAX_VALUE;
        }
        // pEad becomes the smaller of the two derived expiries. For example, play 2000 and playDur
        // 600 give 2600, which is below dEad 4600 and is kept.
        if (pEad >= dEad) {
            pEad = dEad;
        }
        // An eadIn of zero or less means no fixed expiry, so the derived value is used. Otherwise
        // the earliest value wins: eadIn 5000 against 2600 returns 2600. If none apply, the result
        // is Long.MAX_VALUE.
        if (ead <= 0 || ead >= pEad) {
            ead = pEad;
        }
        return ead;
    }

    /**
     * Checks first play time and play duration to determine if play expired.
     * @param firstPlay time of first playback
     * @param expect allowed duration after first playback.
     * @return true if play expired
     */
    private boolean isPlayExpired(long firstPlay, long expect) {
        // -1 and Long.MAX_VALUE both mean no play limit, and firstPlay of 0 means never played; in
        // these cases play never expires. Times are compared in seconds, and reaching firstPlay +
        // expect exactly already counts as expired.
        return (expect != -1 && expect != Long.MAX_VALUE && firstPlay != 0 &&
                ((System.currentTimeMillis() / 1000) >= (firstPlay + expect)));
    }


    /**
     * Checks the download time to determine if download expired.
     * @param download time of download
     * @param expect allowed duration after download
     * @return true if download expired
     */
    private boolean isDownloadExpired(long download, long expect) {
        // Same rules as isPlayExpired, with a download time of 0 meaning not yet downloaded.
        return (expect != -1 && expect != Long.MAX_VALUE && download != 0 &&
                ((System.currentTimeMillis() / 1000) >= (download + expect)));
    }


    /**
     * Checks if play is allowed for a given file.
     * @param context application context
     * @param backplaneId the identifier of the backplane to which this asset belongs
     * @param effectiveDownloadExpiry the allowed duration after download completion.
     * @param playDuration any play duration set
     * @param start start time for window of play
     * @param end end time
     * @param downloadCompleteDate The time the file was downloaded.
     * @param startDate The time the file started playing.
     * @param fileSize The size of the file.
     * @param filePath The file path.
     * @return {@link Permission#ACCESS_ALLOWED}, {@link Permission#ACCESS_DENIED_EXPIRED}, {@link Permission#ACCESS_DENIED_MOFF},
     * {@link Permission#ACCESS_DENIED_WINDOW}, {@link Permission#ACCESS_DENIED_DOES_NOT_EXIST} or {@link Permission#ACCESS_DENIED_FILE_SIZE}
     */
    public int canPlay(Context context, String backplaneId, long effectiveDownloadExpiry, long playDuration, long start, long end, long downloadCompleteDate, long startDate, double fileSize, String filePath) {
        // Determine whether playback will be allowed
        int permissionResult = Permission.ACCESS_ALLOWED;

        final String path = filePath;
        // is start date before now
        if (!isWindowStarted(start)) {
            permissionResult = Permission.ACCESS_DENIED_WINDOW;

            if (CommonUtil.Log.iLogLevel > 1) {
                CommonUtil.Log.i(TAG, "PermissionManager: DENIED: before start window");
            }
        } else if (!isWithinWindow(start, end)) {
            // Test the end date has passed
            permissionResult = Permission.ACCESS_DENIED_EXPIRED;

            if (CommonUtil.Log.iLogLevel > 1) {
                CommonUtil.Log.i(TAG, "PermissionManager: DENIED:  expiry after end window");
            }
        } else if (isDownloadExpired(downloadCompleteDate, effectiveDownloadExpiry)) {
            permissionResult = Permission.ACCESS_DENIED_EXPIRED;

            if (CommonUtil.Log.iLogLevel > 1) {
                CommonUtil.Log.i(TAG, "PermissionManager: DENIED:  expiry after download");
            }
        } else if (isPlayExpired(startDate, playDuration)) {
            permissionResult = Permission.ACCESS_DENIED_EXPIRED;

            if (CommonUtil.Log.iLogLevel > 1) {
                CommonUtil.Log.i(TAG, "PermissionManager: DENIED:  expiry after play");
            }
        } else {
            // Session valid?
            BackplaneSettings settings = new BackplaneSettings(context, backplaneId);
            // If the auth status is 2 and the session is not valid, playback is denied
            if ((!settings.hasValidSession())
                    && (settings.getAuthenticationStatus() == 2)) {
                permissionResult = Permission.ACCESS_DENIED_MOFF;
                if (CommonUtil.Log.iLogLevel > 1) {
                    CommonUtil.Log.i(TAG, "PermissionManager: DENIED: Session invalid");
                }
            } else {
                // The file checks are skipped when fileSize is not positive or there is no path.
                // getFileSize returns -1 for assets that are not fully downloaded, and getPath
                // returns "" for assets that are not IFile instances, so those assets skip the
                // checks.
                if (fileSize > 0.0 && !TextUtils.isEmpty(path)) {
                    File file = new File(path);

                    if (!file.exists()) {
                        // Returns straight away, skipping the OKAY log below.
                        return Permission.ACCESS_DENIED_DOES_NOT_EXIST;
                    }

                    double fSize = (double) file.length();
                    // Directories skip the size comparison, because their length does not reflect
                    // the expected content size. Sizes are compared as doubles through
                    // CommonUtil.DoubleCompare.
                    if (!file.isDirectory() && !CommonUtil.DoubleCompare.equals(fSize, fileSize)) {
                        return Permission.ACCESS_DENIED_FILE_SIZE;
                    }

                }

                if (CommonUtil.Log.iLogLevel > 1) {
                    CommonUtil.Log.i(TAG, "PermissionManager: OKAY");
                }
            }
        }

        return permissionResult;
    }

    /**
     * Get the size of the file expected.
     * @param downloadState current download status
     * @param expectedSize expected size.
     * @param size content length.
     * @return the value to set for expected file size, or -1 if not downloaded
     */
    public double getFileSize(int downloadState, double expectedSize, double size) {

        double fileSize = -1.0;
        // 10 is the downloaded status
        if (downloadState == 10) {
            // A positive expected size takes precedence. Otherwise the content length is used,
            // even if it is zero or negative.
            if (expectedSize > 0.0) {
                fileSize = expectedSize;
            } else {
                fileSize = size;
            }
        }
        return fileSize;
    }

    /**
     * Gets the file path if it exists for this asset.
     * @param asset the asset.
     * @return the file path or empty string
     */
    public String getPath(IAsset asset) {
        // Only IFile assets have a single file path. Any other asset gets "", which disables the
        // file checks in canPlay.
        if (asset instanceof IFile) {
            return ((IFile)asset).getFilePath();
        } else {
            return "";
        }
    }

    /**
     * Checks if play is allowed for a given asset
     * @param context application context
     * @param backplaneId the identifier of the backplane to which this asset belongs
     * @param taskId The asset identifier
     * @return {@link Permission#ACCESS_ALLOWED}, {@link Permission#ACCESS_DENIED_EXPIRED}, {@link Permission#ACCESS_DENIED_MOFF},
     * {@link Permission#ACCESS_DENIED_WINDOW}, {@link Permission#ACCESS_DENIED_DOES_NOT_EXIST} or {@link Permission#ACCESS_DENIED_FILE_SIZE}
     */
    public int canPlay(Context context, String backplaneId, String taskId) {

        Assets assets = new Assets(context, backplaneId);
        IAsset asset = (IAsset) assets.get(taskId);

        // if asset is missing then return  does not exist
        if (asset == null) {
            // A missing asset is reported with the same code used for a missing file on disk.
            return Permission.ACCESS_DENIED_DOES_NOT_EXIST;
        } else {
            double fSize = getFileSize(asset.getDownloadStatus(), asset.getExpectedSize(), asset.getContentLength());
            String path = getPath(asset);

            return canPlay (context, backplaneId, asset.getEad(), asset.getEap(), asset.getStartWindow(), asset.getEndWindow(), asset.getCompletionTime(), asset.getFirstPlayTime(), fSize, path);
        }
    }

}
