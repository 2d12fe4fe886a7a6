package com.briridor.virtuososdk.database.impl.provider;

import android.annotation.SuppressLint;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.text.TextUtils;

import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a cursor wrapper for Asset database queries that exposes only the
 * columns of the requested projection, computes size values for the size
 * columns and returns a generated playlist URL for the playlist column.
 *  
 * @exclude
 */
@SuppressLint("DefaultLocale")
public class AssetCursorWrapper extends CursorWrapper implements CrossProcessCursor {

	public static final String TAG = "com.briridor.virtuososdk.AssetCursor";
	
	/** Projection for asset downloads */
	public static final String [] CLIENT_FULL_PROJECTION()
	{
		final String [] result = new String[]
				{
				"_id",
				"contentType",
				"uuid",
				"assetUrl",
				"assetId",
				"contentLength",
				"mimeType",
				"creationTime",
				"modifyTime",
				"completeTime",
				"httpStatusCode",
				"hlsFragmentCount",
				"hlsFragmentCompletedCount",
				"bitrate",
				"targetDuration",
				"filePath",
				"playlist",
				"errorType",
				"errorCount",
				"autoCreated",
				"subscribed",
				"feedUuid",
				"hlsdownloadEncryptionKeys",
				"queuePosition",
				"eap",
				"ead",
				"description",
				"startWindow",
				"endWindow",
				"firstPlayTime",
				"customHeaders",
				"currentSize",
				"expectedSize",
				"subContentType",
				};
		return result; 
	}
	
	
	/** class to contain an index of the virtual column and the actual index */
	protected final class ColumnMapper {
		
		private int actual;		// the column in the delegate cursor
		private int mapped;		// the mapped column for the wrapper - if this is -1 value is not present in wrapper
		
		public ColumnMapper(int mapped, int actual) {
			super();
			this.actual = actual;
			this.mapped = mapped;
		}
		
		public int getActual() {
			return actual;
		}
		
		
		public int getMapped() {
			return mapped;
		}
	}
	
	
	/** 
	 * holds the mapping of column names to mapped index and underlying position
	 */
	protected final Map<String,ColumnMapper> columnMappers;
	
	/** mapped columns for faster lookup */
	protected final ColumnMapper filePathMapper;
	protected final ColumnMapper eadMapper;
	protected final ColumnMapper eapMapper;
	protected final ColumnMapper startWindowMapper;
	protected final ColumnMapper endWindowMapper;
	protected final ColumnMapper firstPlayTimeMapper;
	protected final ColumnMapper completeTimeMapper;
	protected final ColumnMapper contentTypeMapper;
	protected final ColumnMapper playlistMapper;
	protected final ColumnMapper assetUrlMapper;
	protected final ColumnMapper currentSizeMapper;
	protected final ColumnMapper placeholderMapper;
	protected final ColumnMapper hlsFragmentCompletedCountMapper;
	protected final ColumnMapper expectedSizeMapper;
	protected final ColumnMapper hlsFragmentCountMapper;
	protected final ColumnMapper errorTypeMapper;
	protected final ColumnMapper audioBitrateMapper;
	protected final ColumnMapper uuidMapper;
	protected final ColumnMapper subContentTypeMapper;
	
	protected final int indexMap[][];	// indicates the relationship between the wrapper column offsets and the underlying delegate
	protected final String[] columnNames;
	protected final String manifestKey;
	
	
	/**
	 * Creates a cursor wrapper
	 * @param cursor
	 */
	public AssetCursorWrapper(Cursor cursor, String manifestKey, String[] projection) {
		super(cursor);
		this.manifestKey = manifestKey;
		this.columnMappers = new HashMap<String, AssetCursorWrapper.ColumnMapper>();
		this.indexMap = new int[projection.length][1];
		this.columnNames = projection;
		// Starting at (-1, -1) means a column missing from the delegate never matches a real
		// wrapper index in the comparisons below.
		this.filePathMapper = new ColumnMapper(-1, -1);
		this.eadMapper = new ColumnMapper(-1, -1);
		this.eapMapper = new ColumnMapper(-1, -1);
		this.startWindowMapper = new ColumnMapper(-1, -1);
		this.endWindowMapper = new ColumnMapper(-1, -1);
		this.firstPlayTimeMapper = new ColumnMapper(-1, -1);
		this.completeTimeMapper = new ColumnMapper(-1, -1);
		this.contentTypeMapper = new ColumnMapper(-1, -1);
		this.playlistMapper = new ColumnMapper(-1, -1);
		this.assetUrlMapper = new ColumnMapper(-1, -1);
		this.currentSizeMapper = new ColumnMapper(-1, -1);
		this.placeholderMapper = new ColumnMapper(-1, -1);
		this.hlsFragmentCompletedCountMapper = new ColumnMapper(-1, -1);
		this.expectedSizeMapper = new ColumnMapper(-1, -1);
		this.hlsFragmentCountMapper = new ColumnMapper(-1, -1);
		this.errorTypeMapper = new ColumnMapper(-1, -1);
		this.audioBitrateMapper = new ColumnMapper(-1, -1);
		this.uuidMapper = new ColumnMapper(-1, -1);
		this.subContentTypeMapper = new ColumnMapper(-1, -1);
		List<String> projList = Arrays.asList(projection);
		// Every delegate column gets a mapper, but only names also in the projection get a wrapper
		// index; the others keep mapped -1, so getColumnIndex hides them.
		for(String columnName : cursor.getColumnNames())
		{
			int mappedIndex = projList.indexOf(columnName);
			int actual = cursor.getColumnIndex(columnName);
			this.columnMappers.put(columnName, new ColumnMapper(mappedIndex, actual));
			if (mappedIndex >= 0)
			{
				indexMap[mappedIndex][0] = actual;
			}
			
			// build up some specific mappers
			if (columnName.equals("filePath"))
			{
				filePathMapper.actual = actual;
				// When the column is outside the projection, mappers compared against wrapper
				// indices keep mapped -1; the others fall back to the delegate index.
				filePathMapper.mapped = mappedIndex;
			} else if (columnName.equals("ead"))
			{
				eadMapper.actual = actual;
				eadMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			} else if (columnName.equals("eap"))
			{
				eapMapper.actual = actual;
				eapMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			} else if (columnName.equals("startWindow"))
			{
				startWindowMapper.actual = actual;
				startWindowMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			} else if (columnName.equals("endWindow"))
			{
				endWindowMapper.actual = actual;
				endWindowMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			} else if (columnName.equals("firstPlayTime"))
			{
				firstPlayTimeMapper.actual = actual;
				firstPlayTimeMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			} else if (columnName.equals("completeTime"))
			{
				completeTimeMapper.actual = actual;
				completeTimeMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			} else if (columnName.equals("contentType"))
			{
				contentTypeMapper.actual = actual;
				contentTypeMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			} else if (columnName.equals("playlist"))
			{
				playlistMapper.actual = actual;
				playlistMapper.mapped = mappedIndex;
			} else if (columnName.equals("assetUrl"))
			{
				assetUrlMapper.actual = actual;
				assetUrlMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			} else if (columnName.equals("uuid"))
			{
				uuidMapper.actual = actual;
				uuidMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			} else if (columnName.equals("audio_bitrate"))
			{
				audioBitrateMapper.actual = actual;
				audioBitrateMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			} else if (columnName.equals("currentSize"))
			{
				currentSizeMapper.actual = actual;
				currentSizeMapper.mapped = mappedIndex;
			} else if (columnName.equals("expectedSize"))
			{
				expectedSizeMapper.actual = actual;
				expectedSizeMapper.mapped = mappedIndex;
			} else if (columnName.equals("hlsFragmentCompletedCount"))
			{
				hlsFragmentCompletedCountMapper.actual = actual;
				hlsFragmentCompletedCountMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			} else if (columnName.equals("hlsFragmentCount"))
			{
				hlsFragmentCountMapper.actual = actual;
				hlsFragmentCountMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			} else if (columnName.equals("errorType"))
			{
				errorTypeMapper.actual = actual;
				errorTypeMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			}else if (columnName.equals("subContentType"))
			{
				subContentTypeMapper.actual = actual;
				subContentTypeMapper.mapped = (mappedIndex == -1)?actual:mappedIndex;
			}
			
		}
		
	}
	
	/**
	 * Checks to see whether the file referenced by the provided index here is 
	 * still within the permissionable window for playback. If it is determined 
	 * to be outside of the current window this function returns false. If the
	 * file path index is provided also checks to see whether the file exists
	 * on disk returning a false value if it does not.
	 * @param index
	 * @return false if the element referenced outside the permissionable window
	 * or if the path is provided and index the element is not present on disk.
	 * true if the index is within permissionable window and the path exists
	 */
	protected boolean isFileAvailable(int index) {
		boolean bRet = true;
		// Index -1 or one past the projection width counts as unavailable.
		if ((index != -1) && (index < super.getColumnCount())) {
			if ((index == filePathMapper.mapped) || (index == playlistMapper.mapped)) {
				long completed = super.getLong(completeTimeMapper.actual);
				long e = PermissionManager.effectiveExpiry(super.getLong(eadMapper.actual), super.getLong(eapMapper.actual), 
										super.getLong(endWindowMapper.actual), completed, super.getLong(firstPlayTimeMapper.actual));
				// Times are compared in whole seconds since the epoch. The asset is available when
				// s <= n < e; with s = 100 and e = 200, n = 150 passes but n = 200 does not.
				long n = System.currentTimeMillis() / 1000;
				long s = super.getLong(startWindowMapper.actual);
				bRet = ((s <= n) && (e > n));
				if (bRet) {
					if (index == filePathMapper.mapped) {
						if (bRet) {
							//look up the filename in the filepath field and check if the file exists
							String fileName = super.getString(filePathMapper.actual);
							// An empty or null path is not checked on disk and keeps the result
							// true.
							if (!TextUtils.isEmpty(fileName)) {
								bRet = (new File(fileName).exists());
							}
						}						
					}					
				} else {
					if (CommonUtil.Log.iLogLevel > 2) {
						CommonUtil.Log.i(TAG, "File outside of window e: " + e + " n: " + n + " s: " + s);
					}						
				}				
			}
		} else {
			bRet = false;
		}		
		return bRet;		
	}
	
	@Override
	public byte[] getBlob(int columnIndex) {
		return super.getBlob(toCursorIndex(columnIndex));
	}
	
	@Override
	public double getDouble(int columnIndex) {
		double lRet;
		if (columnIndex == currentSizeMapper.mapped || columnIndex == expectedSizeMapper.mapped) {
			// Size values go through getLong so the same adjustments apply whatever getter the
			// caller uses.
			lRet = getLong(columnIndex);	// call the getlong api for this column so the adjustments are applied
		} else {
			lRet = super.getDouble(toCursorIndex(columnIndex));
		}
		return lRet;
	}
	
	@Override
	public float getFloat(int columnIndex) {
		float lRet;
		if (columnIndex == currentSizeMapper.mapped || columnIndex == expectedSizeMapper.mapped) {
			lRet = getLong(columnIndex);	// call the getlong api for this column so the adjustments are applied
		} else {
			lRet = super.getFloat(toCursorIndex(columnIndex));
		}
		return lRet;
	}
	
	@Override
	public int getInt(int columnIndex) {
		int lRet;
		if (columnIndex == currentSizeMapper.mapped || columnIndex == expectedSizeMapper.mapped) {
			// The narrowing cast wraps for sizes above Integer.MAX_VALUE; 3,000,000,000 becomes
			// -1,294,967,296.
			lRet = (int)getLong(columnIndex);	// call the getlong api for this column so the adjustments are applied
		} else {
			lRet = super.getInt(toCursorIndex(columnIndex));
		}
		return lRet;
	}
	
	@Override
	public long getLong(int columnIndex) {
		long lRet;		
		if (columnIndex == currentSizeMapper.mapped) {
			int type = super.getInt(contentTypeMapper.actual);
			if (type == 1) {
				lRet = super.getLong(currentSizeMapper.actual);				
				if (CommonUtil.Log.iLogLevel > 2) {
					CommonUtil.Log.i(TAG, "Not downloading using current value: " + lRet);
				}						
			} else if (type == 4) {
				lRet = super.getLong(currentSizeMapper.actual);
				if (CommonUtil.Log.iLogLevel > 2) {
					CommonUtil.Log.i(TAG, "Returning current size based on database val from downloader: " + Long.toString(lRet));
				}						
			} else {
				lRet = super.getLong(toCursorIndex(columnIndex));
			}
			
		} else if (columnIndex == expectedSizeMapper.mapped) {
			int type = super.getInt(contentTypeMapper.actual);
			if (type == 4) {			
				// Reads the stored current size, as the rules above do for this content type; kept
				// as a double so the division below does not truncate.
				double curr = super.getLong(currentSizeMapper.actual);
				long cc = super.getLong(hlsFragmentCompletedCountMapper.actual);				
				long fc = super.getLong(hlsFragmentCountMapper.actual);
				// Extrapolates the full size from the completed fragments. For example, 50,000,000
				// bytes over 10 of 40 fragments gives 200,000,000. With no completed fragments the
				// estimate is 0.
				lRet = (long) ((cc > 0) ? (curr/cc) * fc : 0.0);
				if (CommonUtil.Log.iLogLevel > 2) {
					CommonUtil.Log.i(TAG, "Returning expected size based on database calculations: " + lRet);
				}						
				
				// A zero or negative estimate is replaced only by a positive stored value;
				// otherwise the estimate is returned as is.
				if (lRet <= 0) {
					// if the heuristic result is <= 0 then fall through to original db value
					long dbRet = super.getLong(toCursorIndex(columnIndex));
					if (dbRet > 0) {
						lRet = dbRet;
					}
				}
				
			} else {
				lRet = super.getLong(toCursorIndex(columnIndex));
			}
		} else {
			lRet = super.getLong(toCursorIndex(columnIndex));
		}
		return lRet;
		
	}
	
	// watch for potential overflow in case of very large download sizes.
	@Override
	public short getShort(int columnIndex) {
		short lRet;
		if (columnIndex == currentSizeMapper.mapped || columnIndex == expectedSizeMapper.mapped) {
			// Truncates twice, first to int and then to short, so only the low 16 bits of the size
			// survive.
			lRet = (short)((int)getLong(columnIndex));	// call the getlong api for this column so the adjustments are applied
		} else {
			lRet = super.getShort(toCursorIndex(columnIndex));
		}
		return lRet;
	}
	
	
	@Override
	public String getString(int columnIndex) {
		String lRet = super.getString(toCursorIndex(columnIndex));
		if (playlistMapper.mapped == columnIndex) {
			CommonUtil.Log.d(TAG, "Getting playlist for file: " + lRet);
			// return a generated playlist file
			int subType = super.getInt(subContentTypeMapper.actual);
			long audioPlaylistBitrate = super.getLong(audioBitrateMapper.actual);
			String uuid = super.getString(uuidMapper.actual);
			CommonUtil.Log.d(TAG, "Asset Id is: " + uuid + " and audio bitrate for file is: " + audioPlaylistBitrate);
			// Sub content type 4 picks one of two playlist kinds depending on whether an audio
			// bitrate is stored; every other sub type is passed straight through.
			if (subType == 4) {
				if (audioPlaylistBitrate <= 0) {	//only requesting video
					lRet = CommonUtil.createPlaylistFile(CommonUtil.getProxy(), lRet, manifestKey, uuid, 6);
				} else {
					//audio bitrate is present
					lRet = CommonUtil.createPlaylistFile(CommonUtil.getProxy(), lRet, manifestKey, uuid, 7);
				}
			} else {
				lRet = CommonUtil.createPlaylistFile(CommonUtil.getProxy(), lRet, manifestKey, uuid, subType);
			}			
			CommonUtil.Log.d(getClass().getName(), "Generated dynamic manifest URL: " + lRet);
		} else if (expectedSizeMapper.mapped == columnIndex && lRet != null) {
			lRet = Long.toString(getLong(columnIndex));
		}

		return lRet;
	}
	
	
	
	@Override
	public boolean isNull(int columnIndex) {
		return super.isNull(toCursorIndex(columnIndex));
	}
	
	
	@Override
	public int getColumnCount() {
		// The width is the requested projection, not the delegate cursor, so extra delegate
		// columns are never exposed.
		return columnNames.length;
	}
	
	
	/**
	 * Returns the index of the corresponding field in the wrapped cursor if the column is present
	 * in the original projection
	 * @param columnName
	 * @return
	 */
	protected int resolveColumn(String columnName) {
		ColumnMapper temp = columnMappers.get(columnName);
		// Names that are not columns of the delegate have no mapper and resolve to -1.
		return ((temp != null)?temp.mapped:-1);
	}
	
	/**
	 * Translate the API column index into the actual index in the 
	 * wrapped cursor. We depend on the assumption that the caller
	 * coordinates with the original projection and not the wrapped
	 * cursor.
	 * @param columnIndex
	 * @return
	 */
	protected int toCursorIndex(int columnIndex) {
		// Expects an index in the caller's projection; anything outside 0..projection length - 1
		// throws ArrayIndexOutOfBoundsException.
		return(indexMap[columnIndex][0]);
	}
	
	
	@Override
	public int getColumnIndex(String columnName) {
		int lRet = -1;
		lRet = resolveColumn(columnName);
		return lRet;
	}
	
	
	@Override
	public int getColumnIndexOrThrow(String columnName) {
		final int index = getColumnIndex(columnName);
		if (index == -1) {
			throw new IllegalArgumentException("Invalid Column " + columnName);
		}
		return index;
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		String lRet = null;
		if ((columnIndex >= 0) && (columnIndex < columnNames.length)) {
			lRet = columnNames[columnIndex];			
		}
		return lRet;		
	}
	
	@Override
	public String[] getColumnNames() {
		return columnNames;
	}
	
	
	/**
	 * Manual implementation of the fillWindow api
	 * @see android.database.CrossProcessCursor#fillWindow(int, CursorWindow)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void fillWindow(int startPosition, CursorWindow window) {
		// startPosition equal to getCount is accepted and simply leaves an empty window.
		if (startPosition < 0 || startPosition > getCount()) {
            return;
        }
        // Holds a reference so the window stays alive while it is filled; released in finally even
        // when filling stops early.
        window.acquireReference();
        try {
            // Positions one row before the start so the first moveToNext lands on startPosition.
            moveToPosition(startPosition - 1);
            window.clear();
            window.setStartPosition(startPosition);
            int columnNum = getColumnCount();
            window.setNumColumns(columnNum);
            // Stops when the cursor runs out of rows or the window has no room for another row.
            while (moveToNext() && window.allocRow()) {
                for (int i = 0; i < columnNum; i++) {
                    // Every value is written as text through this wrapper's getString, so the
                    // playlist column carries the generated URL and numeric columns reach the
                    // other process as strings.
                    String field = getString(i);
                    if (field != null) {
                        // A failed put drops the partly written row so the window holds no
                        // half-filled rows.
                        if (!window.putString(field, getPosition(), i)) {
                            window.freeLastRow();
                            break;
                        }
                    } else {
                        if (!window.putNull(getPosition(), i)) {
                            window.freeLastRow();
                            break;
                        }
                    }
                }
            }
        } catch (IllegalStateException e) {
            // simply ignore it
        } finally {
            window.releaseReference();
        }
	}


	/**
	 * This api is not implemented in this implementation although will
	 * return a generic value
	 * 
	 * @see android.database.CrossProcessCursor#getWindow()
	 */
	@Override
	public CursorWindow getWindow() {
		// This api is not implemented in this implementation although will
		// return a generic value
		return null;
	}

	/**
	 * This api is not actually supported by this implementation although
	 * will return a generic value.
	 * 
	 * @see android.database.CrossProcessCursor#onMove(int, int)
	 */
	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		// Every move is accepted; rows are read from the delegate, not from a window.
		return true;
	}


}
