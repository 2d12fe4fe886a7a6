package com.briridor.virtuososdk.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Reads a downloaded file for the proxy.
 */
public class VirtuosoFileInputStream extends FileInputStream {

	public VirtuosoFileInputStream(File file) throws FileNotFoundException {
		super(file);
	}
}
