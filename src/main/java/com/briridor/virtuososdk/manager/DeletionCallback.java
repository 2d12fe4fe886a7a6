package com.briridor.virtuososdk.manager;

/**
 * Told by a {@link DeletionThread} about each object it removed and when it is done.
 */
public interface DeletionCallback {

	/**
	 * @param result one of {@link FileManager.DeletionResponse}
	 * @param deletionObject the object whose file was removed
	 */
	void itemDeleted(int result, FileManager.FileDeletionObject deletionObject);

	void deleteComplete();
}
