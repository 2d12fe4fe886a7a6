package com.briridor.virtuososdk.client;

/**
 * Defines a public query the queue.
 * The asset queue is sorted, either after using the move methods or 
 * when an asset is added or retrieved.
 */
public interface IQueue extends IAssetProvider{
	
	/**
	 * Return the size of this queue.
	 * @return positive integer or 0 if empty
	 */
	int size();
	
	/**
	 * Internal method used to add the an asset to the queue. Assets are added sorted into the queue
	 * and once added, the actual position can dynamically change if the status of the queue items are 
	 * updated.
	 * @param asset The asset to be added to the queue.
	 */
	void add(IAsset asset);
	
	/**
	 * Staged add, will add the asset at min(position, size()). The method will allow assets to be added
	 * in the middle of the queue, but the asset will still be subjected to automatic sorting. 
	 * In order to set the position of a newly added asset it must be added then immediately move.
	 * @param asset The asset to be added to the queue.
	 * @param pos The position to added at if possible, max size() + 1
	 */
	void addAt(IAsset asset, int pos);
	
	/**
	 * Move the asset positions around. Once the asset is moved it will not move in the queue unless 
	 * moved again. The position of the asset will be min(positions, size()).
	 * @param asset The asset to move
	 * @param newPosition The new position of the asset, must be non-negative int and greater than 0
	 */
	void move(IAsset asset, int newPosition);
	
	/**
	 * Swap the assets positions within the queue.
	 * @param pos1 The first asset
	 * @param pos2 The second asset
	 */
	void move(int pos1, int pos2);
	
	/**
	 * Reset the error count and current status code for this item.
	 * 
	 * @param id - The Row ID of the asset to reset
	 * @return true if the reset was successful, this could be a false return value if the asset does not exist
	 */
	boolean resetErrors(int id);
	
	/**
	 * Flush the queue.
	 * Use with caution, this action will remove all assets in the queue and cancel any asset that was
	 * being downloaded. If for some reason an asset cannot be deleted, this method will throw an unchecked
	 * EnginePersistenceException during the destructive action.
	 */
	void flush();
}
