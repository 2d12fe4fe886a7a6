package com.briridor.virtuososdk.proxy;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The IProxyStreamWriter public interface.
 * 
 * Writes bytes from one stream to another, not closing either stream
 *
 */
public interface IProxyStreamWriter {
	
	/**
	 * Reads bytes from the InputStream input, and 
	 * write them to the OutputStream output.
	 * <p>
	 * </p>
	 * Neither input nor output are closed by 
	 * this method.
	 * <p></p>
	 * Parameters:
	 * <p>input – InputStream to read bytes from 
	 * <p>output – OutputStream to write bytes to 
	 * <p>Throws:
	 * <p>IOException – if an I/O error occurs
	 * <p>NullPointerException – if input or output is null
	 * 
	 * @param input The input stream.
	 * @param output The output stream.
	 */
	public void write(InputStream input, OutputStream output);

}
