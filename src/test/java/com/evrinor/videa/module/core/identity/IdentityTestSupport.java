package com.evrinor.videa.module.core.identity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.activities.screens.SimpleScreenActivity;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.actions.DefaultActionHandler;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.fail;

/**
 * What the identity tests share: the base config (a screen of labels bound to the session) with
 * the test's sections added, the screen as the app opens it, the app's actions run from it, and
 * waiting while the main looper runs (sign-in work hops between background threads and main).
 */
public final class IdentityTestSupport
{
    private IdentityTestSupport()
    {
    }

    /**
     * The base config with the given top-level sections (JSON object text) added.
     */
    public static JsonObject config(final String sections)
    {
        final JsonObject root = ConfigTestSupport.read("/config/identity.json");
        for(java.util.Map.Entry<String, com.google.gson.JsonElement> e : new JsonParser().parse(sections).getAsJsonObject().entrySet())
        {
            root.add(e.getKey(), e.getValue());
        }
        return root;
    }

    /**
     * Opens the config's home screen the way the app's navigation does.
     */
    public static Activity openHome(final Application app)
    {
        final Intent intent = DelegateManager.getInstance().getIntentGenerator().createScreenIntent(app, "home", null, true, null);
        final Activity activity = Robolectric.buildActivity(SimpleScreenActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Runs an action built by the app's action factory from its JSON, as a listener would, and
     * returns where its result lands.
     */
    public static AtomicReference<Boolean> run(final Activity activity, final BaseComponent component, final String actionJson) throws Exception
    {
        final AtomicReference<Boolean> result = new AtomicReference<>();
        DelegateManager.getInstance().createAction(new JsonParser().parse(actionJson).getAsJsonObject())
                .execute(DefaultActionHandler.getInstance(), activity, component, new ValueCallback<Boolean>()
                {
                    @Override
                    public void onReceiveValue(final Boolean value)
                    {
                        result.set(value);
                    }
                });
        return result;
    }

    /**
     * Initializes on a background thread, as the app's init task does, while this (main) thread
     * runs the looper: providers such as the Akamai client wait on the main thread while loading.
     */
    public static Application initializeInBackground(final JsonObject root) throws Exception
    {
        final FutureTask<Application> task = new FutureTask<>(() -> ConfigTestSupport.initialize(root));
        new Thread(task, "initialize").start();
        await("initialization", task::isDone);
        return task.get();
    }

    /**
     * Computes a value on a background thread (a blocking call of the app's) while this thread
     * runs the looper.
     */
    public static <T> T inBackground(final Callable<T> work) throws Exception
    {
        final FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "background").start();
        await("the background work", task::isDone);
        return task.get();
    }

    /**
     * A component of the app, made from its JSON, with its view made and bound to the asset as a
     * container binds its items.
     */
    public static BaseComponent bound(final Activity activity, final String componentJson, final CMSAsset asset) throws Exception
    {
        final BaseComponent component = DelegateManager.getInstance().createComponent(new JsonParser().parse(componentJson).getAsJsonObject(), null);
        component.createView(activity, asset, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return component;
    }

    /**
     * Clicks the view showing the text, or the nearest clickable view holding it.
     */
    public static void click(final View root, final String text)
    {
        final View view = find(root, text);
        if(view == null)
        {
            fail("Nothing shows \"" + text + "\" in " + texts(root));
        }
        View target = view;
        while(!target.isClickable() && target.getParent() instanceof View)
        {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    private static View find(final View view, final String text)
    {
        if(view instanceof TextView && view.getVisibility() == View.VISIBLE && text.equals(((TextView) view).getText().toString()))
        {
            return view;
        }
        if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if(found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds (20 s at most).
     */
    public static void await(final String what, final Callable<Boolean> condition) throws Exception
    {
        final long deadline = System.currentTimeMillis() + 20000L;
        while(System.currentTimeMillis() < deadline)
        {
            ShadowLooper.idleMainLooper();
            if(Boolean.TRUE.equals(condition.call()))
            {
                return;
            }
            Thread.sleep(10L);
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * The texts shown under a view (labels, snackbars), in view order.
     */
    public static List<String> texts(final View root)
    {
        final List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    public static boolean shows(final Activity activity, final String text)
    {
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    public static boolean shows(final android.app.Dialog dialog, final String text)
    {
        return texts(dialog.getWindow().getDecorView()).contains(text);
    }

    private static void collect(final View view, final List<String> texts)
    {
        if(view instanceof TextView && view.getVisibility() == View.VISIBLE)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
