/*
 * Opens screens of the CMS config against a local feed server and checks which labels each
 * collection renders and which requests reached the server. Setup starts the server and
 * initializes the app against it; teardown closes it. Tests that read stored UIDs recreate the UID
 * table and save rows before opening the screen, and one saves after opening to check a reload.
 * open waits for an expected label; texts then lists the shown, non-empty label texts in
 * depth-first order, so assertions cover order as well as content. server.requests() exposes each
 * request's query and status for checks on batching and HTTP results.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrinor.videa.module.core.activities.screens.SimpleScreenActivity;
import com.evrinor.videa.module.core.cms.CmsTestSupport;
import com.evrinor.videa.module.core.cache.TableTestSupport;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.store.uids.UidTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.CmsFeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Collections of screen containers loaded from the CMS stand-in (src/test/resources/cms/feeds.json)
 * through the sources of config/cms.json, shown in a screen activity.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionSourcesTest
{
    /**
     * Titles for the UIDs stored in withoutADelimiterEachUidInTheRangeIsRequestedAlone, so its
     * expected labels can follow whatever order the table returns.
     */
    private static final Map<String, String> TITLES = new HashMap<>();
    static
    {
        TITLES.put("m1", "Alpha");
        TITLES.put("m2", "Beta");
        TITLES.put("m4", "Delta");
    }

    private CmsFeedServer server;
    private Application application;

    @Before
    public void start() throws Exception
    {
        // The server must be running before initialize, which is handed it.
        server = CmsTestSupport.startFeeds();
        application = CmsTestSupport.initialize("/config/cms.json", server);
    }

    @After
    public void stop()
    {
        server.close();
    }

    @Test
    public void remoteCollectionsOfEachSourceTypeAreFilteredAndRanged() throws Exception
    {
        // Waits for ent:Delta, the last label expected, before all the texts are compared.
        final View screen = open("remote", "ent:Delta");

        // json: sorted Alpha Beta Delta Gamma, drama only, items 1..2; videa: drama, item 0;
        // mpx: feed range 2-4 (Beta Gamma Delta), drama only; mpx-entertainment: byId m4,m2
        assertEquals(Arrays.asList("json:Delta", "json:Gamma", "videa:Alpha", "mpx:Gamma", "mpx:Delta", "ent:Beta", "ent:Delta"), texts(screen));
    }

    @Test
    public void uidCollectionFetchesTheStoredUidsInOneRequest() throws Exception
    {
        TableTestSupport.recreate(UidTable.getInstance());
        UidTable.getInstance().saveUid("picks", "m3", "drama");
        UidTable.getInstance().saveUid("picks", "m1", "drama");
        UidTable.getInstance().saveUid("picks", "m2", "comedy");

        final View screen = open("uids", "pick:Gamma");

        // Only the drama group is rendered, so m2 (comedy) is left out and m1 and m3 appear as
        // Alpha and Gamma.
        assertEquals(Arrays.asList("pick:Alpha", "pick:Gamma"), texts(screen));
        // The JSON source's delimiter joins the UIDs of the group into a single request
        final List<String> asked = new ArrayList<>(Arrays.asList(server.requests().get(0).query.get("byId").split(",")));
        Collections.sort(asked);
        assertEquals(Arrays.asList("m1", "m3"), asked);
        // A single request shows the group was fetched in one batch.
        assertEquals(1, server.requests().size());
    }

    @Test
    public void uidCollectionReloadsWhenAUidIsSaved() throws Exception
    {
        TableTestSupport.recreate(UidTable.getInstance());
        UidTable.getInstance().saveUid("picks", "m1", "drama");
        final View screen = open("uids", "pick:Alpha");

        // This save happens after the screen is open; the collection reloads on its own, and
        // waitFor waits for the new label.
        UidTable.getInstance().saveUid("picks", "m4", "drama");
        waitFor(screen, "pick:Delta");

        assertEquals(Arrays.asList("pick:Alpha", "pick:Delta"), texts(screen));
    }

    @Test
    public void withoutADelimiterEachUidInTheRangeIsRequestedAlone() throws Exception
    {
        TableTestSupport.recreate(UidTable.getInstance());
        // Saved with a null group.
        for(final String uid : new String[]{"m4", "m2", "m1"})
        {
            UidTable.getInstance().saveUid("later", uid, null);
        }

        // the range keeps the stored UIDs 1..2, in the table's order, and renders them in it
        final List<String> uids = UidTable.getInstance().getUids("later", null).subList(1, 3);
        final List<String> expected = new ArrayList<>();
        for(final String uid : uids)
        {
            expected.add("later:" + TITLES.get(uid));
        }
        // Opening waits for the second expected label, and the next wait covers the first, so both
        // are present before comparing.
        final View screen = open("later", expected.get(1));
        waitFor(screen, expected.get(0));

        assertEquals(expected, texts(screen));
        final List<String> asked = new ArrayList<>();
        for(final CmsFeedServer.Request request : server.requests())
        {
            // Each request carries one byId value here, so every UID in the range shows up as its
            // own request.
            asked.add(request.query.get("byId"));
        }
        Collections.sort(asked);
        final List<String> sorted = new ArrayList<>(uids);
        Collections.sort(sorted);
        // Both sides are sorted, so the check is on which UIDs were requested, not on request
        // order.
        assertEquals(sorted, asked);
    }

    @Test
    public void modelCollectionParsesTheBoundModelValue() throws Exception
    {
        final View screen = open("model", "episode:Finale");

        assertEquals(Arrays.asList("episode:Pilot", "episode:Finale"), texts(screen));
    }

    @Test
    public void emptyCollectionShowsTheEmptyRenderer() throws Exception
    {
        final View screen = open("empty", "Nothing here");

        // A 200 status shows the fetch succeeded; the collection was just empty.
        assertEquals(200, server.requests().get(0).status);
        assertErrorStateShows(screen, "Nothing here");
    }

    @Test
    public void failingFetchShowsTheErrorState() throws Exception
    {
        final View screen = open("failing", "Could not load");

        // The server answered 404, which sends the collection to its error state.
        assertEquals(404, server.requests().get(0).status);
        assertErrorStateShows(screen, "Could not load");
    }

    private static void waitFor(final View screen, final String text) throws InterruptedException
    {
        // Up to 500 rounds of 20 ms, about ten seconds; it returns without failing when time runs
        // out, and the assertions that follow then report the mismatch.
        for(int i = 0; i < 500 && find(screen, text) == null; i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle runs work posted after the label appeared, before any assertions.
        ShadowLooper.idleMainLooper();
    }

    private void assertErrorStateShows(final View screen, final String text)
    {
        // The state's label must be the only shown text on the screen.
        assertEquals(Collections.singletonList(text), texts(screen));
        final TextView label = find(screen, text);
        // The label's parent is the state view, whose parent must be the ContentStateLayout.
        final View errorView = (View)label.getParent();
        assertTrue(errorView.getParent() instanceof ContentStateLayout);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        final ContentStateLayout layout = (ContentStateLayout)errorView.getParent();
        for(int i = 0; i < layout.getChildCount(); i++)
        {
            // Every other child of the layout, content included, must be GONE.
            if(layout.getChildAt(i) != errorView)
            {
                assertEquals(View.GONE, layout.getChildAt(i).getVisibility());
            }
        }
    }

    /**
     * Opens the screen as the app does and waits until a label shows the given text.
     */
    private View open(final String screenId, final String awaited) throws InterruptedException
    {
        final Intent intent = DelegateManager.getInstance().getIntentGenerator().createScreenIntent(application, screenId, null, true, null);
        // setup() takes the activity through create, start and resume before the wait.
        final Activity activity = Robolectric.buildActivity(SimpleScreenActivity.class, intent).setup().get();
        final View content = activity.findViewById(android.R.id.content);
        waitFor(content, awaited);
        return content;
    }

    private static TextView find(final View view, final String text)
    {
        // Exact text match on shown labels only; the first in depth-first order wins, and null
        // means not found.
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
        return null;
    }

    /**
     * The texts of the shown labels, in layout order, leaving out the screen's title bar.
     */
    private static List<String> texts(final View view)
    {
        final List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(final View view, final List<String> texts)
    {
        // Hidden labels and empty texts are skipped; starting from the content view keeps the
        // title bar out.
        if(view instanceof TextView && view.isShown() && ((TextView)view).getText().length() > 0)
        {
            texts.add(((TextView)view).getText().toString());
        }
        if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                collect(((ViewGroup)view).getChildAt(i), texts);
            }
        }
    }
}
