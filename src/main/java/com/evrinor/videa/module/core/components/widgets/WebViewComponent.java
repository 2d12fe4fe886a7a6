/*
 * Embeds a web page in a component, with per-axis scrolling switches. The constructor rejects any
 * configured URI that fails the web-URL pattern. buildView() resolves that URI through DataBinder
 * and hands it to a WebViewFrame. The frame builds its web view and a thin progress bar lazily, on
 * its first attach to a window, and then starts loading. The nested ScrollWebView suppresses
 * movement on any axis whose scrolling is disabled.
 */
package com.evrinor.videa.module.core.components.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

public final class WebViewComponent extends BaseComponent {
    private final String uri;

    private final boolean verticalScrollEnabled, horizontalScrollEnabled;

    public WebViewComponent(JsonObject config, BaseComponent parent) throws InvalidConfigurationException {
        super(config, parent);

        try {
            // A missing "uri" key throws a RuntimeException here, which the catch below turns into
            // InvalidConfigurationException.
            this.uri = config.get("uri").getAsString();

            // Both axes default to false, so a config that omits these keys gets a page that
            // cannot scroll in either direction.
            this.verticalScrollEnabled = JsonUtils.getBooleanOrDefault(config, "verticalScrollEnabled", false);
            this.horizontalScrollEnabled = JsonUtils.getBooleanOrDefault(config, "horizontalScrollEnabled", false);

            // The raw configured string is checked before any binding resolution, so even a bound
            // URI must match Patterns.WEB_URL as written.
            if((TextUtils.isEmpty(this.uri) == false) && (Patterns.WEB_URL.matcher(this.uri).matches())) {
                // all is good, nothing to do here
            } else {
                throw new InvalidConfigurationException("Web view URI must be valid: " + this.uri);
            }
        } catch(RuntimeException ex) {
            throw new InvalidConfigurationException(ex);
        }
    }

    /* ********** View Construction/Styling Methods ********** */

    @Override
    protected final void buildView(Context context, ContentStateLayout frame, Bindable context2) {
        DataBinder.Builder dataBuilder = new DataBinder.Builder();

        dataBuilder.withComponent(this).withContext(context2);

        // The resolved string, not the validated raw one, is what gets parsed and loaded.
        String translatedUri = dataBuilder.build().resolve(this.uri);
        
        WebViewFrame webViewFrame = new WebViewFrame(context, Uri.parse(translatedUri), this.verticalScrollEnabled, this.horizontalScrollEnabled);

        frame.setContentView(webViewFrame);
    }

    /* ********** Web View Fragment ********** */

    @SuppressLint("ViewConstructor")
    private static final class WebViewFrame extends FrameLayout {
        private final String tag = Logger.getTag(WebViewFrame.class);

        final Uri uri;
        private final boolean verticalScrollEnabled, horizontalScrollEnabled;

        public WebViewFrame(Context context, Uri uri, boolean verticalScrollEnabled, boolean horizontalScrollEnabled) {
            super(context);

            this.uri = uri;
            this.verticalScrollEnabled = verticalScrollEnabled;
            this.horizontalScrollEnabled = horizontalScrollEnabled;
        }

        /* ********** Activity Lifecycle Methods ********** */

        @Override
        protected final void onAttachedToWindow() {
            super.onAttachedToWindow();

            // Attach can happen more than once, for example after the view is detached and
            // re-added; existing children mean the page is already set up, so none are added
            // twice.
            if(this.getChildCount() > 0) {
                return;
            }

            final ScrollWebView webView = new ScrollWebView(this.getContext(),
                                                                this.verticalScrollEnabled,
                                                                this.horizontalScrollEnabled);

            UiUtils.configureWebView(webView);

            // Software layering is set before the view is added, so it is in effect before the
            // first draw.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // The web view is added first and the progress bar second, so the bar draws on top
            // along the upper edge.
            this.addView(webView);

            final ColorableProgressBar progressBar = new ColorableProgressBar(this.getContext());

            Drawable indeterminateDrawable = this.getResources().getDrawable(AppResources.drawable.app_progress_indeterminate_horizontal_holo_light);

            // mutate() gives this bar its own drawable state, so the theme color set below does
            // not change other users of the same resource.
            progressBar.setProgressDrawable(indeterminateDrawable.mutate());
            // The maximum of 100 matches the 0–100 range that onProgressChanged reports.
            progressBar.setMax(100);
            progressBar.setColor(ConfigManager.getInstance().getCurrentConfig().getColor(this.getContext()));
            progressBar.setIndeterminate(true);

            // The bar fills the width and is 2 dp tall, converted to pixels for this screen.
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(this.getContext(), 2.0f));
            params.gravity = Gravity.TOP;

            progressBar.setLayoutParams(params);
            this.addView(progressBar);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Logger.verbose(WebViewFrame.this.tag, "onPageStarted() called: " + url);

                    // The bar is shown again for each new page load, including navigations inside
                    // the page.
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public final void onPageFinished(WebView view, String url) {
                    Logger.verbose(WebViewFrame.this.tag, "onPageFinished() called: " + url);

                    // Hiding with GONE frees the bar's space until the next onPageStarted.
                    progressBar.setVisibility(View.GONE);
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public final void onProgressChanged(WebView view, int newProgress) {
                    // Each reported percentage is forwarded to the bar as it arrives.
                    progressBar.setProgress(newProgress);
                }
            });

            // The clients are installed before loading, so the first load's start and finish
            // events reach them.
            webView.loadUrl(this.uri.toString());
        }

        private static final class ScrollWebView extends WebView {
            private final boolean verticalScrollEnabled, horizontalScrollEnabled;

            private ScrollWebView(Context context, boolean verticalScrollEnabled, boolean horizontalScrollEnabled) {
                super(context);

                this.verticalScrollEnabled = verticalScrollEnabled;
                this.horizontalScrollEnabled = horizontalScrollEnabled;

                // The scrollbars follow the same flags that overScrollBy uses to block movement,
                // so a disabled axis has neither a bar nor any motion.
                this.setVerticalScrollBarEnabled(this.verticalScrollEnabled);
                this.setHorizontalScrollBarEnabled(this.horizontalScrollEnabled);
            }

            @Override
            public final boolean overScrollBy(final int deltaX, final int deltaY, final int scrollX, final int scrollY, final int scrollRangeX, final int scrollRangeY, final int maxOverScrollX, final int maxOverScrollY, final boolean isTouchEvent) {
                // zero out the delta on any axis whose scrolling is disabled
                final int newX, newY;

                // For example, with vertical scrolling disabled a drag of deltaX=5, deltaY=30
                // reaches the base class as (5, 0), so only horizontal motion remains.
                if(!this.verticalScrollEnabled) {
                    newY = 0;
                } else {
                    newY = deltaY;
                }

                if(!this.horizontalScrollEnabled) {
                    newX = 0;
                } else {
                    newX = deltaX;
                }

                return super.overScrollBy(newX, newY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            }
        }
    }
}
