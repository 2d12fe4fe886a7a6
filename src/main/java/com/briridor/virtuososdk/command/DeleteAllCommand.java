package com.briridor.virtuososdk.command;

import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;

/**
 * Remove all assets and root manifest records from the database and delete the
 * downloaded files under the media root.
 */
public class DeleteAllCommand extends AbstractCommand {
	private static final String LOG_TAG = DeleteAllCommand.class.getName();

	/**
	 * Remove all assets in the client
	 */
	public DeleteAllCommand() {
	}

	/**
	 * Order matters: database rows go first, then root manifest rows, then files. The early
	 * returns below skip only the file deletion; the rows are already gone by then.
	 */
	@Override
	public void execute() {
		// first delete the assets from the SQLite database
		Uri uri = Uri.parse("content://" + b + "/assets/delete");
		// Null selection and arguments delete every row behind this URI. rows is the count
		// removed.
		int rows = a.getContentResolver().delete(uri , null , null);

		if (CommonUtil.Log.iLogLevel > 0) {
			CommonUtil.Log.d(LOG_TAG, "Removed assets from db: " + rows);
		}

		// then delete the root manifest entries
		uri = RootManifest.RootManifestColumns.CONTENT_URI(b);

		rows = a.getContentResolver().delete(uri , null , null);

		if (CommonUtil.Log.iLogLevel > 0) {
			CommonUtil.Log.d(LOG_TAG, "Removed root records from db: " + rows);
		}

		// delete all the downloaded asset files
		final String filesPath = CommonUtil.Directory.getMediaRoot(a);
		// An empty media root skips file deletion silently.
		if (!TextUtils.isEmpty(filesPath)) {
			File filesDir = new File(filesPath);
			if (!filesDir.exists()) {
				if (CommonUtil.Log.iLogLevel > 0) {
					CommonUtil.Log.w(LOG_TAG, "File deletion failed for: " + filesPath);
				}
				return;
			}

			if (!filesDir.isDirectory()) {
				if (CommonUtil.Log.iLogLevel > 0) {
					CommonUtil.Log.w(LOG_TAG, "Not the root directory: " + filesPath);
				}
				return;
			}
			deleteRecursively(filesDir);
		}
	}

	/**
	 * Recursively delete all files and subdirectories inside the directory, leaving the directory itself.
	 * @param dir the directory whose contents are deleted
	 */
	private void deleteRecursively(File dir) {
		// listFiles() returns null on an I/O error or for a non-directory; then nothing is deleted
		// and nothing is logged.
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getPath();
				// Contents go first because File.delete() fails on a non-empty directory.
				if (files[i].isDirectory()) {
					deleteRecursively(files[i]);
				}
				if (!files[i].delete() && CommonUtil.Log.iLogLevel > 0) {
					CommonUtil.Log.w(LOG_TAG, "File deletion failed for: " + name);
				} else if (CommonUtil.Log.iLogLevel > 1) {
					CommonUtil.Log.i(LOG_TAG, "File deletion succeeded for: " + name);
				}
			}
		}
	}
}
