/*
 * Checks how each container type in the containers config lays out its children, by showing
 * screens and comparing view bounds and texts as compact strings. On the default mdpi device one
 * dp equals one pixel, so sizes from the config show up unchanged. Setup initializes the app fresh
 * for every test. Two tests re-initialize with a config edited by replacing an exact JSON fragment
 * in its text. Asynchronous loads, tab switches, auto-scroll and split layouts are waited out with
 * await before measuring.
 */
package com.evrinor.videa.module.core.components.containers;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrinor.ui.views.pager.DotIndicator;
import com.evrinor.videa.module.core.ConfigTestSupport;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.evrinor.videa.module.core.components.ScreenTestSupport.await;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.show;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.textView;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Screens of each container kind from config/containers.json, shown in the app's screen activity
 * (320x414 dp of content on the default device, mdpi).
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerScreensTest
{
    private Application app;

    @Before
    public void setUp()
    {
        this.app = ConfigTestSupport.initialize("/config/containers.json");
    }

    /** left, top, width, height of the view. */
    private static String bounds(final View view)
    {
        // Left and top are relative to the view's parent, not the window, so only views under the
        // same parent compare directly.
        return view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight();
    }

    /** Each text of the screen's list with the top of its row, in order. */
    private static List<String> rows(final Activity screen)
    {
        final List<String> rows = new ArrayList<>();
        // Takes the first RecyclerView under the content area as the screen's list.
        final View list = views(screen.findViewById(android.R.id.content), RecyclerView.class).get(0);
        for(final TextView text : views(list, TextView.class))
        {
            // The row's top is read from the label's parent, because the label sits inside a row
            // view and its own top is relative to that row.
            rows.add(text.getText() + "@" + ((View) text.getParent()).getTop());
        }
        return rows;
    }

    private static int windowTop(final View view)
    {
        final int[] location = new int[2];
        // Window coordinates let views under different parents be compared, as in the dropdown
        // check.
        view.getLocationInWindow(location);
        return location[1];
    }

    @Test
    public void linearRelativeAndGridLayoutsPlaceTheirChildren()
    {
        // horizontal: a 100 dp space, then two fillParent labels of weight 1 sharing the rest
        Activity screen = show(this.app, "linear", "B");
        // The space takes 100 of the 320 width; the remaining 220 split by equal weights gives 110
        // each, so B starts at 100 + 110 = 210.
        assertEquals("100,0 110x40", bounds(textView(screen, "A")));
        assertEquals("210,0 110x40", bounds(textView(screen, "B")));

        // relative: gravity bottom|right and center in the 320x414 screen
        screen = show(this.app, "relative", "corner");
        // bottom|right puts corner at 320 - 60 = 260 and 414 - 30 = 384; center puts middle at
        // (320 - 60) / 2 = 130 and (414 - 30) / 2 = 192.
        assertEquals("260,384 60x30", bounds(textView(screen, "corner")));
        assertEquals("130,192 60x30", bounds(textView(screen, "middle")));

        // two columns: the third item starts the second row
        screen = show(this.app, "grid", "g3");
        // Two columns split the 320 width into cells of 160.
        assertEquals("0,0 160x50", bounds(textView(screen, "g1")));
        assertEquals("160,0 160x50", bounds(textView(screen, "g2")));
        // g3's cell is checked through its parent: the second row starts at x 0, one 50-high row
        // down.
        assertEquals("0,50", ((View) textView(screen, "g3").getParent()).getLeft() + "," + ((View) textView(screen, "g3").getParent()).getTop());
    }

    @Test
    public void dataViewRendersItsItemRendererOncePerModel()
    {
        final Activity screen = show(this.app, "dataview", "three");
        // The renderer's 30-high labels stack at tops 0, 30 and 60, one per model.
        assertEquals("0,0 320x30", bounds(textView(screen, "one")));
        assertEquals("0,30 320x30", bounds(textView(screen, "two")));
        assertEquals("0,60 320x30", bounds(textView(screen, "three")));
    }

    @Test
    public void tabViewShowsThePageOfTheSelectedTab()
    {
        final Activity screen = show(this.app, "tabs", "first page");
        // fill: the two tab buttons share the width
        assertEquals(160, ((View) textView(screen, "Second").getParent()).getLeft());

        ((View) textView(screen, "Second").getParent()).performClick();
        // A found label may not be laid out yet, so the wait also requires its 30 height.
        await("second page", () -> textView(screen, "second page") != null && textView(screen, "second page").getHeight() == 30);
        // Once the second tab is selected, the first page's label is no longer found.
        assertNull(textView(screen, "first page"));
    }

    @Test
    public void refreshingTabPageShowsItsItemsWhenSelectedAgain()
    {
        // the first page is a list whose collection refreshes every minute
        this.app = ConfigTestSupport.initialize(new JsonParser().parse(ConfigTestSupport.read("/config/containers.json").toString()
                .replace("{\"type\":\"Container\",\"title\":\"First\",\"width\":\"matchParent\",\"height\":\"matchParent\",\"layout\":{\"type\":\"Linear\"},\"items\":[{\"type\":\"Label\",\"width\":\"matchParent\",\"height\":30,\"value\":\"first page\"}]}",
                         "{\"type\":\"DataView\",\"title\":\"First\",\"width\":\"matchParent\",\"height\":\"matchParent\",\"layout\":{\"type\":\"Linear\"},"
                         + "\"collection\":{\"type\":\"Static\",\"refreshInterval\":60000,\"data\":[{\"title\":\"first page\"}]},"
                         + "\"itemRenderer\":{\"type\":\"Label\",\"width\":\"matchParent\",\"height\":30,\"value\":\"{model.title}\"}}")).getAsJsonObject());
        // The replaced fragment must match the config text exactly; if it does not, replace
        // changes nothing and the test runs against the original Container page.
        final Activity screen = show(this.app, "tabs", "first page");

        ((View) textView(screen, "Second").getParent()).performClick();
        await("second page", () -> textView(screen, "second page") != null && textView(screen, "second page").getHeight() == 30);
        ((View) textView(screen, "First").getParent()).performClick();
        // isShown and the 30 height together show that reselecting the tab lays the list's item
        // out again as visible, not merely present.
        await("first page again", () -> textView(screen, "first page") != null && textView(screen, "first page").isShown() && textView(screen, "first page").getHeight() == 30);
    }

    @Test
    public void carouselPaginatesAndScrollsByItself()
    {
        final Activity screen = show(this.app, "carousel", "slide 1");
        final ViewPager pager = views(screen.findViewById(android.R.id.content), ViewPager.class).get(0);
        final DotIndicator dots = views(screen.findViewById(android.R.id.content), DotIndicator.class).get(0);
        // The pager fills the 320 width at 120 high.
        assertEquals("0,0 320x120", bounds(pager));
        // one dot per slide, centered inside the bottom of the pager
        assertEquals(3, dots.getChildCount());
        // Centred means left = (320 - width) / 2, in integer division.
        assertEquals((320 - dots.getWidth()) / 2, dots.getLeft());
        // The dots end at 120, the pager's bottom edge, so they sit inside it.
        assertEquals(120, dots.getBottom());

        // autoScrollDuration 1000 ms: the carousel moves on to the next slide by itself
        assertEquals(0, pager.getCurrentItem());
        // The page changes without any input, within await's limit.
        await("auto scroll", () -> pager.getCurrentItem() == 1);
    }

    @Test
    public void alphabeticalSortedGridGroupsItemsUnderTheirInitials()
    {
        final Activity screen = show(this.app, "alpha", "Cherry");
        final List<String> rows = rows(screen);
        // Sorting ignores case, so apple comes before Avocado. Headers are 41 high and items 30:
        // A@0, apple@41, Avocado@71, B@71+30=101, Banana@101+41=142, C@172, Cherry@172+41=213.
        assertEquals("[A@0, apple@41, Avocado@71, B@101, Banana@142, C@172, Cherry@213]", rows.toString());
        // the quick-scroll column beside the list: # and A to Z
        assertEquals(27, views(screen.findViewById(android.R.id.content), TextView.class).size() - rows.size());
    }

    @Test
    public void alphabeticalSortedGridGroupsAnEmptyValueUnderTheSymbol()
    {
        // a fifth item with an empty title sorts and groups under '#'
        this.app = ConfigTestSupport.initialize(new JsonParser().parse(ConfigTestSupport.read("/config/containers.json").toString()
                .replace("{\"title\":\"Avocado\"}", "{\"title\":\"Avocado\"},{\"title\":\"\"}")).getAsJsonObject());
        final Activity screen = show(this.app, "alpha", "Cherry");
        final List<String> rows = rows(screen);
        // The empty title gives a row with no text ("@41") under a # header at 0, and every later
        // row moves down by that header and item, 41 + 30 = 71.
        assertEquals("[#@0, @41, A@71, apple@112, Avocado@142, B@172, Banana@213, C@243, Cherry@284]", rows.toString());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1024dp-h768dp")
    public void masterDetailViewOpensTheFirstNavigationTargetBesideTheMaster()
    {
        // The qualifier gives a 1024 dp wide tablet screen, which makes the split layout appear.
        final Activity screen = show(this.app, "masterdetail", "Go to detail");
        await("detail screen", () -> textView(screen, "detail screen") != null && textView(screen, "detail screen").getWidth() > 0);
        // master and detail split the 1024 dp row 1:2
        assertEquals("0,0 341x40", bounds(textView(screen, "Go to detail")));
        final int[] location = new int[2];
        textView(screen, "detail screen").getLocationInWindow(location);
        // The detail starts at x 341, right where the master ends.
        assertEquals(341, location[0]);
        assertEquals(683, textView(screen, "detail screen").getWidth());
    }

    @Test
    public void collectionsViewRendersTheEntryPickedInItsDropdown()
    {
        final Activity screen = show(this.app, "collections", "pear");
        final Spinner picker = views(screen.findViewById(android.R.id.content), Spinner.class).get(0);
        // Two entries in the dropdown.
        assertEquals(2, picker.getCount());
        // the items sit below the 40 dp picker
        assertEquals(picker.getHeight(), windowTop(textView(screen, "apple")) - windowTop(picker));
        // Items are 30 high, so consecutive labels lie 30 apart.
        assertEquals(30, textView(screen, "pear").getTop() - textView(screen, "apple").getTop());

        // Picking the second entry replaces the rendered items, and await waits until the new ones
        // are laid out.
        picker.setSelection(1);
        await("the Veg entry", () -> textView(screen, "leek") != null && textView(screen, "leek").getHeight() == 30);
        assertNull(textView(screen, "apple"));
    }
}
