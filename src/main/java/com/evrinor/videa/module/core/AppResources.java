/*
 * Holds the core module's generated resource ids in nested holder classes, one per resource kind,
 * and each field copies the R field of the same name when its class is first initialised. The
 * lowercase classes (string, id, layout, menu, color, anim, dimen, drawable, style) declare the
 * values. The capitalised classes declare nothing and only subclass a lowercase one, so a static
 * field read through the subclass resolves to the one field inherited from its parent. The splash
 * screen, for example, reads AppResources.Layouts.activity_config_parse and
 * AppResources.Ids.splash_progress, which are the fields declared in layout and id. The holder
 * keeps no mutable state and is never instantiated.
 */
package com.evrinor.videa.module.core;

/**
 * The core module's resources under the names its callers use. Each kind is one set of values,
 * those of {@link R}; the capitalised and plural names extend it, so every name reaches the same
 * value.
 */
public final class AppResources
{
    /**
     * Private, so no instance can be made; callers only reach the static nested classes.
     */
    private AppResources()
    {
    }

    /**
     * Not final, unlike the capitalised aliases, because Strings extends it; marking it final
     * would stop Strings from compiling.
     */
    public static class string
    {
        /**
         * Each field here is a static final int that takes the R.string id of the same name once,
         * when this class is initialised, and keeps that value afterwards.
         */
        public static final int action_challenge_failed = R.string.action_challenge_failed;
        public static final int action_error_general = R.string.action_error_general;
        public static final int action_error_general_permissions = R.string.action_error_general_permissions;
        public static final int akamai_auth_login_prompt = R.string.akamai_auth_login_prompt;
        /**
         * CoreConfig.appNameResId reads R.string.app_name directly, so that constant and this
         * field hold the same id, and either can be passed wherever a string resource id is
         * expected.
         */
        public static final int app_name = R.string.app_name;
        public static final int auth_basic_dialog_title = R.string.auth_basic_dialog_title;
        public static final int auth_error_general = R.string.auth_error_general;
        public static final int auth_error_missing_pw = R.string.auth_error_missing_pw;
        public static final int auth_error_missing_unpw = R.string.auth_error_missing_unpw;
        public static final int auth_login_success_bdu_name = R.string.auth_login_success_bdu_name;
        public static final int auth_login_success_no_name = R.string.auth_login_success_no_name;
        public static final int auth_logout_due_to_error = R.string.auth_logout_due_to_error;
        public static final int auth_logout_due_to_timeout = R.string.auth_logout_due_to_timeout;
        public static final int auth_logout_success = R.string.auth_logout_success;
        public static final int auth_simple_password_dialog_title = R.string.auth_simple_password_dialog_title;
        public static final int authentication_failed_general = R.string.authentication_failed_general;
        public static final int boolean_item_reverted = R.string.boolean_item_reverted;
        public static final int boolean_item_saved = R.string.boolean_item_saved;
        public static final int cancel = R.string.cancel;
        public static final int connection_error_message = R.string.connection_error_message;
        public static final int connection_error_message_no_internet = R.string.connection_error_message_no_internet;
        public static final int connection_error_message_no_local_config = R.string.connection_error_message_no_local_config;
        public static final int connection_error_title = R.string.connection_error_title;
        public static final int deep_link_app_indexing_path_prefix = R.string.deep_link_app_indexing_path_prefix;
        public static final int deep_link_app_indexing_scheme = R.string.deep_link_app_indexing_scheme;
        public static final int deep_link_failed = R.string.deep_link_failed;
        public static final int deep_link_path_prefix = R.string.deep_link_path_prefix;
        public static final int deep_link_scheme = R.string.deep_link_scheme;
        public static final int error_item_rendering_failed = R.string.error_item_rendering_failed;
        public static final int error_screen_rendering_failed = R.string.error_screen_rendering_failed;
        public static final int error_screen_rendering_failed_title = R.string.error_screen_rendering_failed_title;
        public static final int error_title_general = R.string.error_title_general;
        public static final int favourite_item_removed = R.string.favourite_item_removed;
        public static final int favourite_item_saved = R.string.favourite_item_saved;
        public static final int go_back = R.string.go_back;
        public static final int invalid_license_message = R.string.invalid_license_message;
        public static final int loading = R.string.loading;
        public static final int missing_remote_config_location = R.string.missing_remote_config_location;
        public static final int navigation_drawer_close = R.string.navigation_drawer_close;
        public static final int navigation_drawer_open = R.string.navigation_drawer_open;
        public static final int none = R.string.none;
        public static final int notification = R.string.notification;
        public static final int offline_downloads_added_to_queue = R.string.offline_downloads_added_to_queue;
        public static final int offline_downloads_removed_from_library = R.string.offline_downloads_removed_from_library;
        public static final int offline_warning_title = R.string.offline_warning_title;
        public static final int ok = R.string.ok;
        /**
         * These two ids are default texts, named default in R itself; any choice between them and
         * other texts is made by their callers, not here.
         */
        public static final int permissions_explanation_message_default = R.string.permissions_explanation_message_default;
        public static final int permissions_explanation_title_default = R.string.permissions_explanation_title_default;
        public static final int search_initial_prompt = R.string.search_initial_prompt;
        public static final int settings = R.string.settings;
        public static final int submit = R.string.submit;
        public static final int try_again = R.string.try_again;
        public static final int uid_item_removed = R.string.uid_item_removed;
        public static final int uid_item_saved = R.string.uid_item_saved;
        public static final int undo = R.string.undo;
        public static final int unknown = R.string.unknown;
        public static final int update_later = R.string.update_later;
        public static final int update_later_default_message = R.string.update_later_default_message;
        public static final int update_now = R.string.update_now;
        public static final int update_now_default_message = R.string.update_now_default_message;
        /**
         * The video player error ids are separate R entries, so renaming or removing one here
         * leaves the others untouched.
         */
        public static final int video_player_error_data_general = R.string.video_player_error_data_general;
        public static final int video_player_error_data_not_authorized = R.string.video_player_error_data_not_authorized;
        public static final int video_player_error_playback_general = R.string.video_player_error_playback_general;
        public static final int video_player_error_title = R.string.video_player_error_title;
        public static final int video_player_live_window_resync = R.string.video_player_live_window_resync;
        public static final int view_logcat = R.string.view_logcat;
    }

    /**
     * Declares no members. Because static fields are inherited, AppResources.Strings.cancel names
     * exactly the field declared as AppResources.string.cancel, and the class is final so no
     * further alias can extend it.
     */
    public static final class Strings extends string
    {
    }

    /**
     * Left non-final because both Id and Ids extend it; every view id the screens look up comes
     * from here.
     */
    public static class id
    {
        /**
         * Each field holds the R.id value of the same name, which findViewById in the calling
         * screen uses to locate the view in its inflated layout.
         */
        public static final int action_animator_image_view = R.id.action_animator_image_view;
        public static final int action_animator_image_view_container = R.id.action_animator_image_view_container;
        public static final int akamai_auth_idps_layout = R.id.akamai_auth_idps_layout;
        public static final int akamai_auth_idps_prompt = R.id.akamai_auth_idps_prompt;
        public static final int akamai_auth_idps_recycler = R.id.akamai_auth_idps_recycler;
        public static final int akamai_auth_progress = R.id.akamai_auth_progress;
        public static final int akamai_auth_webview = R.id.akamai_auth_webview;
        public static final int akamai_auth_webview_container = R.id.akamai_auth_webview_container;
        public static final int akamai_auth_webview_progress = R.id.akamai_auth_webview_progress;
        public static final int aspect_ratio_frame = R.id.aspect_ratio_frame;
        public static final int auth_password = R.id.auth_password;
        public static final int auth_username = R.id.auth_username;
        public static final int bottom_control_layout = R.id.bottom_control_layout;
        public static final int bottom_control_layout_live = R.id.bottom_control_layout_live;
        public static final int bottom_control_layout_vod = R.id.bottom_control_layout_vod;
        public static final int bottom_nav = R.id.bottom_nav;
        public static final int captions_track_selector_language = R.id.captions_track_selector_language;
        public static final int captions_track_selector_radio_button = R.id.captions_track_selector_radio_button;
        public static final int captions_track_selector_recycler = R.id.captions_track_selector_recycler;
        public static final int captions_track_selector_selected_image = R.id.captions_track_selector_selected_image;
        public static final int cast_btn_container = R.id.cast_btn_container;
        public static final int cc = R.id.cc;
        public static final int cc_image = R.id.cc_image;
        public static final int close = R.id.close;
        public static final int collection_view_spinner_item_text = R.id.collection_view_spinner_item_text;
        public static final int content_publish_date = R.id.content_publish_date;
        public static final int content_short_description = R.id.content_short_description;
        public static final int content_sub_title = R.id.content_sub_title;
        public static final int content_title = R.id.content_title;
        public static final int current_time = R.id.current_time;
        public static final int drawer_layout = R.id.drawer_layout;
        public static final int exo_video_view = R.id.exo_video_view;
        public static final int fader_view = R.id.fader_view;
        public static final int full_time = R.id.full_time;
        public static final int img_cc = R.id.img_cc;
        public static final int img_cc_spacer = R.id.img_cc_spacer;
        public static final int img_fast_forward = R.id.img_fast_forward;
        public static final int img_play_pause = R.id.img_play_pause;
        public static final int img_rewind = R.id.img_rewind;
        public static final int label_version = R.id.label_version;
        public static final int live_go_live = R.id.live_go_live;
        public static final int loading_screen_progress_bar = R.id.loading_screen_progress_bar;
        public static final int logcat = R.id.logcat;
        public static final int logcat_progress = R.id.logcat_progress;
        public static final int main_mini_controller_container = R.id.main_mini_controller_container;
        public static final int main_root_view = R.id.main_root_view;
        public static final int main_toolbar_root_view_container = R.id.main_toolbar_root_view_container;
        public static final int media_route_menu_item = R.id.media_route_menu_item;
        public static final int message = R.id.message;
        public static final int mr_art = R.id.mr_art;
        public static final int mr_close = R.id.mr_close;
        public static final int mr_control_play_pause = R.id.mr_control_play_pause;
        public static final int mr_control_subtitle = R.id.mr_control_subtitle;
        public static final int mr_control_title = R.id.mr_control_title;
        public static final int mr_default_control = R.id.mr_default_control;
        public static final int mr_dialog_area = R.id.mr_dialog_area;
        public static final int mr_media_main_control = R.id.mr_media_main_control;
        public static final int mr_name = R.id.mr_name;
        public static final int mr_volume_control = R.id.mr_volume_control;
        public static final int mr_volume_slider = R.id.mr_volume_slider;
        public static final int nav_view = R.id.nav_view;
        public static final int nav_view_background = R.id.nav_view_background;
        public static final int nav_view_logo = R.id.nav_view_logo;
        public static final int nav_view_menu = R.id.nav_view_menu;
        public static final int next = R.id.next;
        public static final int nougat_fake_floating_status_bar = R.id.nougat_fake_floating_status_bar;
        public static final int persistant_action_image_view = R.id.persistant_action_image_view;
        public static final int play_pause = R.id.play_pause;
        public static final int play_pause_toggle = R.id.play_pause_toggle;
        public static final int previous = R.id.previous;
        public static final int progress = R.id.progress;
        /**
         * progressBar and progressbar1 are separate fields copying separate R.id entries, so the
         * two are not interchangeable.
         */
        public static final int progressBar = R.id.progressBar;
        public static final int progressbar1 = R.id.progressbar1;
        public static final int root_frame_view = R.id.root_frame_view;
        public static final int search_close_btn = R.id.search_close_btn;
        public static final int search_src_text = R.id.search_src_text;
        public static final int search_widget = R.id.search_widget;
        /**
         * seek_bar and seekbar likewise copy two distinct R.id entries; changing one does not
         * change the other.
         */
        public static final int seek_bar = R.id.seek_bar;
        public static final int seekbar = R.id.seekbar;
        public static final int splash_progress = R.id.splash_progress;
        public static final int subtitle_view = R.id.subtitle_view;
        public static final int textview1 = R.id.textview1;
        public static final int textview2 = R.id.textview2;
        public static final int toolbar = R.id.toolbar;
        public static final int toolbar_icon = R.id.toolbar_icon;
        public static final int toolbar_icon_container = R.id.toolbar_icon_container;
        public static final int toolbar_title = R.id.toolbar_title;
        public static final int top_control_layout = R.id.top_control_layout;
        public static final int tv_menu_layout = R.id.tv_menu_layout;
        public static final int video_player_replay = R.id.video_player_replay;
        public static final int video_player_replay_image = R.id.video_player_replay_image;
        public static final int video_player_root = R.id.video_player_root;
    }

    /**
     * Empty alias of id; AppResources.Id.toolbar and AppResources.id.toolbar are the same field.
     */
    public static final class Id extends id
    {
    }

    /**
     * A second empty alias of id; the splash screen reads splash_progress and label_version
     * through this spelling.
     */
    public static final class Ids extends id
    {
    }

    /**
     * Not final because Layout and Layouts extend it; each field is a layout id passed to
     * setContentView or an inflater by its caller.
     */
    public static class layout
    {
        public static final int activity_common_video_player = R.layout.activity_common_video_player;
        public static final int activity_config_parse = R.layout.activity_config_parse;
        public static final int activity_home_bottom_nav = R.layout.activity_home_bottom_nav;
        public static final int activity_home_drawer = R.layout.activity_home_drawer;
        public static final int activity_home_television = R.layout.activity_home_television;
        public static final int activity_logcat = R.layout.activity_logcat;
        public static final int activity_simple = R.layout.activity_simple;
        public static final int activity_simple_toolbar = R.layout.activity_simple_toolbar;
        public static final int auth_basic_dialog = R.layout.auth_basic_dialog;
        public static final int auth_simple_password_dialog = R.layout.auth_simple_password_dialog;
        public static final int component_collection_view_spinner_item = R.layout.component_collection_view_spinner_item;
        public static final int dialog_akamai_authentication = R.layout.dialog_akamai_authentication;
        public static final int fragment_simple = R.layout.fragment_simple;
        public static final int mobile_video_player_controls = R.layout.mobile_video_player_controls;
        public static final int simple_loading_dialog_message = R.layout.simple_loading_dialog_message;
        public static final int simple_loading_dialog_overlay = R.layout.simple_loading_dialog_overlay;
        public static final int tv_video_player_controls = R.layout.tv_video_player_controls;
        public static final int video_player_exo = R.layout.video_player_exo;
        public static final int video_player_track_selector = R.layout.video_player_track_selector;
        public static final int video_player_track_selector_captions_entry_mobile = R.layout.video_player_track_selector_captions_entry_mobile;
        public static final int video_player_track_selector_captions_entry_tv = R.layout.video_player_track_selector_captions_entry_tv;
    }

    /**
     * Empty alias of layout, declaring nothing of its own.
     */
    public static final class Layout extends layout
    {
    }

    /**
     * Another empty alias of layout; ConfigParseActivity passes
     * AppResources.Layouts.activity_config_parse to setContentView.
     */
    public static final class Layouts extends layout
    {
    }

    /**
     * Only the plural alias Menus extends this class, so there is no AppResources.Menu spelling to
     * reach these ids.
     */
    public static class menu
    {
        public static final int menu_main_chromecast = R.menu.menu_main_chromecast;
        public static final int menu_main_search = R.menu.menu_main_search;
        public static final int menu_search = R.menu.menu_search;
    }

    /**
     * Empty alias of menu; AppResources.Menus.menu_search is the field declared in menu.
     */
    public static final class Menus extends menu
    {
    }

    /**
     * Only the plural alias Colors extends this class.
     */
    public static class color
    {
        /**
         * CoreConfig.notificationStyle passes R.color.colorAccent directly, so it holds the same
         * id as this field.
         */
        public static final int colorAccent = R.color.colorAccent;
        public static final int colorPrimary = R.color.colorPrimary;
    }

    /**
     * Empty alias of color; AppResources.Colors.colorPrimary resolves to the field declared in
     * color.
     */
    public static final class Colors extends color
    {
    }

    /**
     * No alias extends this class, so these ids are reachable only as AppResources.anim.
     */
    public static class anim
    {
        public static final int fade_in_fast = R.anim.fade_in_fast;
        public static final int fade_out_fast = R.anim.fade_out_fast;
    }

    /**
     * No alias extends this class, and its first field comes from R.attr rather than R.dimen, so
     * it is the only member here that is not an R.dimen id.
     */
    public static class dimen
    {
        /** A theme attribute, resolved against the theme by its caller. */
        public static final int actionBarSize = R.attr.actionBarSize;
        /**
         * From here on the fields copy R.dimen ids, which callers read as dimension resources
         * without resolving them against the theme.
         */
        public static final int bottom_nav_button_max_width = R.dimen.bottom_nav_button_max_width;
        public static final int bottom_nav_fade_height = R.dimen.bottom_nav_fade_height;
        public static final int dialog_akamai_item_padding = R.dimen.dialog_akamai_item_padding;
        public static final int dialog_akamai_item_padding_half = R.dimen.dialog_akamai_item_padding_half;
        public static final int dialog_akamai_text_size = R.dimen.dialog_akamai_text_size;
    }

    /**
     * No alias extends this class; each field copies the R.drawable id of the same name and is
     * reachable only as AppResources.drawable.
     */
    public static class drawable
    {
        public static final int app_progress_indeterminate_horizontal_holo_light = R.drawable.app_progress_indeterminate_horizontal_holo_light;
        public static final int error_text_view_background = R.drawable.error_text_view_background;
        public static final int ic_closed_caption_videa = R.drawable.ic_closed_caption_videa;
        public static final int ic_closed_caption_videa_off = R.drawable.ic_closed_caption_videa_off;
        public static final int ic_play_arrow_white_24dp = R.drawable.ic_play_arrow_white_24dp;
        public static final int ic_tv_player_fast_forward_onscreen = R.drawable.ic_tv_player_fast_forward_onscreen;
        public static final int ic_tv_player_pause_onscreen = R.drawable.ic_tv_player_pause_onscreen;
        public static final int ic_tv_player_play_onscreen = R.drawable.ic_tv_player_play_onscreen;
        public static final int ic_tv_player_rewind_onscreen = R.drawable.ic_tv_player_rewind_onscreen;
        public static final int ripple = R.drawable.ripple;
        public static final int selected_item_drawable = R.drawable.selected_item_drawable;
        public static final int simple_border_drawable = R.drawable.simple_border_drawable;
        public static final int tv_media_pause = R.drawable.tv_media_pause;
        public static final int tv_media_play = R.drawable.tv_media_play;
    }

    /**
     * No alias extends this class; each field is an R.style id, reachable only as
     * AppResources.style.
     */
    public static class style
    {
        public static final int AuthenticationDialog = R.style.AuthenticationDialog;
        public static final int BaseDialogFragment = R.style.BaseDialogFragment;
        public static final int DialogAnimationFadeInOut = R.style.DialogAnimationFadeInOut;
        public static final int SimpleLoadingDialog = R.style.SimpleLoadingDialog;
    }
}
