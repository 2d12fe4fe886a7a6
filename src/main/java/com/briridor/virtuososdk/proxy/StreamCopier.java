package com.briridor.virtuososdk.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Basic Stream writer that does pretty much what
 * the name states. It copies bytes from one stream 
 * to another.
 *
 */
final class StreamCopier implements IProxyStreamWriter{

	private static final String logTag = StreamCopier.class.getName();

	/** The size of the buffer used for the data. */
    final static int BUFFER_SIZE = 8192;

    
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
    @Override
	public void write (final InputStream input, final OutputStream output)
    {
    	final byte[] buffer = new byte[BUFFER_SIZE];
        int l;
        try{
	        while((l = readChunk(input, buffer))  != -1){
	            output.write(buffer,0,l);
	        }
        }catch(IOException e){
        	// The interface declares no checked exception, so pass it on unchanged
        	throw StreamCopier.<RuntimeException>rethrowUnchecked(e);
        }
    }
    
    // Reads the next chunk of the input into the buffer.
    protected int readChunk(final InputStream input, final byte[] buffer) throws IOException {
    	return input.read(buffer);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    	throw (T) thrown;
    }
        
}
