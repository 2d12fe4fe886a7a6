/*
 * Hosts a screen from the current configuration inside a fragment whose view starts as a progress
 * layout. onCreate reads the screen id, optional bindable and optional resolver from the
 * arguments, and onViewCreated calls requestRender. requestRender tears down any previous screen,
 * bumps renderRequestId and, if a resolver is set, resolves the bindable on a background thread
 * before calling renderScreen. renderScreen fetches the screen in the background, then on the main
 * thread attaches its view, listeners, options menu and padding, dropping any result whose request
 * id is no longer current. Lifecycle callbacks toggle the screen's active state, and onExit starts
 * a fresh render.
 */
package com.evrinor.videa.module.core.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.R;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.ItemContainer;
import com.evrinor.videa.module.core.components.containers.screens.Screen;
import com.evrinor.videa.module.core.components.containers.screens.ScreenNavigationBindableResolver;
import com.evrinor.videa.module.core.components.event.EventType;
import com.evrinor.videa.module.core.components.actions.ActionVisitorProvider;
import com.evrinor.videa.module.core.components.actions.DefaultActionHandler;
import com.evrinor.videa.module.core.components.event.EventActionPairs.EventActionPair;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.navigation.NavigationStyle;
import com.evrinor.videa.module.core.config.navigation.menu.NavigationItem;
import com.evrinor.videa.module.core.config.navigation.menu.NavigationMenu;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.dialog.ConfirmationDialog;
import com.evrinor.videa.module.core.dialog.RenderErrorDialog;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.helpers.ImageLoader;
import com.evrinor.videa.module.core.listeners.CompositeEventProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A generic Fragment that uses a {@link Screen} to display its contents. The target bindable for
 * the screen may be resolved through a {@link ScreenNavigationBindableResolver} (via
 * {@link #newInstance(String, ScreenNavigationBindableResolver, Bindable)}).
 *
 */
public final class ScreenFragment extends LoggingFragment implements Screen.ExitListener, NavigationStyle.StyleProvider {

    /**
     * Argument keys written by newInstance and read back in onCreate; a key changed in one place
     * must be changed in the other.
     */
    private static final String BUNDLE_SCREEN_ID = "ScreenFragment.mScreenId";
    private static final String BUNDLE_BINDABLE = "ScreenFragment.BUNDLE_BINDABLE";
    private static final String BUNDLE_TARGET_BINDABLE_RESOLVER = "ScreenFragment.BUNDLE_TARGET_BINDABLE_RESOLVER";

    /**
     * Required; onCreate throws if the argument is missing or empty.
     */
    private String screenId;

    /**
     * Generation counter bumped by each requestRender; async callbacks capture the value and give
     * up if it has moved. Example: request 1 is still resolving when onExit starts request 2, so
     * renderScreen(resolved, 1) sees 1 != 2 and is ignored.
     */
    private int renderRequestId = 0;
    private Bindable bindable;
    private ScreenNavigationBindableResolver bindableResolver;

    private Screen screen;
    /**
     * Kept so teardownScreen can unregister it from the screen it was added to.
     */
    @Nullable
    private BaseComponent.StyleListener screenListener;

    private NavigationMenu navigationMenu;
    /**
     * Maps the ids generated in onCreateOptionsMenu to their navigation items; it is cleared on
     * every rebuild, so ids from an older menu no longer resolve.
     */
    private final Map<Integer, NavigationItem> menuItems = new ArrayMap<>();

    private ConfirmationDialog errorDialog;
    /**
     * True while an error dialog is shown or being shown; reset on dismiss, on failure to show, in
     * onCreate and in onDestroy.
     */
    private final AtomicBoolean errorShowing = new AtomicBoolean(false);

    /**
     * True between onStart and onStop; together with !isHidden() it decides whether the screen is
     * active.
     */
    private boolean started;

    /**
     * Stored as left, top, right, bottom so it can be reapplied to each newly rendered screen.
     */
    private final int[] padding = new int[4];

    private Request<?> pendingRequest;

    /**
     * A null bindable or resolver just leaves its key out, so getParcelable in onCreate yields
     * null for it; a null resolver means the bindable is rendered as given.
     */
    public static ScreenFragment newInstance(String screenId, ScreenNavigationBindableResolver bindableResolver, Bindable bindable) {
        ScreenFragment fragment = new ScreenFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_SCREEN_ID, screenId);
        if (bindable != null) {
            args.putParcelable(BUNDLE_BINDABLE, bindable);
        }
        if (bindableResolver != null) {
            args.putParcelable(BUNDLE_TARGET_BINDABLE_RESOLVER, bindableResolver);
        }

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment;
     * all state comes from the arguments.
     */
    public ScreenFragment() {}

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding or showing the fragment switches the screen's active state without re-rendering.
        updateVisibility();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment created without arguments, for example not through newInstance, fails here
        // before any view is built.
        final Bundle args = getArguments();
        if(args == null) {
            throw new RuntimeException("This screen must have a valid set of arguments!");
        }

        this.screenId = args.getString(BUNDLE_SCREEN_ID);

        this.bindable = args.getParcelable(BUNDLE_BINDABLE);
        this.bindableResolver = args.getParcelable(BUNDLE_TARGET_BINDABLE_RESOLVER);

        if(TextUtils.isEmpty(this.screenId)) {
            throw new RuntimeException("A screen id must be defined for this fragment!");
        }

        // Clears the dialog guard so an error can be shown for this instance.
        this.errorShowing.set(false);
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen view is not built here; it is added later into root_frame_view inside this
        // progress layout.
        final View progressLayout = inflater.inflate(R.layout.fragment_simple, container, false);

        final ColorableProgressBar progressBar = progressLayout.findViewById(R.id.loading_screen_progress_bar);
        progressBar.setColor(ConfigManager.getInstance().getCurrentConfig().getProgressColor(progressLayout.getContext()));

        return progressLayout;
    }

    @CallSuper
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rendering waits until the view exists because requestRender and renderScreen both bail
        // out when getView() is null.
        requestRender();
    }

    /**
     * Starts a render: removes the current screen, takes a new request id and passes the bindable
     * to renderScreen, directly or after resolution on a background thread. Errors from resolution
     * are shown on the main thread only if the request is still current and the view still alive.
     */
    private void requestRender() {
        if((getView() == null) || isDetached() || isRemoving()) {
            Logger.error(logTag, "Screen render request was ignored; this fragments view has not been created.");
            return;
        }

        // Teardown comes first so the container holds only the progress bar before a new screen
        // view is added.
        teardownScreen();

        //---- before we do this we need to wait for the appropriate BINDABLE
        final int requestId = ++renderRequestId;
        if(bindableResolver == null) {
            //---- no resolver, so render with the bindable as given
            renderScreen(bindable, requestId);
            return;
        }

        // Resolution may block and can be interrupted, so it runs off the main thread; the result
        // is posted back because renderScreen touches views.
        UiThread.runInBackground(new Runnable() {
            @Override
            public final void run() {
                try {
                    final Bindable resolved = bindableResolver.resolve(getContext(), bindable);
                    UiThread.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            renderScreen(resolved, requestId);
                        }
                    });
                }
                catch(InterruptedException iex) {
                    Logger.error(logTag, "Interrupted while waiting for bindable information to be resolved for screen " + screenId);
                    UiThread.postToMain(new Runnable() {
                        @Override
                        public final void run() {
                            // A newer request or a destroyed view makes this error stale, so
                            // nothing is shown.
                            if((requestId == renderRequestId) && (getView() != null) && !isDetached() && !isRemoving()) {
                                showErrorDialog(iex);
                            }
                        }
                    });
                }
                catch(InvalidConfigurationException | IllegalStateException ex) {
                    Logger.error(logTag, "Encountered error while waiting for bindable information to be resolved for screen " + screenId);
                    UiThread.postToMain(new Runnable() {
                        @Override
                        public final void run() {
                            if((requestId == renderRequestId) && (getView() != null) && !isDetached() && !isRemoving()) {
                                showErrorDialog(ex);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Checks the request id and the view twice, before and after loading the screen in the
     * background, because requestRender can run again while the load is in progress.
     */
    private void renderScreen(Bindable bindable, int renderId) {
        if(renderId != this.renderRequestId) {
            Logger.warn(logTag, "Multiple requests to create the screen have been made; ignoring previous calls");
            return;
        }

        final View view = getView();
        if((view == null) || isDetached() || isRemoving()) {
            Logger.error(logTag, "Request to generate screen after this fragment has been destroyed.");
            return;
        }

        // Reapplies the current configuration's progress color before the screen load starts.
        final ColorableProgressBar progressBar = view.findViewById(R.id.loading_screen_progress_bar);
        progressBar.setColor(ConfigManager.getInstance().getCurrentConfig().getProgressColor(view.getContext()));

        UiThread.runInBackground(new Runnable() {
            @Override
            public void run() {
                // May return null for an unknown id, which leads to the error dialog below.
                final Screen screen = ConfigManager.getInstance().getCurrentConfig().getScreen(screenId);
                UiThread.postToMain(new Runnable() {
                    @Override
                    public void run() {

                        // This is checked a second time because getScreen ran on a background
                        // thread, and requestRender() may have been called again in the meantime,
                        // for example by onExit.
                        if (renderId != renderRequestId) {
                            Logger.warn(logTag, "Multiple requests to create the screen have been made; ignoring previous calls");
                            return;
                        }

                        final View view = getView();
                        if ((view == null) || isDetached() || isRemoving()) {
                            Logger.warn(logTag, "Fragment view was destroyed before the screen could be generated; nothing will be displayed.");
                            return;
                        }

                        // The progress bar is hidden before the null check, so it also disappears
                        // when the error dialog is shown.
                        progressBar.setVisibility(View.GONE);
                        if (screen != null) {
                            final android.app.Activity activity = ScreenFragment.this.getActivity();
                            // An activity implementing ActionVisitorProvider can replace the
                            // screen's action context; teardownScreen later sets it back to null.
                            if (activity instanceof ActionVisitorProvider) {
                                screen.setActionContext(((ActionVisitorProvider) activity).transform(screen.getActionContext()));
                            }

                            final ViewGroup group = view.findViewById(R.id.root_frame_view);
                            // applies the screen's background to the container while this render is still the current one
                            final Runnable runnable = new Runnable() {
                                @Override
                                public final void run() {
                                    // Both this check and the one inside applyDrawable are needed
                                    // because the drawable may be delivered later, after a newer
                                    // render has started.
                                    if(renderId == renderRequestId) {
                                        screen.show(group.getContext(), new ItemContainer.ContainerStyle.DrawableSink() {
                                            @Override
                                            public final void applyDrawable(Drawable drawable) {
                                                if(renderId == renderRequestId) {
                                                    group.setBackground(drawable);
                                                }
                                            }
                                        }, bindable);
                                    }
                                }
                            };
                            // Reapplies the background on every style change; the listener is
                            // stored so teardownScreen can remove it.
                            screen.addStyleListener(screenListener = new BaseComponent.StyleListener() {
                                @Override
                                public final void onStyleChanged(BaseComponent component, BaseComponent.ComponentStyle newStyle) {
                                    runnable.run();
                                }
                            });
                            runnable.run();

                            // now to create the layout itself
                            BaseComponent.ComponentSize size = screen.getSize();
                            // Width and height come from the screen's own size, resolved against
                            // the fragment's context.
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.getWidth(view.getContext()), size.getHeight(view.getContext()));

                            final View screenView = screen.createView(view.getContext(), bindable, layoutParams);

                            group.addView(screenView);

                            // notify the screen that it is active
                            screen.setActive((!isHidden()) && (started));

                            // When the screen exits, onExit runs and the screen is rendered again
                            // from scratch.
                            screen.setExitListener(ScreenFragment.this);

                            //---- keep the rendered screen
                            ScreenFragment.this.screen = screen;

                            // create the options menu for the screen's navigation style, if it has one
                            final NavigationStyle navigationStyle = screen.getNavigationStyle();
                            // Item visibility may be resolved later; the callback then updates
                            // setHasOptionsMenu and, if the fragment is on screen, invalidates the
                            // menu so onCreateOptionsMenu rebuilds it.
                            ScreenFragment.this.navigationMenu = navigationStyle != null ? navigationStyle.createActionBar(
                                    new NavigationMenu.Callback() {
                                        @Override
                                        public void onVisibilityResolved(NavigationMenu menu) {
                                            setHasOptionsMenu(menu.hasVisibleItems());

                                            // If the fragment is added and visible - but the menu is re-generated, invalidate the menu
                                            if (ScreenFragment.this.isAdded() && ScreenFragment.this.isVisible()) {
                                                getActivity().invalidateOptionsMenu();
                                            }
                                        }

                                        @Override
                                        public Pair<BaseComponent, Bindable> captureConditions(NavigationMenu menu) {
                                            // Visibility conditions are evaluated against the
                                            // screen and its current bindable at the time they are
                                            // captured.
                                            return new Pair<BaseComponent, Bindable>(screen, screen.getBindable());
                                        }
                                    }) : null;

                            // update the options menu visibility
                            if (ScreenFragment.this.navigationMenu != null) {
                                // Sets the initial menu state from the items visible now; the
                                // callback above can change it later.
                                ScreenFragment.this.setHasOptionsMenu(ScreenFragment.this.navigationMenu.hasVisibleItems());
                            } else {
                                ScreenFragment.this.setHasOptionsMenu(false);
                            }

                            // update the navigation style, if applicable
                            final android.app.Activity activity2 = ScreenFragment.this.getActivity();
                            // The result of matches is not used here.
                            if (activity2 instanceof NavigationStyle.StyleMatcher) {
                                ((NavigationStyle.StyleMatcher) activity2).matches(screen);
                            }

                            // notify of screen view
                            final CompositeEventProvider eventProvider = ConfigManager.getInstance().getCurrentConfig().getAnalyticsTracker();
                            // The analytics tracker is optional, so the screen-view event is sent
                            // only when one is configured.
                            if (eventProvider != null) {
                                eventProvider.onScreenView(view.getContext(), screen, bindable);
                            }

                            // apply any padding requested
                            applyPadding();
                        } else {
                            showErrorDialog(new NullPointerException("Failed to create screen with id: " + screenId));
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the menu from the current navigation menu, giving each visible item a fresh id from
     * View.generateViewId. Icons load asynchronously; an item only asks for a place in the action
     * bar once its icon has loaded, and a failed load is only logged.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        //---- start off by wiping the options from the previous generation
        menuItems.clear();

        //---- we will populate this menu from the current NavigationMenu
        final NavigationMenu v = this.navigationMenu;
        if(v != null) {
            final List<NavigationItem> visibleItems = v.getVisibleItems();
            if (!visibleItems.isEmpty()) {
                Logger.debug(logTag, "Adding " + visibleItems.size() + " menu items...");
                for (final NavigationItem navigationItem : visibleItems) {
                    //---- generate a dynamic ID for the menu item
                    final int menuItemId = View.generateViewId();
                    menuItems.put(menuItemId, navigationItem);

                    final MenuItem menuItem = menu.add(Menu.NONE, menuItemId, Menu.NONE, navigationItem.getTitle());
                    final String iconUrl = navigationItem.getImage();
                    if (!TextUtils.isEmpty(iconUrl)) {
                        ImageLoader.loadBitmap(getContext(), iconUrl, new ImageLoader.BitmapCallback() {
                                    @Override
                                    public final void onBitmapReady(final Bitmap bitmap, final com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> target) {
                                        menuItem.setIcon(new BitmapDrawable(bitmap));
                                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public final void onErrorResponse(VolleyError error) {
                                        Logger.debug(logTag, "Failed to load icon for menu item: " + navigationItem, error);
                                    }
                                });
                    }
                }
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Ids not in the map came from elsewhere, so they fall through to the default handling.
        final NavigationItem navigationItem = menuItems.get(item.getItemId());
        if(navigationItem != null) {
            // Trigger Select event for menu item
            for (final EventActionPair pair : navigationItem.getListeners()) {
                if (pair.getEvent() == EventType.SELECT) {
                    // Each SELECT action runs on its own background task with the default handler;
                    // the item counts as handled even if it has no SELECT listener.
                    UiThread.runInBackground(new Runnable() {
                        public void run() {
                            pair.getAction().execute(DefaultActionHandler.getInstance(), ScreenFragment.this.getContext(), null, null);
                        }
                    });
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * getAndSet lets only the first caller through while a dialog is up. If UiUtils.showFragment
     * fails, the flag is cleared and the dismiss listener removed, so a later error can still be
     * shown.
     */
    private void showErrorDialog(Throwable renderError) {
        if(this.errorShowing.getAndSet(true)) {
            Logger.warn(logTag, "Attempt to show screen error dialog more than once!", renderError);
            return;
        }

        Activity activity = ScreenFragment.this.getActivity();

        this.errorDialog = RenderErrorDialog.create(activity, renderError).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                errorShowing.set(false);
            }
        });

        if(!UiUtils.showFragment(activity.getFragmentManager(), "screen_error_dialog", this.errorDialog)) {
            Logger.error(logTag, "Failed to show error dialog!");

            errorShowing.set(false);
            this.errorDialog.setOnDismissListener(null);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        started = true;
        // Activates the screen if it is rendered and not hidden.
        updateVisibility();
    }

    @Override
    public final void onStop() {
        super.onStop();
        started = false;
        // Deactivates the screen while the fragment is stopped.
        updateVisibility();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // Releases the screen, its listeners and the menu together with the fragment's view.
        teardownScreen();
    }

    /**
     * Does nothing for parts that are not set, so it runs safely both before a new render and when
     * the view is destroyed. The screen is destroyed and detached from the action context, exit
     * listener and style listener before its view is removed.
     */
    private void teardownScreen() {
        if(this.screen != null) {
            this.screen.onDestroy(getActivity());

            this.screen.setActionContext(null);
            this.screen.clearExitListener();
            if(this.screenListener != null) {
                this.screen.removeStyleListener(this.screenListener);
                this.screenListener = null;
            }
            this.screen = null;

            final View view = getView();
            if(view != null) {
                final ViewGroup group = view.findViewById(R.id.root_frame_view);
                // With CoreConfig.analyticsEnabled set, a container that does not hold exactly the
                // progress bar and one screen view causes an exception.
                if(CoreConfig.analyticsEnabled && (group.getChildCount() != 2)) {
                    throw new IllegalStateException("This view should only have 2 children: the previously rendered screen and a progress bar");
                }

                // removes the rendered screen view, which was added after the progress bar
                group.removeViewAt(1);
                // Clears the background the removed screen had set through its DrawableSink.
                group.setBackground(null);
            }
        }

        // The menu is released and options hidden until the next render sets them again.
        if(this.navigationMenu != null) {
            this.navigationMenu.release();
            this.navigationMenu = null;

            //---- we can hide the options for now - we'll re-show for next render
            setHasOptionsMenu(false);
        }

        if(this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }
    }

    /**
     * Dismisses any error dialog while allowing state loss; a failure is only logged, and the
     * reference and flag are cleared either way.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        if(this.errorDialog != null) {
            try {
                this.errorDialog.dismissAllowingStateLoss();
            }
            catch(Exception ex) {
                Logger.warn(logTag, "Failed to dismiss screen error dialog", ex);
            }
            finally {
                this.errorDialog = null;
            }
        }
        this.errorShowing.set(false);
    }

    /**
     * Does nothing when no screen is rendered; renderScreen applies the same rule when it attaches
     * a screen.
     */
    protected final void updateVisibility() {
        if(this.screen != null) {
            this.screen.setActive((!isHidden()) && (started));
        }
    }

    /**
     * Can be called at any time; the values are kept and applied to the current screen now or to
     * the next one when it is rendered.
     */
    public final void setScreenPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;

        applyPadding();
    }

    /**
     * A ContentStateLayout gets the array as additional padding; any other content view has its
     * padding replaced.
     */
    private void applyPadding() {
        final View v = (this.screen != null) ? this.screen.getContentView() : null;
        if(v != null) {
            if(v instanceof ContentStateLayout) {
                ((ContentStateLayout)v).setAdditionalPadding(padding);
            }
            else {
                v.setPadding(padding[0], padding[1], padding[2], padding[3]);
            }
        }
    }

    @Nullable
    @Override
    public final NavigationStyle getNavigationStyle() {
        // Read once into a local so the null check and the call use the same screen.
        final Screen screen = this.screen;
        return (screen != null) ? screen.getNavigationStyle() : null;
    }

    /**
     * Re-renders from scratch: teardown, new request id, and any callbacks from the old render are
     * dropped.
     */
    @Override
    public final void onExit() {
        requestRender();
    }
}
