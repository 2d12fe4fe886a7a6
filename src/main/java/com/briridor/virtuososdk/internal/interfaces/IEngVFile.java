package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentResolver;
import android.content.Context;

import com.briridor.virtuososdk.client.IFile;

/**
 * Engine view of a file asset.
 */
public interface IEngVFile extends IFile, IEngVAsset {

	/**
	 * @return the path the engine writes the file to
	 */
	String internalFilePath();

	/**
	 * Works out the file path again from the current settings.
	 */
	void regenerateFilePath(ContentResolver cr, String contentFilter, Context context);

	void setFilePath(String path);
}
