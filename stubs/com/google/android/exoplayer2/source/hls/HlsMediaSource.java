// Stand-in for ExoPlayer 2 (r2.1 API shape): written from the calls in this project; a plain renderer, no decoding.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * An HLS stream: the stand-in reads the playlist (the first variant of a master playlist) and sums
 * its segment durations; a playlist without #EXT-X-ENDLIST is live and has no duration.
 */
public final class HlsMediaSource implements MediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /**
     * The event handler and listener are dropped, so no load events are ever reported, unlike
     * ExoPlayer, which posts load started, completed, canceled and error events to this listener
     * on that handler.
     */
    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long readDurationMs() throws IOException {
        Uri playlistUri = this.uri;
        for (int depth = 0; depth < 2; depth++) {
            List<String> lines = readLines(playlistUri);
            if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
                throw new ParserException("Not an HLS playlist: " + playlistUri);
            }
            String variant = null;
            boolean streamInf = false;
            boolean ended = false;
            double seconds = 0;
            for (String line : lines) {
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    streamInf = true;
                } else if (line.startsWith("#EXTINF:")) {
                    String value = line.substring(8);
                    int comma = value.indexOf(',');
                    seconds += Double.parseDouble((comma >= 0 ? value.substring(0, comma) : value).trim());
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    ended = true;
                } else if (streamInf && variant == null && !line.isEmpty() && !line.startsWith("#")) {
                    variant = line;
                }
            }
            if (variant == null) {
                return ended ? (long) (seconds * 1000d) : C.TIME_UNSET;
            }
            playlistUri = Uri.parse(java.net.URI.create(playlistUri.toString()).resolve(variant).toString());
        }
        throw new ParserException("Nested master playlists: " + this.uri);
    }

    private List<String> readLines(Uri playlistUri) throws IOException {
        List<String> lines = new ArrayList<>();
        DataSourceInputStream in = new DataSourceInputStream(this.dataSourceFactory.createDataSource(), new DataSpec(playlistUri));
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line.trim());
            }
        } finally {
            in.close();
        }
        return lines;
    }

    @Override
    public void addTextFormats(List<Format> formats) {
    }

    @Override
    public String toString() {
        return "HlsMediaSource[" + this.uri + "]";
    }
}
