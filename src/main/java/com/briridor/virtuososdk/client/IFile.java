package com.briridor.virtuososdk.client;

/**
 * A single file asset.
 */
public interface IFile extends IAsset {

	/**
	 * @return the local path the file is stored at
	 */
	String getFilePath();

	/**
	 * @return the mime type the file is expected to have
	 */
	String getExpectedMimeType();
}
