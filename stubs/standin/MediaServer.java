// Stand-in for the media hosts the player reads (stream, caption, SMIL and ad-tag servers) and the
// download SDK fetches (MP4 files, HLS with AES-128 keys, Smooth and DASH): a small HTTP server on
// 127.0.0.1 that serves media generated from what a test registers, with byte ranges.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves media made from the registered descriptions, computed on each request:
 * <ul>
 * <li>{@link #addMp4}: an MP4 file (ftyp, moov with a movie header holding the duration, mdat);</li>
 * <li>{@link #addHls}: an HLS media playlist of equal segments, without #EXT-X-ENDLIST when live,
 * and its MPEG-TS segments (path + "/segN.ts");</li>
 * <li>{@link #addWebVtt}: a WebVTT file with one cue per text, each lasting the given time;</li>
 * <li>{@link #addSmil}: a SMIL document with a video element and a textstream per caption track;</li>
 * <li>{@link #addAdTag}: a VMAP document with an AdBreak per offset and its MediaFile;</li>
 * <li>{@link #addEncryptedHls}: an HLS master playlist with a variant per bandwidth, each variant's
 * segments AES-128 encrypted under two keys (the second from the middle on);</li>
 * <li>{@link #addSmooth}: a Smooth Streaming manifest (.ism/Manifest) with a video stream of one
 * quality level per bitrate and an audio stream, and their fragments;</li>
 * <li>{@link #addDash}: a DASH MPD with a video set of one representation per bandwidth addressed by
 * a SegmentTemplate and an audio set addressed by a SegmentList, and their segments.</li>
 * </ul>
 * GET and HEAD honour "Range: bytes=a-b" (206 with Content-Range); other paths are 404. The query
 * string is ignored. Every request path is recorded in {@link #requests()}, the Range header of each
 * ranged request in {@link #ranges()}; {@link #interruptOnce} cuts the next answer for a path short.
 */
public final class MediaServer {

    private interface Body {
        byte[] bytes(String path);
    }

    private static final class Resource {
        final String contentType;
        final Body body;

        Resource(String contentType, Body body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final Map<String, Resource> resources = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Integer> interruptions = new ConcurrentHashMap<>();
    private LocalHttpServer server;

    /** Starts on a free port. */
    public MediaServer start() throws IOException {
        return start(0);
    }

    public MediaServer start(int port) throws IOException {
        this.server = new LocalHttpServer(port, this::handle);
        return this;
    }

    public void stop() {
        if (this.server != null) {
            this.server.stop();
            this.server = null;
        }
    }

    /** The full URL of a path on this server. */
    public String url(String path) {
        return this.server.getBaseUrl() + (path.startsWith("/") ? path : "/" + path);
    }

    /** The paths requested so far, in order. */
    public List<String> requests() {
        synchronized (this.requests) {
            return new ArrayList<>(this.requests);
        }
    }

    /** "path Range" of each request that asked for a range, in order. */
    public List<String> ranges() {
        synchronized (this.ranges) {
            return new ArrayList<>(this.ranges);
        }
    }

    /** The body served at a path (null when nothing is registered there). */
    public byte[] body(String path) {
        Resource resource = this.resources.get(path);
        return resource == null ? null : resource.body.bytes(path);
    }

    /**
     * The next GET of the path announces the whole length but sends only the first bytes, then
     * the connection closes.
     */
    public MediaServer interruptOnce(String path, int bytes) {
        this.interruptions.put(path, bytes);
        return this;
    }

    public MediaServer addMp4(String path, final long durationMs) {
        this.resources.put(path, new Resource("video/mp4", new Body() {
            @Override
            public byte[] bytes(String p) {
                return mp4(durationMs);
            }
        }));
        return this;
    }

    public MediaServer addHls(final String path, final int segmentSeconds, final int segments, final boolean live) {
        this.resources.put(path, new Resource("application/vnd.apple.mpegurl", new Body() {
            @Override
            public byte[] bytes(String p) {
                StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
                out.append("#EXT-X-TARGETDURATION:").append(segmentSeconds).append('\n');
                out.append("#EXT-X-MEDIA-SEQUENCE:0\n");
                if (!live) {
                    out.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
                }
                String name = path.substring(path.lastIndexOf('/') + 1);
                for (int i = 0; i < segments; i++) {
                    out.append("#EXTINF:").append(segmentSeconds).append(".0,\n").append(name).append("/seg").append(i).append(".ts\n");
                }
                if (!live) {
                    out.append("#EXT-X-ENDLIST\n");
                }
                return out.toString().getBytes(StandardCharsets.UTF_8);
            }
        }));
        for (int i = 0; i < segments; i++) {
            this.resources.put(path + "/seg" + i + ".ts", new Resource("video/mp2t", new Body() {
                @Override
                public byte[] bytes(String p) {
                    return transportStream(segmentSeconds);
                }
            }));
        }
        return this;
    }

    public MediaServer addWebVtt(String path, final long cueMs, final String... texts) {
        this.resources.put(path, new Resource("text/vtt", new Body() {
            @Override
            public byte[] bytes(String p) {
                StringBuilder out = new StringBuilder("WEBVTT\n\n");
                for (int i = 0; i < texts.length; i++) {
                    out.append(i + 1).append('\n').append(time(i * cueMs)).append(" --> ").append(time((i + 1) * cueMs)).append('\n');
                    out.append(texts[i]).append("\n\n");
                }
                return out.toString().getBytes(StandardCharsets.UTF_8);
            }
        }));
        return this;
    }

    /**
     * A SMIL document for a video at videoPath (its type the format name the app reads, "mp4" or
     * "hls") and captions given as pairs of path and language label.
     */
    public MediaServer addSmil(String path, final String title, final String videoPath, final String videoType, final long durationMs,
            final String... captionPathsAndLabels) {
        this.resources.put(path, new Resource("application/smil+xml", new Body() {
            @Override
            public byte[] bytes(String p) {
                StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<smil xmlns=\"http://www.w3.org/2005/SMIL21/Language\">\n<body>\n<par>\n");
                out.append("<video src=\"").append(url(videoPath)).append("\" title=\"").append(title)
                        .append("\" type=\"").append(videoType).append("\" dur=\"").append(durationMs).append("ms\"/>\n");
                for (int i = 0; i + 1 < captionPathsAndLabels.length; i += 2) {
                    out.append("<textstream src=\"").append(url(captionPathsAndLabels[i])).append("\" type=\"text/vtt\" alt=\"")
                            .append(captionPathsAndLabels[i + 1]).append("\"/>\n");
                }
                out.append("</par>\n</body>\n</smil>\n");
                return out.toString().getBytes(StandardCharsets.UTF_8);
            }
        }));
        return this;
    }

    /**
     * A VMAP ad tag: offsets in seconds (0 = "start", -1 = "end"), each break's ad at adPath.
     */
    public MediaServer addAdTag(String path, final String adPath, final float... offsetsSeconds) {
        this.resources.put(path, new Resource("application/xml", new Body() {
            @Override
            public byte[] bytes(String p) {
                StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n");
                int n = 0;
                for (float offset : offsetsSeconds) {
                    String timeOffset = offset == 0f ? "start" : offset < 0f ? "end" : time((long) (offset * 1000f));
                    out.append("<vmap:AdBreak timeOffset=\"").append(timeOffset).append("\" breakType=\"linear\" breakId=\"break").append(n).append("\">\n");
                    out.append("<vmap:AdSource id=\"ad").append(n++).append("\"><vmap:VASTAdData><VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>");
                    out.append("<MediaFile delivery=\"progressive\" type=\"video/mp4\">").append(url(adPath)).append("</MediaFile>");
                    out.append("</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST></vmap:VASTAdData></vmap:AdSource>\n</vmap:AdBreak>\n");
                }
                out.append("</vmap:VMAP>\n");
                return out.toString().getBytes(StandardCharsets.UTF_8);
            }
        }));
        return this;
    }

    /**
     * An HLS master playlist at masterPath with one variant per bandwidth ("v&lt;bandwidth&gt;/index.m3u8"
     * beside it), each of segmentSeconds-long MPEG-TS segments ("segN.ts") encrypted with AES-128
     * (CBC, the IV the segment's media sequence number) under "key0.key", from the middle on
     * under "key1.key". A key is the MD5 of its own path.
     */
    public MediaServer addEncryptedHls(final String masterPath, final int segmentSeconds, final int segments, final int... bandwidths) {
        final String base = masterPath.substring(0, masterPath.lastIndexOf('/') + 1);
        this.resources.put(masterPath, new Resource("application/vnd.apple.mpegurl", new Body() {
            @Override
            public byte[] bytes(String p) {
                StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
                for (int bandwidth : bandwidths) {
                    out.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=").append(bandwidth)
                            .append(",CODECS=\"avc1.42e01e,mp4a.40.2\"\n").append('v').append(bandwidth).append("/index.m3u8\n");
                }
                return out.toString().getBytes(StandardCharsets.UTF_8);
            }
        }));
        for (final int bandwidth : bandwidths) {
            final String variant = base + "v" + bandwidth + "/";
            this.resources.put(variant + "index.m3u8", new Resource("application/vnd.apple.mpegurl", new Body() {
                @Override
                public byte[] bytes(String p) {
                    StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
                    out.append("#EXT-X-TARGETDURATION:").append(segmentSeconds).append("\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
                    for (int i = 0; i < segments; i++) {
                        if (i == 0 || i == segments / 2) {
                            out.append("#EXT-X-KEY:METHOD=AES-128,URI=\"key").append(i == 0 ? 0 : 1).append(".key\"\n");
                        }
                        out.append("#EXTINF:").append(segmentSeconds).append(".0,\nseg").append(i).append(".ts\n");
                    }
                    out.append("#EXT-X-ENDLIST\n");
                    return out.toString().getBytes(StandardCharsets.UTF_8);
                }
            }));
            for (int k = 0; k < 2; k++) {
                this.resources.put(variant + "key" + k + ".key", new Resource("application/octet-stream", new Body() {
                    @Override
                    public byte[] bytes(String p) {
                        return md5(p);
                    }
                }));
            }
            for (int i = 0; i < segments; i++) {
                final int index = i;
                this.resources.put(variant + "seg" + i + ".ts", new Resource("video/mp2t", new Body() {
                    @Override
                    public byte[] bytes(String p) {
                        byte[] plain = transportStream(segmentSeconds);
                        System.arraycopy(concat(int32(bandwidth), int32(index)), 0, plain, 4, 8);
                        return aes(md5(variant + "key" + (index < segments / 2 ? 0 : 1) + ".key"), index, plain);
                    }
                }));
            }
        }
        return this;
    }

    /**
     * A Smooth Streaming presentation at ismPath ("…/name.ism"): its manifest at "Manifest", a video
     * stream with a quality level per bitrate and an audio stream (64 kbit/s), each of chunks
     * fragments of chunkSeconds at "QualityLevels(bitrate)/Fragments(video|audio=start)", the
     * start in units of 100 ns.
     */
    public MediaServer addSmooth(final String ismPath, final int chunkSeconds, final int chunks, final int... videoBitrates) {
        final long d = chunkSeconds * 10000000L;
        this.resources.put(ismPath + "/Manifest", new Resource("text/xml", new Body() {
            @Override
            public byte[] bytes(String p) {
                StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                out.append("<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" TimeScale=\"10000000\" Duration=\"").append(d * chunks).append("\">\n");
                out.append("<StreamIndex Type=\"video\" Name=\"video\" Chunks=\"").append(chunks).append("\" QualityLevels=\"").append(videoBitrates.length)
                        .append("\" MaxWidth=\"1280\" MaxHeight=\"720\" DisplayWidth=\"1280\" DisplayHeight=\"720\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">\n");
                for (int i = 0; i < videoBitrates.length; i++) {
                    int width = 320 * (i + 1);
                    out.append("<QualityLevel Index=\"").append(i).append("\" Bitrate=\"").append(videoBitrates[i]).append("\" FourCC=\"H264\" MaxWidth=\"")
                            .append(width).append("\" MaxHeight=\"").append(width * 9 / 16).append("\" CodecPrivateData=\"000000016742E01E\"/>\n");
                }
                chunkList(out, chunks, d);
                out.append("</StreamIndex>\n");
                out.append("<StreamIndex Type=\"audio\" Name=\"audio\" Language=\"en\" Chunks=\"").append(chunks)
                        .append("\" QualityLevels=\"1\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">\n");
                out.append("<QualityLevel Index=\"0\" Bitrate=\"64000\" FourCC=\"AACL\" SamplingRate=\"44100\" Channels=\"2\" BitsPerSample=\"16\" PacketSize=\"4\" AudioTag=\"255\" CodecPrivateData=\"1210\"/>\n");
                chunkList(out, chunks, d);
                out.append("</StreamIndex>\n</SmoothStreamingMedia>\n");
                return out.toString().getBytes(StandardCharsets.UTF_8);
            }
        }));
        for (int i = 0; i < chunks; i++) {
            for (int bitrate : videoBitrates) {
                fragment(ismPath + "/QualityLevels(" + bitrate + ")/Fragments(video=" + (i * d) + ")", "video/mp4", bitrate, i, chunkSeconds);
            }
            fragment(ismPath + "/QualityLevels(64000)/Fragments(audio=" + (i * d) + ")", "audio/mp4", 64000, i, chunkSeconds);
        }
        return this;
    }

    /**
     * A DASH presentation at mpdPath: a video set with a representation per bandwidth addressed by a
     * SegmentTemplate ("video/&lt;id&gt;/init.mp4", "video/&lt;id&gt;/&lt;number&gt;.m4s", numbers from 1)
     * and an audio set (64 kbit/s) addressed by a SegmentList ("audio/init.mp4", "audio/N.m4s"),
     * each of segments segments of segmentSeconds.
     */
    public MediaServer addDash(final String mpdPath, final int segmentSeconds, final int segments, final int... videoBandwidths) {
        final String base = mpdPath.substring(0, mpdPath.lastIndexOf('/') + 1);
        this.resources.put(mpdPath, new Resource("application/dash+xml", new Body() {
            @Override
            public byte[] bytes(String p) {
                String total = "PT" + (segmentSeconds * segments) + "S";
                StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                out.append("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" minBufferTime=\"PT2S\" mediaPresentationDuration=\"")
                        .append(total).append("\">\n<Period id=\"0\" start=\"PT0S\" duration=\"").append(total).append("\">\n");
                out.append("<AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">\n");
                out.append("<SegmentTemplate timescale=\"1000\" duration=\"").append(segmentSeconds * 1000)
                        .append("\" startNumber=\"1\" initialization=\"video/$RepresentationID$/init.mp4\" media=\"video/$RepresentationID$/$Number$.m4s\"/>\n");
                for (int bandwidth : videoBandwidths) {
                    out.append("<Representation id=\"v").append(bandwidth).append("\" bandwidth=\"").append(bandwidth).append("\" codecs=\"avc1.42e01e\"/>\n");
                }
                out.append("</AdaptationSet>\n<AdaptationSet id=\"1\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"en\">\n");
                out.append("<Representation id=\"a64000\" bandwidth=\"64000\" codecs=\"mp4a.40.2\">\n<SegmentList timescale=\"1000\" duration=\"")
                        .append(segmentSeconds * 1000).append("\">\n<Initialization sourceURL=\"audio/init.mp4\"/>\n");
                for (int i = 1; i <= segments; i++) {
                    out.append("<SegmentURL media=\"audio/").append(i).append(".m4s\"/>\n");
                }
                out.append("</SegmentList>\n</Representation>\n</AdaptationSet>\n</Period>\n</MPD>\n");
                return out.toString().getBytes(StandardCharsets.UTF_8);
            }
        }));
        for (int bandwidth : videoBandwidths) {
            fragment(base + "video/v" + bandwidth + "/init.mp4", "video/mp4", bandwidth, -1, 0);
            for (int i = 1; i <= segments; i++) {
                fragment(base + "video/v" + bandwidth + "/" + i + ".m4s", "video/mp4", bandwidth, i, segmentSeconds);
            }
        }
        fragment(base + "audio/init.mp4", "audio/mp4", 64000, -1, 0);
        for (int i = 1; i <= segments; i++) {
            fragment(base + "audio/" + i + ".m4s", "audio/mp4", 64000, i, segmentSeconds);
        }
        return this;
    }

    private static void chunkList(StringBuilder out, int chunks, long d) {
        for (int i = 0; i < chunks; i++) {
            out.append("<c n=\"").append(i).append("\" d=\"").append(d).append("\"/>\n");
        }
    }

    /**
     * A media fragment: a moof with the stream's rate and the fragment's number (-1 for an
     * initialization segment, served as a moov), then an mdat of a hundred bytes per second.
     */
    private void fragment(String path, String contentType, final int rate, final int number, final int seconds) {
        this.resources.put(path, new Resource(contentType, new Body() {
            @Override
            public byte[] bytes(String p) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                box(out, number < 0 ? "moov" : "moof", concat(int32(rate), int32(number)));
                byte[] media = new byte[Math.max(1, seconds * 100)];
                for (int i = 0; i < media.length; i++) {
                    media[i] = (byte) (i + number);
                }
                box(out, "mdat", media);
                return out.toByteArray();
            }
        }));
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-128-CBC with PKCS7 padding, the IV the media sequence number (HLS without an IV). */
    private static byte[] aes(byte[] key, int sequence, byte[] plain) {
        try {
            byte[] iv = new byte[16];
            System.arraycopy(int32(sequence), 0, iv, 12, 4);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            this.requests.add(path);
            Resource resource = this.resources.get(path);
            String method = exchange.getRequestMethod();
            if (resource == null || !("GET".equals(method) || "HEAD".equals(method))) {
                byte[] message = (resource == null ? "Not found: " + path : "Method not allowed").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(resource == null ? 404 : 405, message.length);
                exchange.getResponseBody().write(message);
                return;
            }
            byte[] body = resource.body.bytes(path);
            int from = 0;
            int to = body.length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                this.ranges.add(path + " " + range);
            }
            if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
                String[] bounds = range.substring(6).trim().split("-", -1);
                try {
                    if (bounds[0].isEmpty()) {
                        from = Math.max(0, body.length - Integer.parseInt(bounds[1]));
                    } else {
                        from = Integer.parseInt(bounds[0]);
                        if (!bounds[1].isEmpty()) {
                            to = Math.min(to, Integer.parseInt(bounds[1]));
                        }
                    }
                } catch (NumberFormatException e) {
                    from = -1;
                }
                if (from < 0 || from >= body.length || from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            exchange.getResponseHeaders().set("Content-Type", resource.contentType);
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            int length = to - from + 1;
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(length));
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, length);
                OutputStream out = exchange.getResponseBody();
                Integer cut = "GET".equals(method) ? this.interruptions.remove(path) : null;
                if (cut != null && cut < length) {
                    // part of the body, then the connection goes: the client reads a short body
                    out.write(body, from, cut);
                    out.flush();
                    throw new IOException("interrupted after " + cut + " bytes");
                }
                out.write(body, from, length);
            }
        } finally {
            exchange.close();
        }
    }

    private static String time(long ms) {
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3600000L, (ms / 60000L) % 60, (ms / 1000L) % 60, ms % 1000L);
    }

    /** ftyp, then moov with an mvhd (version 0, timescale 1000), then an mdat of one byte per 10 ms. */
    private static byte[] mp4(long durationMs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", concat(ascii("isom"), int32(512), ascii("isomiso2mp41")));
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        write(mvhd, int32(0));            // version 0, flags
        write(mvhd, int32(0));            // creation time
        write(mvhd, int32(0));            // modification time
        write(mvhd, int32(1000));         // timescale
        write(mvhd, int32((int) durationMs));
        write(mvhd, int32(0x00010000));   // rate 1.0
        write(mvhd, new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0}); // volume 1.0, reserved
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int value : matrix) {
            write(mvhd, int32(value));
        }
        write(mvhd, new byte[24]);        // pre-defined
        write(mvhd, int32(2));            // next track id
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        box(moov, "mvhd", mvhd.toByteArray());
        box(out, "moov", moov.toByteArray());
        byte[] media = new byte[(int) Math.max(1, durationMs / 10)];
        for (int i = 0; i < media.length; i++) {
            media[i] = (byte) i;
        }
        box(out, "mdat", media);
        return out.toByteArray();
    }

    /** MPEG-TS packets (188 bytes, sync byte 0x47, PID 0x100, continuity counter), ten per second. */
    private static byte[] transportStream(int seconds) {
        int packets = Math.max(1, seconds * 10);
        byte[] data = new byte[packets * 188];
        for (int i = 0; i < packets; i++) {
            int offset = i * 188;
            data[offset] = 0x47;
            data[offset + 1] = (byte) (i == 0 ? 0x41 : 0x01);
            data[offset + 2] = 0x00;
            data[offset + 3] = (byte) (0x10 | (i & 0x0f));
            for (int j = 4; j < 188; j++) {
                data[offset + j] = (byte) 0xff;
            }
        }
        return data;
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] payload) {
        write(out, int32(payload.length + 8));
        write(out, ascii(type));
        write(out, payload);
    }

    private static byte[] int32(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            write(out, part);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
