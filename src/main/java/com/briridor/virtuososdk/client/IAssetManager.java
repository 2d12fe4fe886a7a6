package com.briridor.virtuososdk.client;

import java.net.URL;
import java.util.List;

/**
 * Defines a public interface to the asset manager. 
 */
public interface IAssetManager extends IAssetProvider
{		
	/**
	 * The queue of assets that are pending download.
	 * @return The queue of pending assets.
	 */
	IQueue	getQueue();

	/**
	 * A list of the assets that have downloaded.
	 * @return The downloaded assets.
	 */
	IAssetProvider getDownloaded();

	/**
	 * A list of assets that have expired and been deleted.
	 * @return The expired assets.
	 */
	IAssetProvider getExpired();
	
	/**
	 * A list of assets that are deferred from downloaded. 
	 * @return The deferred assets.
	 */
	IAssetProvider getDeferred();

	/**
	 * Delete all assets managed from the filesystem.
	 * This will also delete any subscription assets.
	 * Use with caution.
	 */
	void deleteAll();

	/**
	 * Expire the asset from the filesystems.
	 * This method will soft delete the asset form the file system. Assets are marked as expired.
	 * @param id The id of the asset
	 */
	void expire(int id);

	/**
	 * Expire the asset from filesystem.
	 * This method will soft delete the asset form the file system. Assets are marked as expired.
	 * Assets are marked as expired.
	 * @param asset The asset to expire
	 */
	void expire(IAsset asset);
	
	/**
	 * Delete the asset from the filesystems.
	 * For file based assets, this will reset the state to AVAILABLE, for segmented 
	 * assets, the state will be AVAILABLE whilst data is downloaded. 
	 * @param id The id of the asset
	 */
	void delete(int id);

	/**
	 * Delete the asset from filesystem.
	 * For file based assets, this will reset the state to AVAILABLE, for segmented 
	 * assets, the state will be AVAILABLE whilst data is downloaded. 
	 * @param asset The asset to delete
	 */
	void delete(IAsset asset);

	/**
	 * Returns an identifier object associated with the unique DBRow id.
	 * @param id The unique identifier.
	 * @return The asset, null if it does not exist.
	 */
	IIdentifier get(int id);
	
	/**
	 * Returns an identifier object associated with the unique and external identifier.
	 * @param id The unique identifier.
	 * @return The asset, null if it does not exist.
	 */	
	IIdentifier get(String id);
	
	/**
	 * Returns a list of identifiers associated with an external identifier.
	 * @param assetId The external identifier
	 * @return A list of Identifier objects.
	 */
	List<IIdentifier> getByAssetId(String assetId);
	
	/**
	 * Update the asset.
	 * The asset must be in the correct state and this method exposes updates to the
	 * system for various use cases. If a segmented asset is passed as an update then the
	 * call will throw an exception.
	 *
	 * For AVAILABLE assets, the following fields can be changed: any field that is used to create
	 * the asset.
	 *
	 * For EXPIRED assets the follow fields are available URL & URL index. This will allow a user
	 * to re-download an asset if is expired download.
	 *
	 * @param asset The assets upon which the updates are made.
	 * @return true if the update was successful
	 */
	boolean update(IAsset asset);

	/**
	 * Create and return a new segmented asset.
	 * The asset will be in the AVAILABLE state, it must be added to the queue in order to move to 
	 * the PENDING state.
	 * @param assetId The external identifier for the asset, cannot be null or empty
	 * @param playListUrl The external url for the asset, cannot be null or empty. Must be an m3u8 file.
	 * @return An instance of the newly created segmented asset.
	 */
	ISegmentedAsset createSegmentedAsset(String assetId, String playListUrl);
	
	/**
	 * Create and return a new HLS segmented asset. This method will parse the HLS playlist and the adaptive playlists
	 * to determine the number of segments and approximate file size. This method can block, it should not be used on the
	 * main UI thread.
	 * @param playListUrl The external url for the asset, cannot be null or empty. Must be an m3u8 file.
	 * @param bitrate the bitrate requested by the user
	 * @param userId the id used on backplane. Null if using resource based backphane.
	 * @param device the id used on backplane. Null if using resource based backphane.
	 * @param encryptedPlaylists the decryption is skipped if playlists are encrypted, returns a counted asset
	 * @param fromCellular Set this if fetching the asset on a cellular network.
	 *        If set to true and setPermitDLOverCellular(false) then populateProperties() won't fetch asset information.
	 * @return An instance of the newly created segmented asset.
	 */
	ISegmentedAsset createHLSSegmentedAsset(URL playListUrl, int bitrate, String userId, String device, boolean encryptedPlaylists, boolean fromCellular);
	
	/**
	 * Populates HLS properties for the specified asset and saves it to the database for later download 
	 * @param observer An observer whose callbacks will be invoked on the caller's thread.
	 * @param playListUrl The external url for the asset, cannot be null or empty. Must be an m3u8 file.
	 * @param bitrate the bitrate requested by the user
	 * @param userId the id used on backplane.  Null if using resource based backplane.
	 * @param device the id used on backplane. Null if using resource based backplane.
	 * @param encryptedPlaylists the decryption is skipped if playlists are encrypted, returns a counted asset
	 * @param fromCellular Set this if fetching the asset on a cellular network.
	 *        If set to true and setPermitDLOverCellular(false) then populateProperties() won't fetch asset information.
	 */
	void createHLSSegmentedAssetAsync( ISegmentedAssetFromParserObserver observer, URL playListUrl, int bitrate, String userId, String device, boolean encryptedPlaylists, boolean fromCellular);
	
	/**
	 * Create and return a new MPD segmented asset. This method will parse the Manifest file
	 * and determine the size and segments
	 * This method can block, it should not be used on the
	 * main UI thread.
	 * @param playListUrl The external url for the asset, source url for the asset
	 * @param minBitrate the minimum bitrate requested by the user
	 * @param maxBitrate the maximum bitrate requested by the user
	 * @param userId the id used on backplane. Null if using resource based backphane.
	 * @param device the id used on backplane. Null if using resource based backphane.
	 * @param fromCellular Set this if fetching the asset on a cellular network.
	 *        If set to true and setPermitDLOverCellular(false) then populateProperties() won't fetch asset information.
	 * @return An instance of the newly created segmented asset.
	 */
	ISegmentedAsset createMPDSegmentedAsset(URL playListUrl, int minBitrate, int maxBitrate, String userId, String device, boolean fromCellular);
	
	/**
	 * Populates MPD properties for the specified asset and saves it to the database for later download 
	 * @param observer An observer whose callbacks will be invoked on the caller's thread.
	 * @param playListUrl The external url for the asset, source url for the asset
	 * @param minBitrate the minimum bitrate requested by the user
	 * @param maxBitrate the maximum bitrate requested by the user
	 * @param userId the id used on backplane.  Null if using resource based backplane.
	 * @param device the id used on backplane. Null if using resource based backplane.
	 * @param fromCellular Set this if fetching the asset on a cellular network.
	 *        If set to true and setPermitDLOverCellular(false) then populateProperties() won't fetch asset information.
	 */
	void createMPDSegmentedAssetAsync( ISegmentedAssetFromParserObserver observer, URL playListUrl, int minBitrate, int maxBitrate, String userId, String device, boolean fromCellular);
	
	/**
	 * Create and return a new HSS segmented asset. This method will parse the source file (.ism or .isml) to determine the number of segments and approximate file size. This method can block, it should not be used on the
	 * main UI thread.
	 * @param playListUrl The external url for the asset, cannot be null or empty. Must be an .ism file.
	 * @param minBitrate the bitrate requested by the user
	 * @param maxBitrate the bitrate requested by the user
	 * @param userId the id used on backplane. Null if using resource based backplane.
	 * @param device the id used on backplane. Null if using resource based backplane.
	 * @param fromCellular Set this if fetching the asset on a cellular network.
	 *        If set to true and setPermitDLOverCellular(false) then populateProperties() won't fetch asset information.
	 * @return An instance of the newly created segmented asset.
	 */
	ISegmentedAsset createHSSSegmentedAsset(URL playListUrl, int minBitrate, int maxBitrate, String userId, String device, boolean fromCellular);
	
	/**
	 * Populates HSS properties for the specified asset and saves it to the database for later download 
	 * @param observer An observer whose callbacks will be invoked on the caller's thread.
	 * @param playListUrl The external url for the asset, cannot be null or empty. Must be an .ism file.
	 * @param minBitrate the minimum bitrate requested by the user
	 * @param maxBitrate the maximum bitrate requested by the user
	 * @param userId the id used on backplane.  Null if using resource based backplane.
	 * @param device the id used on backplane. Null if using resource based backplane.
	 * @param fromCellular Set this if fetching the asset on a cellular network.
	 *        If set to true and setPermitDLOverCellular(false) then populateProperties() won't fetch asset information.	 */
	void createHSSSegmentedAssetAsync( ISegmentedAssetFromParserObserver observer, URL playListUrl, int minBitrate, int maxBitrate, String userId, String device, boolean fromCellular);
	
	/**
	 * Create and return a File based asset. If the file size is not know
	 * a value of -1 can be used to indicate a unknown file size.
	 * The asset will be in the AVAILABLE state, it must be added to the queue in order to move to
	 * the PENDING state.
	 * @param id The external id.
	 * @param url The external url for the asset. May be HLS asset.
	 * @param expectedSize The expected size of the file, if a HLS asset will be the size specific to the playlist. This values can be -1 indicating an unknown size.
	 * @param metaData Optional metadata to be associated with the asset
	 * @param destinationPath Optional destination path relative to your asset root folder.
	 * @return An instance of the newly created file asset.
	 */
	IFile createFileAsset(String id, String url, double expectedSize, String metaData, String destinationPath);
}
