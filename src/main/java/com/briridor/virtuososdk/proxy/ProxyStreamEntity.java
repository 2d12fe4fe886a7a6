package com.briridor.virtuososdk.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * The Proxy streaming Http Entity
 *
 */
class ProxyStreamEntity extends AbstractHttpEntity {

    private final InputStream stream;
	private final IProxyStreamWriter writer;
	private boolean written = false;
	
	/**
	 * 	Instantiates a new stream entity.
	 * 
	 * @param writer The Proxy stream writer. May not be null.
	 * @param stream The raw data to send with the entity. May not be null.
	 */
    public ProxyStreamEntity(final IProxyStreamWriter writer, final InputStream stream) {
        super();
        if (stream == null) {
            throw new IllegalArgumentException("Source input stream can not be null");
        }
        if (writer == null) {
            throw new IllegalArgumentException("writer can not be null");
        }
        this.stream = stream;
        this.writer	= writer;
    }

    public boolean isRepeatable() {
        return false;
    }

    public long getContentLength() {
        return -1;
    }

    public InputStream getContent() {
        return this.stream;
    }

    public void writeTo(final OutputStream outstream) {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        try {
            writer.write(this.stream, outstream);
            written = true;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing more can be done with the source stream
            }
        }
    }

    public boolean isStreaming() {
        return !written;
    }

    public void consumeContent() throws IOException {
    	written = true;
    	stream.close();
    }  
}
