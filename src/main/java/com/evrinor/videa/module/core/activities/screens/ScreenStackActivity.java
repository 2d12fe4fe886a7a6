/*
 * Hosts a stack of screen fragments inside one activity, pushing a fragment for incoming intents,
 * search queries and in-app navigation, and popping the top one on back. The linked list
 * screenStack mirrors the fragment manager: its last entry is the visible screen, earlier entries
 * stay added but hidden, and every push, pop and clear runs while holding a lock on that list.
 * After each push or pop, notifyScreenStackChanged applies the new top screen's navigation style
 * through matches, tells the session bindable, and calls each registered listener with a read-only
 * view of the list. Subclasses supply the layout and fragment container id and may override
 * applyNavigationStyle to restyle their own chrome.
 */
package com.evrinor.videa.module.core.activities.screens;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.evrinor.async.UiThread;
import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.activities.CastAwareActivity;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.actions.ActionVisitor;
import com.evrinor.videa.module.core.components.actions.ForwardingActionVisitor;
import com.evrinor.videa.module.core.components.actions.NavigationAction;
import com.evrinor.videa.module.core.components.containers.screens.ScreenNavigationBindableResolver;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.UIConfig;
import com.evrinor.videa.module.core.config.WelcomeScreenConfig;
import com.evrinor.videa.module.core.config.navigation.NavigationStyle;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.SessionBindable;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.dialog.RenderErrorDialog;
import com.evrinor.videa.module.core.fragments.ScreenFragment;
import com.evrinor.videa.module.core.listeners.CompositeEventProvider;
import com.evrinor.videa.module.core.screen.ScreenConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public abstract class ScreenStackActivity extends CastAwareActivity implements ScreenStack, NavigationStyle.StyleMatcher, RenderErrorDialog.Callback
{
    /**
     * Taken once at construction and used for every fragment transaction the stack performs.
     */
    private final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Ordered bottom to top, so the last entry is the screen on display. Guarded by synchronizing
     * on the list itself.
     */
    private final LinkedList<ScreenEntry> screenStack = new LinkedList<>();
    /**
     * Guarded by synchronizing on the set; as a HashSet it keeps one copy of a listener added
     * twice and calls listeners in no fixed order.
     */
    private final Set<ScreenStackListener> listeners = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout has to be set before the root view lookup below, which would otherwise find
        // nothing and throw.
        setContentView(getLayoutResId());
        // Televisions get a black backdrop behind the screens; other devices use the current
        // config's primary color.
        findViewById(getRootViewId()).setBackgroundColor(DeviceFormHelper.isTelevision() ? Color.BLACK : ConfigManager.getInstance().getCurrentConfig().getPrimaryColor(this));

        // Crash reporting is registered only when both flags are set; update checks also require
        // featureFlagJ to be false.
        if(CoreConfig.featureFlagL && CoreConfig.analyticsEnabled)
        {
            // Attach HockeyApp
            if(!CoreConfig.featureFlagJ)
            {
                UpdateManager.register(ScreenStackActivity.this, CoreConfig.productionConfigUrl);
            }

            CrashManager.register(ScreenStackActivity.this, CoreConfig.productionConfigUrl);
        }

        //Listen for global events
        SessionBindable.getInstance().bindScreen(ScreenStackActivity.this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Screens restored by the fragment manager are not in the list, so remove them before the
        // initial push rebuilds the stack.
        if(savedInstanceState != null)
        {
            final List<Fragment> restored = fragmentManager.getFragments();

            if(restored != null)
            {
                FragmentTransaction removeRestoredTransaction = fragmentManager.beginTransaction();

                for(Fragment fragment : restored)
                {
                    if(fragment instanceof ScreenFragment)
                    {
                        removeRestoredTransaction.remove(fragment);
                    }
                }

                // Committed before handleIntent runs, so these removals are queued ahead of the
                // transaction that adds the initial screen.
                removeRestoredTransaction.commit();
            }
        }

        //Process our intent
        final Intent intent = getIntent();
        // putExtra changes the activity's own intent and returns that same object, so the flag
        // also stays on getIntent(); handleIntent reads it to make this first push a home push
        // that clears the stack.
        final Intent postCreateIntent = intent.putExtra("ScreenActivity.BUNDLE_INITIAL_INTENT", true);

        handleIntent(postCreateIntent);
    }

    @Override
    protected final void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        // The stored intent is replaced first because handleIntent's non-search branch reads the
        // screen id, resolver and bindable from getIntent(), not from its argument.
        setIntent(intent);

        //Process Intent
        handleIntent(intent);
    }

    /**
     * Called when a new Intent is received.
     *
     * @param intent the new Intent
     */
    protected void handleIntent(final Intent intent)
    {
        // Search intents go to the configured search screen; any other intent pushes the screen
        // named by the stored intent's extras.
        if(Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);

            Logger.debug(logTag, "Got search query: " + query);

            //Attempt to launch a search screen, if configured
            ScreenConfig searchConfig = ConfigManager.getInstance().getCurrentConfig().getSearchConfig();

            if(searchConfig != null)
            {
                if(query == null)
                {
                    Logger.warn(logTag, "No query provided for search action!");
                }
                else
                {
                    // The query is wrapped once so the search screen and the analytics tracker
                    // receive the same bindable.
                    Bindable bindable = ScreenConfig.bindSearchQuery(query);

                    // Pushed as a normal screen, not as home, so the search result sits on top and
                    // back returns to the screen the search started from.
                    pushScreen(searchConfig.getScreenId(), false, null, bindable);

                    CompositeEventProvider eventProvider = ConfigManager.getInstance().getCurrentConfig().getAnalyticsTracker();

                    if(eventProvider != null)
                    {
                        //Notify analytics instance
                        eventProvider.onSearch(ScreenStackActivity.this, bindable);
                    }
                }
            }
            else
            {
                Logger.error(logTag, "Could not handle search request; no search provider is configured!");
            }
        }
        else
        {
            final String screenId = getScreenIdExtra();

            if (screenId != null)
            {
                // The argument only supplies the initial flag; the id, resolver and bindable come
                // from getIntent(). The push clears the stack when this is the initial intent or
                // when the top is the configured welcome screen, e.g. a new intent arriving while
                // the welcome screen is on top replaces it instead of stacking above it.
                pushScreen(screenId, intent.getBooleanExtra("ScreenActivity.BUNDLE_INITIAL_INTENT", false) || isHomeScreen(), getTargetResolverExtra(), getBindableExtra());
            }
            else
            {
                Logger.error(logTag, "Provided intent does not include a valid screen id");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        boolean onCreate = super.onCreateOptionsMenu(menu);

        //Check for the existing search provider
        ScreenConfig searchConfig = ConfigManager.getInstance().getCurrentConfig().getSearchConfig();

        // The search widget is inflated only when a search screen is configured; without one the
        // menu stays as the superclass built it.
        if(searchConfig != null)
        {
            getMenuInflater().inflate(AppResources.menu.menu_main_search, menu);

            //Set up SearchView
            final MenuItem menuItem = menu.findItem(AppResources.id.search_widget);
            // The cast requires the search menu item to declare a support SearchView as its action
            // view.
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
            searchView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(final String query)
                {
                    //Forward to our screen stack
                    Intent intent = new Intent(Intent.ACTION_SEARCH);
                    intent.putExtra(SearchManager.QUERY, query);

                    ScreenStackActivity.this.handleIntent(intent);

                    //Close!
                    MenuItemCompat.collapseActionView(menuItem);

                    hideKeyboard();

                    // Returning true marks the submit as handled, so the SearchView does not
                    // launch its own search.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(final String query)
                {
                    //Ignore
                    return false;
                }
            });

            // Forced to true so the menu is shown even when the superclass returned false.
            onCreate = true;
        }

        return onCreate;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        synchronized(screenStack)
        {
            // Only the entries are dropped; the fragments themselves are not removed here.
            screenStack.clear();
        }
    }

    /**
     * Get the bundled screen id extra passed information into a new screen.
     *
     * @return the screen ID
     */
    protected final String getScreenIdExtra()
    {
        return getIntent().getStringExtra("ScreenActivity.BUNDLE_SCREEN_ID");
    }

    protected final Bindable getBindableExtra()
    {
        // Null when the stored intent carries no bindable extra.
        return getIntent().getParcelableExtra("ScreenActivity.BUNDLE_BINDABLE");
    }

    /**
     * Gets the target resolver extra.
     *
     * @return the target resolver extra
     */
    protected final ScreenNavigationBindableResolver getTargetResolverExtra()
    {
        // The resolver sits in a nested bundle under the key supplied by the intent generator, not
        // directly on the intent; with no such bundle the result is null.
        Bundle targetBundle = getIntent().getBundleExtra(DelegateManager.getInstance().getIntentGenerator().getExtrasKey());
        return targetBundle != null ? targetBundle.getParcelable("ScreenActivity.BUNDLE_TARGET_BINDABLE_RESOLVER") : null;
    }

    /**
     * Returns false when the request duplicates the top entry or a transaction step throws, and
     * true once the fragment is added and listeners are notified. With isHome set every existing
     * screen is removed first so the new one becomes the only entry; otherwise the current top is
     * hidden beneath it.
     */
    protected final boolean pushScreen(final String screenId, final boolean isHome, final ScreenNavigationBindableResolver bindableResolver, final Bindable bindable)
    {
        synchronized(screenStack)
        {
            // Only the top entry is compared, so a screen already deeper in the stack can still be
            // pushed again.
            ScreenEntry lastItem = screenStack.peekLast();

            //If the next screen is the same, ignore!
            if(lastItem != null && lastItem.matches(screenId, bindableResolver, bindable))
            {
                Logger.warn(logTag, "Attempt to add screen with the same id [" + screenId + "] and bindable information; add request ignored");

                return false;
            }
            else
            {
                try
                {
                    if (isHome)
                    {
                        //Clear back stack and remove all screens
                        FragmentTransaction removeAllTransaction = fragmentManager.beginTransaction();

                        // Pops from the top until the list is empty, queuing each fragment's
                        // removal in one transaction.
                        for (ScreenEntry entry = screenStack.pollLast(); entry != null; entry = screenStack.pollLast())
                        {
                            removeAllTransaction.remove(entry.getScreen());
                        }

                        removeAllTransaction.commit();

                        // Nothing remains to hide, so the hide step below is skipped.
                        lastItem = null;
                    }

                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    // Set before the hide and add operations so both use the fade animations.
                    applyTransitionAnimations(transaction);

                    if (lastItem != null)
                    {
                        // The previous top stays in the fragment manager, only hidden, so back can
                        // show it again with its state intact.
                        transaction.hide(lastItem.getScreen());
                    }

                    final int rootViewId = getRootViewId();

                    ScreenFragment screenFragment = ScreenFragment.newInstance(screenId, bindableResolver, bindable);

                    // The screen id doubles as the fragment tag, so a screen pushed twice leaves
                    // two fragments with the same tag.
                    transaction.add(rootViewId, screenFragment, screenId);

                    transaction.commit();

                    Logger.debug(logTag, "Adding screen to viewport: " + screenId);

                    lastItem = new ScreenEntry(screenFragment, screenId, bindableResolver, bindable);

                    // Added only after the transaction is committed, so a throw before this point
                    // leaves the new screen out of the list.
                    screenStack.add(lastItem);

                    // Called while the stack lock is held, so listeners run under that lock.
                    notifyScreenStackChanged(lastItem);
                }
                catch(Exception e)
                {
                    Logger.warn(logTag, "Failed to add screen with target id: " + screenId, e);

                    return false;
                }

                return true;
            }
        }
    }

    protected final List<ScreenEntry> getScreenStack()
    {
        // A read-only view of the live list, not a copy: it changes as screens are pushed and
        // popped and is read without the stack lock.
        return Collections.unmodifiableList(screenStack);
    }

    @Override
    public final ScreenInfo[] getScreenInfos()
    {
        final String[] ids;
        final ScreenInfo[] screens;

        //Transform to our screen info array
        synchronized(screenStack)
        {
            ids = new String[screenStack.size()];
            screens = new ScreenInfo[screenStack.size()];

            int i = 0;

            for(ScreenEntry entry : screenStack)
            {
                ids[i] = entry.getScreenId();

                i++;
            }
        }

        final UIConfig config = ConfigManager.getInstance().getCurrentConfig();

        for(int i = 0; i < ids.length; i++)
        {
            // Copied to a final local so the anonymous class can read its own slot of ids.
            final int index = i;

            screens[i] = new ScreenInfo()
            {
                private final String screenId = ids[index];
                private final String screenName = config.getScreenName(screenId);

                @Override
                public String getScreenId()
                {
                    return screenId;
                }
            };
        }

        return screens;
    }

    public final int getScreenCount()
    {
        synchronized(screenStack)
        {
            return screenStack.size();
        }
    }

    /**
     * Runs after every push and pop with the entry that is now on top.
     */
    protected void notifyScreenStackChanged(final ScreenEntry lastItem)
    {
        // The top fragment always passes the check in matches, so its navigation style, or the
        // fallback from setupActionBarTitleClick, is applied to the chrome.
        matches(lastItem.getScreen());

        //Notify bindables of back stack changes
        SessionBindable.getInstance().notifyBackStackChanged();

        // Listeners get a read-only view of the live list rather than a snapshot.
        final List<ScreenEntry> items = Collections.unmodifiableList(screenStack);

        // When reached from a push or back press, the listener lock is taken while the stack lock
        // is already held.
        synchronized(listeners)
        {
            for(ScreenStackListener listener : listeners)
            {
                listener.onScreensChanged(items);
            }
        }
    }

    /**
     * Add listener.
     * @param listener the listener
     * @param notifyNow the notify now
     */
    public final void addListener(final ScreenStackListener listener, final boolean notifyNow)
    {
        synchronized(listeners)
        {
            listeners.add(listener);
        }

        // With notifyNow the current stack is delivered through runOnUiThread after registration,
        // so the first callback always arrives on the UI thread.
        if(notifyNow)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onScreensChanged(Collections.unmodifiableList(screenStack));
                }
            });
        }
    }

    public final boolean removeListener(final ScreenStackListener listener)
    {
        synchronized(listeners)
        {
            // Returns whether the listener had been registered.
            return listeners.remove(listener);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Pops the top screen; when the stack is empty, or the popped screen was the last one, the
        // activity's own back handling runs instead.
        synchronized(screenStack)
        {
            if(screenStack.isEmpty())
            {
                //Our back stack is empty, so we follow the activity stack back
                super.onBackPressed();
            }
            else
            {
                //Remove the most recent screen
                ScreenFragment popFragment = screenStack.pollLast().getScreen();

                FragmentTransaction transaction = fragmentManager.beginTransaction();

                applyTransitionAnimations(transaction);

                transaction.remove(popFragment);
                transaction.commit();

                ScreenEntry previousScreenEntry = screenStack.peekLast();

                //If there are no more screens, follow the activity back stack!
                if(previousScreenEntry == null)
                {
                    // The popped fragment is already queued for removal, and listeners are not
                    // notified on this path.
                    super.onBackPressed();
                }
                else
                {
                    // A separate transaction reveals the screen that was hidden when the popped
                    // one was pushed on top of it.
                    FragmentTransaction showTransaction = fragmentManager.beginTransaction();
                    showTransaction.show(previousScreenEntry.getScreen());
                    showTransaction.commit();

                    //Notify our listeners
                    notifyScreenStackChanged(previousScreenEntry);
                }
            }
        }
    }

    /**
     * Id of the container that holds every screen fragment; onCreate also gives it the background
     * color.
     */
    protected abstract int getRootViewId();

    /**
     * Layout set in onCreate; it must contain the view named by getRootViewId.
     */
    protected abstract int getLayoutResId();

    /**
     * A provider that is not a fragment, or is null, is always accepted; a fragment provider is
     * accepted only when it is the current top screen. A null provider or one without a style
     * falls back to setupActionBarTitleClick. Returns whether the style was applied.
     */
    @Override
    public final boolean matches(NavigationStyle.StyleProvider styleProvider)
    {
        //If the provider is a fragment, then we need to enforce matching, otherwise, just apply the style no matter what
        ScreenFragment screen = getTopScreen();
        boolean matched = true;

        if(styleProvider instanceof ScreenFragment && styleProvider != screen)
        {
            Logger.warn(logTag, "Attempt to apply style that does not match the current screen fragment; ignoring");

            matched = false;
        }
        else
        {
            NavigationStyle style = styleProvider != null ? styleProvider.getNavigationStyle() : null;

            // screen is null when the stack is empty, so applyNavigationStyle has to cope with a
            // missing screen.
            applyNavigationStyle(screen, style != null ? style : setupActionBarTitleClick());
        }

        return matched;
    }

    /**
     * Hook for subclasses; called from matches with the top screen, which may be null, and the
     * chosen style.
     */
    protected void applyNavigationStyle(final ScreenFragment screen, final NavigationStyle style)
    {
        //Intentionally Empty
    }

    /**
     * Style used when the provider supplies none; subclasses may return another.
     */
    protected NavigationStyle setupActionBarTitleClick()
    {
        return NavigationStyle.DEFAULT;
    }

    protected final ScreenEntry getTopEntry()
    {
        // Null when the stack is empty.
        synchronized(screenStack)
        {
            return screenStack.peekLast();
        }
    }

    /**
     * Get the current screen.
     *
     * @return the top screen
     */
    protected final ScreenFragment getTopScreen()
    {
        synchronized(screenStack)
        {
            // Re-entering the lock through getTopEntry is allowed because Java monitors are
            // reentrant.
            ScreenEntry entry = getTopEntry();

            return entry != null ? entry.getScreen() : null;
        }
    }

    /**
     * Return whether the current screen is the home screen as defined by the  {@link com.evrinor.videa.module.core.config.WelcomeScreenConfig}.
     *
     * @return true if is home screen
     */
    private boolean isHomeScreen()
    {
        // True only when the current config is the one the welcome screen belongs to and the top
        // entry has the welcome screen's id; false on an empty stack.
        final ScreenEntry entry = getTopEntry();

        if(entry != null)
        {
            final UIConfig config = ConfigManager.getInstance().getCurrentConfig();
            final WelcomeScreenConfig welcomeScreen = config.getWelcomeScreen();

            if(welcomeScreen != null && config.getId().equals(welcomeScreen.getUiConfigId()) && entry.getScreenId().equals(welcomeScreen.getScreenId()))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    protected final boolean shouldResetApplication()
    {
        return true;
    }

    private void applyTransitionAnimations(FragmentTransaction transaction)
    {
        // The same fade pair serves enter, exit and the pop directions, so pushing and going back
        // look alike.
        transaction.setCustomAnimations(AppResources.anim.fade_in_fast, AppResources.anim.fade_out_fast, AppResources.anim.fade_in_fast, AppResources.anim.fade_out_fast);
    }

    @Override
    public final void onGoBack()
    {
        // A failed render is handled as a back press: the failing screen is popped or, when it was
        // the only one, the activity's own back handling runs.
        Logger.warn(logTag, "Popping back stack due to a failed screen render");
        onBackPressed();
    }

    /**
     * Wrap navigation action.
     * @param action the action
     * @return the action visitor
     */
    protected final ActionVisitor wrapNavigationAction(final ActionVisitor action)
    {
        // Navigation actions that stay within the current config are handled here as home pushes;
        // navigation actions naming another config are passed on to the wrapped visitor.
        return new ForwardingActionVisitor(action, true)
        {
            @Override
            protected void visit(final Context context, final BaseComponent component, final NavigationAction navigationAction, final ValueCallback<Boolean> callback)
            {
                //Check to see if we're going to a different app and act accordingly
                String configId = navigationAction.getConfigId();

                // A null config id counts as the current config.
                if(configId == null || ConfigManager.getInstance().getCurrentConfig().getId().equals(configId))
                {
                    // The push is posted to the main thread, so the callback fires later, after
                    // the screen is pushed.
                    UiThread.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String screenId = navigationAction.getScreenId();

                            if(screenId != null)
                            {
                                // Passing isHome clears the stack first, e.g. a stack [home,
                                // details] navigating to settings leaves just [settings].
                                ScreenStackActivity.this.pushScreen(screenId, true, null, null);

                                if(callback != null)
                                {
                                    callback.onReceiveValue(true);
                                }
                            }
                            else
                            {
                                Logger.error(ScreenStackActivity.this.logTag, "Failed to determine how to handle navigation action: " + navigationAction.toString());

                                if(callback != null)
                                {
                                    callback.onReceiveValue(false);
                                }
                            }
                        }
                    });
                }
                else
                {
                    //Let our forwarded visitor handle it
                    super.visit(context, component, navigationAction, callback);
                }
            }
        };
    }

    /**
     * Represents a screen currently in the back stack.
     *
     */
    public static final class ScreenEntry
    {
        /**
         * The fragment added to the fragment manager for this entry; the activity hides, shows and
         * removes it through this reference.
         */
        private final ScreenFragment screen;
        private final String screenId;
        private final ScreenNavigationBindableResolver resolver;
        private final Bindable bindable;

        /**
         * Private, so entries are created only by the enclosing activity when it pushes a screen.
         */
        private ScreenEntry(final ScreenFragment screen, final String screenId, final ScreenNavigationBindableResolver resolver, final Bindable bindable)
        {
            this.screen = screen;
            this.screenId = screenId;
            this.resolver = resolver;
            this.bindable = bindable;
        }

        /**
         * Get the screen.
         * @return the screen
         */
        public final ScreenFragment getScreen()
        {
            return screen;
        }

        /**
         * Get the screen id.
         * @return the screen id
         */
        public final String getScreenId()
        {
            return screenId;
        }

        /**
         * Matches boolean.
         * @return the boolean
         */
        public final boolean matches(final ScreenEntry entry)
        {
            // False for null; otherwise compares the other entry's id, resolver and bindable.
            return entry != null && matches(entry.screenId, entry.resolver, entry.bindable);
        }

        /**
         * Matches boolean.
         * @param screenId  the screen id
         * @param resolver  the resolver
         * @param bindable  the bindable
         * @return the boolean
         */
        public final boolean matches(final String screenId, final ScreenNavigationBindableResolver resolver, final Bindable bindable)
        {
            // this.screenId must be non-null; a null argument id never matches.
            boolean screenMatched = this.screenId.equals(screenId);
            // True when both resolvers are null or this resolver equals the other; false when
            // exactly one of them is null.
            boolean resolverMatched = !((this.resolver != null && resolver == null) || (this.resolver == null && resolver != null) || (this.resolver != null && !this.resolver.equals(resolver)));
            // Same rule for bindables, e.g. both null matches, while a non-null bindable against
            // null does not.
            boolean bindableMatched = (this.bindable == null && bindable == null) || (this.bindable != null && this.bindable.equals(bindable));

            return screenMatched && resolverMatched && bindableMatched;
        }

        @Override
        public final boolean equals(Object obj)
        {
            // Equality follows matches, so the fragment itself is not compared.
            return obj instanceof ScreenEntry && matches((ScreenEntry)obj);
        }
    }

    public interface ScreenStackListener
    {
        /**
         * Receives a read-only view of the live stack, bottom to top; after a push or back press
         * it is called with the stack lock held.
         */
        void onScreensChanged(final List<ScreenEntry> backStack);
    }


}
