/*
 * Robolectric tests of playback information for entries served by the feed server. Before each
 * test the server is started and the cms config is initialized against it, and each test parses
 * one entry with CmsTestSupport.fetch. For the first two tests' source, the entry's playback URI
 * names a SMIL document. SmilAssetResolver.mergeSmilInfo fetches that document and merges it into
 * a new PlayableAssetInfo. For the third test's source, the entry's own info is already playable.
 * The merge runs off the main thread while the test idles the main looper, because the request it
 * waits on is answered there.
 */
package com.evrinor.videa.module.core.cms.models.contents;

import android.net.Uri;

import com.evrinor.videa.module.core.cms.CmsTestSupport;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.FutureTask;

import standin.CmsFeedServer;

import static org.junit.Assert.assertEquals;

/**
 * Playback information of MPX entries from the CMS stand-in: a standard entry's SMIL document
 * resolved and merged, an entertainment entry's public URL taken as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class SmilAssetResolverTest
{
    /**
     * Started fresh before each test and closed after it.
     */
    private CmsFeedServer server;

    @Before
    public void start() throws Exception
    {
        server = CmsTestSupport.startFeeds();
        CmsTestSupport.initialize("/config/cms.json", server);
    }

    @After
    public void stop()
    {
        server.close();
    }

    @Test
    public void anMpxEntryPlaysWhatItsSmilDocumentNames() throws Exception
    {
        final CMSAsset asset = CmsTestSupport.fetch("MPX", server.getBaseUrl() + "/mpx/movies?byId=m1", null).get(0);
        final PlayableAssetInfo base = asset.getPlayableInfo();
        // Before merging, the playback URI is the SMIL document's address on the feed server, not
        // a stream.
        assertEquals(Uri.parse(server.getBaseUrl() + "/smil/movies/m1"), base.getPlaybackUri());

        // the resolver waits for its answer, which the request queue delivers on the main looper
        final FutureTask<PlayableAssetInfo> merge = new FutureTask<>(() -> SmilAssetResolver.mergeSmilInfo(asset, base));
        // The merge runs on its own thread because calling it here would block the main thread
        // that has to deliver its response.
        new Thread(merge).start();
        // The loop has no bound; if the merge throws, the task still completes and get rethrows
        // the failure as an ExecutionException.
        while(!merge.isDone())
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        final PlayableAssetInfo info = merge.get();

        assertEquals(Uri.parse(server.getBaseUrl() + "/media/m1.m3u8"), info.getSource());
        assertEquals("application/x-mpegURL", info.getStreamFormat());
        assertEquals("Alpha", info.getTitle());
        assertEquals(90000, info.getDuration());
        // Exactly one caption track, the WebVTT file at /media/m1.vtt on the feed server.
        assertEquals(1, info.getCaptions().size());
        assertEquals(Uri.parse(server.getBaseUrl() + "/media/m1.vtt"), info.getCaptions().get(0).getLocation());
        assertEquals("text/vtt", info.getCaptions().get(0).getFormat());
        assertEquals("en", info.getCaptions().get(0).getLabel());
    }

    @Test
    public void mergingTheSmilDocumentLeavesTheBaseInfoAsItWas() throws Exception
    {
        final CMSAsset asset = CmsTestSupport.fetch("MPX", server.getBaseUrl() + "/mpx/movies?byId=m1", null).get(0);
        final PlayableAssetInfo base = asset.getPlayableInfo();
        final int captions = base.getCaptions().size();

        final FutureTask<PlayableAssetInfo> merge = new FutureTask<>(() -> SmilAssetResolver.mergeSmilInfo(asset, base));
        new Thread(merge).start();
        while(!merge.isDone())
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // The merged info gains one caption while base keeps its count, so the merge adds to a new
        // info rather than to base.
        assertEquals(captions + 1, merge.get().getCaptions().size());
        assertEquals(captions, base.getCaptions().size());
    }

    @Test
    public void anEntertainmentEntryPlaysItsPublicUrl() throws Exception
    {
        final CMSAsset asset = CmsTestSupport.fetch("MPX-Entertainment", server.getBaseUrl() + "/mpx-entertainment/movies?byId=m2", null).get(0);
        // There is no resolver step here; the entry's info already carries the public m3u8 URL.
        final PlayableAssetInfo info = asset.getPlayableInfo();

        assertEquals(Uri.parse(server.getBaseUrl() + "/media/m2.m3u8"), info.getSource());
        assertEquals(60000, info.getDuration());
        assertEquals("Two friends", info.getDescription());
    }
}
