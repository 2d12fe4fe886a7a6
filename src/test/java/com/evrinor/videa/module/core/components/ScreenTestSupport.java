package com.evrinor.videa.module.core.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrinor.videa.module.core.delegation.DelegateManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shows screens of the config that {@link com.evrinor.videa.module.core.ConfigTestSupport} has
 * initialized, through the app's own screen intent and activity, and waits for the app's
 * background work (rendering, bindings, state changes) to reach the main thread.
 */
public final class ScreenTestSupport
{
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

    private ScreenTestSupport()
    {
    }

    /** Starts the activity of the app's screen intent for screenId and waits for the text. */
    public static Activity show(final Context context, final String screenId, final String text)
    {
        final Activity activity = show(context, screenId);
        await("screen " + screenId + " shows \"" + text + "\"", () -> textView(activity, text) != null);
        return activity;
    }

    /** Starts the activity of the app's screen intent for screenId. */
    public static Activity show(final Context context, final String screenId)
    {
        final Intent intent = DelegateManager.getInstance().getIntentGenerator().createScreenIntent(context, screenId, null, true, null);
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Hands the activity the intent it started last, as the host does when that intent names the
     * activity itself, which is singleTop and on top of its task.
     */
    public static void deliverStartedIntent(final Activity activity)
    {
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getClass().getName(), next.getComponent().getClassName());
        CONTROLLERS.get(activity).newIntent(next);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(final Intent intent)
    {
        try
        {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        }
        catch(ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (and lets background threads run) until the condition holds. */
    public static void await(final String what, final BooleanSupplier condition)
    {
        final long end = System.currentTimeMillis() + 20000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
            {
                fail("Timed out waiting for " + what);
            }
            pass(10);
        }
    }

    /** Lets ms of clock and real time pass, running the main looper meanwhile. */
    public static void pass(final long ms)
    {
        for(long t = 0; t < ms; t += 10)
        {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try
            {
                Thread.sleep(10);
            }
            catch(InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    public static TextView textView(final Activity activity, final String text)
    {
        return textView(activity.findViewById(android.R.id.content), text);
    }

    /** The first text view under root (root included) that shows the text, or null. */
    public static TextView textView(final View root, final String text)
    {
        for(final TextView view : views(root, TextView.class))
        {
            if(text.contentEquals(view.getText()))
            {
                return view;
            }
        }
        return null;
    }

    public static <T> List<T> views(final View root, final Class<T> type)
    {
        final List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T> void collect(final View view, final Class<T> type, final List<T> found)
    {
        if(type.isInstance(view))
        {
            found.add(type.cast(view));
        }
        if(view instanceof ViewGroup)
        {
            final ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++)
            {
                collect(group.getChildAt(i), type, found);
            }
        }
    }
}
