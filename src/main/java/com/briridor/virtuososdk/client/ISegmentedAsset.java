package com.briridor.virtuososdk.client;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * This interface is the primary HLS specific interface. 
 * The asset parser will parser HLS playlists (both master and regular) and validation of the file
 * will be performed when saved to the repository.
 */
public interface ISegmentedAsset extends IAsset {

	/** Enum for registering different segmented file types*/ 
	public static final int SEG_FILE_TYPE_HLS = 6;
	/**
	 * HLS, HSS and MPD take the consecutive values 6, 7 and 8. They are plain int constants rather
	 * than a Java enum, so the compiler accepts any int where a file type is expected; compare
	 * against these three explicitly.
	 */
	public static final int SEG_FILE_TYPE_HSS = 7;
	/**
	 * segmentedFileType() is documented to return one of these identifiers. A new type needs a
	 * value not already used here, because code switching on the returned int cannot tell two
	 * types sharing a number apart.
	 */
	public static final int SEG_FILE_TYPE_MPD = 8;
	
	/**
	 * Returns the parsed target duration in seconds.
	 * @return duration in seconds
	 */
	long getTargetDuration();

	/**
	 * Returns current bit rate that the server is serving. This value is set 
	 * on audio and video tracks from playlist. HLS and HSS use <b>BANDWIDTH</b>, it
	 * is optional for DASH.
	 * @return bit rate of this asset
	 */
	long getBitRate();
	
	/**
	 * Returns current bit rate of the audio that the server is serving. Although
	 * HSS has audio in the manifest, it is not a required tags. HLS audio
	 * bitrate is part of the stream.inf tag using the <b>BANDWIDTH</b> +
	 * <b>AVERAGE-BANDWIDTH</b> value. DASH will have an optional attribute 
	 * per audio bandwidth.
	 * @return bit rate of this asset's audio
	 */
	long getAudioBitRate();

	/**
	 * Returns the parsed master playlist or a reference to this segment list.
	 * The playlist property is created when the content is added to the
	 * repository.
	 * @return master playlist file url, and null if does not exist
	 * @throws java.net.MalformedURLException The url is invalid.
	 */
	URL getPlaylist() throws MalformedURLException;

	/**
	 * Returns the parsed playlist files.
	 * Playlist files are stored when an asset is added
	 * to the repository.
	 * @return A list of playlist files
	 */
	List<ISegment> getSegments();
	
	/**
	 * Returns the number of segments, regardless of state. This method does not require
	 * caller to manage their own context. As a result the method can return incorrect values across multiple threads.
	 * The returned value is expensive to compute and if using multiple threads, should be computed 
	 * once and agreed upon.
	 * @return The total number of segments
	 */
	int getTotalSegments();
	
	/**
	 * Returns the number of completed segments, regardless of state. This method does not require
	 * caller to manage their own context. As a result the method can return incorrect values across multiple threads.
	 * The returned value is expensive to compute and if using multiple threads, should be computed 
	 * once and agreed upon.
	 * @return The total number of completed segments
	 */
	int getTotalSegmentsComplete();
	
	/**
	 * Returns the parent directory on the local file system where asset and segments
	 * for this instance reside. Use this path to retrieve video for sharing or
	 * playback.
	 * @return full file system path to the parent directory for this asset
	 */
	String getLocalBaseDir();

	/**
	 * Returns the segmented file type
	 * @return one of the <i>SEG_FILE_TYPE_*</i> identifiers
	 */
	int segmentedFileType();

	/**
	 * Add segments to the asset.
	 * @param segmentPlaylistUrls The playlist(s) for this segmented asset as a list of strings, must not be NULL
	 * @return The number of segments added.
	 */
	int addSegments(List<String> segmentPlaylistUrls);

	/**
	 * Add segments to the asset.
	 * @param context A context, cannot be NULL
	 * @param segmentPlaylistUrls The playlist(s) for this segmented asset as a list of strings, must not be NULL
	 * @return The number of segments added.
	 */
	int addSegments(Context context, List<String> segmentPlaylistUrls);
	
	/**
	 * Returns a list of segments associated with this asset.
	 * @param context A context
	 * @return List of {@link ISegment} or an empty if no segments
	 */
	List<ISegment> getSegments(Context context);
	
	/** 
	 * Update the state of a processed segment and asset.
	 * The segment and asset is flagged as being complete. If all segments associated
	 * with a parent asset are complete then the asset is set to COMPLETE.
	 * @param context A context, cannot be NULL
	 * @param segment The {@link ISegment} to update, will mark as complete.
	 */
	void updateSegment(Context context, ISegment segment);

	/**
	 * Returns the total size in bytes of this asset and segments as defined in the parsed files. 
	 * This data is parsed initially from playlist files and other attributes in the files.
	 * If the size is not set in the attribute then the value may or may not be 100% correct.
	 * For example size may return as bytes per second, to convert the value to bytes it is necessary 
	 * to multiply this value by target duration.
	 * @return size of the parsed playlists in bytes
	 */
	@Override
	double getExpectedSize();

}
