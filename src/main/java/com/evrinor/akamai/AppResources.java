/*
 * Maps each resource the sign-in code looks up to the matching id in the module's R. The ids are
 * grouped into nested classes named after the Android resource types (string, id, layout, dimen,
 * drawable, style), so AppResources.layout.dialog_akamai_authentication yields
 * R.layout.dialog_akamai_authentication. Each nested class holds only static final fields, set
 * when that class is initialized and never changed afterwards.
 */
package com.evrinor.akamai;

import com.evrinor.videa.module.core.R;

/**
 * The resources of the Akamai sign-in library under the names its files use; they are built into
 * the application's resources, so the values are those of its {@link R}.
 */
public final class AppResources
{
    /**
     * Private so the holder is never instantiated; only the static fields of its nested classes
     * are read.
     */
    private AppResources()
    {
    }

    public static class string
    {
        public static final int authentication_failed_general = R.string.authentication_failed_general;
    }

    /**
     * View ids looked up inside the sign-in and loading dialog layouts; each name must match an id
     * declared in R, or this file will not compile.
     */
    public static class id
    {
        public static final int akamai_auth_idps_layout = R.id.akamai_auth_idps_layout;
        public static final int akamai_auth_idps_prompt = R.id.akamai_auth_idps_prompt;
        public static final int akamai_auth_idps_recycler = R.id.akamai_auth_idps_recycler;
        public static final int akamai_auth_progress = R.id.akamai_auth_progress;
        public static final int akamai_auth_webview = R.id.akamai_auth_webview;
        public static final int akamai_auth_webview_container = R.id.akamai_auth_webview_container;
        public static final int akamai_auth_webview_progress = R.id.akamai_auth_webview_progress;
        public static final int fader_view = R.id.fader_view;
        public static final int message = R.id.message;
        public static final int progress = R.id.progress;
    }

    public static class layout
    {
        public static final int dialog_akamai_authentication = R.layout.dialog_akamai_authentication;
        public static final int simple_loading_dialog_message = R.layout.simple_loading_dialog_message;
        public static final int simple_loading_dialog_overlay = R.layout.simple_loading_dialog_overlay;
    }

    /**
     * Each field holds the dimension's resource id, not the size itself; the size has to be
     * resolved through the resources.
     */
    public static class dimen
    {
        public static final int dialog_akamai_item_padding = R.dimen.dialog_akamai_item_padding;
        public static final int dialog_akamai_item_padding_half = R.dimen.dialog_akamai_item_padding_half;
        public static final int dialog_akamai_text_size = R.dimen.dialog_akamai_text_size;
    }

    public static class drawable
    {
        public static final int simple_border_drawable = R.drawable.simple_border_drawable;
    }

    /**
     * Style ids keep R's capitalised style names unchanged, so a lookup here reads the same as one
     * in R.
     */
    public static class style
    {
        public static final int AuthenticationDialog = R.style.AuthenticationDialog;
        public static final int BaseDialogFragment = R.style.BaseDialogFragment;
        public static final int DialogAnimationFadeInOut = R.style.DialogAnimationFadeInOut;
        public static final int SimpleLoadingDialog = R.style.SimpleLoadingDialog;
    }
}
