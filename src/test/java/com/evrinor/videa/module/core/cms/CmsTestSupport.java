/*
 * Helpers that let CMS tests run against the feed server. startFeeds serves the feeds JSON file,
 * and initialize builds the app config with that server's base URL in place of @CMS@. fetch runs
 * one asset request through the app's request queue and blocks until a listener fires. The helpers
 * are meant to be called in that order, since fetch looks its provider up in the ConfigManager
 * that initialize sets up.
 */
package com.evrinor.videa.module.core.cms;

import android.app.Application;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.network.RequestFactory;
import com.evrinor.videa.module.core.network.RequestQueueHolder;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.CmsFeedServer;

/**
 * The CMS stand-in serving src/test/resources/cms/feeds.json, and a test config whose "@CMS@"
 * stands for the stand-in's address.
 */
public final class CmsTestSupport
{
    /**
     * Only static helpers, so no instances are made.
     */
    private CmsTestSupport()
    {
    }

    public static CmsFeedServer startFeeds() throws IOException
    {
        // The path is relative to the working directory, so tests must run from the directory
        // holding src; the port argument is 0, and callers get the address from getBaseUrl.
        return CmsFeedServer.start(Paths.get("src/test/resources/cms/feeds.json"), 0);
    }

    /**
     * Initializes the ConfigManager from the config resource pointed at the server.
     */
    public static Application initialize(final String configResource, final CmsFeedServer server)
    {
        final String config = ConfigTestSupport.read(configResource).toString().replace("@CMS@", server.getBaseUrl());
        return ConfigTestSupport.initialize(new JsonParser().parse(config).getAsJsonObject());
    }

    /**
     * Fetches and parses assets as a remote collection does: the configured source's request on
     * the app's request queue, waiting on the main looper for its answer.
     */
    public static List<CMSAsset> fetch(final String provider, final String url, final String collectionPath) throws InterruptedException
    {
        // Holds either the parsed assets or the VolleyError, whichever listener fires first; null
        // means no answer yet.
        final AtomicReference<Object> result = new AtomicReference<>();
        RequestQueueHolder.enqueue(RequestFactory.createAssetsRequest(url, collectionPath,
            ConfigManager.getInstance().getCmsProvider(provider), new Response.Listener<List<CMSAsset>>()
            {
                @Override
                public void onResponse(final List<CMSAsset> assets)
                {
                    result.set(assets);
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(final VolleyError error)
                {
                    result.set(error);
                }
            }));
        // Responses reach the listeners through the main looper, which Robolectric runs only when
        // idled; up to 500 rounds of 20 ms, about 10 s, are allowed.
        for(int i = 0; i < 500 && result.get() == null; i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Covers both a timeout, where the result is still null, and an error response, whose
        // VolleyError goes into the message.
        if(!(result.get() instanceof List))
        {
            throw new AssertionError("No assets from " + url + ": " + result.get());
        }
        @SuppressWarnings("unchecked")
        final List<CMSAsset> assets = (List<CMSAsset>)result.get();
        return assets;
    }
}
