/*
 * Drives the app's launch from its launcher intent, one activity at a time, and prints each
 * distinct screen state. launch grants the manifest permissions, then loops: it builds each
 * activity that the current one started, idles the main looper, and renders the screen with
 * describe. It stops once nothing new starts, the screen has stayed the same for a moment and no
 * progress bar shows, or when the timeout runs out. settle runs the same wait for a single
 * activity, with a shorter timeout and only spinners counted as busy. isBusy treats any showing
 * dialog as waiting for the user, not as work in progress.
 */
package com.evrinor.videa.module.core;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrinor.support.DeviceFormHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the app the way the Android host does: installs it with its permissions, starts the
 * launcher intent, then creates each activity that the app starts and prints what each screen
 * shows (activity, title, visible texts, dialogs). Run with {@code mvn -q test -Dtest=AppLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
    /**
     * The limit for the whole launch; the screens gathered so far are returned even if the app
     * never settles.
     */
    private static final long TIMEOUT_MS = 90000L;
    /**
     * How long the screen must stay unchanged before launch may stop.
     */
    private static final long SETTLE_MS = 1500L;

    /**
     * Runs the launch until the last screen has settled; returns each screen as printed.
     */
    public static List<String> launch()
    {
        final Application app = RuntimeEnvironment.getApplication();
        grantRequestedPermissions(app);

        final List<String> screens = new ArrayList<>();
        ActivityController<? extends Activity> current = null;
        // A television starts the app from its leanback launcher.
        Intent next = DeviceFormHelper.isTelevision() ? app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName())
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String shown = null;
        long changed = System.currentTimeMillis();
        final long deadline = changed + TIMEOUT_MS;

        while(System.currentTimeMillis() < deadline)
        {
            if(next != null)
            {
                // The previous activity is paused and stopped as the host would when moving on. It
                // is destroyed only if it has finished itself, so one that stays in the back stack
                // stays alive.
                if(current != null)
                {
                    current.pause().stop();
                    if(current.get().isFinishing())
                    {
                        current.destroy();
                    }
                }
                // setup runs create, start and resume on the new activity.
                current = Robolectric.buildActivity(activityClass(app, next), next).setup();
                next = null;
            }

            // Runs the main looper's queued work, so posted updates and activity starts happen
            // before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
            final String now = describe(current.get());
            // Only changes are recorded: a screen that looks the same across many polls adds one
            // entry and does not restart the settle timer.
            if(!now.equals(shown))
            {
                shown = now;
                changed = System.currentTimeMillis();
                screens.add(now);
                System.out.println(now);
            }
            // Reading the next started activity consumes it, so each intent is built only once.
            next = shadowOf(app).getNextStartedActivity();
            // With spinnerOnly false, any visible progress bar, including a determinate one, keeps
            // the launch running.
            if(next == null && System.currentTimeMillis() - changed > SETTLE_MS && !isBusy(current.get(), false))
            {
                break;
            }

            // A real pause lets background threads progress between polls.
            sleep();
        }
        return screens;
    }

    @Test
    public void launch_app()
    {
        launch();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(final Application app, final Intent intent)
    {
        // An explicit component names the class directly; otherwise the package manager resolves
        // the intent to an activity.
        final String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try
        {
            return (Class<? extends Activity>) Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new IllegalStateException("No activity " + name, e);
        }
    }

    /**
     * As an install that grants the manifest's permissions.
     */
    private static void grantRequestedPermissions(final Application app)
    {
        try
        {
            final PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if(info.requestedPermissions != null)
            {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What a screen shows: activity, title, visible texts and shown dialogs.
     */
    public static String describe(final Activity activity)
    {
        // The output starts like "== SomeActivity [Title]", followed by one quoted text per line:
        // indented three spaces for the activity and five spaces under "dialog:" for each dialog.
        final StringBuilder out = new StringBuilder("== ").append(activity.getClass().getSimpleName())
                .append(" [").append(activity.getTitle()).append("]");
        texts(activity.getWindow().getDecorView(), out, "\n   ");
        // The shadow's list can hold dismissed dialogs, so only those still showing are printed.
        for(final Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if(dialog.isShowing())
            {
                out.append("\n   dialog:");
                texts(dialog.getWindow().getDecorView(), out, "\n     ");
            }
        }
        return out.toString();
    }

    private static void texts(final View view, final StringBuilder out, final String indent)
    {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree adds
        // nothing.
        if(!view.isShown())
        {
            return;
        }
        // Empty texts are skipped. Children are visited depth first, so texts appear in view-tree
        // order.
        if(view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            out.append(indent).append('"').append(((TextView) view).getText()).append('"');
        }
        if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                texts(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }

    /**
     * Lets a screen finish what it loads in the background (up to ten seconds): returns once it
     * shows no spinner and has not changed for a moment; returns what it shows.
     */
    public static String settle(final Activity activity)
    {
        String shown = null;
        long changed = System.currentTimeMillis();
        // Settling a single screen stops after ten seconds, even if it is still busy.
        final long deadline = changed + 10000L;

        while(System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            final String now = describe(activity);
            if(!now.equals(shown))
            {
                shown = now;
                changed = System.currentTimeMillis();
            }
            else if(System.currentTimeMillis() - changed > 200 && !isBusy(activity, true))
            {
                break;
            }
            sleep();
        }
        return shown;
    }

    /**
     * Still working: a progress bar (or only a spinner) shows and no dialog waits for the user.
     */
    private static boolean isBusy(final Activity activity, final boolean spinnerOnly)
    {
        // A showing dialog means the screen waits for the user, so it counts as not busy even with
        // a spinner behind it.
        for(final Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if(dialog.isShowing())
            {
                return false;
            }
        }
        return hasProgress(activity.getWindow().getDecorView(), spinnerOnly);
    }

    private static boolean hasProgress(final View view, final boolean spinnerOnly)
    {
        if(!view.isShown())
        {
            return false;
        }
        if(view instanceof ProgressBar)
        {
            // In spinner-only mode, only an indeterminate bar counts; otherwise any visible
            // progress bar does.
            return !spinnerOnly || ((ProgressBar) view).isIndeterminate();
        }
        if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                if(hasProgress(((ViewGroup) view).getChildAt(i), spinnerOnly))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static void sleep()
    {
        try
        {
            // The poll interval shared by launch and settle.
            Thread.sleep(50);
        }
        catch(InterruptedException e)
        {
            // The interrupt flag is restored so the caller can see it, and the loop goes on to its
            // next check.
            Thread.currentThread().interrupt();
        }
    }
}
