/*
 * Exercises binding tokens in screens built from config/binding.json. Each test first initializes
 * that config and recreates the boolean table. The first test uses the app's own navigation from
 * home to the tokens screen and waits on the texts of visible labels. The second test adds the
 * tokens screen's view straight to the activity and resolves tokens through a DataBinder tied to
 * one component. Results that arrive later are waited for with await rather than asserted at once.
 */
package com.evrinor.videa.module.core.databinding;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.evrinor.videa.module.core.ConfigTestSupport;
import com.evrinor.videa.module.core.cache.TableTestSupport;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.screens.Screen;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.store.booleans.BooleanTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.evrinor.videa.module.core.components.ScreenTestSupport.await;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.deliverStartedIntent;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.show;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.textView;
import static com.evrinor.videa.module.core.components.ScreenTestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Binding tokens of config/binding.json resolved in the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class DataBindingTest
{
    private Application app;

    @Before
    public void setUp()
    {
        this.app = ConfigTestSupport.initialize("/config/binding.json");
        // Recreated so tokens.flag starts unset; the first test expects false in the label until
        // it saves true.
        TableTestSupport.recreate(BooleanTable.getInstance());
    }

    @Test
    public void sessionAppInfoLocalSystemAndModelTokensResolveInAScreen()
    {
        // Set before the screen is shown so the device-id token reads device-7 in the expected
        // label.
        Settings.Secure.putString(this.app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        final Activity screen = show(this.app, "home", "Open tokens");

        // navigating pushes "tokens" onto the back stack after "home"
        textView(screen, "Open tokens").performClick();
        // Waiting for the next started activity ensures deliverStartedIntent has the navigation's
        // intent to deliver.
        await("the navigation", () -> shadowOf(screen).peekNextStartedActivity() != null);
        deliverStartedIntent(screen);
        await("the tokens screen", () -> textView(screen, "home>home>tokens Main/Tokens") != null);
        // This label differs from the later one only in the flag: false here, true once
        // tokens.flag is saved. SDK_INT keeps the expected text matched to the API level the test
        // runs on.
        await("app and system tokens", () -> textView(screen, "Videa 1 false API " + Build.VERSION.SDK_INT + " device-7") != null);

        // the model of each item, and a wrapper shown once its list counts two items
        await("model tokens", () -> textView(screen, "a:x") != null && textView(screen, "b:z") != null);
        // Two getParent steps up from an item label reach the wrapper; isShown is true only when
        // the wrapper and every ancestor are visible.
        await("wrapper shown", () -> ((View) textView(screen, "a:x").getParent().getParent()).isShown());

        // a stored boolean changing rebinds the label through the state change manager
        BooleanTable.getInstance().save("tokens.flag", null, true);
        // Saving the flag must rebind the label without any navigation or reload.
        await("app.local rebinding", () -> textView(screen, "Videa 1 true API " + Build.VERSION.SDK_INT + " device-7") != null);
    }

    @Test
    public void screenAndComponentTokensResolveAgainstTheComponentTree()
    {
        final Activity activity = show(this.app, "home", "Open tokens");
        // The Screen comes from the current config and its view is added directly to the
        // activity's content, skipping navigation, so findComponent can reach the components it
        // built.
        final Screen screen = ConfigManager.getInstance().getCurrentConfig().getScreen("tokens");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(
            screen.createView(activity, null, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
        await("the screen", () -> textView(activity, "focus") != null);

        // Waits for the second item so the count asserted below is final.
        await("the list", () -> textView(activity, "b:z") != null);
        final BaseComponent focus = screen.findComponent("focus");
        // A binder on the focus component with its own bindable as context, so component tokens
        // resolve relative to that component.
        final DataBinder binder = new DataBinder.Builder().withComponent(focus).withContext(focus.getBindable()).build();

        // {screen.<id>} reads the text of the field with that id
        views(activity.findViewById(android.R.id.content), EditText.class).get(0).setText("news");
        // The first EditText under the content view is the query field that {screen.query} reads.
        assertEquals("news", binder.resolve("{screen.query}"));

        // focus of the component and of its parent
        assertEquals("false false", binder.resolve("{component.focused} {component.parent.childFocused}"));
        // Before this both values are false; focusing the label makes component.focused and the
        // parent's childFocused both true.
        textView(activity, "focus").requestFocus();
        assertEquals("true true", binder.resolve("{component.focused} {component.parent.childFocused}"));
        // parentFocused is asked of the component itself, not of its parent
        assertEquals("true", binder.resolve("{component.parentFocused}"));
        // Resolves to 2, the items a:x and b:z that the list shows.
        assertEquals("2", binder.resolve("{component.ancestor.list.count}"));
    }
}
