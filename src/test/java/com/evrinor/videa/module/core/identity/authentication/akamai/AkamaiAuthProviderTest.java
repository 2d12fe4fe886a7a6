/*
 * Runs the whole IdP sign-in flow under Robolectric. setUp starts a test IdP server with two
 * identity providers and one user, then initializes the app in the background against that
 * server's URL and opens the home screen. signIn plays both app and browser: it opens the provider
 * grid, picks one, reads the URL the dialog's WebView loaded, then loads and posts the login form
 * with fetch. It keeps the returned cookie and hands the redirect to the WebView's client. The
 * tests build on that sign-in to check entitlement per resource, sign-out at the IdP, and the end
 * of the IdP session as seen by the background sync alarm.
 */
package com.evrinor.videa.module.core.identity.authentication.akamai;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.evrinor.akamai.AppResources;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import standin.AkamaiIdpServer;

import static com.evrinor.videa.module.core.identity.IdentityTestSupport.await;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.click;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.config;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.inBackground;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.initializeInBackground;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.openHome;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.run;
import static com.evrinor.videa.module.core.identity.IdentityTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Akamai sign-in against the IdP stand-in: the provider grid, the provider's login page in the
 * dialog's WebView (this test plays the browser: it loads the page, posts the form and keeps the
 * cookie, as the WebView does), the redirect caught, entitlement, sign-out and the background sync.
 */
@RunWith(RobolectricTestRunner.class)
public class AkamaiAuthProviderTest
{
    /**
     * Used as both the redirect name and target in the app config. The login URL must carry it as
     * responsetarget, and the 302's Location that the test hands to the WebView client is expected
     * to be this URL.
     */
    private static final String REDIRECT = "http://videa.invalid/akamai/done";

    private AkamaiIdpServer idp;
    private Activity activity;

    @Before
    public void setUp() throws Exception
    {
        // Server data: a ttl of 3, which backgroundSyncSeesTheIdpSessionEnd sleeps past, and two
        // identity providers whose display names appear in the grid. It also holds one user, bob,
        // who belongs to cable and holds resource R1 only, so R2 checks must fail for him.
        idp = AkamaiIdpServer.start(new JsonParser().parse("{\"platformId\": \"videa\", \"ttl\": 3,"
                + " \"idps\": {\"cable\": {\"display_name\": \"Cable Co\", \"name\": \"cable\"}, \"sat\": {\"display_name\": \"Sat TV\", \"name\": \"sat\"}},"
                + " \"users\": {\"bob\": {\"password\": \"pw\", \"idp\": \"cable\", \"aisuid\": \"a-bob\", \"resources\": [\"R1\"]}}}").getAsJsonObject(), 0);
        // Clears cookies left in the shared CookieManager by an earlier test, so no session from a
        // previous sign-in carries into this one.
        CookieManager.getInstance().removeAllCookies(null);
        // Resource R1 grants the premium access code and R2 grants sports, and the JSON source
        // maps an item's rights field to its entitlement. assetsAreEntitledThroughResourceAccess
        // depends on both. Initialization runs in the background before the home screen opens.
        activity = openHome(initializeInBackground(config("{"
                + "\"authentication\": {\"type\": \"Akamai\", \"akamaiIDP\": \"" + idp.getIdpUrl() + "\", \"platformID\": {\"android\": \"videa\"},"
                + " \"redirect\": {\"android\": {\"name\": \"" + REDIRECT + "\", \"target\": \"" + REDIRECT + "\"}},"
                + " \"resourceAccessCodes\": {\"R1\": [\"premium\"], \"R2\": [\"sports\"]}},"
                + "\"cms\": [{\"type\": \"JSON\", \"uid\": \"{model.id}\", \"entitlement\": \"{model.rights}\"}]}")));
    }

    @After
    public void tearDown()
    {
        // Every test starts its own server in setUp, so each one is closed here.
        idp.close();
    }

    private static AuthenticationProvider provider()
    {
        // Read from the ConfigManager singleton on each call, so it reflects the config that setUp
        // installed.
        return ConfigManager.getInstance().getAuthenticationProvider();
    }

    /**
     * Signs bob in through the dialog: the provider grid, the login page, the redirect.
     */
    private AtomicReference<Boolean> signIn() throws Exception
    {
        // Runs the Signin action with no component and no data. The returned reference stays null
        // until the action finishes, which the await at the end of this method relies on.
        final AtomicReference<Boolean> result = run(activity, null, "{\"type\": \"Signin\"}");
        // The grid counts as shown once the latest dialog displays the second provider's name, not
        // merely once any dialog exists.
        await("the provider grid", () -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog(), "Sat TV"));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking this provider should make the dialog load that provider's login page in its
        // WebView.
        click(dialog.getWindow().getDecorView(), "Cable Co");

        final WebView webView = (WebView) dialog.findViewById(AppResources.id.akamai_auth_webview);
        await("the login page", () -> shadowOf(webView).getLastLoadedUrl() != null);
        final String loginUrl = shadowOf(webView).getLastLoadedUrl();
        assertTrue(loginUrl, loginUrl.startsWith(idp.getIdpUrl() + "videa/init/cable?responsemethod=redirect&responsetarget=" + REDIRECT));

        // The browser's part: the page, the form posted, the cookie kept, the redirect followed.
        assertTrue(fetch(loginUrl, null).body.contains("Cable Co"));
        // Posts the fields the page would send, with bob's password, back to the login URL. fetch
        // does not follow redirects, so the 302, its cookie and its Location come back here.
        final Page done = fetch(loginUrl, "responsemethod=redirect&responsetarget=" + URLEncoder.encode(REDIRECT, "UTF-8") + "&username=bob&password=pw");
        assertEquals(302, done.status);
        // Stores the session cookie under the server's base URL, as the WebView would after the
        // redirect.
        CookieManager.getInstance().setCookie(idp.getBaseUrl(), done.cookie);
        // The client must return true for the redirect URL, meaning it intercepts the redirect
        // instead of loading it. That is how the dialog learns that the login finished.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, done.location));

        await("sign-in", () -> result.get() != null);
        return result;
    }

    @Test
    public void signInThroughTheDialog() throws Exception
    {
        assertTrue(signIn().get());
        assertTrue(provider().isAuthenticated());
        // mvpd resolves to the chosen provider's display name, not its short name.
        assertEquals("Cable Co", new DataBinder.Builder().build().resolve("{app.session.authentication.mvpd}"));
        // The user id is the server's aisuid for bob, not his username.
        assertEquals("a-bob", provider().getAuthenticationInfo().getUserId());
        // The screen label follows the new session state.
        await("the label", () -> shows(activity, "signed in: true"));
    }

    @Test
    public void assetsAreEntitledThroughResourceAccess() throws Exception
    {
        signIn();
        // bob holds R1, which maps to premium, so this asset should pass. sports maps from R2,
        // which bob lacks.
        final CMSAsset premium = asset("{\"id\": \"m1\", \"rights\": \"premium\"}");
        final CMSAsset sports = asset("{\"id\": \"m2\", \"rights\": \"sports\"}");

        // authenticate's future is awaited in the background, not on the main thread.
        assertTrue(inBackground(() -> (Boolean) premium.authenticate(true).get()));
        assertFalse(inBackground(() -> (Boolean) sports.authenticate(true).get()));
        // The R2 answer must come from the server's resourceAccess endpoint and not be decided
        // locally.
        assertTrue(idp.requests().toString().contains("videa/identity/resourceAccess/R2"));
    }

    @Test
    public void signoutActionSignsOutAtTheIdp() throws Exception
    {
        signIn();
        final AtomicReference<Boolean> out = run(activity, null, "{\"type\": \"Signout\"}");

        await("sign-out", () -> out.get() != null);
        assertTrue(out.get());
        assertFalse(provider().isAuthenticated());
        // The server log records method, path and status. The sign-out must have posted to the
        // platform's slo path and received a 200.
        assertTrue(idp.requests().toString().contains("POST /rest/1.0/videa/slo/ -> 200"));
        await("the label", () -> shows(activity, "signed in: false"));
    }

    @Test
    public void backgroundSyncSeesTheIdpSessionEnd() throws Exception
    {
        signIn();
        // The scheduler's alarm is read through Robolectric's shadow, since no real alarm fires in
        // the test.
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        await("the sync alarm", () -> alarms.peekNextScheduledAlarm() != null);

        // The IdP's session lasts 3 s; the scheduler's alarm then goes off.
        Thread.sleep(3100L);
        // Fires the alarm by hand after the 3 s ttl has passed, so the sync should find the IdP
        // session gone and sign the app out.
        alarms.getNextScheduledAlarm().operation.send();

        await("the sign-out", () -> !provider().isAuthenticated());
        await("the label", () -> shows(activity, "signed in: false"));
    }

    private static CMSAsset asset(final String json)
    {
        // Parses through the configured JSON source, so the uid and entitlement bindings from
        // setUp apply to the asset.
        return (CMSAsset) ConfigManager.getInstance().getCmsProvider("JSON").getParser().parseItem(new JsonParser().parse(json).getAsJsonObject());
    }

    /**
     * Holds what fetch read from one response. cookie and location stay null when their headers
     * are absent.
     */
    private static final class Page
    {
        int status;
        String body;
        String cookie;
        String location;
    }

    private static Page fetch(final String url, final String form) throws Exception
    {
        // Turning off redirect following keeps the 302 itself, so its status, Set-Cookie and
        // Location reach the caller.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        // A null form means a plain GET. Otherwise the form is sent as a urlencoded POST body.
        if(form != null)
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try(OutputStream out = connection.getOutputStream())
            {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        final Page page = new Page();
        page.status = connection.getResponseCode();
        // getHeaderField gives the last value when a header repeats, so only one cookie string is
        // kept.
        page.cookie = connection.getHeaderField("Set-Cookie");
        page.location = connection.getHeaderField("Location");
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A status of 400 or above has its body on the error stream, and getInputStream would
        // throw there. The error stream may be null, hence the check below.
        try(InputStream in = page.status < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            if(in != null)
            {
                final byte[] buffer = new byte[4096];
                // Stops at end of stream, where read returns -1.
                for(int n; (n = in.read(buffer)) > 0; )
                {
                    body.write(buffer, 0, n);
                }
            }
        }
        // The body is always decoded as UTF-8, whatever charset the response declares.
        page.body = body.toString("UTF-8");
        return page;
    }
}
