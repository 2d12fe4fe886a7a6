package com.evrinor.videa.module.briridor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.briridor.virtuososdk.SdkTestSupport;
import com.briridor.virtuososdk.database.impl.VSdkDb;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.evrinor.videa.module.core.AppLauncher;
import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.cms.models.assets.generics.GenericJsonAsset;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.offlinedownloads.state.ConnectionState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.BackplaneServer;
import standin.MediaServer;

import static com.evrinor.videa.module.core.components.ScreenTestSupport.textView;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app with its Briridor offline provider, behind the licence check: the test config
 * (/config/offline.json, its "BACKPLANE/" and "MEDIA/" URLs on the stand-ins) is initialized with
 * the provider's permissions granted, while the SDK's services run as the system runs them for the
 * app (created, started and bound on request). The provider is made once per process (its delegate
 * keeps it, as in the app), so the stand-ins serve the whole run.
 */
final class BriridorTestSupport
{
    static final String AUTHORITY = "com.evrinor.videa.virtuososdk.provider";
    static final BackplaneServer BACKPLANE = new BackplaneServer().addApplication("app-public", "app-private");
    static final MediaServer MEDIA = new MediaServer().addMp4("/movie.mp4", 20000L).addMp4("/other.mp4", 20000L);

    static
    {
        try
        {
            BACKPLANE.start();
            MEDIA.start();
        }
        catch(IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static final List<ServiceController<?>> SERVICES = new ArrayList<>();
    /** The threads that ran before the test. */
    private static final Set<Thread> THREADS = new HashSet<>();

    private BriridorTestSupport()
    {
    }

    /** The test config with its URLs on the stand-ins. */
    static JsonObject config()
    {
        final String text = ConfigTestSupport.read("/config/offline.json").toString();
        return new JsonParser().parse(text.replace("BACKPLANE/", BACKPLANE.url()).replace("MEDIA/", MEDIA.url("/"))).getAsJsonObject();
    }

    /** Initializes the config, offline or not, with the SDK's services hosted. */
    static Application initialize(final JsonObject root, final boolean offline) throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        THREADS.addAll(Thread.getAllStackTraces().keySet());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        SdkTestSupport.resetProcessState();
        host(app, VirtuosoService.class, new Intent("virtuososdk.intent.action.START_VIRTUOSO_SERVICE_3.12.0.15887"));
        host(app, VirtuosoClientHTTPService.class, new Intent("virtuoso.intent.action.START_VIRTUOSO_CLIENT_HTTP_SERVICE"));
        // bound by the queue under the package's action and by the subscriptions manager under the authority's
        host(app, BriridorSubscriptionsService.class, new Intent(app.getPackageName() + ".MANAGE_SUBSCRIPTIONS"),
                new Intent(AUTHORITY + ".MANAGE_SUBSCRIPTIONS"));
        return ConfigTestSupport.initialize(root, offline);
    }

    /** The app's provider once it has turned CONNECTED. */
    static BriridorOfflineProvider connected() throws Exception
    {
        final BriridorOfflineProvider provider = provider();
        await("the offline provider to connect", () -> provider.getConnectionState() == ConnectionState.CONNECTED);
        return provider;
    }

    /** How many assets the SDK holds (queued, downloaded or expired). */
    static int sdkAssets()
    {
        try(Cursor assets = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/assets/root"),
                new String[] {"_id"}, null, null, null))
        {
            return assets.getCount();
        }
    }

    static BriridorOfflineProvider provider()
    {
        return (BriridorOfflineProvider) ConfigManager.getInstance().getOfflineProvider();
    }

    /**
     * Shuts the config down (the provider lets go of the SDK), then the SDK's services; waits for
     * the work the SDK started on its own threads, and leaves its database empty for the next test.
     */
    static void finish()
    {
        ConfigManager.getInstance().shutdown(RuntimeEnvironment.getApplication());
        for(final ServiceController<?> service : SERVICES)
        {
            service.destroy();
        }
        SERVICES.clear();
        idle();
        final long end = System.currentTimeMillis() + 10000L;
        for(final Thread thread : Thread.getAllStackTraces().keySet())
        {
            if(!THREADS.contains(thread) && (thread.getName().startsWith("Thread-") || "VirtuosoDownloader".equals(thread.getName())))
            {
                try
                {
                    thread.join(Math.max(1L, end - System.currentTimeMillis()));
                }
                catch(InterruptedException ignored)
                {
                }
            }
        }
        THREADS.clear();
        for(final String table : new String[] {"content", "fragment", "event", "feed", "settings", "backplane", "registry", "manifest"})
        {
            RuntimeEnvironment.getApplication().getContentResolver().delete(Uri.parse("content://" + AUTHORITY + "/" + table), null, null);
        }
        VSdkDb.release();
    }

    /** The service created and started as the system does, and bound to whoever binds it with one of the intents. */
    private static <S extends android.app.Service> void host(final Application app, final Class<S> type, final Intent... binds)
    {
        final ComponentName component = new ComponentName(app, type);
        binds[0].setComponent(component);
        final ServiceController<S> service = Robolectric.buildService(type, binds[0]).create().startCommand(0, 1);
        SERVICES.add(service);
        for(final Intent bind : binds)
        {
            bind.setComponent(component);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.get().onBind(bind));
        }
    }

    /** Runs the main looper until the condition holds, waiting for background threads (20 s at most). */
    static void await(final String what, final Callable<Boolean> condition) throws Exception
    {
        final long end = System.currentTimeMillis() + 20000L;
        while(true)
        {
            idle();
            if(condition.call())
            {
                return;
            }
            if(System.currentTimeMillis() > end)
            {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20L);
        }
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A CMS asset of the test config's JSON source, with the id (its uid) and a title. */
    static GenericJsonAsset asset(final String id)
    {
        return new GenericJsonAsset(new JsonParser().parse("{\"id\":\"" + id + "\",\"title\":\"Movie " + id + "\",\"category\":\"movies\"}").getAsJsonObject());
    }

    /** The screen of the current config, bound to the asset, as the app opens it. */
    static Activity screen(final String screenId, final Bindable asset) throws Exception
    {
        final Intent intent = DelegateManager.getInstance().getIntentGenerator().createScreenIntent(RuntimeEnvironment.getApplication(), screenId, asset, false, null);
        final Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        AppLauncher.settle(screen);
        return screen;
    }

    /** Clicks the view that shows the text (or its clickable parent). */
    static void click(final Activity screen, final String text)
    {
        View view = textView(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " in " + AppLauncher.describe(screen), view);
        while(!view.hasOnClickListeners())
        {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Waits until the screen shows the text; returns what it shows. */
    static String awaitShown(final Activity screen, final String text) throws Exception
    {
        await("\"" + text + "\" on screen", () -> AppLauncher.describe(screen).contains(text));
        return AppLauncher.describe(screen);
    }
}
