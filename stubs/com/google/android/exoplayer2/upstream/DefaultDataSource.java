// Stand-in for ExoPlayer 2 (r2.1 API shape): written from the calls in this project; a plain renderer, no decoding.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads http(s) URIs with the user agent, and file, content, asset and resource URIs through the content resolver. */
public final class DefaultDataSource implements DataSource {

    private final Context context;
    private final String userAgent;
    private Uri uri;
    private InputStream in;
    private HttpURLConnection connection;

    public DefaultDataSource(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.uri = dataSpec.uri;
        String scheme = this.uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            this.connection = (HttpURLConnection) new URL(this.uri.toString()).openConnection();
            this.connection.setConnectTimeout(8000);
            this.connection.setReadTimeout(8000);
            if (this.userAgent != null) {
                this.connection.setRequestProperty("User-Agent", this.userAgent);
            }
            int code = this.connection.getResponseCode();
            // A status outside 2xx throws a plain IOException here; ExoPlayer's HTTP source throws
            // its InvalidResponseCodeException, which carries the code and headers.
            if (code < 200 || code > 299) {
                this.connection.disconnect();
                this.connection = null;
                throw new IOException("Response code: " + code + " for " + this.uri);
            }
            this.in = this.connection.getInputStream();
            long length = this.connection.getContentLengthLong();
            return length < 0 ? C.LENGTH_UNSET : length;
        }
        InputStream stream = this.context.getContentResolver().openInputStream(this.uri);
        if (stream == null) {
            throw new FileNotFoundException(String.valueOf(this.uri));
        }
        this.in = stream;
        // Content, file and resource URIs report an unknown length here, even for a local file,
        // whose byte count ExoPlayer's file source returns.
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        int read = this.in.read(buffer, offset, readLength);
        return read < 0 ? C.RESULT_END_OF_INPUT : read;
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (this.in != null) {
                this.in.close();
            }
        } finally {
            this.in = null;
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }
        }
    }
}
