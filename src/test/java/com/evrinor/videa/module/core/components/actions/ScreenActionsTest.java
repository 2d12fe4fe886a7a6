/*
 * Drives the actions screen through Robolectric. Each test clicks or long-clicks a shown label,
 * found by its exact text, and checks what the app's action handling produced: a started Intent, a
 * changed current config, rows in the UID or boolean table, a confirmation offering UNDO, a
 * dialog, or an analytics hit. Setup starts the CMS feed server, initializes the app against it,
 * empties both tables and opens the "actions" screen; teardown closes the server. Loading and
 * action handling finish asynchronously, so every check goes through waitFor, which pumps the main
 * looper and polls until a condition yields a non-null value.
 */
package com.evrinor.videa.module.core.components.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrinor.videa.module.core.activities.screens.SimpleScreenActivity;
import com.evrinor.videa.module.core.cms.CmsTestSupport;
import com.evrinor.videa.module.core.cache.TableTestSupport;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.store.booleans.BooleanTable;
import com.evrinor.videa.module.core.store.uids.UidTable;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.CmsFeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Actions of config/actions.json run from Select and LongSelect on labels bound to a CMS asset of
 * the stand-in feeds, through the app's default action handler.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenActionsTest
{
    private CmsFeedServer server;
    private Application application;
    private Activity activity;

    @Before
    public void openActionsScreen() throws Exception
    {
        // The server is started first because initialize is handed the running server.
        server = CmsTestSupport.startFeeds();
        application = CmsTestSupport.initialize("/config/actions.json", server);
        // Empties both tables so rows saved by one test never reach the next; tests that need a
        // stored row save it after this.
        TableTestSupport.recreate(UidTable.getInstance(), BooleanTable.getInstance());

        activity = open("actions");
        // No test may click before the screen's labels have rendered, so setup waits for one of
        // them.
        waitFor(() -> find(activity, "Open Alpha"));
    }

    @After
    public void stop()
    {
        // Closing the server after each test lets the next setup start a fresh one.
        server.close();
    }

    @Test
    public void navigationOpensTheScreenWithTheSelectedAsset() throws Exception
    {
        find(activity, "Open Alpha").performClick();
        // getNextStartedActivity stays null until the click's action has started something, so it
        // is polled rather than read once.
        final Intent next = waitFor(() -> shadowOf(activity).getNextStartedActivity());

        assertEquals("detail", next.getStringExtra("ScreenActivity.BUNDLE_SCREEN_ID"));
        // Rendering a second screen from the captured intent alone shows the intent carries enough
        // to display the selected asset.
        final Activity detail = Robolectric.buildActivity(SimpleScreenActivity.class, next).setup().get();
        waitFor(() -> find(detail, "detail:Alpha"));
    }

    @Test
    public void longSelectNavigatesToAnotherUiConfigInANewTask() throws Exception
    {
        find(activity, "Kids").performLongClick();
        final Intent next = waitFor(() -> shadowOf(activity).getNextStartedActivity());

        // The long-select also switches the current UI config, and the check runs only after the
        // intent has arrived.
        assertEquals("kids", ConfigManager.getInstance().getCurrentConfig().getId());
        assertEquals("cartoons", next.getStringExtra("ScreenActivity.BUNDLE_SCREEN_ID"));
        // Masking with both flags checks that both are set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void searchOpensTheSearchScreen() throws Exception
    {
        find(activity, "Search").performClick();
        final Intent next = waitFor(() -> shadowOf(activity).getNextStartedActivity());

        assertEquals("search", next.getStringExtra("ScreenActivity.BUNDLE_SCREEN_ID"));
    }

    @Test
    public void linkViewsTheBoundUri() throws Exception
    {
        find(activity, "Trailer").performClick();
        final Intent next = waitFor(() -> shadowOf(activity).getNextStartedActivity());

        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse("videa://trailer/m1?title=Alpha"), next.getData());
    }

    @Test
    public void saveUidStoresTheAssetAndItsUndoRemovesIt() throws Exception
    {
        find(activity, "Pick").performClick();
        // The ternary turns false into null, because waitFor returns on any non-null value and a
        // Boolean false would end the wait at once.
        waitFor(() -> UidTable.getInstance().hasUid("picks", "m1") ? true : null);
        // The row is stored under the asset's group, and the count of 1 shows a single row was
        // written.
        assertEquals(1, UidTable.getInstance().countUids("picks", "drama"));

        waitFor(() -> find(activity, "Item saved"));
        find(activity, "UNDO").performClick();
        waitFor(() -> find(activity, "Item removed"));
        assertFalse(UidTable.getInstance().hasUid("picks", "m1"));
    }

    @Test
    public void removeUidOnLongSelectRemovesTheStoredAsset() throws Exception
    {
        // Seeds the row directly, since setup left the table empty and the long-select needs
        // something to remove.
        UidTable.getInstance().saveUid("picks", "m1", "drama");

        find(activity, "Pick").performLongClick();
        waitFor(() -> find(activity, "Item removed"));
        assertFalse(UidTable.getInstance().hasUid("picks", "m1"));
    }

    @Test
    public void saveBooleanStoresTheValueAndItsUndoRevertsIt() throws Exception
    {
        find(activity, "Autoplay").performClick();
        waitFor(() -> find(activity, "Setting saved"));
        assertTrue(BooleanTable.getInstance().isTrue("settings.autoplay"));

        find(activity, "UNDO").performClick();
        waitFor(() -> find(activity, "Setting reverted"));
        assertFalse(BooleanTable.getInstance().isTrue("settings.autoplay"));
    }

    @Test
    public void okDialogChallengeShowsItsValueUntilOk() throws Exception
    {
        find(activity, "Rating").performClick();
        // getLatestDialog returns null until a dialog has been shown, which is what lets waitFor
        // poll it.
        final Dialog dialog = waitFor(ShadowDialog::getLatestDialog);
        assertTrue(dialog.isShowing());
        assertEquals("Rated 12", shadowOf((AlertDialog)dialog).getMessage().toString());

        ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the button click so the dismissal has happened before isShowing
        // is read.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Dismissing with the negative button starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void analyticsEventIsSentWithItsLabelBoundToTheAsset() throws Exception
    {
        // Trackers are read before the long-click; the last one registered is taken as the app's
        // tracker.
        final List<Tracker> trackers = GoogleAnalytics.getInstance(application).getTrackers();
        final Tracker tracker = trackers.get(trackers.size() - 1);

        find(activity, "Rating").performLongClick();
        // Polls until at least one hit has been sent, then takes the newest.
        final Map<String, String> hit = waitFor(() -> tracker.getSentHits().isEmpty() ? null : tracker.getSentHits().get(tracker.getSentHits().size() - 1));

        // These are analytics measurement parameters: tracking id, hit type, event category,
        // action and label; the label carries the bound asset's title.
        assertEquals("UA-2000-1", hit.get("&tid"));
        assertEquals("event", hit.get("&t"));
        assertEquals("video", hit.get("&ec"));
        assertEquals("rate", hit.get("&ea"));
        assertEquals("Alpha", hit.get("&el"));
    }

    private Activity open(final String screenId)
    {
        // Builds the intent with the app's own intent generator, the same path the app uses to
        // open a screen.
        final Intent intent = DelegateManager.getInstance().getIntentGenerator().createScreenIntent(application, screenId, null, true, null);
        // setup() takes the activity through create, start and resume, so its views are attached
        // before any search.
        return Robolectric.buildActivity(SimpleScreenActivity.class, intent).setup().get();
    }

    private static TextView find(final Activity activity, final String text)
    {
        // Searching from the decor view covers everything in the window, not just the content
        // area.
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(final View view, final String text)
    {
        // contentEquals compares the whole CharSequence, and isShown skips hidden views, so a
        // hidden label with the same text never matches; the first match in depth-first child
        // order wins.
        if(view instanceof TextView && text.contentEquals(((TextView)view).getText()) && view.isShown())
        {
            return (TextView)view;
        }
        if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                final TextView found = find(((ViewGroup)view).getChildAt(i), text);
                if(found != null)
                {
                    return found;
                }
            }
        }
        // Null means not found, which waitFor takes as "not yet".
        return null;
    }

    private static <T> T waitFor(final Callable<T> condition) throws Exception
    {
        // 500 rounds with 20 ms sleeps give about ten seconds, plus the looper work, before the
        // test fails.
        for(int i = 0; i < 500; i++)
        {
            // The looper is idled before each check so posted work has run by the time the
            // condition is read.
            ShadowLooper.idleMainLooper();
            final T value = condition.call();
            if(value != null)
            {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }
}
