/*
 * Tests a wrapping ViewPager together with a dot indicator and a fade page transformer.
 * InfiniteViewPager.InfiniteAdapter wraps the plain Pages adapter so that paging wraps around. A
 * DotIndicator bound to the pager keeps one dot per real page and selects the current one. The
 * FadeTransformer sets each page's alpha from its distance to the current page. The helpers find
 * the single selected dot and a page by its label, so the asserts do not depend on child order.
 */
package com.evrinor.ui.views.pager;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrinor.ui.views.pager.transform.BaseTransformer;
import com.evrinor.ui.views.pager.transform.FadeTransformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfiniteViewPagerTest {
    /**
     * Each item is a TextView labelled with its real position, and the view itself is the key
     * object, so isViewFromObject compares identity.
     */
    private static final class Pages extends PagerAdapter {
        private final int count;

        Pages(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final TextView page = new TextView(container.getContext());
            page.setText("page " + position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Each indicator child is a ViewGroup whose first child is the dot. The helper fails if more
     * than one dot is selected and returns -1 if none is.
     */
    private static int selectedDot(DotIndicator indicator) {
        int selected = -1;
        for (int i = 0; i < indicator.getChildCount(); i++) {
            if (((ViewGroup) indicator.getChildAt(i)).getChildAt(0).isSelected()) {
                assertEquals("one selected dot", -1, selected);
                selected = i;
            }
        }
        return selected;
    }

    /**
     * Finds an attached page by its label and throws AssertionError when that page is not
     * currently a child of the pager.
     */
    private static View page(ViewPager pager, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // contentEquals compares against the CharSequence that getText returns.
            if (text.contentEquals(((TextView) pager.getChildAt(i)).getText())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Shows the pager with a dot indicator bound to it below, as the carousel lays them out. */
    private static DotIndicator showWithDots(Activity activity, InfiniteViewPager pager) {
        final DotIndicator indicator = new DotIndicator(activity);
        // Bound before either view is attached, as in the carousel layout.
        indicator.setViewPager(pager);
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(500, 300));
        root.addView(indicator);
        activity.setContentView(root);
        return indicator;
    }

    @Test
    public void pagesWrapAroundWithDotsAndFade() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final InfiniteViewPager pager = new InfiniteViewPager(activity);
        pager.setAdapter(new InfiniteViewPager.InfiniteAdapter(new Pages(5)));
        // With these arguments and a limit of 5, the asserts show the current page at alpha 1 and
        // a neighbouring page at 0.5.
        final FadeTransformer fade = new FadeTransformer(BaseTransformer.Curve.LINEAR, 0.5f, 1);
        fade.setLimit(5);
        pager.setPageTransformer(false, fade);

        final DotIndicator indicator = showWithDots(activity, pager);
        shadowOf(getMainLooper()).idle();

        assertEquals(0, pager.getCurrentItem());
        // Five dots, one per real page of the wrapped adapter.
        assertEquals(5, indicator.getChildCount());
        assertEquals(0, selectedDot(indicator));
        assertEquals(1f, page(pager, "page 0").getAlpha(), 0f);
        // One page away from the current page fades to 0.5.
        assertEquals(0.5f, page(pager, "page 1").getAlpha(), 0.001f);

        // item 4 is one page back from item 0, not four pages forward
        pager.setCurrentItem(4);
        shadowOf(getMainLooper()).idle();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(4, selectedDot(indicator));
        assertEquals(1f, page(pager, "page 4").getAlpha(), 0f);
        assertEquals(0.5f, page(pager, "page 0").getAlpha(), 0.001f);
        // Page 0 sits to the right of page 4, so it follows page 4 instead of being laid out four
        // pages back.
        assertTrue(page(pager, "page 0").getLeft() > page(pager, "page 4").getLeft());
    }

    @Test
    public void selectedDotGrowsWithTheDefaultSizes() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final InfiniteViewPager pager = new InfiniteViewPager(activity);
        // A plain adapter, not wrapped in InfiniteAdapter, is also accepted by the pager and the
        // indicator.
        pager.setAdapter(new Pages(3));
        final DotIndicator indicator = showWithDots(activity, pager);
        // Unlike idle(), idleFor advances the clock a full second, so timed work has run before
        // the dot's scale is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(0, selectedDot(indicator));
        // By default the selected dot is drawn at twice its size.
        assertEquals(2f, ((ViewGroup) indicator.getChildAt(0)).getChildAt(0).getScaleX(), 0.001f);
    }

    @Test
    public void anEmptyInfiniteAdapterIsAcceptedUntilItsDataLoads() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final InfiniteViewPager pager = new InfiniteViewPager(activity);
        // An empty wrapped adapter can be set without error.
        pager.setAdapter(new InfiniteViewPager.InfiniteAdapter(new Pages(0)));
        final DotIndicator indicator = showWithDots(activity, pager);
        shadowOf(getMainLooper()).idle();

        // No pages and no dots while the count stays 0.
        assertEquals(0, pager.getChildCount());
        assertEquals(0, indicator.getChildCount());
    }

    @Test
    public void offscreenLimitFollowsTheRealCount() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final InfiniteViewPager pager = new InfiniteViewPager(activity);
        pager.setAdapter(new InfiniteViewPager.InfiniteAdapter(new Pages(10)));
        pager.setOffscreenPageLimit(6);
        // With 10 real pages, the requested limit of 6 comes back as 4.
        assertEquals(4, pager.getOffscreenPageLimit());

        try {
            // A wrapped adapter over 3 pages is refused with IllegalStateException when set,
            // though 0 pages are accepted.
            new InfiniteViewPager(activity).setAdapter(new InfiniteViewPager.InfiniteAdapter(new Pages(3)));
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
