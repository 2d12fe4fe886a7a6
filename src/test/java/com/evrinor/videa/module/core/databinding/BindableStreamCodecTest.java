/*
 * Checks that BindableStreamCodec round-trips each kind of asset. Before each test a feed server
 * is started and the CMS config is pointed at it, and after each test the server is closed. Assets
 * are fetched through their provider, written to a byte array and read back. The first written
 * byte must be the type's marker, and reading must rebuild the same class with the same name,
 * description and bound values. A second test gives read hand-made byte arrays and expects an
 * IOException whose message starts with a known text.
 */
package com.evrinor.videa.module.core.databinding;

import com.evrinor.videa.module.core.cms.CmsTestSupport;
import com.evrinor.videa.module.core.cms.models.BindableJson;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import standin.CmsFeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Assets of each kind, fetched from the CMS stand-in through their source as a collection is,
 * written by the codec as the offline asset table stores them and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class BindableStreamCodecTest
{
    private CmsFeedServer server;

    @Before
    public void start() throws Exception
    {
        // Started before initialize, which is handed the server so the config can reach it.
        server = CmsTestSupport.startFeeds();
        CmsTestSupport.initialize("/config/cms.json", server);
    }

    @After
    public void stop()
    {
        // Closed after every test so each test gets its own server.
        server.close();
    }

    @Test
    public void eachAssetKindIsWrittenAndReadBack() throws Exception
    {
        // Each row is provider name, URL segment and collection path; only the generic JSON source
        // needs a collection path ("items"). Rows line up by index with types, so row 2 (MPX) must
        // read back as THE_PLATFORM.
        final String[][] sources = {{"JSON", "json", "items"}, {"Videa", "videa", null}, {"MPX", "mpx", null}, {"MPX-Entertainment", "mpx-entertainment", null}};
        final String[] types = {"GENERIC_JSON", "VIDEA", "THE_PLATFORM", "THE_PLATFORM_ENTERTAINMENT"};
        for(int i = 0; i < sources.length; i++)
        {
            // Asks for the single movie m1 by id; fetch fails unless exactly one asset comes back.
            final CMSAsset asset = fetch(sources[i][0], server.getBaseUrl() + "/" + sources[i][1] + "/movies?byId=m1", sources[i][2]);
            final Bindable read = writeAndRead(asset);

            assertEquals(types[i], read.getType().name());
            // assertSame on classes: the read object must be rebuilt as the same concrete class,
            // not just a Bindable of the same type.
            assertSame(asset.getClass(), read.getClass());
            assertEquals("m1", ((CMSAsset)read).getName());
            assertEquals("drama", ((CMSAsset)read).getDescription());
            assertEquals("Alpha", read.bindValue("model.title"));
        }
        // the MPX entry keeps the SMIL content its playback reads
        final CMSAsset mpx = fetch("MPX", server.getBaseUrl() + "/mpx/movies?byId=m1", null);
        // The content holds a SMIL URL built from the server's base URL; the equality below shows
        // the text survives the round trip unchanged.
        final String content = mpx.bindValue("model.content");
        assertTrue(content, content.contains(server.getBaseUrl() + "/smil/movies/m1"));
        assertEquals(content, writeAndRead(mpx).bindValue("model.content"));

        // A plain BindableJson, not an asset, checks the JSON type and that an indexed path such
        // as cast[0].name still resolves after reading.
        final JsonObject json = new JsonParser().parse("{\"title\": \"Alpha\", \"cast\": [{\"name\": \"Ann\"}]}").getAsJsonObject();
        final Bindable plain = writeAndRead(new BindableJson(json));
        assertEquals(Bindable.BindableType.JSON, plain.getType());
        assertEquals("Ann", plain.bindValue("model.cast[0].name"));
    }

    @Test
    public void aStreamOfAnUnknownOrUnparsedTypeIsRefused() throws Exception
    {
        // Three failure paths: marker 99 matches no BindableType, TRUELOGIC is a known type with
        // no deserializer, and an empty stream has no marker byte at all. Each message is checked
        // only by prefix.
        assertReadFails(new byte[]{99, '{', '}'}, "Failed to determine BindableType");
        assertReadFails(new byte[]{Bindable.BindableType.TRUELOGIC.getMarker(), '{', '}'}, "Could not find a BindableDeserializer");
        assertReadFails(new byte[0], "Byte marker was out of range");
    }

    private static void assertReadFails(final byte[] data, final String message)
    {
        try
        {
            BindableStreamCodec.getInstance().read(new ByteArrayInputStream(data));
            // fail throws an AssertionError, which is not an IOException, so it escapes the catch
            // and fails the test.
            fail("Read " + data.length + " bytes without failure");
        }
        catch(IOException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    private static Bindable writeAndRead(final Bindable bindable) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        BindableStreamCodec.getInstance().write(bindable, out);
        // The marker is checked before reading, so a wrong header fails here rather than inside
        // read.
        assertEquals(bindable.getType().getMarker(), out.toByteArray()[0]);
        return BindableStreamCodec.getInstance().read(new ByteArrayInputStream(out.toByteArray()));
    }

    private static CMSAsset fetch(final String provider, final String url, final String collectionPath) throws InterruptedException
    {
        final List<CMSAsset> assets = CmsTestSupport.fetch(provider, url, collectionPath);
        assertEquals(1, assets.size());
        return assets.get(0);
    }
}
