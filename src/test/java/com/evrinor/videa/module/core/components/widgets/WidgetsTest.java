/*
 * Shows screens of the widgets config and checks each widget's rendered state. Setup starts a
 * local image server with two PNGs and puts its /img URL wherever the config text says IMAGE_DIR,
 * so image widgets load from that server. It then initializes the app with the edited config and
 * recreates BooleanTable; teardown stops the server. Tests drive widgets through stored booleans,
 * clicks, typed text, web view callbacks, synthetic touch events and manual canvas draws, and
 * await every asynchronous load or rebind. The helpers layer, filledWidths, swipeLayout and swipe
 * read drawn state or replay a gesture.
 */
package com.evrinor.videa.module.core.components.widgets;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.graphics.drawable.DrawableWrapper;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrinor.support.Utils;
import com.evrinor.ui.views.EdgeSwipeLayout;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.cache.TableTestSupport;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.store.booleans.BooleanTable;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import standin.ImageServer;

import static android.os.Looper.getMainLooper;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.await;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.pass;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.show;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.textView;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widgets of config/widgets.json, shown in the app's screen activity. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
    /**
     * Each test instance has its own image server, started in setup and stopped in teardown.
     */
    private final ImageServer images = new ImageServer();
    private Application app;

    @Before
    public void setUp() throws IOException
    {
        // photo.png is 40x20 and default.png 30x30, the sizes the image test checks for.
        this.images.start().addPng("/img/photo.png", 40, 20, 0xFFFF0000).addPng("/img/default.png", 30, 30, 0xFF00FF00);
        final String config = ConfigTestSupport.read("/config/widgets.json").toString().replace("IMAGE_DIR", this.images.url("/img"));
        this.app = ConfigTestSupport.initialize(new JsonParser().parse(config).getAsJsonObject());
        // Emptied after initialize, so every stored boolean starts unset.
        TableTestSupport.recreate(BooleanTable.getInstance());
    }

    @After
    public void tearDown()
    {
        this.images.stop();
    }

    private static View content(final Activity screen)
    {
        return screen.findViewById(android.R.id.content);
    }

    @Test
    public void labelsBindTheirValueLimitTheirLinesAndLink()
    {
        final Activity screen = show(this.app, "labels", "Autoplay false in Videa");

        // a change of the bound boolean reaches the label through the state change manager
        BooleanTable.getInstance().save("labels.autoplay", null, true);
        // The rebound text arrives asynchronously, so it is awaited.
        await("the label to rebind", () -> textView(screen, "Autoplay true in Videa") != null);

        final TextView limited = textView(screen, "one two three four five six seven eight nine ten eleven twelve");
        assertEquals(2, limited.getMaxLines());

        final TextView link = textView(screen, "Help");
        // Span range 0 to 4 covers the four characters of "Help".
        assertEquals("http://127.0.0.1/help", ((Spanned) link.getText()).getSpans(0, 4, URLSpan.class)[0].getURL());
        // LinkMovementMethod is what lets a tap on the span open the link.
        assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);

        // a border given in style alone keeps the bordered wrapper
        assertTrue(textView(screen, "Boxed").getParent() instanceof ContentStateLayout);
    }

    @Test
    public void textFieldsTakeTheirInputTypesAndASigninReadsTheirValue()
    {
        final Activity screen = show(this.app, "signin", "Sign in");
        final List<EditText> fields = views(content(screen), EditText.class);
        // Fields are indexed in view-tree order, matching their order in the config.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, fields.get(0).getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER, fields.get(1).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, fields.get(2).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, fields.get(3).getInputType());
        // numberOfLines 2 and maxLines 4, each from its own key
        assertEquals(2, fields.get(2).getMinLines());
        assertEquals(4, fields.get(2).getMaxLines());
        final TextInputLayout email = views(content(screen), TextInputLayout.class).get(0);
        assertEquals("E-mail", email.getHint().toString());
        // the hint takes the style's text colour, lightened
        await("styled hint", () -> email.getDefaultHintTextColor() != null
            && email.getDefaultHintTextColor().getDefaultColor() == Utils.adjustLightness(Color.parseColor("#336699"), 0.2f));

        // the Signin action binds {screen.pw} to the password field's text
        fields.get(3).setText("secret");
        textView(screen, "Sign in").performClick();
        // The click triggers the Signin action, and authentication completes asynchronously.
        await("sign-in", () -> ConfigManager.getInstance().getAuthenticationProvider().isAuthenticated());
    }

    @Test
    public void imagesLoadFromTheirUrlOrShowTheirDefaultImage()
    {
        final Activity screen = show(this.app, "images");
        final List<ImageView> loaded = views(content(screen), ImageView.class);
        // loaded is collected once, so both image views must already exist; the wait is for both
        // to receive a cross-faded layer.
        await("both images", () -> loaded.size() == 2 && layer(loaded.get(0)) != null && layer(loaded.get(1)) != null);

        // 40x20 are photo.png's pixel sizes.
        assertEquals(40, layer(loaded.get(0)).getIntrinsicWidth());
        assertEquals(20, layer(loaded.get(0)).getIntrinsicHeight());
        // missing.png answers 404: the default image is cross-faded in
        final Drawable fallback = layer(loaded.get(1));
        // The fallback layer is a DrawableWrapper, and its 30 width matches default.png.
        assertTrue(fallback instanceof DrawableWrapper);
        assertEquals(30, fallback.getIntrinsicWidth());
        assertTrue(this.images.requests().contains("/img/missing.png"));
    }

    /** The drawable cross-faded into the view, once it has one to show. */
    private static Drawable layer(final ImageView view)
    {
        // Nothing has been cross-faded until the view holds a TransitionDrawable.
        final Drawable drawable = view.getDrawable();
        if(!(drawable instanceof TransitionDrawable))
        {
            return null;
        }
        // Layer 1 is the incoming drawable; an empty DrawableWrapper there counts as not loaded
        // yet, so null is returned.
        final Drawable incoming = ((TransitionDrawable) drawable).getDrawable(1);
        return (incoming instanceof DrawableWrapper && ((DrawableWrapper) incoming).getWrappedDrawable() == null) ? null : incoming;
    }

    @Test
    public void spaceSpinnerProgressBarsAndTabFollowTheirConfig()
    {
        final Activity screen = show(this.app, "widgets", "Home");
        final List<ColorableProgressBar> spinners = views(content(screen), ColorableProgressBar.class);
        // The spinner is taken as the last ColorableProgressBar in view-tree order.
        final ProgressBar spinner = spinners.get(spinners.size() - 1);
        // below the 20 dp space
        assertEquals("0,20 40x40", spinner.getLeft() + "," + spinner.getTop() + " " + spinner.getWidth() + "x" + spinner.getHeight());

        // progress 0.25, 1.5 limited to 1, and "n/a" hides the bar
        await("bound progress", () -> filledWidths(screen).equals("[25, 100, hidden]"));

        // the tab: its icon loaded and the label below it
        final List<ImageView> icons = views(content(screen), ImageView.class);
        // A TransitionDrawable shows the icon has loaded.
        await("tab icon", () -> icons.get(0).getDrawable() instanceof TransitionDrawable);
        final TextView label = textView(screen, "Home");
        // The 24-high icon comes first in the tab, and the label's top of 24 places it directly
        // below.
        assertEquals(24, ((android.view.ViewGroup) label.getParent()).getChildAt(0).getHeight());
        assertEquals(24, label.getTop());
    }

    @Test
    public void progressBarsFillFromTheirLeftPadding()
    {
        final Activity screen = show(this.app, "widgets", "Home");
        // Before padding, 0.25 draws to 25, so each bar's width is 100 px.
        await("bound progress", () -> filledWidths(screen).equals("[25, 100, hidden]"));

        // with a 20 px left padding, 0.25 fills a quarter of the 80 px that remain
        for(final View bar : views(content(screen), View.class))
        {
            if(bar.getClass().getSimpleName().equals("ProgressBarView"))
            {
                // Bars are matched by class simple name and given a 20 px left padding.
                bar.setPadding(20, 0, 0, 0);
            }
        }
        // 20 + 0.25 × (100 - 20) = 40; the full bar still ends at 100, and the hidden bar stays
        // hidden.
        assertEquals("[40, 100, hidden]", filledWidths(screen));
    }

    /** The right edge drawn for each progress bar's filled part, or "hidden". */
    private static String filledWidths(final Activity screen)
    {
        final StringBuilder widths = new StringBuilder("[");
        for(final View bar : views(content(screen), View.class))
        {
            if(!bar.getClass().getSimpleName().equals("ProgressBarView"))
            {
                continue;
            }
            // Drawing into a bare Canvas lets the shadow canvas record the rectangles; the second
            // one drawn, at index 1, is read as the filled part.
            final Canvas canvas = new Canvas();
            bar.draw(canvas);
            // The separator is added only after the first entry, since the builder holds just "["
            // before that.
            widths.append(widths.length() > 1 ? ", " : "").append(bar.willNotDraw() ? "hidden" : Math.round(((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnRect(1).right));
        }
        return widths.append("]").toString();
    }

    @Test
    public void toggleAndCheckBoxShareTheirStoredBoolean() throws InterruptedException
    {
        final Activity screen = show(this.app, "widgets", "Home");
        final List<CompoundButton> toggles = views(content(screen), CompoundButton.class);
        // Unchecked at first, because setup emptied the table.
        assertFalse(toggles.get(0).isChecked());

        toggles.get(0).performClick();
        // The click has written the table by the time performClick returns, so no wait is needed
        // here.
        assertTrue(BooleanTable.getInstance().isTrue("settings.autoplay"));
        // The check box learns of the change asynchronously.
        await("the check box to follow", () -> toggles.get(1).isChecked());

        BooleanTable.getInstance().save("settings.autoplay", null, false);
        await("both to clear", () -> !toggles.get(0).isChecked() && !toggles.get(1).isChecked());

        // The toggles hear of a saved boolean on a background thread and wait for this (main)
        // thread, while a reset shuts the config down here and takes the table's listeners off.
        BooleanTable.getInstance().save("settings.autoplay", null, true);
        Thread.sleep(300L);
        ConfigManager.getInstance().shutdown(this.app);
        // Both must still end checked: the value saved before shutdown reaches the toggles once
        // the main looper is pumped.
        await("both to follow", () -> toggles.get(0).isChecked() && toggles.get(1).isChecked());
    }

    @Test
    public void webViewLoadsItsUriUnderItsProgressBar()
    {
        final Activity screen = show(this.app, "web");
        await("web view", () -> !views(content(screen), WebView.class).isEmpty());
        final WebView web = views(content(screen), WebView.class).get(0);
        // The web view loads its configured URI.
        assertEquals("http://127.0.0.1:8080/terms.html", shadowOf(web).getLastLoadedUrl());

        // The progress bar is the second child of the web view's parent.
        final View bar = ((android.view.ViewGroup) web.getParent()).getChildAt(1);
        assertTrue(bar instanceof ColorableProgressBar);
        // Calling the client's callbacks directly stands for page load start and finish.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1:8080/terms.html", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:8080/terms.html");
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void swipePastAThresholdRunsThatSidesAction()
    {
        EdgeSwipeLayout layout = swipeLayout(show(this.app, "swipe", "Swipe me"));

        // the left item is not active yet: a drag to the right is held back
        swipe(layout, 20, 80);
        // The last child is the sliding content; a left of 0 means the drag did not move it.
        assertEquals(0, layout.getChildAt(layout.getChildCount() - 1).getLeft());

        // right item: 50 % of the 320 px width; 100 px falls short, 200 px is enough
        swipe(layout, 300, 200);
        // The 300 to 200 drag covers only 100 px, short of half of 320, so nothing is archived.
        pass(200);
        assertFalse(BooleanTable.getInstance().isTrue("swipe.archived"));
        // The 300 to 100 drag covers 200 px, past the 160 px threshold.
        swipe(layout, 300, 100);
        await("archived", () -> BooleanTable.getInstance().isTrue("swipe.archived"));

        // the left item is active only once archived; 40 dp is enough
        layout = swipeLayout(show(this.app, "swipe", "Swipe me"));
        // Now archived, the left item is active; 20 to 80 is 60 px, past 40 dp (40 px on mdpi),
        // and its action clears swipe.archived.
        swipe(layout, 20, 80);
        await("kept", () -> !BooleanTable.getInstance().isTrue("swipe.archived"));
    }

    /** The screen's swipe layout, once its allowed directions have been worked out. */
    private static EdgeSwipeLayout swipeLayout(final Activity screen)
    {
        final EdgeSwipeLayout layout = views(content(screen), EdgeSwipeLayout.class).get(0);
        // hasHorizontalEdge is awaited before any touch is sent.
        await("swipe directions", layout::hasHorizontalEdge);
        return layout;
    }

    /** Drags slowly from fromX to toX, releases, and lets the settle animation run out. */
    private static void swipe(final EdgeSwipeLayout layout, final float fromX, final float toX)
    {
        final long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        for(int i = 1; i <= 10; i++)
        {
            // Each step moves the main looper's clock on by 100 ms, so the ten moves span about a
            // second.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // i / 10f steps linearly from fromX; at i = 10 the move lands on toX.
            layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10f, 50, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, 50, 0));
        // 60 frames of 16 ms, about 960 ms, with computeScroll called each frame to move the
        // settle animation on.
        for(int i = 0; i < 60; i++)
        {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
    }
}
