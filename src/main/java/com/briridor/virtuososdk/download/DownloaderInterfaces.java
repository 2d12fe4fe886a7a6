package com.briridor.virtuososdk.download;

import android.os.Bundle;
import android.os.Parcelable;

import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor;

/**
 * An static interface inner class to encapsulate other interfaces
 *
 */
public final class DownloaderInterfaces {

    /**
     * private constructor to stop instantiation
     */
    private DownloaderInterfaces() {

    }

    /**
     * Represents the interface of an abstract downloader
     */
    public interface IDownloader extends
            BatteryMonitor.IBatteryObserver,
            ConnectivityMonitor.IOnConnectivityChangeObserver{
        /**
         * gets the status of the downloader.
         * The resulting status only makes sense if it is used as part of an Intent
         * @return the status of the downloader
         */
        IVirtuosoDownloadEngineStatus status();
        /**
         * Returns the current running state of the downloader.
         * @return the current running state
         */
        int state();
        /**
         * Set a configuration. Depending on the type the client can immediately pause or
         * resume a download.
         * @param config bundle containing the configuration
         * @param type the config type
         * @param version the version of the config
         */
        void setClientConfiguration(final Bundle config, final int type, final int version);
        /**
         * Notifies the downloader that initialization is complete.
         */
        void InitiliazationComplete();
        /**
         * Notifies the downloader of the result of a deletion transaction
         * @param result the result of a deletion transaction
         */
        void deletionComplete(int result);
        /**
         * Requests the downloader to stop its current operation, perform a cleanup operation
         * to ensure it is in a good state, then restart its current operation
         */
        void verifyState();
        /**
         * Notifies the downloader that a battery setting changed.
         */
        void BatterySettingChanged();
        /**
         * Notifies the downloader that a setting is changed in the preference and it may
         * need to update its own state accordingly.
         * @param settinginChanged the setting that changed
         */
        void SettingChange(final int settinginChanged);
        /**
         * Called, in response to an external stimulus, to request the downloader broadcast
         * it current state
         */
        void broadcastStatus();
        /**
         * returns the current measured throughput of the downloader if acting on an item.
         * @return the current measured throughput
         */
        IThroughput currentThroughput();
        /**
         * returns the averaged, windowed, throughput
         * @return the averaged, windowed, throughput
         */
        IThroughput windowedThroughput();
        /**
         * returns the average overall throughput over all downloads
         * @return the average overall throughput over all downloads
         */
        IThroughput overallThroughput();
        /**
         * Notifies the object the download has been removed from the database
         * @param success true if actually removed
         */
        void ItemRemoved(boolean success);
        /**
         * notifies the downloader of a storage change and that it should stop and retry its
         * current operation
         */
        void RetryOnStorageChange();
        /**
         * pause the downloader.
         */
        void Pause();
        /**
         * resume a paused downloader
         */
        void Resume();
        /**
         * start a newly added segment
         */
        void NewItem();
        /**
         * specific test hooks to enable downloader specific testing.
         * @param testSettings settings to be used for testing
         */
        void setTestSettings(Bundle testSettings);
        /**
         * clear down test settings in the downloader.
         */
        void clearTestSettings();
        /**
         * Returns the authority this downloader manages
         * @return the authority
         */
        String authority();
        /**
         * Check whether this downloader should be executing downloads based on power saver settings.
         *
         * @return true if the downloader should be executing downloads, false otherwise.
         */
        boolean powerStatusOK();
        /**
         * clean up any resources used by a downloader
         */
        void cleanup();
    }

    /**
     * Service downloader notifies asset observer of important changes
     *
     */
    public interface DownloaderObserver {
        /**
         * The downloader calls this method when segments are complete and deleted
         * without having completed. It enables an update of the associated assets
         * when this happens. Bundle is a list of associated asset ID's.
         * @param downloader the downloader engine
         * @param results holds the asset ids' to be updated
         */
        void segmentsComplete(final IDownloader downloader, final Bundle results);
        /**
         * notifies the observer of a specific change in the state of a worker. The
         * optional argument depends on the update type. Updates can be sent during the
         * operation of a download engine to notify the client of changes such as new segment
         * start or completion. The basic intent is to reflect the information in an Intent
         * rather than rely on active query. The exact information provided here depends on
         * the specific message to be sent.
         * @param downloader the downloader engine
         * @param updateType specifies the type of update
         * @param updateVal the value of the update
         */
        void downloadUpdate(final IDownloader downloader, final int updateType,
                final Parcelable updateVal);
        /**
         * notifies the observer of an update to the file information on a segment. This is broadcast with
         * an segment ID and a file path to the file on the file system that should be updated.
         * @param downloader the downloader engine
         * @param fileUpdate the segment data
         * @param delete true if file is being deleted, false if added
         */
        void saveFileState(final IDownloader downloader, final Bundle fileUpdate, final boolean delete);
        /**
         * notifies the observer of an update to the progress of an hls segment
         * @param downloader the downloader engine
         * @param progress the progress bundle
         * @param broadcast broadcast flag
         */
        void hlsProgressUpdate(final IDownloader downloader, final Bundle progress,
                final boolean broadcast);
        /**
         * Reports new quota information back to observer. This is sent both at startup
         * and whenever the quota state changes
         * @param downloader the downloader engine
         * @param quotas local storage quotas
         */
        void quotaUpdate(final IDownloader downloader, final Bundle quotas);
    }

    /**
     * Specifies an interface used by downloaders for acquiring configuration information
     *
     */
    public interface DownloadProvider {
        /**
        acquire the allowable amount of free storage.
        @param downloader the downloader engine
        @return the free space remaining on external storage
        */
        double getAllowedStorageQuota(final IDownloader downloader);
        /**
        acquire the allowable amount of free bytes on cellular.
        @param downloader the downloader engine
        @return the free cellular space remaining
        */
        double getAllowedCellQuota(final IDownloader downloader);
        /**
        default query for progress updates.  This is used to obtain both the update mechanism and
        interval to use.
        @param downloader the downloader engine
        @return the settings to use for progress updates
         */
        Bundle getProgressUpdateConfiguration(final IDownloader downloader);
        /**
         * get list of required states for a single queue item.
         * @param downloader the downloader engine
         * @return the settings for the downloader engine
         */
        Bundle getItemBundle(final IDownloader downloader);
    }

    /**
     * Implemented by the Downloader Driver to allow Downloaders to determine their current throughput.
     */
    public interface IThroughput
    {
        /**
         * Gets the current throughput in Mbs/s
         * @return the current throughput in Mbs/s
         */
        public double mbs();
    }
}
