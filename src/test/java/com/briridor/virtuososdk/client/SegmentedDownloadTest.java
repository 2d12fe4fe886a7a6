/*
 * Tests the download of HLS, Smooth Streaming and DASH assets from a local media server, their
 * playback through the SDK's local proxy, and one direct parse of a Smooth manifest. Each download
 * test registers content on the server and starts an async create call. The observer from into()
 * stores the created asset, and downloaded() then waits until the stored row reports status 10 and
 * returns that row. Playback checks fetch the playlist or manifest from the proxy URL the asset
 * reports, follow links inside it with get(), and compare the bytes with what the media server
 * holds.
 */
package com.briridor.virtuososdk.client;

import android.app.Application;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.hssmanifest.impl.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import standin.MediaServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SegmentedDownloadTest {

    private MediaServer media;
    private SdkTestSupport sdk;
    private IAssetManager manager;

    @Before
    public void setUp() throws Exception {
        media = new MediaServer().start();
        sdk = SdkTestSupport.withoutBackplane().startServices();
        manager = sdk.virtuoso.getAssetManager();
    }

    @After
    public void tearDown() {
        sdk.stop();
        media.stop();
    }

    /** What a URL answers: status, then the body. */
    static final class Answer {
        int status;
        byte[] body;

        /**
         * Decodes the body as UTF-8; the tests use this for playlists and manifests.
         */
        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Plain HTTP GET that sends a Range header only when range is not null.
     */
    static Answer get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        Answer a = new Answer();
        a.status = c.getResponseCode();
        // Bodies of 4xx and 5xx answers come from the error stream, because getInputStream throws
        // for those codes; a null stream leaves the body empty through the loop guard.
        try (InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            a.body = out.toByteArray();
        }
        return a;
    }

    /**
     * Returns the first line that contains the text, trimmed, or null when no line does; because
     * the first match wins, the first variant or first segment in a playlist is the one picked.
     */
    private static String line(String playlist, String containing) {
        for (String l : playlist.split("\n")) {
            if (l.contains(containing)) {
                return l.trim();
            }
        }
        return null;
    }

    /**
     * Returns the text between the first occurrence of from and the next occurrence of to after
     * it; for "<BaseURL>x</BaseURL>" it yields "x".
     */
    private static String between(String text, String from, String to) {
        int start = text.indexOf(from) + from.length();
        return text.substring(start, text.indexOf(to, start));
    }

    private ISegmentedAsset downloaded(final AtomicReference<ISegmentedAsset> created) throws Exception {
        // Two stages: up to 10 seconds for the parser callback, then up to 20 seconds for the
        // download to finish.
        assertTrue(SdkTestSupport.await(() -> created.get() != null, 10000));
        final int id = created.get().getId();
        assertTrue(SdkTestSupport.await(() -> ((IAsset) manager.get(id)).getDownloadStatus() == 10, 20000));
        // Read again from the manager so the returned object carries the state of the finished
        // download.
        return (ISegmentedAsset) manager.get(id);
    }

    private static ISegmentedAssetFromParserObserver into(final AtomicReference<ISegmentedAsset> created) {
        return new ISegmentedAssetFromParserObserver() {
            @Override
            public void complete(ISegmentedAsset asset, int errorCode, boolean wasQueued) {
                // Accepts only a parse that succeeded and also queued the asset; if either check
                // throws, created is never set and downloaded() times out.
                assertEquals(0, errorCode);
                assertTrue(wasQueued);
                created.set(asset);
            }

            @Override
            public String didParseSegment(ISegment segment) {
                // Hands back each segment's remote path unchanged.
                return segment.getRemotePath();
            }
        };
    }

    @Test
    public void hlsAssetIsDownloadedWithEncryptedKeysAndPlayedBackDecryptedThroughTheProxy() throws Exception {
        // The same call in the next test is counted there as two keys and four segments; the last
        // two arguments register two variant bitrates.
        media.addEncryptedHls("/hls/master.m3u8", 2, 4, 200000, 800000);
        AtomicReference<ISegmentedAsset> created = new AtomicReference<ISegmentedAsset>();
        // a bitrate of 500 kbit/s takes the 200 kbit/s variant, the highest below it
        manager.createHLSSegmentedAssetAsync(into(created), new URL(media.url("/hls/master.m3u8")), 500000, "hls-1", "{\"title\":\"HLS\"}", false, true);
        ISegmentedAsset asset = downloaded(created);
        assertEquals(200000, asset.getBitRate());

        // the key is stored encrypted, the segments as they came
        byte[] key = media.body("/hls/v200000/key0.key");
        int keys = 0;
        int segments = 0;
        for (ISegment s : asset.getSegments()) {
            // internalFilePath points at the local copy on disk, which is read in full to compare
            // with what the server sent.
            byte[] stored = Files.readAllBytes(new File(((com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment) s).internalFilePath()).toPath());
            // Only the path part is kept, because media.body looks content up by the path it was
            // registered under.
            String remote = new URL(s.getRemotePath()).getPath();
            if (s.isEncryptionSegment()) {
                keys++;
                assertFalse(Arrays.equals(media.body(remote), stored));
            } else {
                segments++;
                assertArrayEquals(media.body(remote), stored);
            }
        }
        // Two key entries and four media segments are stored as separate segments of the asset.
        assertEquals(2, keys);
        assertEquals(4, segments);

        // played back through the proxy: master, variant, key decrypted, a segment by range
        String master = get(asset.getPlaylist().toString(), null).text();
        String variantUrl = new URL(asset.getPlaylist(), line(master, ".m3u8")).toString();
        Answer variant = get(variantUrl, null);
        assertEquals(200, variant.status);
        String keyLine = line(variant.text(), "#EXT-X-KEY");
        // The key URI is the text between URI=" and the last double quote on the line.
        String keyUrl = keyLine.substring(keyLine.indexOf("URI=\"") + 5, keyLine.lastIndexOf('"'));
        // The proxy answers the key URL with the decrypted key, so this body equals the server's
        // key even though the copy on disk differs from it.
        assertArrayEquals(key, get(keyUrl, null).body);
        // The first .ts line of the variant is used as a full URL; bytes=10-99 is inclusive, so 90
        // bytes come back with status 206, which is copyOfRange(10, 100) of seg0.ts.
        Answer part = get(line(variant.text(), ".ts"), "bytes=10-99");
        assertEquals(206, part.status);
        assertArrayEquals(Arrays.copyOfRange(media.body("/hls/v200000/seg0.ts"), 10, 100), part.body);
    }

    @Test
    public void hlsKeysCountTowardTheTotalSoACompleteDownloadIsAllItsSegments() throws Exception {
        // Same layout as the test above, but with a single variant bitrate.
        media.addEncryptedHls("/hls/master.m3u8", 2, 4, 200000);
        AtomicReference<ISegmentedAsset> created = new AtomicReference<ISegmentedAsset>();
        manager.createHLSSegmentedAssetAsync(into(created), new URL(media.url("/hls/master.m3u8")), 200000, "hls-2", "{\"title\":\"HLS\"}", false, true);
        ISegmentedAsset asset = downloaded(created);
        // two keys and four segments, all downloaded
        assertEquals(6, asset.getSegments().size());
        // Six rather than four: the key downloads count toward getTotalSegments, so completion is
        // measured over keys and media segments together.
        assertEquals(6, asset.getTotalSegments());
        assertEquals(asset.getTotalSegments(), asset.getTotalSegmentsComplete());
    }

    @Test
    public void smoothUrlWithoutAManifestSegmentIsReportedWithoutCrashingTheParse() throws Exception {
        // The content is registered at movie.ism, but the create call below passes that URL
        // without /Manifest, which is the case under test.
        media.addSmooth("/hss/movie.ism", 2, 3, 300000);
        final AtomicReference<Integer> error = new AtomicReference<Integer>();
        final AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Captures uncaught exceptions from threads whose names start with AsyncTask, so the test
        // can assert afterwards that the parse threw none.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (t.getName().startsWith("AsyncTask")) {
                crash.set(e);
            }
        });
        try {
            manager.createHSSSegmentedAssetAsync(new ISegmentedAssetFromParserObserver() {
                @Override
                public void complete(ISegmentedAsset asset, int errorCode, boolean wasQueued) {
                    // Records the error code only when no asset came back; a non-null asset is
                    // recorded as 0, which fails the check below.
                    error.set(asset == null ? errorCode : 0);
                }

                @Override
                public String didParseSegment(ISegment segment) {
                    return segment.getRemotePath();
                }
            }, new URL(media.url("/hss/movie.ism")), 100000, 500000, "hss-2", "{\"title\":\"Smooth\"}", true);
            assertTrue(SdkTestSupport.await(() -> error.get() != null, 10000));
            // Gives a late crash half a second to appear; the result is not asserted because the
            // expected outcome is no crash at all.
            SdkTestSupport.await(() -> crash.get() != null, 500);
        } finally {
            // Restored in finally so the replaced handler does not carry over into later tests,
            // even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertTrue(error.get() != 0);
        assertEquals(null, crash.get());
    }

    @Test
    public void smoothAssetIsDownloadedAndItsManifestServedByTheProxy() throws Exception {
        media.addSmooth("/hss/movie.ism", 2, 3, 300000, 900000);
        AtomicReference<ISegmentedAsset> created = new AtomicReference<ISegmentedAsset>();
        // With the /Manifest URL and a bitrate range of 100000 to 500000, the 300000 level is
        // chosen and the 900000 one is left out.
        manager.createHSSSegmentedAssetAsync(into(created), new URL(media.url("/hss/movie.ism/Manifest")), 100000, 500000, "hss-1", "{\"title\":\"Smooth\"}", true);
        ISegmentedAsset asset = downloaded(created);
        assertEquals(300000, asset.getBitRate());
        assertEquals(6, asset.getSegments().size());

        Answer manifest = get(asset.getPlaylist().toString(), null);
        assertEquals(200, manifest.status);
        // The manifest the proxy serves lists only the quality level that was downloaded.
        assertTrue(manifest.text().contains("Bitrate=\"300000\""));
        assertFalse(manifest.text().contains("Bitrate=\"900000\""));
        // The fragment path is resolved against the playlist URL, so the proxy has to map it to
        // the stored fragment.
        Answer fragment = get(new URL(asset.getPlaylist(), "QualityLevels(300000)/Fragments(video=20000000)").toString(), null);
        assertEquals(200, fragment.status);
        assertArrayEquals(media.body("/hss/movie.ism/QualityLevels(300000)/Fragments(video=20000000)"), fragment.body);
    }

    @Test
    public void smoothManifestWithATextStreamAndAnIndentedProtectionIsParsed() throws Exception {
        // The text stream and the Protection block with leading spaces are the two shapes this
        // parse has to handle.
        String xml = "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"40000000\">\n"
                + "  <StreamIndex Type=\"video\" Chunks=\"2\" QualityLevels=\"1\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">\n"
                + "    <QualityLevel Index=\"0\" Bitrate=\"300000\" FourCC=\"H264\"/>\n"
                + "    <c t=\"0\" d=\"20000000\" r=\"2\"/>\n"
                + "  </StreamIndex>\n"
                + "  <StreamIndex Type=\"text\" Chunks=\"1\" QualityLevels=\"1\" Url=\"QualityLevels({bitrate})/Fragments(text={start time})\">\n"
                + "    <QualityLevel Index=\"0\" Bitrate=\"1000\" FourCC=\"TTML\"/>\n"
                + "    <c d=\"40000000\"/>\n"
                + "  </StreamIndex>\n"
                + "  <Protection>\n"
                + "    <ProtectionHeader SystemID=\"9a04f079-9840-4286-ab92-e65be0885f95\">AAAA</ProtectionHeader>\n"
                + "  </Protection>\n"
                + "</SmoothStreamingMedia>\n";
        Manifest manifest = Manifest.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "http://media/a.ism");
        assertNotNull(manifest);
        // One stream index although the XML holds two, because the text stream is not counted.
        assertEquals(1, manifest.streamIndices().size());
        assertEquals(1, manifest.protection().size());
        // r="2" repeats the chunk, which gives two chunks starting at t=0 and at
        // 0+20000000=20000000.
        assertEquals(2, manifest.streamIndices().get(0).chunks().size());
        // The second chunk's URL fills {bitrate} with 300000 and {start time} with 20000000,
        // appended to the base URL passed to parse.
        assertEquals("http://media/a.ism/QualityLevels(300000)/Fragments(video=20000000)", manifest.streamIndices().get(0).chunks().get(1).url(300000));
    }

    @Test
    public void dashAssetIsDownloadedAndItsManifestServedByTheProxy() throws Exception {
        // Registers two representation bitrates, 400000 and 1200000.
        media.addDash("/dash/movie.mpd", 2, 3, 400000, 1200000);
        AtomicReference<ISegmentedAsset> created = new AtomicReference<ISegmentedAsset>();
        // a range up to 2 Mbit/s takes the best representation within it
        manager.createMPDSegmentedAssetAsync(into(created), new URL(media.url("/dash/movie.mpd")), 500000, 2000000, "dash-1", "{\"title\":\"DASH\"}", true);
        ISegmentedAsset asset = downloaded(created);
        // 1200000 is the higher of the two and lies inside 500000 to 2000000; 400000 is below the
        // lower bound.
        assertEquals(1200000, asset.getBitRate());
        // init and three media segments for video and for audio
        int files = 0;
        for (ISegment s : asset.getSegments()) {
            // Raw data segments are left out so only downloaded files are counted: 8 is an init
            // plus three media segments, for video and again for audio.
            files += ((com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment) s).isRawDataSegment() ? 0 : 1;
        }
        assertEquals(8, files);

        Answer mpd = get(asset.getPlaylist().toString(), null);
        assertEquals(200, mpd.status);
        // The proxy's MPD keeps only the chosen representation.
        assertTrue(mpd.text().contains("bandwidth=\"1200000\""));
        assertFalse(mpd.text().contains("bandwidth=\"400000\""));
        // a template segment under the BaseURLs the proxy wrote, and a list segment by its URL
        String base = between(mpd.text(), "<BaseURL>", "</BaseURL>");
        // bytes=4- asks for everything from offset 4 to the end, so the 206 body equals the second
        // segment from byte 4 on.
        Answer templated = get(base + "rep_v1200000/video/v1200000/2.m4s", "bytes=4-");
        assertEquals(206, templated.status);
        byte[] second = media.body("/dash/video/v1200000/2.m4s");
        assertArrayEquals(Arrays.copyOfRange(second, 4, second.length), templated.body);
        // The first SegmentURL's media value, taken between media=" and the next quote, is fetched
        // as it stands.
        String listed = between(mpd.text(), "<SegmentURL media=\"", "\"");
        assertArrayEquals(media.body("/dash/audio/1.m4s"), get(listed, null).body);
    }
}
