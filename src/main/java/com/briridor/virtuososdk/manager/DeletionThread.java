/*
 * Deletes the files or folders named by deletion objects on its own thread. It gives the callback
 * one result code per object, in array order, and then reports completion. Set the objects with
 * setDeletionObjects before calling start.
 */
package com.briridor.virtuososdk.manager;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;

/**
 * Removes the files (or folders) of deletion objects from disk, off the calling thread.
 */
public class DeletionThread extends Thread {
	private static final String TAG = DeletionThread.class.getName();
	private final DeletionCallback callback;
	/**
	 * Empty by default, so running without any objects set reports only completion.
	 */
	private FileManager.FileDeletionObject[] objects = new FileManager.FileDeletionObject[0];

	public DeletionThread(DeletionCallback callback) {
		super("VirtuosoDeletion");
		this.callback = callback;
	}

	public void setDeletionObjects(FileManager.FileDeletionObject[] objects) {
		this.objects = objects != null ? objects : new FileManager.FileDeletionObject[0];
	}

	@Override
	public void run() {
		try {
			for (FileManager.FileDeletionObject object : objects) {
				int result = delete(object);
				// A failing callback is only logged, so the remaining objects still get deleted.
				try {
					callback.itemDeleted(result, object);
				} catch (Throwable t) {
					if (CommonUtil.Log.iLogLevel > 0) {
						CommonUtil.Log.e(TAG, "deletion callback failed", t);
					}
				}
			}
		} finally {
			// Sits in finally, so the callback hears of completion even when a deletion throws.
			callback.deleteComplete();
		}
	}

	private static int delete(FileManager.FileDeletionObject object) {
		if (object == null) {
			return FileManager.DeletionResponse.INVALID;
		}
		if (object.mFileName == null || object.mFileName.length() == 0) {
			return FileManager.DeletionResponse.NO_PATH;
		}
		File file = new File(object.mFileName);
		if (!file.exists()) {
			return FileManager.DeletionResponse.NO_FILE;
		}
		File parent = file.getParentFile();
		// Checked before deleting, so an unwritable parent yields NOT_WRITABLE rather than a
		// generic FAILURE.
		if (parent != null && !parent.canWrite()) {
			return FileManager.DeletionResponse.NOT_WRITABLE;
		}
		return deleteRecursively(file) ? FileManager.DeletionResponse.SUCCESS : FileManager.DeletionResponse.FAILURE;
	}

	private static boolean deleteRecursively(File file) {
		boolean ok = true;
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					ok &= deleteRecursively(child);
				}
			}
		}
		// Children are removed before their folder, because the folder must be empty to delete.
		// Any child that fails makes the whole result false, even if later deletes succeed.
		return file.delete() && ok;
	}
}
