/*
 * A Robolectric test of a sign-in at an identity provider being synced into the CMS sources.
 * Before each test it starts the feed server, the provider server idp and the mpx identity server,
 * and clears cookies. It then initializes the app from cms.json, extended with an authentication
 * section aimed at idp and an identityUrl on two cms entries. The test signs in by posting the
 * login form itself and runs the authentication provider's sync. Finally it inspects the last
 * request the feed server recorded for each source, to see whether the mpx session's token was
 * attached.
 */
package com.evrinor.videa.module.core.cms.sources.theplatform;

import android.app.Application;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.cms.CmsTestSupport;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.AkamaiIdpServer;
import standin.CmsFeedServer;
import standin.MpxIdentityServer;

import static com.evrinor.videa.module.core.identity.IdentityTestSupport.await;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.initializeInBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The MPX source's sync with an Akamai sign-in: the MPX sign-in it makes with the Akamai identity,
 * and the token of that session on the source's CMS requests.
 */
@RunWith(RobolectricTestRunner.class)
public class ThePlatformSyncHandlerTest
{
    /**
     * The sign-in's response target; the .invalid domain never resolves, and postForm stops at the
     * redirect instead of following it there.
     */
    private static final String REDIRECT = "http://videa.invalid/akamai/done";

    private CmsFeedServer feeds;
    private AkamaiIdpServer idp;
    private MpxIdentityServer mpx;
    private Application application;

    @Before
    public void start() throws Exception
    {
        feeds = CmsTestSupport.startFeeds();
        // One platform, videa, with one provider, cable, and one user whose provider-side id is
        // a-bob; these names reappear in the login URL and in the mpx user key.
        idp = AkamaiIdpServer.start(new JsonParser().parse("{\"platformId\": \"videa\", \"ttl\": 3600,"
            + " \"idps\": {\"cable\": {\"display_name\": \"Cable Co\", \"name\": \"cable\"}},"
            + " \"users\": {\"bob\": {\"password\": \"pw\", \"idp\": \"cable\", \"aisuid\": \"a-bob\", \"resources\": []}}}").getAsJsonObject(), 0);
        // The mpx server knows a-bob under the key pid1/a-bob and maps it to userId u-bob, which
        // the token is later resolved to.
        mpx = MpxIdentityServer.start(new JsonParser().parse("{\"users\": {\"pid1/a-bob\": {\"aisuid\": \"a-bob\", \"userId\": \"u-bob\"}}}").getAsJsonObject(), 0);
        // Clearing cookies means only the session set within the test can make the sync succeed.
        CookieManager.getInstance().removeAllCookies(null);

        final JsonObject config = new JsonParser().parse(ConfigTestSupport.read("/config/cms.json").toString().replace("@CMS@", feeds.getBaseUrl())).getAsJsonObject();
        config.add("authentication", new JsonParser().parse("{\"type\": \"Akamai\", \"akamaiIDP\": \"" + idp.getIdpUrl() + "\", \"platformID\": {\"android\": \"videa\"},"
            + " \"redirect\": {\"android\": {\"name\": \"" + REDIRECT + "\", \"target\": \"" + REDIRECT + "\"}}}"));
        // The entries at indexes 2 and 3 of the cms array get the mpx server's authentication
        // endpoint.
        for(final int mpxSource : new int[]{2, 3})
        {
            config.getAsJsonArray("cms").get(mpxSource).getAsJsonObject().addProperty("identityUrl", mpx.getBaseUrl() + "/idm/web/Authentication");
        }
        application = initializeInBackground(config);
    }

    @After
    public void stop()
    {
        feeds.close();
        idp.close();
        mpx.close();
    }

    @Test
    public void theMpxSessionOfTheSyncAuthorizesCmsRequests() throws Exception
    {
        // Bob signs in at his provider's login page, as the sign-in dialog's browser does
        final String login = idp.getIdpUrl() + "videa/init/cable?responsemethod=redirect&responsetarget=" + REDIRECT;
        // The session cookie from the provider's redirect is stored under the provider's base URL,
        // where the sync can read it as it would a browser's.
        CookieManager.getInstance().setCookie(idp.getBaseUrl(), postForm(login, "responsemethod=redirect&responsetarget="
            + URLEncoder.encode(REDIRECT, "UTF-8") + "&username=bob&password=pw"));

        // the provider's sync sees the sign-in and hands it to the MPX source's sync handler
        final AtomicReference<Boolean> synced = new AtomicReference<>();
        ConfigManager.getInstance().getAuthenticationProvider().sync(application, new ValueCallback<Boolean>()
        {
            @Override
            public void onReceiveValue(final Boolean value)
            {
                synced.set(value);
            }
        });
        // The callback may arrive on another thread, so the test polls until it holds a value,
        // then requires that value to be true.
        await("the sync", () -> synced.get() != null);
        assertTrue(synced.get());

        CmsTestSupport.fetch("MPX", feeds.getBaseUrl() + "/mpx/movies?byId=m1", null);
        final List<CmsFeedServer.Request> requests = feeds.requests();
        // The last recorded request is the one fetch just made.
        final CmsFeedServer.Request request = requests.get(requests.size() - 1);
        final String token = request.query.get("token");
        assertEquals("u-bob", mpx.userIdOf(token));
        // The header is Basic with the Base64 of pid1/a-bob, a colon and the token, encoded
        // without line breaks.
        assertEquals("Basic " + Base64.encodeToString(("pid1/a-bob:" + token).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), request.authorization);

        // the other sources have no sync handler
        CmsTestSupport.fetch("Videa", feeds.getBaseUrl() + "/videa/movies?byId=m1", null);
        final CmsFeedServer.Request plain = feeds.requests().get(feeds.requests().size() - 1);
        // This source's request carries neither a token query parameter nor an Authorization
        // header.
        assertNull(plain.query.get("token"));
        assertNull(plain.authorization);
    }

    /**
     * Posts the login form and returns the session cookie it sets.
     */
    private static String postForm(final String url, final String form) throws Exception
    {
        final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        // Redirects are not followed, so the response read is the 302 that carries Set-Cookie, not
        // one from the redirect target.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try(OutputStream out = connection.getOutputStream())
        {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Set-Cookie");
    }
}
