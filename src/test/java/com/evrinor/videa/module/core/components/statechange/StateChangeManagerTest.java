/*
 * Shows the home screen of the statechange config and saves the boolean show.badge in
 * BooleanTable, checking that the NEW badge's visibility and the status label's text colour follow
 * each save. While unset or false, the badge is GONE and the label green; true shows it and turns
 * the label red. The table is recreated so the key starts unset, and each step uses await because
 * the change reaches the views asynchronously.
 */
package com.evrinor.videa.module.core.components.statechange;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.view.View;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.cache.TableTestSupport;
import com.evrinor.videa.module.core.store.booleans.BooleanTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.evrinor.videa.module.core.components.ScreenTestSupport.await;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.show;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.textView;
import static org.junit.Assert.assertEquals;

/** visible and dynamicStyle of config/statechange.json following a stored boolean. */
@RunWith(RobolectricTestRunner.class)
public class StateChangeManagerTest
{
    @Test
    public void visibilityAndDynamicStyleFollowABoundValueAsItChanges()
    {
        final Application app = ConfigTestSupport.initialize("/config/statechange.json");
        TableTestSupport.recreate(BooleanTable.getInstance());
        final Activity screen = show(app, "home", "status");
        final View badge = textView(screen, "NEW");
        await("the badge hidden", () -> badge.getVisibility() == View.GONE && textView(screen, "status").getCurrentTextColor() == Color.GREEN);

        BooleanTable.getInstance().save("show.badge", null, true);
        await("the badge shown", () -> badge.getVisibility() == View.VISIBLE);
        await("the active style", () -> textView(screen, "status").getCurrentTextColor() == Color.RED);

        BooleanTable.getInstance().save("show.badge", null, false);
        await("the badge hidden again", () -> badge.getVisibility() == View.GONE);
        await("the default style", () -> textView(screen, "status").getCurrentTextColor() == Color.GREEN);
        // The style change leaves the label's 30 height as it was.
        assertEquals(30, textView(screen, "status").getHeight());
    }
}
