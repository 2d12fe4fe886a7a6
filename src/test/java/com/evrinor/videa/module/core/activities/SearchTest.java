/*
 * Checks that a search query, whether submitted through a toolbar's search widget or delivered in
 * an ACTION_SEARCH intent, leads to a screen showing that query. The helpers walk the view tree to
 * find the toolbar that carries the search item, expand the item, submit the query, and let
 * AppLauncher.settle run the resulting work before AppLauncher.describe reads the screen.
 */
package com.evrinor.videa.module.core.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evrinor.videa.module.core.AppLauncher;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.ConfigTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search through the screen activities' search widget and through the SearchActivity, each
 * pushing the configured search screen bound to the query.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    /**
     * Depth-first search that returns the first Toolbar whose menu holds the search item, or null.
     * A Toolbar without the item is still a ViewGroup, so the search goes on into its children.
     */
    private static Toolbar toolbarWithSearch(final View view)
    {
        if(view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(AppResources.id.search_widget) != null)
        {
            return (Toolbar) view;
        }
        if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                final Toolbar found = toolbarWithSearch(((ViewGroup) view).getChildAt(i));
                if(found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    private static void submit(final Activity activity, final String query)
    {
        // Runs work posted while the activity started before the toolbar's menu is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws NullPointerException if no toolbar in the window carries the search item.
        final MenuItem item = toolbarWithSearch(activity.getWindow().getDecorView()).getMenu().findItem(AppResources.id.search_widget);
        // The SearchView is the item's action view, and it is expanded before it takes a query.
        item.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, true);
        // setQuery with true submits the query rather than just filling it in, and settle runs the
        // screen change that follows.
        AppLauncher.settle(activity);
    }

    @Test
    public void theScreenSearchWidgetPushesTheSearchScreen()
    {
        ConfigTestSupport.initialize("/config/app.json");
        final Activity home = ConfigTestSupport.startNext(Robolectric.buildActivity(StartActivity.class).setup().get());

        submit(home, "cats");

        final String shown = AppLauncher.describe(home);
        // The query appears and the home screen's "Hello" is gone, so the search screen took the
        // place of the home content in the same activity.
        assertTrue(shown, shown.contains("\"cats\"") && !shown.contains("\"Hello\""));
    }

    @Test
    public void theSearchActivityShowsTheSearchScreenForItsQuery()
    {
        ConfigTestSupport.initialize("/config/app.json");
        final Activity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " dogs ")).setup().get();
        final String shown = AppLauncher.settle(search);
        assertTrue(shown, shown.contains("\"dogs\""));

        // A second query in the search activity brings up a search screen for "birds".
        submit(search, "birds");

        assertTrue(AppLauncher.describe(search), AppLauncher.describe(search).contains("\"birds\""));
    }
}
