// Stand-in for ExoPlayer 2 (r2.1 API shape): written from the calls in this project; a plain renderer, no decoding.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;

public final class DataSourceInputStream extends InputStream {

    private final DataSource dataSource;
    private final DataSpec dataSpec;
    private final byte[] single = new byte[1];
    private boolean opened;

    public DataSourceInputStream(DataSource dataSource, DataSpec dataSpec) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
    }

    public void open() throws IOException {
        if (!this.opened) {
            this.dataSource.open(this.dataSpec);
            this.opened = true;
        }
    }

    @Override
    public int read() throws IOException {
        int n = read(this.single, 0, 1);
        return n < 0 ? -1 : this.single[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        open();
        int n = this.dataSource.read(buffer, offset, length);
        return n == C.RESULT_END_OF_INPUT ? -1 : n;
    }

    @Override
    public void close() throws IOException {
        // Here a read after close reopens the source; ExoPlayer's stream stays closed and such a
        // read fails its state check.
        if (this.opened) {
            this.dataSource.close();
            this.opened = false;
        }
    }
}
