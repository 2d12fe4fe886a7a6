/*
 * Adds a toolbar to the screen stack, set up as the support action bar showing either a
 * downloaded, trimmed logo or a text title, and restyled each time the top screen's navigation
 * style is applied. applyNavigationStyle sets the toolbar's background, visibility, title or logo,
 * title font and color, the status bar color or translucency, and whether the fragment container
 * sits below the toolbar or runs underneath it with optional top padding. The toolbar views are
 * bound in onPostCreate after the superclass's initial push, and applyNavigationStyle returns
 * early while the toolbar is still null. A flag records when a style shows a bound title, so a
 * logo that finishes loading later does not hide that title.
 */
package com.evrinor.videa.module.core.activities.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.evrinor.async.UiThread;
import com.evrinor.support.BitmapTrimmer;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.ui.views.typefaces.FontManager;
import com.evrinor.ui.views.typefaces.FontTextView;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.navigation.NavigationProvider;
import com.evrinor.videa.module.core.config.navigation.NavigationStyle;
import com.evrinor.videa.module.core.fragments.ScreenFragment;
import com.evrinor.videa.module.core.helpers.ImageLoader;

public class ToolbarScreenActivity extends ScreenStackActivity
{
    /**
     * Null until setupToolbarWithTitle runs; applyNavigationStyle and setTranslucentStatus leave
     * it alone while null.
     */
    private Toolbar toolbar;

    /**
     * The title text and the logo container are shown one at a time by showTitle and showIcon.
     */
    private FontTextView titleView;
    private View iconContainer;
    private ImageView iconView;

    /** True while the current screen's style shows a bound text title in place of the logo. */
    private boolean boundTitleShown = false;

    /**
     * Looked up only on Android N and later and null otherwise, so setTranslucentStatus skips it
     * on older versions.
     */
    private View fakeStatusBar;

    /**
     * Top padding given to screens drawn under an overlay toolbar when the style asks for
     * automatic padding.
     */
    private int topOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Context context = this;
        // Starts at the action bar height and, from Lollipop on, adds the status bar height, e.g.
        // a 56px bar and a 24px status bar give 80.
        topOffset = UiUtils.resolveDimension(context, getTheme(), AppResources.dimen.actionBarSize);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            topOffset += UiUtils.getStatusBarHeight(context);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        //The fake status bar has to exist before setTranslucentStatus uses it
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            //Fake status bar for Nougat
            fakeStatusBar = findViewById(AppResources.id.nougat_fake_floating_status_bar);

            assert fakeStatusBar != null;
            // Sized to the real status bar height so it covers exactly that strip.
            fakeStatusBar.getLayoutParams().height = UiUtils.getStatusBarHeight(ToolbarScreenActivity.this);
            fakeStatusBar.invalidate();
        }

        // Bound after super.onPostCreate, whose initial push therefore reaches
        // applyNavigationStyle while the toolbar is still null.
        setupToolbar2((Toolbar) findViewById(AppResources.id.toolbar));
    }

    @Override
    protected void applyNavigationStyle(final ScreenFragment screen, final NavigationStyle style)
    {
        super.applyNavigationStyle(screen, style);

        // No styling happens until the toolbar is bound.
        if(toolbar == null)
        {
            Logger.error(logTag, "Could not apply navigation style to toolbar; toolbar is null");
            return;
        }

        // style is used without a null check, so callers have to pass a style.
        Drawable backgroundDrawable = style.getBackgroundDrawable(ToolbarScreenActivity.this);
        final int backgroundColor;

        // Only a plain color drawable yields a color to derive the status bar from; any other
        // drawable falls back to the config's primary color.
        if(backgroundDrawable instanceof ColorDrawable)
        {
            backgroundColor = ((ColorDrawable)backgroundDrawable).getColor();
        }
        else
        {
            backgroundColor = ConfigManager.getInstance().getCurrentConfig().getPrimaryColor(ToolbarScreenActivity.this);
        }

        toolbar.setBackground(backgroundDrawable);
        toolbar.setVisibility(style.isTopBarVisible() ? View.VISIBLE : View.GONE);

        String title = style.getBoundTitle();
        boundTitleShown = !TextUtils.isEmpty(title);

        // A null or empty bound title shows the logo with blank title text; otherwise the title
        // text replaces the logo.
        if(TextUtils.isEmpty(title))
        {
            setTitle(null);
            showIcon();
        }
        else
        {
            setTitle(title);
            showTitle();
        }

        setToolbarStyle(style.getTitleStyle());

        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // An overlay toolbar makes the status bar translucent; otherwise the status bar
                // gets a solid color based on the toolbar background.
                boolean translucentStatus = style.isTopBarOverlay();

                if (translucentStatus)
                {
                    setTranslucentStatus(true);
                }
                else
                {
                    setTranslucentStatus(false);

                    int statusBarColor = backgroundColor;

                    // Only fully opaque colors are adjusted; a color with any transparency is used
                    // as is.
                    if (Color.alpha(statusBarColor) == 255)
                    {
                        // Darkened by 0.1 lightness, then passed with 0.8 and a 0.2-darker variant
                        // of the original background to selectContrastColor, whose result is the
                        // final status bar color.
                        statusBarColor = Utils.adjustLightness(statusBarColor, -0.1f);

                        //Find a good match
                        statusBarColor = Utils.selectContrastColor(statusBarColor, 0.8f, Utils.adjustLightness(backgroundColor, -0.2f));
                    }

                    setStatusBarColor(statusBarColor);
                }
            }

            //Find root view!
            View rootView = findViewById(AppResources.id.main_toolbar_root_view_container);

            if(rootView == null)
            {
                // Thrown so the catch below logs it and the layout is left unchanged.
                throw new NullPointerException("Could not find root view");
            }

            // The container must sit in a RelativeLayout; any other parent makes this cast throw,
            // which the catch below logs.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rootView.getLayoutParams();

            // Overlay: the container is no longer placed below the toolbar, so screens run
            // underneath it and get topOffset padding only when the style asks for it. Otherwise
            // the container sits below the toolbar and the padding is reset to zero.
            if (style.isTopBarOverlay())
            {
                if(screen != null)
                {
                    screen.setScreenPadding(0, style.hasAutomaticPadding() ? topOffset : 0, 0, 0);
                }
                else
                {
                    Logger.warn(logTag, "Could not set additional padding to current screen; could not locate fragment within back stack");
                }

                params.removeRule(RelativeLayout.BELOW);
            }
            else
            {
                if(screen != null)
                {
                    screen.setScreenPadding(0, 0, 0, 0);
                }
                else
                {
                    Logger.warn(logTag, "Could not set additional padding to current screen; could not locate fragment within back stack");
                }

                params.addRule(RelativeLayout.BELOW, AppResources.id.toolbar);
            }

            rootView.setLayoutParams(params);
        }
        catch(Exception e)
        {
            Logger.warn(logTag, "Failed to set proper layout params to toolbar and main view port", e);
        }
    }

    protected void setupToolbar2(final Toolbar toolbar)
    {
        // The app name is the initial title.
        setupToolbarWithTitle(toolbar, getString(AppResources.Strings.app_name));
    }

    /**
     * Setup toolbar.
     * @param toolbar the toolbar
     */
    protected void setupToolbarWithTitle(final Toolbar toolbar, final String title)
    {
        this.toolbar = toolbar;

        // The toolbar layout must contain the title, icon container and icon views; iconContainer
        // is used directly, so without it this throws.
        titleView = (FontTextView) this.toolbar.findViewById(AppResources.id.toolbar_title);
        iconContainer = this.toolbar.findViewById(AppResources.id.toolbar_icon_container);
        iconView = (ImageView) iconContainer.findViewById(AppResources.id.toolbar_icon);

        NavigationProvider navigationProvider = ConfigManager.getInstance().getCurrentConfig().getNavigation();

        if(navigationProvider != null)
        {
            //Use the navigation background drawable
            Drawable drawable = navigationProvider.getBackgroundDrawable();
            // Applied now and replaced later by each navigation style's own background.
            toolbar.setBackground(drawable);
        }

        // Has to come before getSupportActionBar, which then returns the action bar backed by this
        // toolbar.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar == null)
        {
            Logger.warn(logTag, "Failed to set up toolbar: actionbar was null after attempting to set it!");
            return;
        }

        // A null title falls back to the app name.
        configureActionBar(actionBar, title == null ? getString(AppResources.Strings.app_name) : title);
    }

    private void configureActionBar(final ActionBar actionBar, final String title)
    {
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // The built-in title is hidden because the title is drawn by titleView.
        actionBar.setDisplayShowTitleEnabled(false);

        NavigationProvider navigationProvider = ConfigManager.getInstance().getCurrentConfig().getNavigation();

        // The logo is fetched only when shouldShowLogo allows it and a logo URL is configured;
        // otherwise the text title is shown right away.
        if(shouldShowLogo() && navigationProvider != null && navigationProvider.getLogoUrl() != null)
        {
            ImageLoader.loadBitmap(ToolbarScreenActivity.this, navigationProvider.getLogoUrl(), new ImageLoader.BitmapCallback()
            {
                @Override
                public void onBitmapReady(final Bitmap sourceBitmap, final GlideAnimation<? super Bitmap> glideAnimation)
                {
                    // Trimming runs off the main thread, and the view update is then posted back
                    // to it.
                    UiThread.runInBackground(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Trims the left and right edges of the loaded bitmap.
                            final Bitmap bitmap = BitmapTrimmer.trim(sourceBitmap, 0, false, BitmapTrimmer.TrimMode.MODE_LEFT_RIGHT);

                            UiThread.postToMain(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // While a style's bound title is on display the bitmap is
                                    // still set but the logo stays hidden.
                                    if(!boundTitleShown)
                                    {
                                        showIcon();
                                    }

                                    if(iconView != null)
                                    {
                                        iconView.setImageBitmap(bitmap);
                                    }
                                    else
                                    {
                                        Logger.error(logTag, "Failed to set toolbar icon: toolbar views are null. Did you call setupToolbar()?");
                                    }
                                }
                            });
                        }
                    });
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Logger.warn(logTag, "Failed to load toolbar logo", error);
                    // When the logo fails to load, the text title is shown instead.
                    showTitle();
                }
            });
        }
        else
        {
            showTitle();
        }

        // Set whether or not a logo loads, so the text is ready whenever showTitle switches to it.
        setTitle(title);
    }

    protected boolean shouldShowLogo()
    {
        // Subclasses return false to keep the text title and skip loading the logo.
        return true;
    }

    protected void showIcon()
    {
        // Both views have to be bound; otherwise only an error is logged.
        if(titleView != null && iconContainer != null)
        {
            titleView.setVisibility(View.GONE);
            iconContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            Logger.error(logTag, "Failed to show toolbar icon: toolbar views are null. Did you call setupToolbar()?");
        }
    }

    protected void showTitle()
    {
        // Both views have to be bound; otherwise only an error is logged.
        if(titleView != null && iconContainer != null)
        {
            titleView.setVisibility(View.VISIBLE);
            iconContainer.setVisibility(View.GONE);
        }
        else
        {
            Logger.error(logTag, "Failed to show toolbar title: toolbar views are null. Did you call setupToolbar()?");
        }
    }

    protected void setTitle(final String title)
    {
        if(titleView == null)
        {
            Logger.error(logTag, "Failed to set toolbar title: toolbar views are null. Did you call setupToolbar()?");
        }
        else
        {
            // A null title is shown as empty text.
            titleView.setText(title == null ? "" : title);
        }
    }

    protected void setToolbarStyle(final NavigationStyle.TitleStyle style)
    {
        if(titleView == null)
        {
            Logger.error(logTag, "Failed to set toolbar style: toolbar views are null. Did you call setupToolbar()?");
        }
        else
        {
            if (style == null)
            {
                // Without a title style the title falls back to white text in the default font.
                titleView.setTextColor(Color.WHITE);
                titleView.setFont(FontManager.getDefaultFont());
            }
            else
            {
                titleView.setTextColor(style.getColor());
                titleView.setFont(FontManager.getFont(style.getFamily()));
            }
        }
    }

    @Override
    protected int getRootViewId()
    {
        // Container for screen fragments inside the toolbar layout.
        return AppResources.id.main_root_view;
    }

    @Override
    protected int getLayoutResId()
    {
        // Provides the toolbar with its title and icon views, the fragment container with its
        // wrapping root, and the fake status bar.
        return AppResources.layout.activity_simple_toolbar;
    }

    @Override
    protected void setTranslucentStatus(final boolean translucent)
    {
        super.setTranslucentStatus(translucent);

        // Nothing changes on the toolbar before it is bound.
        if(toolbar != null)
        {
            // When translucent, the toolbar is pushed down by the status bar height and the fake
            // status bar is shown on N and later; otherwise the padding returns to zero and the
            // fake bar is hidden.
            if(translucent)
            {
                //If we set it translucent, we have to add margin to account for the phantom status bar
                toolbar.setPadding(0, UiUtils.getStatusBarHeight(ToolbarScreenActivity.this), 0, 0);

                if(fakeStatusBar != null)
                {
                    fakeStatusBar.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                toolbar.setPadding(0, 0, 0, 0);

                if(fakeStatusBar != null)
                {
                    fakeStatusBar.setVisibility(View.GONE);
                }
            }
        }
    }
}
