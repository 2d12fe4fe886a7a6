package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Removes content that is marked for deletion from disk and from the database,
 * registers the matching delete events and broadcasts the results.
 */

public class FileManager implements DeletionCallback {
	private static String TAG = FileManager.class.getName();
	private final Context context;
	private final String authority;
	/**
	 * Non-null only while an unforced deletion thread runs. Forced threads are never stored here,
	 * so they never make remove() defer.
	 */
	DeletionThread deletionThread;
	DeletionObserver contentObserver;
	/**
	 * Guards deletionThread and rerun. All updates to either happen inside this monitor.
	 */
	Object deletionLock;
	
	public class FileDeletionObject {
		public int mId=-1;
		public int mStatus=0;
		public String mAuthority=null;
		public String mFileName=null;
		public String mUuid=null;
		public Context mContext=null;
		public boolean mNotify=false;
		public int mDeleteReason=DELETION_REASON_USER;
		public int mState=0;
		/**
		 * Only read by the state-0 assertion in itemDeleted.
		 */
		public boolean mOnCompleteSetRemoved=false;
		public String mAssetId=null;
	}
	
	/**
	 * Result codes passed to itemDeleted. INVALID and unknown codes are dropped, FAILURE is
	 * retried, and the rest go on to the database cleanup.
	 */
	public static final class DeletionResponse {
			public static final int INVALID=0;
			public static final int NOT_WRITABLE=1;
			public static final int NO_FILE=2;
			public static final int NO_PATH=3;
			public static final int FAILURE=4;
			public static final int SUCCESS=5;

			private DeletionResponse() {
			}
	}
	
	public static int DELETION_REASON_USER=0;
	public static int DELETION_REASON_REMOTE=1;
	public static int DELETION_REASON_INTERNAL=2;
	
	/**
	 * Set when a removal is requested while a thread is running. deleteComplete clears it and
	 * reloads, so rows marked during a pass are not lost.
	 */
	boolean rerun=false;
	/**
	 * Used for forced threads. It forwards itemDeleted but ignores deleteComplete, so a forced
	 * thread finishing never clears deletionThread or triggers a rerun.
	 */
	DeletionCallback deletionListener = new DeletionCallback() {
		@Override
		public void itemDeleted(int result, FileDeletionObject deletionObject) {
			FileManager.this.itemDeleted(result, deletionObject);
		}

		@Override
		public void deleteComplete() {

		}
	};
	
	/**
	 * Constructor
	 * 
	 * @param appContext The application context
	 * @param authority the authority passed from the calling application
	 */
	public FileManager(Context appContext, String authority) {
		context = appContext;
		this.authority = authority;
		deletionLock = new Object();
		contentObserver = new DeletionObserver();
	}
	
	/**
	 * Register an observer on the deletion URI of the content provider that starts
	 * a removal whenever it changes.
	 */
	public void registerContentObserver() {
		if (null!=contentObserver) {
			contentObserver.register();
		}
	}
	
	/**
	 * Unregister the observer on the deletion URI
	 */
	public void unregisterContentObserver() {
		if (null!=contentObserver) {
			contentObserver.unregister();
		}
	}
	
	/**
	 * DeletionObserver class observes the deletion URI of the content provider and calls
	 * remove() if it detects a change.
	 *
	 */
	private class DeletionObserver extends ContentObserver {

		public DeletionObserver() {
			// With no Handler, onChange is called directly rather than posted to a Looper, so
			// remove() may run on a binder thread.
			super(null);
		}
		
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(TAG, "deletion observer received on Change.");
			}
			FileManager.this.remove();
		}		
		
		@Override
		public void onChange(boolean selfChange) {
			// The uri is not used, so older platform callbacks behave the same as the two-argument
			// form.
			onChange(selfChange, null);
		}
		
		void register() {
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(TAG, "registering deletion observer.");
			}
			// notifyForDescendants is true, so changes to URIs below /assets/deletion also start a
			// removal.
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/assets/deletion"), true, this);		
		}
		
		void unregister() {
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(TAG, "unregistering deletion observer.");
			}
			context.getContentResolver().unregisterContentObserver(this);					
		}
		
	}

	
	/**
	 * Builds one deletion object per row that still needs work. Returns an empty array when
	 * nothing matches or the query returns null.
	 */
	private FileDeletionObject[] loadDeletionObjects() {
		List<FileDeletionObject>deletionList = new ArrayList<FileDeletionObject>();
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = context.getContentResolver();
			Uri uri = Uri.parse("content://" + authority + "/content");
			String[] projection = new String[] { "_id", "uuid", "filePath",
					"errorType", "contentState", "assetId" };
			// Rows not yet removed are picked up when errorType is 11 or contentState is non-zero.
			// Removed rows are picked up only in states 1, 2 or 4. A state-3 row is only flagged
			// removed in itemDeleted, so it stops matching after one pass.
			String selection = "( removed=0 AND ( errorType=11 OR contentState!=0 )) OR (removed=1 AND ( contentState=2 OR contentState=1 OR contentState=4))";
	
			cursor = contentResolver.query(uri, projection, selection, null, null);
			if (cursor != null) {
				FileDeletionObject deletionObject ;
				// On an empty cursor moveToFirst leaves it after the last row, so the loop body
				// never runs.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
				    deletionObject = new FileDeletionObject();
					deletionObject.mAuthority = authority;
					deletionObject.mContext = context;
					deletionObject.mFileName = cursor.getString(2);
					deletionObject.mId = cursor.getInt(0);
					int state = cursor.getInt(4);
					if (state == 2) {
						deletionObject.mDeleteReason = DELETION_REASON_REMOTE;
					} else if (state == 4) {
						deletionObject.mDeleteReason = DELETION_REASON_INTERNAL;
					} else {
						deletionObject.mDeleteReason = DELETION_REASON_USER;
					}
					deletionObject.mNotify = true;
					deletionObject.mUuid = cursor.getString(1);
					deletionObject.mStatus = cursor.getInt(3);
					// Raw contentState is kept because itemDeleted branches on it. mDeleteReason
					// above only selects the event text.
					deletionObject.mState = cursor.getInt(4);
					deletionObject.mAssetId = cursor.getString(5);
					deletionList.add(deletionObject);
					if (CommonUtil.Log.iLogLevel > 1) {
						CommonUtil.Log.i(TAG, "Found and created deletion object for file at " + deletionObject.mFileName);
					}
					cursor.moveToNext();
				}
			}
		} finally {
			if (null!=cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return deletionList.toArray(new FileDeletionObject[0]);
	}
	
	/**
	 * Loads the deletion list and starts a deletion thread for it.
	 * If a deletion thread is already running, a rerun is flagged instead.
	 */
	public void remove() {
		if (CommonUtil.Log.iLogLevel > 1) {
			CommonUtil.Log.i(TAG, "Starting remove().");
		}
		synchronized (deletionLock) {
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(TAG, "Passed mDeletionLock in remove().");
			}
			// A running thread, or a rerun already pending, means deleteComplete will reload the
			// full list later. Flagging is enough here.
			if (null!=deletionThread || rerun) {
				this.rerun=true;
				if (CommonUtil.Log.iLogLevel > 1) {
					CommonUtil.Log.i(TAG, "Already have a file deletion thread or mRerun is true.  Setting mRerun to true and returning.");
				}
				return;				
			}
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(TAG, "Calling remove(DeletionObjects[], force).");
			}
			// The query runs while holding deletionLock, so a concurrent deleteComplete waits for
			// it.
			startDeletion(loadDeletionObjects(), false);
		}
		if (CommonUtil.Log.iLogLevel > 1) {
			CommonUtil.Log.i(TAG, "Exited mDeletionLock in remove()");
		}
	}
	
	/**
	 * Removes a single deletion object.
	 * NOTE that this will basically spawn a thread *regardless*
	 */
	public void remove(FileDeletionObject object) {
		if (CommonUtil.Log.iLogLevel > 1) {
			CommonUtil.Log.i(TAG, "Starting remove(DeletionObject).");
		}
		synchronized (deletionLock) {
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(TAG, "Passed mDeletionLock in remove(DeletionObject.  Calling remove(DeletionObjects,force).");
			}
			FileDeletionObject[] list = new FileDeletionObject[1];
			list[0] = object;
			// Forced, so the thread starts even if another is running, and it is not tracked in
			// deletionThread.
			startDeletion(list, true);
		}
		if (CommonUtil.Log.iLogLevel > 1) {
			CommonUtil.Log.i(TAG, "Exited mDeletionLock in remove(DeletionObject).");
		}
		
	}
	
	/**
	 * private method to kick off and update the threads.
	 * 
	 * @param list objects to delete
	 * @param force start a new thread even if one is already running
	 */
	private void startDeletion(FileDeletionObject[] list, boolean force) {
		// Callers already hold deletionLock. Java monitors are reentrant, so this does not block.
		synchronized (deletionLock) {
			if (null!=deletionThread && !force) {
				this.rerun = true;
			} else {
				if (!force) {
					this.rerun=false;
				}
				if (CommonUtil.Log.iLogLevel > 1) {
					CommonUtil.Log.i(TAG, "Removing files objects from disk: ");
				}
				DeletionThread newThread = null;
				// Forced threads report through deletionListener, whose empty deleteComplete
				// leaves deletionThread and rerun untouched.
				newThread = new DeletionThread((force) ? deletionListener : this);
				newThread.setDeletionObjects(list);
				//if its forced then deletion thread will not be set.
				if (!force) {
					deletionThread = newThread;
				}
				newThread.start();
			}
		}
	}
	
	/**
	 * Interface callback method.  When the deletion process is complete,
	 * this function is called.
	 */
	@Override
	public void deleteComplete() {
		if (CommonUtil.Log.iLogLevel > 1) {
			CommonUtil.Log.i(TAG, "Starting deleteComplete().");
		}
		synchronized(deletionLock) {
			if (CommonUtil.Log.iLogLevel > 1) {
				CommonUtil.Log.i(TAG, "Passed mDeletionLock in deleteComplete().");
			}
			// Both deletionThread and rerun must be cleared before calling remove(). Otherwise
			// remove() would see them, set rerun again and return without starting a thread.
			deletionThread = null;
			if (rerun) {
				if (CommonUtil.Log.iLogLevel > 1) {
					CommonUtil.Log.i(TAG, "mRerun is set.  Resetting mRerun to false and calling remove()");
				}
				this.rerun = false;
				remove();
			}
		}
		if (CommonUtil.Log.iLogLevel > 1) {
			CommonUtil.Log.i(TAG, "finished deleteComplete().");
		}
	}

	
	/**
	 * Interface Callback.  When an item is deleted, this method is called to complete
	 * the deletion of the item and broadcast out the appropriate messages.
	 * 
	 * @param result Value is one of the {@link DeletionResponse} values.
	 * 
	 * @param object DeletionObject of the deleted item.
	 */
	@Override
	public void itemDeleted(int result, FileDeletionObject object) {
		boolean deleted = true;
		if (CommonUtil.Log.iLogLevel > 2) {
			CommonUtil.Log.d(TAG, "Deletion completed with " + result);
		}
		if (null==object) {
			if (CommonUtil.Log.iLogLevel > 0) {
				CommonUtil.Log.e(TAG, "Cannot complete deletion for a null object");
			}
			return;				
		}
		// NO_FILE, NOT_WRITABLE, SUCCESS and NO_PATH all continue as if the file were gone.
		// INVALID and unknown codes return without touching the database or broadcasting.
		switch (result) {
			case DeletionResponse.INVALID:
						if (CommonUtil.Log.iLogLevel > 0) {
							CommonUtil.Log.w(TAG, "Invalid deletion request for " + object.mId + " at " + 
									object.mFileName);
						}
						return;
			case DeletionResponse.NO_FILE:
			case DeletionResponse.NOT_WRITABLE:
			case DeletionResponse.SUCCESS:
				break;
			case DeletionResponse.NO_PATH:
				if (CommonUtil.Log.iLogLevel > 0) {
					CommonUtil.Log.w(TAG, "No path provided for " + object.mId);
				}
				break;
			case DeletionResponse.FAILURE:
				if (CommonUtil.Log.iLogLevel > 0) {
					CommonUtil.Log.w(TAG, "deletion failed for " + object.mId + " requesting new delete");
				}
				// State-0 content is retried as a single forced deletion. Other states reload the
				// whole list, which only sets rerun if a thread is running.
				if (object.mState == 0) {
					startDeletion(new FileDeletionObject[] { object }, true);
					return;
				}
				remove();
				return;
		default:
			if (CommonUtil.Log.iLogLevel > 0) {
				CommonUtil.Log.w(TAG, "Unhandled deletion response code " + result);
			}
			return;
		}

		//mark removed for checker and then wipe it when passed over next afterwards.	
		if (object.mState == 0) {
			Assert.assertFalse("CONTENT STATE OKAY - but wanting to set removed??", object.mOnCompleteSetRemoved);
		} else if (object.mState == 4 || object.mState == 1 || 
				object.mState == 2) {
			// States 1, 2 and 4 drop the segments, root manifest and file rows. The asset_delete
			// event is recorded only if something was deleted.
			deleted = deleteFromDb2(object.mId, object.mUuid);				
			if (deleted) {
					if (CommonUtil.Log.iLogLevel >2) {
						CommonUtil.Log.d(TAG, "deletion okay registering event");
					}
					EventInstance event = new EventInstance(context.getContentResolver(), authority);
					IEngVEvent asyncEvent = InterfaceFactory.virtuosoEvent("asset_delete", object.mAssetId);
					// The event data records why the asset went, using the reason derived from
					// contentState at load time.
					if (object.mDeleteReason == DELETION_REASON_REMOTE) {
						asyncEvent.setData("remote");
					} else if (object.mDeleteReason == DELETION_REASON_INTERNAL) {//background or startup
						asyncEvent.setData("internal");
					} else {
						asyncEvent.setData("user");
					}
					event.addEvent(asyncEvent);

			}
		} else if (object.mState == 3) {
			// Expired content keeps its row and is only flagged removed. It returns before the
			// ASSET_DELETED broadcast and sends ASSET_EXPIRED instead.
			markRemoved2(object.mId);
			if (object.mNotify) {
				Bundle bundle = new Bundle();
				bundle.putString("com.briridor.virtuososdk.client.pckg", authority);
				bundle.putInt("_id", object.mId);
				CommonUtil.Broadcasts.sendBroadcastWithContext(this.authority + ".virtuoso.intent.action.ASSET_EXPIRED", bundle, context);
			}
			return;
		} else {
			if (CommonUtil.Log.iLogLevel > 0) {
				CommonUtil.Log.e(TAG, "Invalid contentstate of " + object.mState + " for " + object.mId);
			}
		}
		// Also reached for state 0 and unknown states, where deleted is still true, so
		// ASSET_DELETED is sent if mNotify is set.
		if (deleted && object.mNotify) {
			Bundle bundle = new Bundle();
			bundle.putString("com.briridor.virtuososdk.client.pckg", authority);
			bundle.putInt("_id", object.mId);
			bundle.putString("assetId", object.mAssetId);
			bundle.putString("uuid", object.mUuid);
			CommonUtil.Broadcasts.sendBroadcastWithContext(this.authority + ".virtuoso.intent.action.ASSET_DELETED", bundle, context);
		}

	}
	
	/**
	 * Sets the removed flag on a file record without notifying observers.
	 * @param id Id of the file
	 */
	private void markRemoved2(int id) {
		try {
			ContentResolver contentResolver = context.getContentResolver();
			if (CommonUtil.Log.iLogLevel>2) {
				CommonUtil.Log.d(TAG, "attempting set removed flag on "+id);
			}
			ContentValues values = new ContentValues();
			values.put("removed", 1);
			int update = contentResolver.update(ContentUris.withAppendedId(Uri.parse("content://" + authority + "/internal/silentupdate"), id), values, null, null);
			if (CommonUtil.Log.iLogLevel>2) {
				CommonUtil.Log.d(TAG, "set removed on "+update);
			}
		} catch (Exception ex) {
			if (CommonUtil.Log.iLogLevel>0) {
				CommonUtil.Log.e(TAG, "markRemoved(): issue ", ex);
			}
		}
		
	}
	
	/**
	 * Method deletes a resource from the database.  It also 
	 * deletes any segments associated with the resource
	 * as well as the resource it self from the root manifest table
	 * @param id Id of the file
	 * @param deleteJson uuid of the file
	 * @return false if neither the file nor any segment was deleted or an error occurred
	 */
	private boolean deleteFromDb2(int id, String deleteJson) {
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
			// The id is an int concatenated into the selection, so no selection arguments are
			// needed.
			int deletedCount = res.delete(File.FileColumns.CONTENT_URI(authority), "_id="+id, null);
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
