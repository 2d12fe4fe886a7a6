package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;

/**
 * Thread to check file integrity.  Runs asynchronously to check whether database 
 * entries map to actual files stored on disk.  If files no longer exists, the database
 * entry is removed
 * @exclude
 */
public class IntegrityManager extends Thread {
	private static final String TAG = IntegrityManager.class.getName();
	private Context context;
	
	private static final String PROJECTION[] = {
		"_id",
		"filePath",
		"uuid",
	};
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms.
	 */
	private static int scanInterval = 30*60*1000; //at most, every half hour.
	/**
	 * Static, so the throttle is shared by every instance in the process. A value of 0 means no
	 * scan has run yet.
	 */
	private static long lastScanTime = 0;
	private String authority;
	
	/**
	 * Constructor
	 * 
	 * @param context application context
	 * @param authority the authority passed from the calling application's service
	 */
	public IntegrityManager(Context context, String authority) {
		if (CommonUtil.Log.iLogLevel > 1) {
			CommonUtil.Log.i(TAG, "IntegrityManager: constructing");
		}
		// Holds the application context, since the thread may outlive the caller's context.
		this.context = context.getApplicationContext();
		this.authority = authority;
	}
	
	/**
	 * Run method that runs through path directories and checks the state of 
	 * content.  If any files have been removed from disk, the function
	 * removes the entries from the content manager.
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		long timeNow = System.currentTimeMillis();
		long timeSinceLastScan = (timeNow-lastScanTime);
		// Example: a last scan at 1,000,000 ms and a run at 2,000,000 ms gives 1,000,000 <
		// 1,800,000, so the run does nothing. The time is stored before scanning, so a scan that
		// throws still counts.
		if (timeSinceLastScan>=scanInterval || lastScanTime==0) {
			lastScanTime = timeNow;
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(TAG, "Integrity scan: Start");
			}
			RegistryInstance instanceRI = new RegistryInstance(context.getContentResolver(), authority);
			
			// A null or empty value makes removeOrphans do nothing.
			String rootPath = instanceRI.get("root_destination_path");
			removeOrphans(rootPath);
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(TAG, "Integrity scan: Stop");
			}
			
		}
	}
	
	/**
	 * Function parses the filesystem for orphaned files, that is, files that exist on 
	 * disk but do not have associated entries in the database.  If any exist,
	 * they  are deleted from disk.
	 * Additionally, the function will also check the database for files
	 * that have valid entries in the database but the file no longer exists
	 * on disk.  If exists, the entry is removed from the database.  
	 * 
	 * @param path root destination path to scan
	 */
	private void removeOrphans(String path) {
		if (!TextUtils.isEmpty(path)) {
				File parent = new File(path);
				File[] fileList = parent.listFiles();
				// listFiles returns null when the path is not a readable directory.
				if (null==fileList) {
					return;
				}
				ContentResolver contentResolver = context.getContentResolver();
				for (File file : fileList) {
					String fileName = file.getAbsolutePath().toString();
					// A directory only matches a row whose filePath ends with a slash.
					if (file.isDirectory()) {
						fileName += "/";
					}
					Cursor db = null;
					try {
						db = contentResolver.query(
								com.briridor.virtuososdk.database.impl.provider.File.FileColumns.CONTENT_URI(authority),
								PROJECTION, "filePath=?",
								new String[] { fileName }, null);
						// A null cursor is treated the same as no matching row, so the entry is
						// deleted from disk.
						if (null==db || db.getCount()==0) {
							if (CommonUtil.Log.iLogLevel > 1) {
								CommonUtil.Log.i(TAG, "deleting orphaned content: "
										+ file.toString());
							}
							boolean deleted = false;
							if (file.isFile()) {
								deleted = file.delete();
							} else if (file.isDirectory()) {
								// delete the children, then the directory.
								deleted = deleteTree(file);
							}
							if (!deleted && CommonUtil.Log.iLogLevel > 0) {
								CommonUtil.Log.w(TAG, "delete failed: " + fileName);
							}
						}
					} finally {
						if (null!=db) {
							db.close();
						}
					}
				}
				
				//now search for entries in root that have no associated file too.
				Cursor db = null;
				try {
					// Second pass: only finished, non-pending state-0 rows without errorType 11.
					// These are rows the FileManager selection does not pick up.
					String whereClause = "pending=0 AND errorType != 11 AND contentState=0";
					db = contentResolver.query(com.briridor.virtuososdk.database.impl.provider.File.FileColumns.CONTENT_URI(authority), PROJECTION, whereClause, null, null);
					if (null!=db && db.getCount()>0) {
						db.moveToFirst();
						int keyCol = db.getColumnIndex("_id");
						int uuidCol = db.getColumnIndex("uuid");
						int fileCol = db.getColumnIndex("filePath");
						
						do {
							int id = db.getInt(keyCol);
							String uuid = db.getString(uuidCol);
							String filePath = db.getString(fileCol);
							CommonUtil.Log.i(TAG, "Checking to see if downloaded item at " + filePath + " still exists on disk.");
							File file = new File(filePath);
							if (!file.exists()) {
								if (CommonUtil.Log.iLogLevel > 1) {
									CommonUtil.Log.i(TAG, "Downloaded content was deleted, but database item still exists.  Deleting database item.");
								}
								boolean deleted = deleteFromDb3(id, uuid);
								if (!deleted) {
									if (CommonUtil.Log.iLogLevel > 0) {
										CommonUtil.Log.w(TAG, "delete from db failed for uuid: " + uuid);
									}
								} else {
									// Observers of downloaded assets are notified only when a row
									// was actually deleted.
									Uri uri = Uri.parse("content://"+authority+"/assets/downloaded");
									contentResolver.notifyChange(uri, null);
								}
							}
							
						} while (db.moveToNext());
						
					}
				} finally {
					if (null!=db) {
						db.close();
					}
				}
				
			
		}
	}
	
	/**
	 * Deletes a file, or a directory together with everything below it.
	 * @param file file or directory to delete
	 * @return true if the file or directory itself was deleted
	 */
	private static boolean deleteTree(File file) {
		if (file.isDirectory()) {
			File[] list = file.listFiles();
			if (null!=list) {
				for (File child : list) {
					deleteTree(child);
				}
			}
		}
		return file.delete();
	}
	
	/**
	 * Method deletes a resource from the database.  It also 
	 * deletes any segments associated with the resource
	 * as well as the resource it self from the root manifest table
	 * @param id Id of the file
	 * @param deleteJson uuid of the file
	 * @return false if neither the file nor any segment was deleted or an error occurred
	 */
	private boolean deleteFromDb3(int id, String deleteJson) {
		boolean deleted = true;
		try {
			ContentResolver res = context.getContentResolver();
			int segmentDeleted = 0;
			if (CommonUtil.Log.iLogLevel>2) {
				CommonUtil.Log.d(TAG, "attempting to delete segments for " + deleteJson);
			}
			segmentDeleted = res.delete(FileSegment.SegmentColumns.CONTENT_URI(authority), "parentUuid=?", 
				new String[]{deleteJson});
			if (CommonUtil.Log.iLogLevel>2) {
				CommonUtil.Log.d(TAG, "deleted "+segmentDeleted+" segments from the db.");
			}
			int rootDeleted = 0;
			if (CommonUtil.Log.iLogLevel>2) {
				CommonUtil.Log.d(TAG, "attempting to delete from root manifest " + deleteJson);
			}
			rootDeleted = res.delete(RootManifest.RootManifestColumns.CONTENT_URI(authority), "uuid=?",new String[]{deleteJson});
			if (CommonUtil.Log.iLogLevel>2) {
				CommonUtil.Log.d(TAG, "deleted "+rootDeleted+" records from root");
			}
			if (CommonUtil.Log.iLogLevel>2) {
				CommonUtil.Log.d(TAG, "attempting to delete " + deleteJson);
			}
			int deletedCount = res.delete(com.briridor.virtuososdk.database.impl.provider.File.FileColumns.CONTENT_URI(authority), "_id="+id, null);
			if (CommonUtil.Log.iLogLevel>2) {
				CommonUtil.Log.d(TAG, "deleted "+deletedCount+" from db.");
			}
			if ((deletedCount + segmentDeleted)<=0) {
				deleted = false;
			}
		} catch (Exception ex) {
			if (CommonUtil.Log.iLogLevel>0) {
				CommonUtil.Log.e(TAG, "deleteFromDb(): delete issue ", ex);
			}
			deleted = false;
		}
		return deleted;
	}
	
}
