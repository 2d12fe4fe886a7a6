/*
 * Serves every SDK URI from one ContentProvider by dispatching on path segments. A raw table path,
 * alone or with a numeric id or cid/<uuid>, reaches a table directly; fixed view paths become
 * WHERE clauses over the file table; action paths under update change the state of one asset.
 * Queue actions keep queuePosition dense by reading queued ids in order and renumbering them
 * 0..n-1. After writes it notifies the matching URIs, and after asset changes every asset list
 * path, so observers of any view refresh.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.VSdkDb;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider behind every content://&lt;authority&gt;/... URI of the SDK (the authority is the
 * one the application names in its meta-data com.briridor.virtuososdk.client.pckg).
 * <p>
 * Raw tables: content (file), fragment, event, feed, settings, backplane, registry, manifest.
 * Views (query): assets/* and queue/queuedAssets for the client (through {@link AssetCursorWrapper}),
 * internal/* and content/deferred for the SDK, download/next, feed/deferred, managed/root, feedCount.
 * Actions (update of .../&lt;id&gt;): queue/add|move|reset|flush, download/complete|error|maxerror,
 * internal/update|silentupdate, managed/update, assets/update|expire|delete.
 */
public class VirtuosoProvider extends ContentProvider {
	private static final String TAG = VirtuosoProvider.class.getName();

	private static final String FILE = VSdkDb.FILE_TABLE_NAME;
	/** the assets the client sees */
	private static final String VISIBLE = "contentState=0 AND removed=0";
	/** the assets in the download queue */
	private static final String QUEUED = "addedToQueue=1 AND pending=1 AND contentState=0 AND removed=0";
	/**
	 * errorType 10 is the value download/complete writes, so this view lists completed assets that
	 * are still visible.
	 */
	private static final String DOWNLOADED = "errorType=10 AND " + VISIBLE;
	/**
	 * Does not require removed=0 and also accepts contentState 3, so this set can hold rows
	 * outside VISIBLE; assets/expire writes errorType 11.
	 */
	private static final String EXPIRED = "errorType=11 AND contentState IN (0,3)";
	/**
	 * Matches the values queue/flush writes (addedToQueue 0, errorType 0), so flushed visible
	 * assets land here.
	 */
	private static final String DEFERRED = "errorType=0 AND addedToQueue=0 AND " + VISIBLE;

	/**
	 * Set in attachInfo, which runs before onCreate; onCreate falls back to CommonUtil when it is
	 * still empty.
	 */
	private String authority;

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// A null info keeps any earlier authority and still lets the superclass attach.
		if (info != null) {
			authority = info.authority;
		}
		super.attachInfo(context, info);
	}

	@Override
	public boolean onCreate() {
		if (TextUtils.isEmpty(authority)) {
			authority = CommonUtil.getAuthority(getContext());
		}
		// Must run before any access, since query, insert, update and delete all take their
		// database from VSdkDb.getHelper.
		VSdkDb.init(getContext(), authority);
		return true;
	}

	@Override
	public String getType(Uri uri) {
		List<String> p = uri.getPathSegments();
		String first = p.isEmpty() ? "" : p.get(0);
		// A row URI is exactly two segments with an all-digit second, e.g. fragment/12 is an item,
		// while fragment/cid/x is a directory.
		boolean item = p.size() == 2 && isNumber(p.get(1));
		if ("fragment".equals(first)) {
			return item ? FileSegment.SegmentColumns.CONTENT_ITEM_TYPE : FileSegment.SegmentColumns.CONTENT_TYPE;
		} else if ("feed".equals(first)) {
			return item ? Feed.FeedColumns.CONTENT_ITEM_TYPE : Feed.FeedColumns.CONTENT_TYPE;
		} else if ("event".equals(first)) {
			return item ? Event.EventColumns.CONTENT_ITEM_TYPE : Event.EventColumns.CONTENT_TYPE;
		} else if ("registry".equals(first)) {
			return Registry.RegistryColumns.CONTENT_TYPE;
		} else if ("manifest".equals(first)) {
			return RootManifest.RootManifestColumns.CONTENT_TYPE;
		}
		// Any other first segment, including content and view paths such as assets/root, gets the
		// file table types.
		return item ? File.FileColumns.CONTENT_ITEM_TYPE : File.FileColumns.CONTENT_TYPE;
	}

	// ===== query

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> p = uri.getPathSegments();
		String path = TextUtils.join("/", p);
		VSdkDb.DatabaseHelper helper = VSdkDb.getHelper();
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			// Returns a one-row count of the feed table, with no notification URI set.
			if ("feedCount".equals(path)) {
				Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + VSdkDb.FEED_TABLE_NAME, null);
				return c;
			}
			String table = rawTable(p);
			if (table != null) {
				String where = selection;
				String[] args = selectionArgs;
				// Row and uuid forms narrow the caller's selection, e.g. content/7 with
				// "pending=1" queries "(_id=?) AND (pending=1)" with args ["7", ...]; feeds match
				// on feedUuid, other tables on uuid.
				if (p.size() == 2 && isNumber(p.get(1))) {
					where = and("_id=?", where);
					args = prepend(p.get(1), args);
				} else if (p.size() == 3 && "cid".equals(p.get(1))) {
					where = and(("feed".equals(p.get(0)) ? "feedUuid" : "uuid") + "=?", where);
					args = prepend(p.get(2), args);
				}
				Cursor c = db.query(table, projection, where, args, null, null, sortOrder);
				c.setNotificationUri(getContext().getContentResolver(), uri);
				return c;
			}
			String view = viewSelection(path);
			if (view == null) {
				// Paths that are neither raw tables nor known views, e.g. assets/unknown, are
				// rejected.
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			// Ignores the caller's selection and sort order and returns at most one row.
			if ("download/next".equals(path)) {
				return nextDownload(db, projection);
			}
			String where = and(view, selection);
			if (path.startsWith("assets/") || "queue/queuedAssets".equals(path)) {
				// client views: the wrapper adds the playlist and checks the play windows
				String[] clientProjection = projection != null ? projection : AssetCursorWrapper.CLIENT_FULL_PROJECTION();
				// Always reads every column plus filePath as playlist; the caller's projection, or
				// the full client projection when null, goes to the wrapper, which shapes the rows
				// from these columns.
				Cursor c = db.query(FILE, new String[] { "*", "filePath AS playlist" }, where, selectionArgs, null, null, sortOrder);
				c.setNotificationUri(getContext().getContentResolver(), uri);
				if ("queue/queuedAssets".equals(path)) {
					return new QueuedAssetCursorWrapper(c, authority, clientProjection);
				}
				return new AssetCursorWrapper(c, authority, clientProjection);
			}
			// Internal views such as internal/root and managed/root return plain file rows in the
			// caller's projection.
			Cursor c = db.query(FILE, projection, where, selectionArgs, null, null, sortOrder);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		} finally {
			helper.releaseDatabase();
		}
	}

	/**
	 * The first queued asset that may download now: not at the error limit and inside its start
	 * window. When the application blocks the queue on errors (feature flag 1), an errored first
	 * asset stops the queue.
	 */
	private Cursor nextDownload(SQLiteDatabase db, String[] projection) {
		// Seconds since the epoch, the unit this class also writes to modifyTime and completeTime.
		long now = System.currentTimeMillis() / 1000;
		boolean blockOnError = (featureFlags(db) & 1) == 1;
		// Without flag 1, assets with three or more errors are skipped so a later one can run;
		// with it they stay eligible so the check below can stop the queue. Only assets whose
		// startWindow has passed count.
		String where = QUEUED + (blockOnError ? "" : " AND errorCount<3") + " AND startWindow<=?";
		Cursor c = db.query(FILE, projection, where, new String[] { String.valueOf(now) }, null, null,
				"queuePosition ASC, _id ASC", "1");
		// The check reads errorCount from the result, so it applies only when the projection is
		// null or includes that column; a blocked queue returns an empty cursor with the requested
		// columns.
		if (blockOnError && c.moveToFirst()) {
			int index = c.getColumnIndex("errorCount");
			if (index >= 0 && c.getLong(index) >= 3) {
				c.close();
				return new MatrixCursor(projection != null ? projection : new String[] { "_id" });
			}
		}
		// moveToFirst above moved the cursor, so it is rewound before the first row for a caller's
		// moveToNext loop.
		c.moveToPosition(-1);
		return c;
	}

	/**
	 * Reads the sdkfeatureflags registry value as a decimal bit mask; missing, empty or
	 * non-numeric values count as 0, i.e. no flags.
	 */
	private int featureFlags(SQLiteDatabase db) {
		Cursor c = db.query(VSdkDb.REGISTRY_TABLE_NAME, new String[] { "value" }, "name=?", new String[] { "sdkfeatureflags" }, null, null, null);
		try {
			if (c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
				return Integer.parseInt(c.getString(0));
			}
		} catch (NumberFormatException e) {
			CommonUtil.Log.w(TAG, "invalid feature flags");
		} finally {
			c.close();
		}
		return 0;
	}

	private static String viewSelection(String path) {
		if ("assets/root".equals(path) || "internal/root".equals(path)) {
			return "(" + VISIBLE + " OR " + EXPIRED + ")";
		} else if ("assets/downloaded".equals(path) || "internal/downloaded".equals(path)) {
			return DOWNLOADED;
		} else if ("assets/expiredAssets".equals(path) || "internal/expiredAssets".equals(path)) {
			return EXPIRED;
		} else if ("assets/deferred".equals(path) || "content/deferred".equals(path)) {
			return DEFERRED;
		} else if ("queue/queuedAssets".equals(path) || "internal/queue/queuedAssets".equals(path) || "download/next".equals(path)) {
			return QUEUED;
		} else if ("feed/deferred".equals(path)) {
			return "autoCreated=1 AND " + VISIBLE;
		} else if ("managed/root".equals(path)) {
			return "subscribed=1 AND " + VISIBLE;
		}
		return null;
	}

	/**
	 * @return the table behind a raw table URI (the table, its row, a row by uuid), or null
	 */
	private static String rawTable(List<String> p) {
		// A raw path is the table alone, table/<digits> or table/cid/<uuid>; any other shape, e.g.
		// content/deferred or assets/root, returns null and is treated as a view or action.
		if (p.isEmpty()) {
			return null;
		}
		String first = p.get(0);
		boolean plain = p.size() == 1 || (p.size() == 2 && isNumber(p.get(1))) || (p.size() == 3 && "cid".equals(p.get(1)));
		if (!plain) {
			return null;
		}
		if ("content".equals(first)) {
			return FILE;
		} else if ("fragment".equals(first)) {
			return VSdkDb.FRAGMENT_TABLE_NAME;
		} else if ("event".equals(first)) {
			return VSdkDb.EVENT_TABLE_NAME;
		} else if ("feed".equals(first)) {
			return VSdkDb.FEED_TABLE_NAME;
		} else if ("settings".equals(first)) {
			return VSdkDb.SETTINGS_TABLE_NAME;
		} else if ("backplane".equals(first)) {
			return VSdkDb.BACKPLANE_TABLE_NAME;
		} else if ("registry".equals(first)) {
			return VSdkDb.REGISTRY_TABLE_NAME;
		} else if ("manifest".equals(first)) {
			return VSdkDb.ROOT_MANIFEST_TABLE_NAME;
		}
		return null;
	}

	// ===== insert

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> p = uri.getPathSegments();
		// Only the bare table path accepts inserts, so content/5 or any view path throws.
		String table = p.size() == 1 ? rawTable(p) : null;
		if (table == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id;
		VSdkDb.DatabaseHelper helper = VSdkDb.getHelper();
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			if (VSdkDb.REGISTRY_TABLE_NAME.equals(table)) {
				// CONFLICT_REPLACE makes an insert that clashes with an existing row under the
				// table's constraints replace it instead of failing.
				id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				id = db.insert(table, null, values);
			}
		} finally {
			helper.releaseDatabase();
		}
		// SQLiteDatabase returns -1 when an insert fails; that gives null and no notification.
		if (id < 0) {
			return null;
		}
		Uri created = ContentUris.withAppendedId(uri, id);
		// File inserts refresh every asset list without the queue signal; registry and fragment
		// inserts notify nobody; other tables notify the URI used.
		if (FILE.equals(table)) {
			notifyAssets(false);
		} else if (!VSdkDb.REGISTRY_TABLE_NAME.equals(table) && !VSdkDb.FRAGMENT_TABLE_NAME.equals(table)) {
			notify(uri);
		}
		return created;
	}

	// ===== update

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> p = uri.getPathSegments();
		// Raw table URIs are plain updates; the rest are actions of the form <group>/<verb>/<id>.
		String table = rawTable(p);
		if (table != null) {
			return updateRaw(uri, p, table, values, selection, selectionArgs);
		}
		if (p.size() < 2) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String action = p.get(0) + "/" + p.get(1);
		String id = p.size() > 2 ? p.get(2) : null;
		// A null values becomes empty so the actions below can copy and read it.
		if (values == null) {
			values = new ContentValues();
		}
		VSdkDb.DatabaseHelper helper = VSdkDb.getHelper();
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		// Only internal/silentupdate clears this, so its change refreshes no asset lists.
		boolean queueChanged = true;
		try {
			// Takes no id: every queued asset leaves the queue with errorType 0 and a position
			// past any real one, which makes it match the deferred view.
			if ("queue/flush".equals(action)) {
				ContentValues v = new ContentValues();
				v.put("addedToQueue", 0);
				v.put("errorType", 0);
				v.put("queuePosition", Integer.MAX_VALUE);
				count = db.update(FILE, v, QUEUED, null);
			} else if (id == null || !isNumber(id)) {
				throw new IllegalArgumentException("Unknown URI " + uri);
			} else if ("queue/add".equals(action)) {
				// The target position is taken out of the values before the update because
				// placeInQueue writes it; without one the asset goes last.
				int pos = values.containsKey("queuePosition") ? values.getAsInteger("queuePosition") : Integer.MAX_VALUE;
				ContentValues v = new ContentValues(values);
				v.remove("queuePosition");
				v.put("addedToQueue", 1);
				v.put("pending", 1);
				v.put("errorType", 1);
				v.put("modifyTime", System.currentTimeMillis() / 1000);
				count = db.update(FILE, v, "_id=?", new String[] { id });
				placeInQueue(db, Long.parseLong(id), pos);
			} else if ("queue/move".equals(action)) {
				int pos = values.containsKey("queuePosition") ? values.getAsInteger("queuePosition") : Integer.MAX_VALUE;
				ContentValues v = new ContentValues(values);
				v.remove("queuePosition");
				// With only queuePosition given, no row update runs and count is 1, so the move
				// still refreshes the asset lists.
				count = v.size() > 0 ? db.update(FILE, v, "_id=?", new String[] { id }) : 1;
				placeInQueue(db, Long.parseLong(id), pos);
			} else if ("queue/reset".equals(action)) {
				ContentValues v = new ContentValues();
				v.put("errorCount", 0);
				count = db.update(FILE, v, "_id=?", new String[] { id });
				ContentValues status = new ContentValues();
				status.put("errorType", 1);
				// Reset always zeroes the error count but sets errorType back to 1 only for an
				// asset still queued and pending whose errorType is not 1, 2, 10 or 11.
				db.update(FILE, status, "_id=? AND addedToQueue=1 AND pending=1 AND errorType NOT IN (1,2,10,11)", new String[] { id });
			} else if ("download/complete".equals(action)) {
				ContentValues v = new ContentValues(values);
				v.put("errorType", 10);
				v.put("pending", 0);
				v.put("addedToQueue", 0);
				v.put("queuePosition", Integer.MAX_VALUE);
				// A completeTime that is missing, null or not positive becomes now; a positive
				// caller value is kept.
				if (!v.containsKey("completeTime") || v.getAsLong("completeTime") == null || v.getAsLong("completeTime") <= 0) {
					v.put("completeTime", System.currentTimeMillis() / 1000);
				}
				v.put("modifyTime", System.currentTimeMillis() / 1000);
				count = db.update(FILE, v, "_id=?", new String[] { id });
				// The completed asset left the queue, so the remaining positions are renumbered to
				// close the gap.
				compactQueue(db);
			} else if ("download/error".equals(action) || "download/maxerror".equals(action)) {
				ContentValues v = new ContentValues(values);
				v.put("modifyTime", System.currentTimeMillis() / 1000);
				count = db.update(FILE, v, "_id=?", new String[] { id });
			} else if ("internal/update".equals(action) || "internal/silentupdate".equals(action)
					|| "managed/update".equals(action) || "assets/update".equals(action)) {
				// These four actions apply the caller's values unchanged to one row.
				count = db.update(FILE, values, "_id=?", new String[] { id });
				queueChanged = !"internal/silentupdate".equals(action);
			} else if ("assets/expire".equals(action)) {
				ContentValues v = new ContentValues();
				v.put("errorType", 11);
				v.put("contentState", File.CONTENT_STATE_EXPIRED);
				v.put("addedToQueue", 0);
				v.put("queuePosition", Integer.MAX_VALUE);
				v.put("modifyTime", System.currentTimeMillis() / 1000);
				count = db.update(FILE, v, "_id=?", new String[] { id });
				compactQueue(db);
			} else if ("assets/delete".equals(action)) {
				// delete_reason 1 and 2 pick the remote and internal delete states; any other or
				// missing reason uses the plain delete state.
				Integer reason = values.getAsInteger("delete_reason");
				int state = File.CONTENT_STATE_FOR_DELETE;
				if (reason != null && reason == 1) {
					state = File.CONTENT_STATE_FOR_DELETE_REMOTE;
				} else if (reason != null && reason == 2) {
					state = File.CONTENT_STATE_FOR_DELETE_INTERNAL;
				}
				ContentValues v = new ContentValues();
				v.put("contentState", state);
				v.put("addedToQueue", 0);
				v.put("queuePosition", Integer.MAX_VALUE);
				v.put("modifyTime", System.currentTimeMillis() / 1000);
				count = db.update(FILE, v, "_id=?", new String[] { id });
				compactQueue(db);
			} else {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} finally {
			helper.releaseDatabase();
		}
		// Signal URIs are sent after the database is released; a delete with reason 1 sends
		// dq/remoteremoval instead of dq/removal.
		if ("assets/delete".equals(action)) {
			Integer reason = values.getAsInteger("delete_reason");
			notify(signal(reason != null && reason == 1 ? "dq/remoteremoval" : "dq/removal"));
			notify(signal("assets/deletion"));
		} else if ("assets/expire".equals(action)) {
			notify(signal("dq/removal"));
			notify(signal("assets/deletion"));
		} else if ("queue/flush".equals(action)) {
			notify(signal("dq/removal"));
		} else if ("queue/add".equals(action) || "queue/move".equals(action) || "queue/reset".equals(action)) {
			notify(signal("dq/switch"));
		}
		// The asset lists refresh only when a row changed, so a flush of an empty queue sends
		// dq/removal alone.
		if (queueChanged && count > 0) {
			notifyAssets(true);
		}
		return count;
	}

	private int updateRaw(Uri uri, List<String> p, String table, ContentValues values, String selection, String[] selectionArgs) {
		String where = selection;
		String[] args = selectionArgs;
		// Segment count alone picks the form here, since rawTable already limited the path to
		// table/<digits> or table/cid/<uuid>.
		if (p.size() == 2) {
			where = and("_id=?", where);
			args = prepend(p.get(1), args);
		} else if (p.size() == 3) {
			where = and(("feed".equals(p.get(0)) ? "feedUuid" : "uuid") + "=?", where);
			args = prepend(p.get(2), args);
		}
		int count;
		VSdkDb.DatabaseHelper helper = VSdkDb.getHelper();
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			count = db.update(table, values, where, args);
		} finally {
			helper.releaseDatabase();
		}
		if (count > 0) {
			if (FILE.equals(table)) {
				notifyAssets(false);
			} else if (!VSdkDb.REGISTRY_TABLE_NAME.equals(table) && !VSdkDb.FRAGMENT_TABLE_NAME.equals(table)) {
				notify(Uri.parse("content://" + authority + "/" + p.get(0)));
			}
		}
		return count;
	}

	// ===== delete

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> p = uri.getPathSegments();
		String path = TextUtils.join("/", p);
		int count;
		VSdkDb.DatabaseHelper helper = VSdkDb.getHelper();
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// assets/delete is not a raw path, so it is checked first; it removes file rows by the
			// caller's selection, then every fragment row whatever that selection was, and
			// notifies even when nothing was deleted.
			if ("assets/delete".equals(path)) {
				// every asset with its segments
				count = db.delete(FILE, selection, selectionArgs);
				db.delete(VSdkDb.FRAGMENT_TABLE_NAME, null, null);
			} else {
				String table = rawTable(p);
				if (table == null) {
					throw new IllegalArgumentException("Unknown URI " + uri);
				}
				String where = selection;
				String[] args = selectionArgs;
				if (p.size() == 2) {
					where = and("_id=?", where);
					args = prepend(p.get(1), args);
				} else if (p.size() == 3) {
					where = and(("feed".equals(p.get(0)) ? "feedUuid" : "uuid") + "=?", where);
					args = prepend(p.get(2), args);
				}
				count = db.delete(table, where, args);
				// Deleted file rows may have been queued, so the queue is renumbered.
				if (FILE.equals(table)) {
					compactQueue(db);
				}
			}
		} finally {
			helper.releaseDatabase();
		}
		if ("assets/delete".equals(path)) {
			notify(signal("dq/removal"));
			notifyAssets(true);
		} else if (count > 0 && "content".equals(p.get(0))) {
			notifyAssets(true);
		} else if (count > 0 && !"registry".equals(p.get(0)) && !"fragment".equals(p.get(0))) {
			notify(Uri.parse("content://" + authority + "/" + p.get(0)));
		}
		return count;
	}

	// ===== queue order

	/**
	 * Puts an asset at a place of the queue (past the end: last) and numbers the queue 0..n-1.
	 */
	private void placeInQueue(SQLiteDatabase db, long id, int pos) {
		// The asset is left out of the queued list so it is not counted twice; e.g. queue [10, 11,
		// 12] with 20 added at 1 gives [10, 20, 11, 12] numbered 0..3, and a negative position
		// puts it first.
		List<Long> ids = queuedIds(db, id);
		int at = pos < 0 ? 0 : Math.min(pos, ids.size());
		ids.add(at, id);
		number(db, ids);
	}

	private void compactQueue(SQLiteDatabase db) {
		// Passes -1 as the excluded id so that, for positive row ids, every queued asset is
		// renumbered.
		number(db, queuedIds(db, -1));
	}

	private List<Long> queuedIds(SQLiteDatabase db, long except) {
		List<Long> ids = new ArrayList<Long>();
		// Ties in queuePosition are broken by _id so renumbering is deterministic.
		Cursor c = db.query(FILE, new String[] { "_id" }, QUEUED + " AND _id<>?", new String[] { String.valueOf(except) }, null, null,
				"queuePosition ASC, _id ASC");
		try {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	private void number(SQLiteDatabase db, List<Long> ids) {
		for (int i = 0; i < ids.size(); i++) {
			ContentValues v = new ContentValues();
			v.put("queuePosition", i);
			db.update(FILE, v, "_id=?", new String[] { String.valueOf(ids.get(i)) });
		}
	}

	// ===== helpers

	private Uri signal(String path) {
		return Uri.parse("content://" + authority + "/" + path);
	}

	private void notify(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * Tells the observers of the asset lists that they changed.
	 */
	private void notifyAssets(boolean queue) {
		// Every list path is notified on any asset change, whether or not its view holds the
		// changed row; internal views and download/next are not in this list.
		String[] paths = { "content", "assets/root", "assets/downloaded", "assets/expiredAssets", "assets/deferred",
				"queue/queuedAssets", "managed/root" };
		for (String path : paths) {
			notify(signal(path));
		}
		if (queue) {
			// Sent for update actions and deletes, not for raw file inserts or raw updates, which
			// pass false.
			notify(signal("queue/observerchange"));
		}
	}

	/**
	 * Digits only, so negative numbers and empty strings are never treated as row ids.
	 */
	private static boolean isNumber(String s) {
		if (TextUtils.isEmpty(s)) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Parentheses keep an OR inside either clause from binding across the AND; an empty second
	 * clause leaves the first alone.
	 */
	private static String and(String a, String b) {
		return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
	}

	/**
	 * The path value goes first because its ? comes first in the clause built by and.
	 */
	private static String[] prepend(String first, String[] rest) {
		if (rest == null) {
			return new String[] { first };
		}
		String[] all = new String[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}
}
