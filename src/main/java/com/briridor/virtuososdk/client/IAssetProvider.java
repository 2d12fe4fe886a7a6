package com.briridor.virtuososdk.client;

import android.database.Cursor;
import android.net.Uri;

/**
 * A view of assets kept by the SDK, read through a cursor.
 */
public interface IAssetProvider {

	Cursor getCursor();

	Cursor getCursor(String[] projection, String selection, String[] selectionArgs);

	Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder);

	/**
	 * @return the content URI of the view
	 */
	Uri CONTENT_URI();
}
