package com.briridor.virtuososdk.client.database;

/**
 * Column-name constants for asset records. Several Java names differ from the stored column name:
 * METADATA is "description", DOWNLOAD_STATUS is "errorType", TYPE is "contentType", SEGMENT_COUNT
 * is "hlsFragmentCount" and COMPLETION_TIME is "completeTime". Queries must use the constant's
 * value, not its Java name. Changing a value changes which column every caller addresses.
 */
public class AssetColumns {
    /**
     * Private so the class cannot be instantiated; it only carries constants.
     */
    private AssetColumns() { }

    // Asset definition column names

    /** @exclude */
    public static final String _ID = "_id";

    /** The unique ID */
    public static final String UUID = "uuid";
    /** The ID of the asset at its source */
    public static final String ASSET_ID = "assetId";
    /** The URL of the asset. Can be a local file. */
    public static final String ASSET_URL = "assetUrl";
    /** List of custom headers to be added to requests made for this asset. */
    public static final String CUSTOM_HEADERS = "customHeaders";
    /** The type of asset */
    public static final String TYPE = "contentType";
    /** The asset MIME type */
    public static final String MIME_TYPE = "mimeType";
    /** The sub type of the asset */
    public static final String SUBTYPE = "subContentType";
    /** The asset metadata. */
    public static final String METADATA = "description";
    /** A record of the time at which the asset was added to the system */
    public static final String CREATION_TIME = "creationTime";
    /** A record of the time at which the asset finished downloading */
    public static final String COMPLETION_TIME = "completeTime";

    // Download record management column names

    /** The current download status */
    public static final String DOWNLOAD_STATUS = "errorType";
    /** The total number of fragments in an HLS asset */
    public static final String SEGMENT_COUNT = "hlsFragmentCount";
    /** The total number of completed fragments in an HLS asset */
    public static final String SEGMENT_COMPLETED_COUNT = "hlsFragmentCompletedCount";
    /** The target duration for an HLS media file */
    public static final String SEGMENT_TARGET_DURATION = "targetDuration";
    /** The content length of the asset */
    public static final String CONTENT_LENGTH = "contentLength";
    /** Estimate of download size */
    public static final String EXPECTED_SIZE = "expectedSize";
    /** The total number of bytes downloaded for this asset */
    public static final String CURRENT_SIZE = "currentSize";

    /** The time of the last modification to this asset */
    public static final String MODIFY_TIME = "modifyTime";
    /** The uuid of the feed this asset is a member of */
    public static final String FEED_UUID = "feedUuid";
    /** The position of this asset within the download queue */
    public static final String QUEUE_POSITION = "queuePosition";
    /** The number of errors recorded for this asset */
    public static final String ERROR_COUNT = "errorCount";

    /** The EAD value of the asset */
    public static final String EAD = "ead";
    /** The EAP value of the asset */
    public static final String EAP = "eap";

    /** The path to the files of a download */
    public static final String FILE_PATH = "filePath";
    /** The end of the availability window of the asset */
    public static final String END_WINDOW = "endWindow";
    /** The start of the availability window of the asset */
    public static final String START_WINDOW = "startWindow";

    /** The playlist of the asset */
    public static final String PLAYLIST = "playlist";
    /** Subscribed flag */
    public static final String SUBSCRIBED = "subscribed";
    /** Auto created flag */
    public static final String AUTO_CREATED = "autoCreated";
    /** The time when playback of the asset started. */
    public static final String FIRST_PLAY_TIME = "firstPlayTime";

    /** The http status code reported the last time the asset encountered an error */
    public static final String HTTP_STATUS_CODE = "httpStatusCode";

    /** The encryption keys downloaded for the segments of the asset */
    public static final String SEGMENT_DOWNLOAD_ENCRYPTION_KEYS = "hlsdownloadEncryptionKeys";

    /** The audio bitrate of the downloaded rendition of this asset */
    public static final String AUDIO_BITRATE = "audio_bitrate";

    /** The bitrate of the downloaded rendition of this asset */
    public static final String BITRATE = "bitrate";
}
