/*
 * Holds int resource identifiers grouped into nested classes by kind: strings, plurals, layouts
 * and view ids. The class does no work. It has no methods, reads no resources, and checks no value
 * against any resource table. Each nested class initialises on its own, on the first read of one
 * of its blank finals, and its static block then sets all of that class's blank finals in one
 * pass. Reading a field that has a literal never starts that initialisation, so the two kinds of
 * field behave differently at runtime even though they look alike to a reader.
 */
package com.evrinor.videa.module.briridor;

/**
 * The suppression only silences compiler and IDE warnings. It has no effect at runtime and does
 * not show whether a field is read anywhere.
 */
@SuppressWarnings({"unused","SpellCheckingInspection"})
public final class BriridorResources
{
    // String constants are listed alphabetically by name, but their values do not follow that
    // order. Two kinds of field are mixed here. Fields given a literal at declaration are constant
    // variables, so javac copies the number into every class that reads them, and changing one
    // means recompiling all of those classes. Blank finals are set in the static block below and
    // are read from this class at runtime.
    public static final class StringRes
    {
        /**
         * The first ten entries, abc_action_bar_home_description through abc_capital_on, hold the
         * consecutive values 2131296256 to 2131296265 in listing order. 2131296256 is also the
         * smallest number in StringRes, so this is where the string values begin.
         */
        public static final int abc_action_bar_home_description = 2131296256;
        public static final int abc_action_bar_home_description_format = 2131296257;
        public static final int abc_action_bar_home_subtitle_description_format = 2131296258;
        public static final int abc_action_bar_up_description = 2131296259;
        public static final int abc_action_menu_overflow_description = 2131296260;
        public static final int abc_action_mode_done = 2131296261;
        public static final int abc_activity_chooser_view_see_all = 2131296262;
        public static final int abc_activitychooserview_choose_application = 2131296263;
        public static final int abc_capital_off = 2131296264;
        public static final int abc_capital_on = 2131296265;
        /**
         * The values jump here: abc_capital_on is 2131296265 and the next field is 2131296577, yet
         * abc_search_hint drops back to 2131296266. Never work out a value from its neighbour in
         * the listing.
         */
        public static final int abc_font_family_body_1_material = 2131296577;
        /**
         * The font-family entries keep counting up by one from body_1's 2131296577. body_2 is
         * 2131296578, and title_material, the last of the twelve, ends the group at 2131296588.
         */
        public static final int abc_font_family_body_2_material = 2131296578;
        public static final int abc_font_family_button_material = 2131296579;
        public static final int abc_font_family_caption_material = 2131296580;
        public static final int abc_font_family_display_1_material = 2131296581;
        public static final int abc_font_family_display_2_material = 2131296582;
        public static final int abc_font_family_display_3_material = 2131296583;
        public static final int abc_font_family_display_4_material = 2131296584;
        public static final int abc_font_family_headline_material = 2131296585;
        public static final int abc_font_family_menu_material = 2131296586;
        public static final int abc_font_family_subhead_material = 2131296587;
        public static final int abc_font_family_title_material = 2131296588;
        /**
         * Here the listing returns to the low run. abc_search_hint at 2131296266 and the nine
         * fields after it, down to accept at 2131296275, count on from abc_capital_on's 2131296265
         * without a gap. The first twenty values of the run are therefore split in two by the
         * font-family group.
         */
        public static final int abc_search_hint = 2131296266;
        public static final int abc_searchview_description_clear = 2131296267;
        public static final int abc_searchview_description_query = 2131296268;
        public static final int abc_searchview_description_search = 2131296269;
        public static final int abc_searchview_description_submit = 2131296270;
        public static final int abc_searchview_description_voice = 2131296271;
        public static final int abc_shareactionprovider_share_with = 2131296272;
        public static final int abc_shareactionprovider_share_with_application = 2131296273;
        public static final int abc_toolbar_collapse_description = 2131296274;
        public static final int accept = 2131296275;
        /**
         * action_challenge_failed starts a second, interleaved series at 2131296463, one past
         * hockeyapp_update_mandatory_toast's 2131296462 further down. The hockeyapp strings and
         * these action, auth and connection strings therefore form one numeric run, although the
         * alphabet puts them far apart.
         */
        public static final int action_challenge_failed = 2131296463;
        public static final int action_error_general = 2131296464;
        public static final int action_error_general_permissions = 2131296465;
        public static final int akamai_auth_login_prompt = 2131296466;
        /**
         * app_name and appbar_scrolling_view_behavior (2131296590 and 2131296591) break into the
         * 2131296463 series. Together with bottom_sheet_behavior at 2131296592 they lead into the
         * ccl_ group, which starts at 2131296593. The auth_ entries below them carry on the other
         * series at 2131296467.
         */
        public static final int app_name = 2131296590;
        public static final int appbar_scrolling_view_behavior = 2131296591;
        /**
         * auth_basic_dialog_title through boolean_item_saved run from 2131296467 to 2131296482,
         * sixteen values in listing order. akamai_auth_login_prompt at 2131296466 and this group
         * are therefore adjacent numbers.
         */
        public static final int auth_basic_dialog_title = 2131296467;
        public static final int auth_basic_password_dialog_hint = 2131296468;
        public static final int auth_basic_username_dialog_hint = 2131296469;
        public static final int auth_error_general = 2131296470;
        public static final int auth_error_missing_pw = 2131296471;
        public static final int auth_error_missing_unpw = 2131296472;
        public static final int auth_login_success_bdu_name = 2131296473;
        public static final int auth_login_success_no_name = 2131296474;
        public static final int auth_logout_due_to_error = 2131296475;
        public static final int auth_logout_due_to_timeout = 2131296476;
        public static final int auth_logout_success = 2131296477;
        public static final int auth_simple_password_dialog_hint = 2131296478;
        public static final int auth_simple_password_dialog_title = 2131296479;
        public static final int authentication_failed_general = 2131296480;
        public static final int boolean_item_reverted = 2131296481;
        public static final int boolean_item_saved = 2131296482;
        public static final int bottom_sheet_behavior = 2131296592;
        /**
         * cancel, at 2131296483, follows boolean_item_saved's 2131296482, even though
         * bottom_sheet_behavior sits between them in the listing and belongs to a different
         * series.
         */
        public static final int cancel = 2131296483;
        /**
         * The three cast_notification_ strings take 2131296276 to 2131296278. This continues the
         * low run straight after accept's 2131296275.
         */
        public static final int cast_notification_connected_message = 2131296276;
        public static final int cast_notification_connecting_message = 2131296277;
        public static final int cast_notification_disconnect = 2131296278;
        /**
         * The ccl_ strings are one unbroken block, from ccl_cancel at 2131296593 to ccl_version at
         * 2131296665, one value each in listing order. character_counter_pattern and check_mark
         * extend the block to 2131296667. Any number inside this block already belongs to a
         * neighbour, so a new entry placed here alphabetically cannot share that numbering.
         */
        public static final int ccl_cancel = 2131296593;
        public static final int ccl_caption = 2131296594;
        public static final int ccl_caption_audio = 2131296595;
        public static final int ccl_caption_no_audio_tracks = 2131296596;
        public static final int ccl_caption_no_text_tracks = 2131296597;
        public static final int ccl_caption_no_tracks_available = 2131296598;
        public static final int ccl_caption_subtitles = 2131296599;
        public static final int ccl_casting_to_device = 2131296600;
        public static final int ccl_disconnect = 2131296601;
        public static final int ccl_error = 2131296602;
        public static final int ccl_failed_app_launch_timeout = 2131296603;
        public static final int ccl_failed_authorization_timeout = 2131296604;
        public static final int ccl_failed_no_connection = 2131296605;
        public static final int ccl_failed_no_connection_short = 2131296606;
        public static final int ccl_failed_no_connection_trans = 2131296607;
        public static final int ccl_failed_perform_action = 2131296608;
        public static final int ccl_failed_receiver_player_error = 2131296609;
        public static final int ccl_failed_seek = 2131296610;
        public static final int ccl_failed_setting_volume = 2131296611;
        public static final int ccl_failed_status_request = 2131296612;
        public static final int ccl_failed_to_connect = 2131296613;
        public static final int ccl_failed_to_find_app = 2131296614;
        public static final int ccl_failed_to_launch_app = 2131296615;
        public static final int ccl_failed_to_load_media = 2131296616;
        public static final int ccl_failed_to_pause = 2131296617;
        public static final int ccl_failed_to_play = 2131296618;
        public static final int ccl_failed_to_set_track_style = 2131296619;
        public static final int ccl_failed_to_stop = 2131296620;
        public static final int ccl_forward = 2131296621;
        public static final int ccl_info_na = 2131296622;
        public static final int ccl_intro_overlay_button_text = 2131296623;
        /**
         * The eight ccl_key_caption_ strings, 2131296624 to 2131296631, sit between
         * ccl_intro_overlay_button_text and ccl_live in both name and value.
         * ccl_key_caption_enabled (2131296627) and ccl_prefs_caption_enabled (2131296652) are
         * separate fields, despite their similar names.
         */
        public static final int ccl_key_caption_background_color = 2131296624;
        public static final int ccl_key_caption_background_opacity = 2131296625;
        public static final int ccl_key_caption_edge_type = 2131296626;
        public static final int ccl_key_caption_enabled = 2131296627;
        public static final int ccl_key_caption_font_family = 2131296628;
        public static final int ccl_key_caption_font_scale = 2131296629;
        public static final int ccl_key_caption_text_color = 2131296630;
        public static final int ccl_key_caption_text_opacity = 2131296631;
        public static final int ccl_live = 2131296632;
        public static final int ccl_loading = 2131296633;
        public static final int ccl_media_route_menu_title = 2131296634;
        public static final int ccl_mini_upnext = 2131296635;
        public static final int ccl_no_media_info = 2131296636;
        public static final int ccl_none = 2131296637;
        public static final int ccl_off = 2131296638;
        public static final int ccl_ok = 2131296639;
        public static final int ccl_on = 2131296640;
        public static final int ccl_pause = 2131296641;
        public static final int ccl_pick_tracks = 2131296642;
        public static final int ccl_play = 2131296643;
        /**
         * The ccl_prefs_caption_ entries mostly come as a title and value_default pair on adjacent
         * numbers, e.g. background_color_title 2131296644 and its value_default 2131296645.
         * edge_color_title at 2131296649 has no value_default beside it. disabled sits at
         * 2131296648 and enabled at 2131296652.
         */
        public static final int ccl_prefs_caption_background_color_title = 2131296644;
        public static final int ccl_prefs_caption_background_color_value_default = 2131296645;
        public static final int ccl_prefs_caption_background_opacity_title = 2131296646;
        public static final int ccl_prefs_caption_background_opacity_value_default = 2131296647;
        public static final int ccl_prefs_caption_disabled = 2131296648;
        public static final int ccl_prefs_caption_edge_color_title = 2131296649;
        public static final int ccl_prefs_caption_edge_type_title = 2131296650;
        public static final int ccl_prefs_caption_edge_type_value_default = 2131296651;
        public static final int ccl_prefs_caption_enabled = 2131296652;
        public static final int ccl_prefs_caption_enabled_title = 2131296653;
        public static final int ccl_prefs_caption_font_family_title = 2131296654;
        public static final int ccl_prefs_caption_font_family_value_default = 2131296655;
        public static final int ccl_prefs_caption_font_scale_title = 2131296656;
        public static final int ccl_prefs_caption_font_scale_value_default = 2131296657;
        public static final int ccl_prefs_caption_text_color_title = 2131296658;
        public static final int ccl_prefs_caption_text_color_value_default = 2131296659;
        public static final int ccl_prefs_caption_text_opacity_title = 2131296660;
        public static final int ccl_prefs_caption_text_opacity_value_default = 2131296661;
        public static final int ccl_rewind = 2131296662;
        public static final int ccl_skip_next = 2131296663;
        public static final int ccl_skip_previous = 2131296664;
        public static final int ccl_version = 2131296665;
        public static final int character_counter_pattern = 2131296666;
        public static final int check_mark = 2131296667;
        /**
         * common_google_play_services_enable_button through common_signin_button_text_long hold
         * 2131296296 to 2131296312, seventeen consecutive values. The previous low value in the
         * listing was cast_notification_disconnect's 2131296278, so this group does not carry
         * straight on from that one.
         */
        public static final int common_google_play_services_enable_button = 2131296296;
        public static final int common_google_play_services_enable_text = 2131296297;
        public static final int common_google_play_services_enable_title = 2131296298;
        public static final int common_google_play_services_install_button = 2131296299;
        public static final int common_google_play_services_install_text = 2131296300;
        public static final int common_google_play_services_install_title = 2131296301;
        public static final int common_google_play_services_notification_ticker = 2131296302;
        public static final int common_google_play_services_unknown_issue = 2131296303;
        public static final int common_google_play_services_unsupported_text = 2131296304;
        public static final int common_google_play_services_update_button = 2131296305;
        public static final int common_google_play_services_update_text = 2131296306;
        public static final int common_google_play_services_update_title = 2131296307;
        public static final int common_google_play_services_updating_text = 2131296308;
        public static final int common_google_play_services_wear_update_text = 2131296309;
        public static final int common_open_on_phone = 2131296310;
        public static final int common_signin_button_text = 2131296311;
        public static final int common_signin_button_text_long = 2131296312;
        /**
         * The four connection_error_ entries pick up cancel's series at 2131296484 and run to
         * 2131296487. deep_link_failed later resumes the series at 2131296488.
         */
        public static final int connection_error_message = 2131296484;
        public static final int connection_error_message_no_internet = 2131296485;
        public static final int connection_error_message_no_local_config = 2131296486;
        public static final int connection_error_title = 2131296487;
        /**
         * create_calendar_, debug_menu_, decline and, further down, the exo_controls_ strings
         * carry the low run on from 2131296313 to 2131296326. This one series therefore spans the
         * names from common_ to exo_, with entries of the 2131296484 series listed between them.
         */
        public static final int create_calendar_message = 2131296313;
        public static final int create_calendar_title = 2131296314;
        public static final int debug_menu_ad_information = 2131296315;
        public static final int debug_menu_creative_preview = 2131296316;
        public static final int debug_menu_title = 2131296317;
        public static final int debug_menu_troubleshooting = 2131296318;
        public static final int decline = 2131296319;
        /**
         * deep_link_app_indexing_path_prefix starts a later series at 2131296677. Together with
         * deep_link_path_prefix, deep_link_scheme, empty, the font_name_ strings,
         * hockeyapp_update_version_details_label and the two lorem_ipsum entries, it runs without
         * a gap to 2131296695, the largest StringRes value.
         */
        public static final int deep_link_app_indexing_path_prefix = 2131296677;
        public static final int deep_link_app_indexing_scheme = 2131296678;
        public static final int deep_link_failed = 2131296488;
        public static final int deep_link_path_prefix = 2131296679;
        public static final int deep_link_scheme = 2131296680;
        /**
         * dismiss is 2131296491, three above deep_link_failed's 2131296488. error_continue through
         * error_title_general follow it at 2131296492 to 2131296496.
         */
        public static final int dismiss = 2131296491;
        public static final int empty = 2131296681;
        public static final int error_continue = 2131296492;
        public static final int error_item_rendering_failed = 2131296493;
        public static final int error_screen_rendering_failed = 2131296494;
        public static final int error_screen_rendering_failed_title = 2131296495;
        public static final int error_title_general = 2131296496;
        /**
         * The seven exo_controls_ descriptions hold 2131296320 to 2131296326, right after
         * decline's 2131296319. The mr_ strings further down start at 2131296328, not at
         * 2131296327.
         */
        public static final int exo_controls_fastforward_description = 2131296320;
        public static final int exo_controls_next_description = 2131296321;
        public static final int exo_controls_pause_description = 2131296322;
        public static final int exo_controls_play_description = 2131296323;
        public static final int exo_controls_previous_description = 2131296324;
        public static final int exo_controls_rewind_description = 2131296325;
        public static final int exo_controls_stop_description = 2131296326;
        /**
         * favourite_item_removed and favourite_item_saved continue the series at 2131296497 and
         * 2131296498. From there go_back, invalid_license_message, loading,
         * media_route_menu_title, missing_remote_config_location, the navigation_drawer_ pair,
         * none, notification and the offline_ strings count up one at a time to ok at 2131296512.
         * Entries of other series are listed between them.
         */
        public static final int favourite_item_removed = 2131296497;
        public static final int favourite_item_saved = 2131296498;
        /**
         * The eleven font_name_ strings are consecutive, from 2131296682 for gotham_htf_book to
         * 2131296692 for open_sans_semibold_italic. They are string ids like any other here, and
         * nothing in this class ties them to a font file or typeface.
         */
        public static final int font_name_gotham_htf_book = 2131296682;
        public static final int font_name_open_sans_bold = 2131296683;
        public static final int font_name_open_sans_bold_italic = 2131296684;
        public static final int font_name_open_sans_extra_bold = 2131296685;
        public static final int font_name_open_sans_extra_bold_italic = 2131296686;
        public static final int font_name_open_sans_italic = 2131296687;
        public static final int font_name_open_sans_light = 2131296688;
        public static final int font_name_open_sans_light_italic = 2131296689;
        public static final int font_name_open_sans_regular = 2131296690;
        public static final int font_name_open_sans_semibold = 2131296691;
        public static final int font_name_open_sans_semibold_italic = 2131296692;
        public static final int go_back = 2131296499;
        /**
         * hockeyapp_crash_dialog_app_name_fallback through hockeyapp_update_mandatory_toast form
         * one run of seventy values, 2131296393 to 2131296462, in listing order. The next
         * hockeyapp_ string, hockeyapp_update_version_details_label, does not join this run: it
         * sits in the 2131296677 series at 2131296693.
         */
        public static final int hockeyapp_crash_dialog_app_name_fallback = 2131296393;
        public static final int hockeyapp_crash_dialog_message = 2131296394;
        public static final int hockeyapp_crash_dialog_negative_button = 2131296395;
        public static final int hockeyapp_crash_dialog_neutral_button = 2131296396;
        public static final int hockeyapp_crash_dialog_positive_button = 2131296397;
        public static final int hockeyapp_crash_dialog_title = 2131296398;
        public static final int hockeyapp_dialog_error_message = 2131296399;
        public static final int hockeyapp_dialog_error_title = 2131296400;
        public static final int hockeyapp_dialog_negative_button = 2131296401;
        public static final int hockeyapp_dialog_positive_button = 2131296402;
        public static final int hockeyapp_download_failed_dialog_message = 2131296403;
        public static final int hockeyapp_download_failed_dialog_negative_button = 2131296404;
        public static final int hockeyapp_download_failed_dialog_positive_button = 2131296405;
        public static final int hockeyapp_download_failed_dialog_title = 2131296406;
        public static final int hockeyapp_error_no_network_message = 2131296407;
        public static final int hockeyapp_expiry_info_text = 2131296408;
        public static final int hockeyapp_expiry_info_title = 2131296409;
        public static final int hockeyapp_feedback_attach_file = 2131296410;
        public static final int hockeyapp_feedback_attach_picture = 2131296411;
        public static final int hockeyapp_feedback_attachment_button_text = 2131296412;
        public static final int hockeyapp_feedback_attachment_error = 2131296413;
        public static final int hockeyapp_feedback_attachment_loading = 2131296414;
        public static final int hockeyapp_feedback_email_hint = 2131296415;
        public static final int hockeyapp_feedback_failed_text = 2131296416;
        public static final int hockeyapp_feedback_failed_title = 2131296417;
        public static final int hockeyapp_feedback_fetching_feedback_text = 2131296418;
        public static final int hockeyapp_feedback_generic_error = 2131296419;
        public static final int hockeyapp_feedback_last_updated_text = 2131296420;
        public static final int hockeyapp_feedback_max_attachments_allowed = 2131296421;
        public static final int hockeyapp_feedback_message_hint = 2131296422;
        public static final int hockeyapp_feedback_name_hint = 2131296423;
        public static final int hockeyapp_feedback_refresh_button_text = 2131296424;
        public static final int hockeyapp_feedback_response_button_text = 2131296425;
        public static final int hockeyapp_feedback_select_file = 2131296426;
        public static final int hockeyapp_feedback_select_picture = 2131296427;
        public static final int hockeyapp_feedback_send_button_text = 2131296428;
        public static final int hockeyapp_feedback_send_generic_error = 2131296429;
        public static final int hockeyapp_feedback_send_network_error = 2131296430;
        public static final int hockeyapp_feedback_sending_feedback_text = 2131296431;
        public static final int hockeyapp_feedback_subject_hint = 2131296432;
        public static final int hockeyapp_feedback_title = 2131296433;
        public static final int hockeyapp_feedback_validate_email_empty = 2131296434;
        public static final int hockeyapp_feedback_validate_email_error = 2131296435;
        public static final int hockeyapp_feedback_validate_name_error = 2131296436;
        public static final int hockeyapp_feedback_validate_subject_error = 2131296437;
        public static final int hockeyapp_feedback_validate_text_error = 2131296438;
        public static final int hockeyapp_login_email_hint = 2131296439;
        public static final int hockeyapp_login_headline_text = 2131296440;
        public static final int hockeyapp_login_headline_text_email_only = 2131296441;
        public static final int hockeyapp_login_login_button_text = 2131296442;
        public static final int hockeyapp_login_missing_credentials_toast = 2131296443;
        public static final int hockeyapp_login_password_hint = 2131296444;
        public static final int hockeyapp_paint_dialog_message = 2131296445;
        public static final int hockeyapp_paint_dialog_negative_button = 2131296446;
        public static final int hockeyapp_paint_dialog_neutral_button = 2131296447;
        public static final int hockeyapp_paint_dialog_positive_button = 2131296448;
        public static final int hockeyapp_paint_indicator_toast = 2131296449;
        public static final int hockeyapp_paint_menu_clear = 2131296450;
        public static final int hockeyapp_paint_menu_save = 2131296451;
        public static final int hockeyapp_paint_menu_undo = 2131296452;
        public static final int hockeyapp_permission_dialog_negative_button = 2131296453;
        public static final int hockeyapp_permission_dialog_positive_button = 2131296454;
        public static final int hockeyapp_permission_update_message = 2131296455;
        public static final int hockeyapp_permission_update_title = 2131296456;
        public static final int hockeyapp_update_button = 2131296457;
        public static final int hockeyapp_update_dialog_message = 2131296458;
        public static final int hockeyapp_update_dialog_negative_button = 2131296459;
        public static final int hockeyapp_update_dialog_positive_button = 2131296460;
        public static final int hockeyapp_update_dialog_title = 2131296461;
        public static final int hockeyapp_update_mandatory_toast = 2131296462;
        public static final int hockeyapp_update_version_details_label = 2131296693;
        public static final int invalid_license_message = 2131296500;
        public static final int loading = 2131296501;
        public static final int lorem_ipsum = 2131296694;
        public static final int lorem_ipsum_short = 2131296695;
        /**
         * media_route_menu_title (2131296502) and ccl_media_route_menu_title (2131296634) are
         * separate fields with unrelated values. Both are plain int, so passing one where the
         * other was meant compiles without complaint.
         */
        public static final int media_route_menu_title = 2131296502;
        public static final int missing_remote_config_location = 2131296503;
        /**
         * mr_button_content_description opens a run at 2131296328. The mr_ strings fill it through
         * mr_user_route_category_name at 2131296347, twenty values in listing order.
         * search_menu_title, status_bar_notification_info_overflow and the two store_picture_
         * strings then carry it on to 2131296351.
         */
        public static final int mr_button_content_description = 2131296328;
        public static final int mr_cast_button_connected = 2131296329;
        public static final int mr_cast_button_connecting = 2131296330;
        public static final int mr_cast_button_disconnected = 2131296331;
        public static final int mr_chooser_searching = 2131296332;
        public static final int mr_chooser_title = 2131296333;
        public static final int mr_controller_album_art = 2131296334;
        public static final int mr_controller_casting_screen = 2131296335;
        public static final int mr_controller_close_description = 2131296336;
        public static final int mr_controller_collapse_group = 2131296337;
        public static final int mr_controller_disconnect = 2131296338;
        public static final int mr_controller_expand_group = 2131296339;
        public static final int mr_controller_no_info_available = 2131296340;
        public static final int mr_controller_no_media_selected = 2131296341;
        public static final int mr_controller_pause = 2131296342;
        public static final int mr_controller_play = 2131296343;
        public static final int mr_controller_stop = 2131296344;
        public static final int mr_controller_volume_slider = 2131296345;
        public static final int mr_system_route_name = 2131296346;
        public static final int mr_user_route_category_name = 2131296347;
        public static final int navigation_drawer_close = 2131296504;
        public static final int navigation_drawer_open = 2131296505;
        /**
         * StringRes.none (2131296506) is a different field from IdRes.none (2131820577); they
         * share only a simple name. With static imports of both nested classes, a bare use of none
         * is ambiguous and will not compile.
         */
        public static final int none = 2131296506;
        public static final int notification = 2131296507;
        /**
         * The four offline_ strings are consecutive, 2131296508 to 2131296511. ok at 2131296512
         * ends that stretch, and the briridor_ run begins at 2131296516.
         */
        public static final int offline_downloads_added_to_queue = 2131296508;
        public static final int offline_downloads_removed_from_library = 2131296509;
        public static final int offline_warning_message_general = 2131296510;
        public static final int offline_warning_title = 2131296511;
        /**
         * ok is 2131296512, the last value listed before the briridor_ entries. No field in
         * StringRes takes 2131296513 to 2131296515, the numbers between it and the first static
         * assignment, 2131296516.
         */
        public static final int ok = 2131296512;
        /**
         * This is a blank final, so it is not a compile-time constant and is not inlined. Reading
         * it forces StringRes to initialise first, which runs the static block. It cannot be used
         * as a switch case label or an annotation value, unlike the fields that have a literal.
         * Its value is assigned at the start of the static block.
         */
        public static final int briridor_permissions_explanation_message;
        /**
         * This is a blank final assigned in the static block, with the same runtime read and no
         * switch-label use as the field above.
         */
        public static final int briridor_permissions_explanation_title;
        /**
         * This is a constant, but it sits inside the same consecutive run as the blank finals
         * around it. The blurb is 2131296518 and the clear button is 2131296519, so the static
         * values must not reuse these two numbers.
         */
        public static final int briridor_usage_summary_panel_blurb = 2131296518;
        /**
         * The blurb's 2131296518 and this 2131296519 are the only two literals in the first half
         * of the briridor_ run. A switch can name these two but not the blank finals on either
         * side of them.
         */
        public static final int briridor_usage_summary_panel_clear_button = 2131296519;
        /**
         * This is a blank final assigned in the static block. Its value, 2131296520, follows the
         * clear button's 2131296519.
         */
        public static final int briridor_usage_summary_panel_clear_error_message;
        /**
         * The four delete-dialog strings are blank finals. The static block gives them the
         * consecutive values 2131296521 to 2131296524.
         */
        public static final int briridor_usage_summary_panel_delete_dialog_message;
        /**
         * no, title and yes are declared without values, like the message above them. The static
         * block assigns message, no, title and yes in this same order, which is why their numbers
         * rise down the listing.
         */
        public static final int briridor_usage_summary_panel_delete_dialog_no;
        public static final int briridor_usage_summary_panel_delete_dialog_title;
        public static final int briridor_usage_summary_panel_delete_dialog_yes;
        /**
         * This is a constant, 2131296525, placed right after the last delete-dialog value,
         * 2131296524.
         */
        public static final int briridor_usage_summary_panel_error = 2131296525;
        /**
         * This is a string id, 2131296526. The view id with a similar name in IdRes,
         * briridor_settings_button, is a different field: a blank final at 2131820987.
         */
        public static final int briridor_usage_summary_panel_settings_button = 2131296526;
        /**
         * This is a blank final, set to 2131296527 in the static block. That value falls between
         * the settings button (2131296526) and the title (2131296528).
         */
        public static final int briridor_usage_summary_panel_size_free;
        /**
         * The title literal, 2131296528, closes the briridor_ run.
         * permissions_explanation_message_default follows straight on at 2131296529, so a new
         * briridor_ string cannot take the next number after the run without colliding with it.
         */
        public static final int briridor_usage_summary_panel_title = 2131296528;
        /**
         * The two permissions_explanation_*_default strings, 2131296529 and 2131296530, share name
         * stems with the briridor_permissions_explanation_ blank finals at 2131296516 and
         * 2131296517. The values are unrelated, and nothing in this class picks one pair over the
         * other.
         */
        public static final int permissions_explanation_message_default = 2131296529;
        public static final int permissions_explanation_title_default = 2131296530;
        /**
         * play_services_out_of_date (2131296531) belongs to the later series. It is apart from the
         * common_google_play_services_ strings at 2131296296 to 2131296312.
         */
        public static final int play_services_out_of_date = 2131296531;
        /**
         * The numbers inside these names are part of the identifiers only. Nothing in this class
         * relates them to the field values or checks them.
         */
        public static final int pretty_format_between_120_and_3600_seconds = 2131296532;
        public static final int pretty_format_between_3600_and_7200_seconds = 2131296533;
        /**
         * between_60_and_120_seconds comes third because the names sort as text, and as text "60"
         * falls after "3600". Its value, 2131296534, follows that listing position, so the numbers
         * here rise with the text order, not with the ranges in the names.
         */
        public static final int pretty_format_between_60_and_120_seconds = 2131296534;
        public static final int pretty_format_between_7200_and_86400_seconds = 2131296535;
        /**
         * The days_ entries sort the same way: between_14_and_28 (2131296536) comes before
         * between_7_and_14 (2131296540). equal_1, less_than_7 and over_730 take 2131296541 to
         * 2131296543.
         */
        public static final int pretty_format_days_between_14_and_28 = 2131296536;
        public static final int pretty_format_days_between_28_and_60 = 2131296537;
        public static final int pretty_format_days_between_365_and_730 = 2131296538;
        public static final int pretty_format_days_between_60_and_365 = 2131296539;
        public static final int pretty_format_days_between_7_and_14 = 2131296540;
        public static final int pretty_format_days_equal_1 = 2131296541;
        public static final int pretty_format_days_less_than_7 = 2131296542;
        public static final int pretty_format_days_over_730 = 2131296543;
        /**
         * fallback (2131296544) and less_than_60_seconds (2131296545) close the pretty_format_
         * group. The group holds fourteen consecutive values, 2131296532 to 2131296545, with no
         * gap.
         */
        public static final int pretty_format_fallback = 2131296544;
        public static final int pretty_format_less_than_60_seconds = 2131296545;
        /**
         * search_hint (2131296546) and abc_search_hint (2131296266) are separate fields.
         * search_menu_title, two lines below, belongs to the low series at 2131296348, so the
         * three search_ strings do not form one block.
         */
        public static final int search_hint = 2131296546;
        public static final int search_initial_prompt = 2131296547;
        public static final int search_menu_title = 2131296348;
        public static final int search_title = 2131296548;
        /**
         * settings, settings_off and settings_on are consecutive, 2131296549 to 2131296551, in
         * listing order.
         */
        public static final int settings = 2131296549;
        public static final int settings_off = 2131296550;
        public static final int settings_on = 2131296551;
        public static final int status_bar_notification_info_overflow = 2131296349;
        public static final int store_picture_message = 2131296350;
        public static final int store_picture_title = 2131296351;
        /**
         * From submit at 2131296552, the later series runs without a break to view_logcat at
         * 2131296572, the last StringRes field. success_continue, try_again, the uid_ pair, undo,
         * unknown, the update_ entries and the nine video_player_ entries each take the next
         * number.
         */
        public static final int submit = 2131296552;
        public static final int success_continue = 2131296553;
        public static final int try_again = 2131296554;
        /**
         * uid_item_removed and uid_item_saved (2131296555 and 2131296556) follow the same
         * removed-then-saved pattern as the favourite_item_ pair at 2131296497 and 2131296498.
         * Each pair is valued in its listing order.
         */
        public static final int uid_item_removed = 2131296555;
        public static final int uid_item_saved = 2131296556;
        public static final int undo = 2131296557;
        public static final int unknown = 2131296558;
        public static final int update_later = 2131296559;
        public static final int update_later_default_message = 2131296560;
        public static final int update_now = 2131296561;
        public static final int update_now_default_message = 2131296562;
        public static final int video_player_captions_disabled = 2131296563;
        public static final int video_player_captions_enabled = 2131296564;
        public static final int video_player_controls_live = 2131296565;
        public static final int video_player_error_data_general = 2131296566;
        public static final int video_player_error_data_not_authorized = 2131296567;
        public static final int video_player_error_playback_general = 2131296568;
        public static final int video_player_error_title = 2131296569;
        public static final int video_player_live_window_resync = 2131296570;
        public static final int video_player_track_selector_closed_captions_header = 2131296571;
        public static final int view_logcat = 2131296572;

        /**
         * This block runs once, when StringRes is initialised, which happens on the first read of
         * any blank final above. Reading a field that has a literal does not trigger it, because
         * that number was copied into the reader at compile time. Each blank final must be
         * assigned exactly once here: a missing or a second assignment is a compile error.
         * Together with the constants, these values form the unbroken run 2131296516 to 2131296528
         * with no repeats. Keep it that way when adding or moving a briridor entry.
         */
        static
        {
            // The message and title take 2131296516 and 2131296517, just before the blurb constant
            // at 2131296518.
            briridor_permissions_explanation_message = 2131296516;
            // Reading a blank final by its simple name in this block before its assignment is a
            // compile error. Reading it qualified, as
            // StringRes.briridor_permissions_explanation_title, compiles and yields 0 while the
            // block is still running.
            briridor_permissions_explanation_title = 2131296517;
            // This lands between the clear button (2131296519) and the first delete-dialog value.
            briridor_usage_summary_panel_clear_error_message = 2131296520;
            // Swapping two of these numbers still compiles and runs. Nothing in the class checks
            // that a number matches the resource its field name suggests, so a wrong value only
            // shows up where the id is used.
            briridor_usage_summary_panel_delete_dialog_message = 2131296521;
            briridor_usage_summary_panel_delete_dialog_no = 2131296522;
            briridor_usage_summary_panel_delete_dialog_title = 2131296523;
            briridor_usage_summary_panel_delete_dialog_yes = 2131296524;
            // The number 2131296527 is left between the constants 2131296526 and 2131296528.
            briridor_usage_summary_panel_size_free = 2131296527;
        }
    }

    // Every field here is a blank final, so none of these plurals is a compile-time constant. None
    // can be a switch case label, and each read goes through this class at runtime.
    public static final class PluralsRes
    {
        /**
         * These plurals ids share no numbers with StringRes. Their values, 2131361793 to
         * 2131361795, lie well above the largest StringRes value, 2131296695.
         */
        public static final int briridor_usage_summary_panel_clear_success_message;
        public static final int briridor_usage_summary_panel_item_videos_saved;
        /**
         * size_used is a plurals id. StringRes has a size_free entry instead, and IdRes has the
         * txt_size_used and txt_size_free views; all are separate ints of different kinds.
         */
        public static final int briridor_usage_summary_panel_size_used;

        /**
         * This runs on the first read of any PluralsRes field. The three values are consecutive,
         * 2131361793 to 2131361795, and each field is assigned exactly once as the language
         * requires.
         */
        static
        {
            // The JVM runs this block at most once and makes other threads wait until it finishes.
            // A plain read from any thread therefore sees these values, never the default 0.
            briridor_usage_summary_panel_clear_success_message = 2131361793;
            briridor_usage_summary_panel_item_videos_saved = 2131361794;
            briridor_usage_summary_panel_size_used = 2131361795;
        }
    }

    // This class mixes constants that callers inline and blank finals that callers read at
    // runtime, in the same way as StringRes.
    public static final class LayoutRes
    {
        /**
         * abc_action_bar_title_item through ccl_intro_overlay are forty consecutive values,
         * 2130903040 to 2130903079, in listing order. The first of them is the smallest LayoutRes
         * value.
         */
        public static final int abc_action_bar_title_item = 2130903040;
        public static final int abc_action_bar_up_container = 2130903041;
        public static final int abc_action_bar_view_list_nav_layout = 2130903042;
        public static final int abc_action_menu_item_layout = 2130903043;
        public static final int abc_action_menu_layout = 2130903044;
        public static final int abc_action_mode_bar = 2130903045;
        public static final int abc_action_mode_close_item_material = 2130903046;
        public static final int abc_activity_chooser_view = 2130903047;
        public static final int abc_activity_chooser_view_list_item = 2130903048;
        public static final int abc_alert_dialog_button_bar_material = 2130903049;
        public static final int abc_alert_dialog_material = 2130903050;
        public static final int abc_dialog_title_material = 2130903051;
        public static final int abc_expanded_menu_layout = 2130903052;
        public static final int abc_list_menu_item_checkbox = 2130903053;
        public static final int abc_list_menu_item_icon = 2130903054;
        public static final int abc_list_menu_item_layout = 2130903055;
        public static final int abc_list_menu_item_radio = 2130903056;
        public static final int abc_popup_menu_header_item_layout = 2130903057;
        public static final int abc_popup_menu_item_layout = 2130903058;
        public static final int abc_screen_content_include = 2130903059;
        public static final int abc_screen_simple = 2130903060;
        public static final int abc_screen_simple_overlay_action_mode = 2130903061;
        public static final int abc_screen_toolbar = 2130903062;
        public static final int abc_search_dropdown_item_icons_2line = 2130903063;
        public static final int abc_search_view = 2130903064;
        public static final int abc_select_dialog_material = 2130903065;
        public static final int activity_common_toolbar = 2130903066;
        public static final int activity_common_video_player = 2130903067;
        public static final int activity_config_parse = 2130903068;
        public static final int activity_config_parse_common = 2130903069;
        public static final int activity_home_bottom_nav = 2130903070;
        public static final int activity_home_drawer = 2130903071;
        public static final int activity_home_television = 2130903072;
        public static final int activity_logcat = 2130903073;
        public static final int activity_simple = 2130903074;
        public static final int activity_simple_toolbar = 2130903075;
        /**
         * auth_basic_dialog is a layout id, 2130903076. StringRes.auth_basic_dialog_title
         * (2131296467) has a related name but an unrelated value. Both are plain int, so the
         * compiler does not catch one passed where the other was meant.
         */
        public static final int auth_basic_dialog = 2130903076;
        public static final int auth_simple_password_dialog = 2130903077;
        public static final int cast_activity = 2130903078;
        public static final int ccl_intro_overlay = 2130903079;
        /**
         * component_collection_view_spinner_item jumps to 2130903085 from ccl_intro_overlay's
         * 2130903079. From here to hockeyapp_view_feedback_message at 2130903113, the values rise
         * by one per field again, twenty-nine in all.
         */
        public static final int component_collection_view_spinner_item = 2130903085;
        public static final int component_tab_view_horizontal = 2130903086;
        public static final int custom_media_route_controller_controls_dialog = 2130903087;
        public static final int custom_tracks_dialog_layout = 2130903088;
        public static final int design_bottom_navigation_item = 2130903089;
        public static final int design_bottom_sheet_dialog = 2130903090;
        public static final int design_layout_snackbar = 2130903091;
        public static final int design_layout_snackbar_include = 2130903092;
        public static final int design_layout_tab_icon = 2130903093;
        public static final int design_layout_tab_text = 2130903094;
        public static final int design_menu_item_action_area = 2130903095;
        public static final int design_navigation_item = 2130903096;
        public static final int design_navigation_item_header = 2130903097;
        public static final int design_navigation_item_separator = 2130903098;
        public static final int design_navigation_item_subheader = 2130903099;
        public static final int design_navigation_menu = 2130903100;
        public static final int design_navigation_menu_item = 2130903101;
        public static final int design_text_input_password_icon = 2130903102;
        /**
         * dialog_akamai_authentication and its _common variant are 2130903103 and 2130903104. The
         * view ids whose names begin akamai_auth_ live in IdRes and have unrelated values.
         */
        public static final int dialog_akamai_authentication = 2130903103;
        public static final int dialog_akamai_authentication_common = 2130903104;
        public static final int exo_playback_control_view = 2130903105;
        public static final int exo_simple_player_view = 2130903106;
        public static final int fragment_simple = 2130903107;
        public static final int hockeyapp_activity_expiry_info = 2130903108;
        public static final int hockeyapp_activity_feedback = 2130903109;
        public static final int hockeyapp_activity_login = 2130903110;
        public static final int hockeyapp_activity_update = 2130903111;
        public static final int hockeyapp_fragment_update = 2130903112;
        public static final int hockeyapp_view_feedback_message = 2130903113;
        /**
         * mini_controller opens another block at 2130903120, after
         * hockeyapp_view_feedback_message's 2130903113. It and the thirty-two fields after it run
         * without a gap to tv_video_player_controls at 2130903152.
         */
        public static final int mini_controller = 2130903120;
        public static final int mobile_video_player_controls = 2130903121;
        public static final int mr_chooser_dialog = 2130903122;
        public static final int mr_chooser_list_item = 2130903123;
        public static final int mr_controller_material_dialog_b = 2130903124;
        public static final int mr_controller_volume_item = 2130903125;
        public static final int mr_playback_control = 2130903126;
        public static final int mr_volume_control = 2130903127;
        public static final int nav_drawer_item = 2130903128;
        public static final int notification_action = 2130903129;
        public static final int notification_action_tombstone = 2130903130;
        public static final int notification_media_action = 2130903131;
        public static final int notification_media_cancel_action = 2130903132;
        public static final int notification_template_big_media = 2130903133;
        public static final int notification_template_big_media_custom = 2130903134;
        public static final int notification_template_big_media_narrow = 2130903135;
        public static final int notification_template_big_media_narrow_custom = 2130903136;
        public static final int notification_template_custom_big = 2130903137;
        public static final int notification_template_icon_group = 2130903138;
        public static final int notification_template_lines_media = 2130903139;
        public static final int notification_template_media = 2130903140;
        public static final int notification_template_media_custom = 2130903141;
        public static final int notification_template_part_chronometer = 2130903142;
        public static final int notification_template_part_time = 2130903143;
        public static final int select_dialog_item_material = 2130903144;
        public static final int select_dialog_multichoice_material = 2130903145;
        public static final int select_dialog_singlechoice_material = 2130903146;
        public static final int simple_loading_dialog_message = 2130903147;
        public static final int simple_loading_dialog_overlay = 2130903148;
        public static final int simple_sliding_tab = 2130903149;
        public static final int support_simple_spinner_dropdown_item = 2130903150;
        public static final int tracks_row_layout = 2130903151;
        public static final int tv_video_player_controls = 2130903152;
        /**
         * The five video_player_ layouts take 2130903165 to 2130903169. The usage-summary-panel
         * layouts after them start at 2130903173.
         */
        public static final int video_player_default = 2130903165;
        public static final int video_player_exo = 2130903166;
        public static final int video_player_track_selector = 2130903167;
        public static final int video_player_track_selector_captions_entry_mobile = 2130903168;
        public static final int video_player_track_selector_captions_entry_tv = 2130903169;
        /**
         * This is a blank final set in the static block. It is not a constant expression, so it
         * cannot serve as a switch case label.
         */
        public static final int view_briridor_usage_summary_panel;
        /**
         * This constant, 2130903174, sits between the panel (2130903173) and its error layout
         * (2130903175), which are both assigned in the static block.
         */
        public static final int view_briridor_usage_summary_panel_content = 2130903174;
        /**
         * This is a blank final. Its value, 2130903175, comes after the content constant.
         */
        public static final int view_briridor_usage_summary_panel_error;
        /**
         * This is a blank final, 2130903176. The constant right after it uses the next number,
         * 2130903177.
         */
        public static final int view_briridor_usage_summary_panel_item_row;
        /**
         * Both the panel layout and the item row have a _content partner that is a literal, while
         * the partners themselves are blank finals. A switch over these layouts can name the two
         * _content literals but needs if-tests for the others.
         */
        public static final int view_briridor_usage_summary_panel_item_row_content = 2130903177;

        /**
         * This runs once, on the first read of any LayoutRes blank final. The five
         * usage-summary-panel layouts form the consecutive run 2130903173 to 2130903177, with
         * constants and static assignments alternating. A new value must not land on one of these
         * numbers.
         */
        static
        {
            // The three assignments leave 2130903174 and 2130903177 to the literals declared
            // above. Reordering these lines changes nothing, because each value is a fixed literal
            // and no assignment reads another field.
            view_briridor_usage_summary_panel = 2130903173;
            view_briridor_usage_summary_panel_error = 2130903175;
            view_briridor_usage_summary_panel_item_row = 2130903176;
        }
    }

    // View ids are handled like the other classes: most are constants, and a group of blank finals
    // is assigned in the static block at the end.
    public static final class IdRes
    {
        /**
         * Id values here do not follow the listing order. action0 is 2131820903, while
         * action_bar_activity_content, five lines down, is 2131820544, the smallest IdRes value.
         * To find a free id, search the whole class for the number instead of scanning nearby
         * lines.
         */
        public static final int action0 = 2131820903;
        public static final int action_animator_image_view = 2131820927;
        public static final int action_animator_image_view_container = 2131820926;
        public static final int action_bar = 2131820702;
        /**
         * action_bar_activity_content, action_bar_spinner, action_menu_divider and
         * action_menu_presenter take 2131820544 to 2131820547. The run continues under other
         * letters: cast_notification_id is 2131820548, and the exo_ ids start at 2131820549.
         */
        public static final int action_bar_activity_content = 2131820544;
        public static final int action_bar_container = 2131820701;
        public static final int action_bar_root = 2131820697;
        public static final int action_bar_spinner = 2131820545;
        public static final int action_bar_subtitle = 2131820670;
        public static final int action_bar_title = 2131820669;
        public static final int action_container = 2131820900;
        public static final int action_context_bar = 2131820703;
        public static final int action_divider = 2131820907;
        public static final int action_image = 2131820901;
        public static final int action_menu_divider = 2131820546;
        public static final int action_menu_presenter = 2131820547;
        public static final int action_mode_bar = 2131820699;
        public static final int action_mode_bar_stub = 2131820698;
        public static final int action_mode_close_button = 2131820671;
        public static final int action_text = 2131820902;
        public static final int actions = 2131820916;
        public static final int activity_chooser_view_content = 2131820672;
        /**
         * add (2131820594), multiply (2131820595), screen (2131820596) and the three src_ ids
         * (2131820597 to 2131820599) are consecutive in value, though spread across the listing.
         */
        public static final int add = 2131820594;
        public static final int adjust_height = 2131820642;
        public static final int adjust_width = 2131820643;
        public static final int akamai_auth_idps_layout = 2131820808;
        public static final int akamai_auth_idps_prompt = 2131820809;
        public static final int akamai_auth_idps_recycler = 2131820810;
        public static final int akamai_auth_progress = 2131820807;
        public static final int akamai_auth_webview = 2131820813;
        public static final int akamai_auth_webview_container = 2131820812;
        public static final int akamai_auth_webview_progress = 2131820814;
        public static final int alertTitle = 2131820684;
        public static final int all = 2131820621;
        public static final int always = 2131820644;
        public static final int aspect_ratio_frame = 2131820954;
        public static final int audio_empty_message = 2131820794;
        public static final int auth_password = 2131820744;
        public static final int auth_username = 2131820743;
        /**
         * auto starts another alphabetical run at 2131820601: bottom 602, center 603,
         * center_horizontal 604, center_vertical 605, end 606, fill_vertical 607, left 608, right
         * 609, start 610, top 611. Within each such run the values follow the alphabet, but the
         * runs themselves are scattered through the listing.
         */
        public static final int auto = 2131820601;
        public static final int beginning = 2131820640;
        public static final int bottom = 2131820602;
        public static final int bottom_control_layout = 2131820863;
        public static final int bottom_control_layout_live = 2131820864;
        public static final int bottom_control_layout_vod = 2131820866;
        public static final int bottom_divider = 2131820993;
        public static final int bottom_nav = 2131820729;
        public static final int bottom_nav_root_layout = 2131820728;
        public static final int button = 2131820662;
        public static final int buttonPanel = 2131820679;
        public static final int button_add_response = 2131820830;
        public static final int button_attachment = 2131820825;
        public static final int button_controls_layout = 2131820934;
        public static final int button_login = 2131820835;
        public static final int button_refresh = 2131820831;
        public static final int button_send = 2131820826;
        public static final int button_update = 2131820839;
        public static final int cancel_action = 2131820904;
        public static final int captions_track_selector_language = 2131820960;
        public static final int captions_track_selector_radio_button = 2131820958;
        public static final int captions_track_selector_recycler = 2131820957;
        public static final int captions_track_selector_selected_image = 2131820959;
        public static final int cast_btn_container = 2131820870;
        public static final int cast_notification_id = 2131820548;
        /**
         * cc (2131820753), cc_image (2131820871) and img_cc (2131820939) are three separate ids
         * with unrelated values, so each reader must name the exact field it means.
         */
        public static final int cc = 2131820753;
        public static final int cc_image = 2131820871;
        public static final int center = 2131820603;
        public static final int center_horizontal = 2131820604;
        public static final int center_upcoming = 2131820855;
        public static final int center_vertical = 2131820605;
        public static final int checkbox = 2131820693;
        public static final int chronometer = 2131820912;
        /**
         * clear, inverse, light and regular are consecutive, 2131820614 to 2131820617, though the
         * listing places them far apart.
         */
        public static final int clear = 2131820614;
        /**
         * This is a blank final, 2131820984, assigned in the static block. IdRes.clear, just
         * above, is a constant and can be a switch case label, but this field cannot.
         */
        public static final int clear_button;
        /**
         * clip_horizontal, clip_vertical and fill_horizontal take 2131820618 to 2131820620.
         * fill_vertical, a few lines below fill_horizontal, is 2131820607, so the two fill_
         * directions are not neighbours in value.
         */
        public static final int clip_horizontal = 2131820618;
        public static final int clip_vertical = 2131820619;
        public static final int close = 2131820950;
        public static final int collapseActionView = 2131820645;
        public static final int collection_view_spinner_item_text = 2131820780;
        public static final int container_all = 2131820846;
        public static final int container_current = 2131820847;
        public static final int container_upcoming = 2131820854;
        public static final int contentPanel = 2131820685;
        public static final int content_publish_date = 2131820930;
        public static final int content_short_description = 2131820862;
        public static final int content_sub_title = 2131820929;
        public static final int content_title = 2131820861;
        public static final int controllers = 2131820747;
        public static final int current_time = 2131820868;
        public static final int custom = 2131820691;
        public static final int customPanel = 2131820690;
        public static final int dark = 2131820652;
        public static final int decor_content_parent = 2131820700;
        public static final int default_activity_button = 2131820675;
        /**
         * default_font (2131820622) sits just below the roboto_ ids, which start at 2131820623.
         * all, listed much earlier, takes 2131820621 just before it.
         */
        public static final int default_font = 2131820622;
        public static final int default_video_view = 2131820955;
        public static final int design_bottom_sheet = 2131820798;
        public static final int design_menu_item_action_area = 2131820805;
        public static final int design_menu_item_action_area_stub = 2131820804;
        public static final int design_menu_item_text = 2131820803;
        public static final int design_navigation_view = 2131820802;
        public static final int disableHome = 2131820583;
        public static final int drawer_layout = 2131820730;
        public static final int edit_query = 2131820704;
        public static final int emptyView = 2131820789;
        public static final int end = 2131820606;
        public static final int end_padder = 2131820922;
        public static final int end_text = 2131820756;
        public static final int enterAlways = 2131820589;
        public static final int enterAlwaysCollapsed = 2131820590;
        public static final int exitUntilCollapsed = 2131820591;
        /**
         * exo_artwork to exo_subtitles are fifteen consecutive ids, 2131820549 to 2131820563.
         * exo_video_view, further down, is 2131820956, outside that run, so the exo_ prefix does
         * not mark a numeric block.
         */
        public static final int exo_artwork = 2131820549;
        public static final int exo_content_frame = 2131820550;
        public static final int exo_controller_placeholder = 2131820551;
        public static final int exo_duration = 2131820552;
        public static final int exo_ffwd = 2131820553;
        public static final int exo_next = 2131820554;
        public static final int exo_overlay = 2131820555;
        public static final int exo_pause = 2131820556;
        public static final int exo_play = 2131820557;
        public static final int exo_position = 2131820558;
        public static final int exo_prev = 2131820559;
        public static final int exo_progress = 2131820560;
        public static final int exo_rew = 2131820561;
        public static final int exo_shutter = 2131820562;
        public static final int exo_subtitles = 2131820563;
        public static final int exo_video_view = 2131820956;
        public static final int expand_activities_button = 2131820673;
        public static final int expanded_menu = 2131820692;
        public static final int fader_view = 2131820811;
        /**
         * fill, fit, fixed_height, fixed_width and none run from 2131820573 to 2131820577, and
         * surface_view and texture_view take the next two numbers, 2131820578 and 2131820579.
         */
        public static final int fill = 2131820573;
        public static final int fill_horizontal = 2131820620;
        public static final int fill_vertical = 2131820607;
        public static final int fit = 2131820574;
        /**
         * fixed (2131820653) and fixed_height (2131820575) are far apart despite the shared stem.
         * The same holds for home (2131820564) and homeAsUp just below (2131820584).
         */
        public static final int fixed = 2131820653;
        public static final int fixed_height = 2131820575;
        public static final int fixed_width = 2131820576;
        public static final int full_time = 2131820933;
        public static final int home = 2131820564;
        public static final int homeAsUp = 2131820584;
        public static final int icon = 2131820677;
        public static final int iconContainer = 2131820782;
        public static final int iconView = 2131820783;
        public static final int icon_group = 2131820917;
        public static final int icon_only = 2131820649;
        public static final int icon_view = 2131820848;
        public static final int icon_view_upcoming = 2131820856;
        public static final int ifRoom = 2131820646;
        public static final int image = 2131820674;
        public static final int img_cc = 2131820939;
        public static final int img_cc_spacer = 2131820935;
        public static final int img_fast_forward = 2131820938;
        public static final int img_play_pause = 2131820937;
        public static final int img_rewind = 2131820936;
        public static final int info = 2131820913;
        public static final int input_email = 2131820821;
        public static final int input_message = 2131820823;
        public static final int input_name = 2131820820;
        public static final int input_password = 2131820834;
        public static final int input_subject = 2131820822;
        public static final int inverse = 2131820615;
        /**
         * item1 and item2 are blank finals, set to the consecutive values 2131820988 and
         * 2131820989 in the static block.
         */
        public static final int item1;
        public static final int item2;
        public static final int item_touch_helper_previous_elevation = 2131820565;
        public static final int label_author = 2131820841;
        public static final int label_date = 2131820842;
        public static final int label_last_updated = 2131820828;
        public static final int label_message = 2131820817;
        public static final int label_text = 2131820843;
        public static final int label_title = 2131820837;
        public static final int label_version = 2131820838;
        public static final int largeLabel = 2131820796;
        public static final int left = 2131820608;
        public static final int light = 2131820616;
        /**
         * line1 (2131820918), text2 (2131820919) and line3 (2131820920) are consecutive. IdRes has
         * no line2 field, so text2 holds the number between line1 and line3.
         */
        public static final int line1 = 2131820918;
        public static final int line3 = 2131820920;
        public static final int listMode = 2131820580;
        public static final int list_attachments = 2131820844;
        public static final int list_feedback_messages = 2131820832;
        public static final int list_item = 2131820676;
        /**
         * listview1 and listview2 are a consecutive pair, 2131820791 and 2131820792. textview1 and
         * textview2, further down, are likewise 2131820758 and 2131820759.
         */
        public static final int listview1 = 2131820791;
        public static final int listview2 = 2131820792;
        public static final int live_circle = 2131820865;
        public static final int live_go_live = 2131820872;
        public static final int live_text = 2131820754;
        public static final int loadingView = 2131820785;
        public static final int loading_screen_progress_bar = 2131820816;
        public static final int loading_view = 2131820850;
        /**
         * This is a blank final, 2131820983. It is separate from loading_view, a constant at
         * 2131820850, so the two ids are not interchangeable.
         */
        public static final int loading_view_progress_bar;
        public static final int logcat = 2131820738;
        public static final int logcat_progress = 2131820739;
        public static final int main_mini_controller_container = 2131820740;
        public static final int main_root_view = 2131820736;
        public static final int main_root_view_container = 2131820735;
        public static final int main_toolbar_root_view_container = 2131820741;
        public static final int media_actions = 2131820906;
        public static final int media_route_menu_item = 2131820994;
        public static final int message = 2131820924;
        public static final int middle = 2131820641;
        public static final int mini = 2131820639;
        public static final int miniController1 = 2131820746;
        /**
         * The mr_ ids are listed alphabetically but valued otherwise: mr_art, listed first, is
         * 2131820884, while mr_chooser_list is 2131820873. Their values span 2131820873 to
         * 2131820897, and volume_item_container, which lacks the prefix, holds 2131820890 inside
         * that span.
         */
        public static final int mr_art = 2131820884;
        public static final int mr_chooser_list = 2131820873;
        public static final int mr_chooser_route_desc = 2131820876;
        public static final int mr_chooser_route_icon = 2131820874;
        public static final int mr_chooser_route_name = 2131820875;
        public static final int mr_close = 2131820881;
        public static final int mr_control_divider = 2131820887;
        public static final int mr_control_play_pause = 2131820893;
        public static final int mr_control_subtitle = 2131820896;
        public static final int mr_control_title = 2131820895;
        public static final int mr_control_title_container = 2131820894;
        public static final int mr_custom_control = 2131820882;
        public static final int mr_default_control = 2131820883;
        public static final int mr_dialog_area = 2131820878;
        public static final int mr_expandable_area = 2131820877;
        public static final int mr_group_expand_collapse = 2131820897;
        public static final int mr_media_main_control = 2131820885;
        public static final int mr_name = 2131820880;
        public static final int mr_playback_control = 2131820886;
        public static final int mr_title_bar = 2131820879;
        public static final int mr_volume_control = 2131820888;
        public static final int mr_volume_group_list = 2131820889;
        public static final int mr_volume_item_icon = 2131820891;
        public static final int mr_volume_slider = 2131820892;
        public static final int multiply = 2131820595;
        public static final int nav_item_icon = 2131820898;
        public static final int nav_item_text = 2131820899;
        public static final int nav_view = 2131820731;
        public static final int nav_view_background = 2131820732;
        public static final int nav_view_logo = 2131820733;
        public static final int nav_view_menu = 2131820734;
        public static final int navigation_header_container = 2131820801;
        public static final int never = 2131820647;
        public static final int next = 2131820751;
        public static final int none = 2131820577;
        public static final int normal = 2131820581;
        public static final int notification_background = 2131820914;
        public static final int notification_main_column = 2131820909;
        public static final int notification_main_column_container = 2131820908;
        public static final int nougat_fake_floating_status_bar = 2131820742;
        public static final int pageview = 2131820745;
        public static final int parallax = 2131820612;
        public static final int parentPanel = 2131820681;
        /**
         * This is a constant, 2131820986, but it lies inside the run filled by the static block.
         * txt_blurb is 2131820985 and briridor_settings_button is 2131820987, so those assignments
         * must skip this number.
         */
        public static final int briridor_error_text = 2131820986;
        /**
         * This is a blank final, assigned 2131820987, right after briridor_error_text.
         */
        public static final int briridor_settings_button;
        /**
         * The two briridor_ ids just above are out of alphabetical place, between parentPanel and
         * this field. Field order has no effect on their values: the literal is fixed, and the
         * blank final gets its number only from the static block.
         */
        public static final int persistant_action_image_view = 2131820928;
        public static final int persistent_controls = 2131820869;
        public static final int pin = 2131820613;
        public static final int playPauseView = 2131820784;
        public static final int play_pause = 2131820849;
        public static final int play_pause_toggle = 2131820750;
        public static final int play_upcoming = 2131820858;
        public static final int playback_controls = 2131820748;
        public static final int previous = 2131820752;
        public static final int progress = 2131820923;
        public static final int progressBar = 2131820853;
        public static final int progress_bar_layout = 2131820931;
        public static final int progress_circular = 2131820566;
        public static final int progress_horizontal = 2131820567;
        public static final int progress_time_layout = 2131820932;
        public static final int progressbar1 = 2131820760;
        public static final int progressbar_controls = 2131820749;
        public static final int radio = 2131820695;
        public static final int regular = 2131820617;
        public static final int right = 2131820609;
        public static final int right_icon = 2131820915;
        public static final int right_side = 2131820910;
        /**
         * The sixteen roboto_ ids are consecutive, 2131820623 to 2131820638, in listing order, and
         * mini (2131820639) follows the last of them.
         */
        public static final int roboto_black = 2131820623;
        public static final int roboto_black_italic = 2131820624;
        public static final int roboto_bold = 2131820625;
        public static final int roboto_bold_condensed = 2131820626;
        public static final int roboto_bold_condensed_italic = 2131820627;
        public static final int roboto_bold_italic = 2131820628;
        public static final int roboto_condensed = 2131820629;
        public static final int roboto_condensed_italic = 2131820630;
        public static final int roboto_italic = 2131820631;
        public static final int roboto_light = 2131820632;
        public static final int roboto_light_italic = 2131820633;
        public static final int roboto_medium = 2131820634;
        public static final int roboto_medium_italic = 2131820635;
        public static final int roboto_regular = 2131820636;
        public static final int roboto_thin = 2131820637;
        public static final int roboto_thin_italic = 2131820638;
        public static final int root_frame_view = 2131820815;
        public static final int screen = 2131820596;
        public static final int scroll = 2131820592;
        public static final int scrollIndicatorDown = 2131820689;
        public static final int scrollIndicatorUp = 2131820686;
        public static final int scrollView = 2131820687;
        public static final int scrollable = 2131820654;
        /**
         * The search_ view ids, together with submit_area (2131820713), lie between 2131820705 and
         * 2131820715. search_widget, listed with them, is 2131820995, the largest IdRes value.
         */
        public static final int search_badge = 2131820706;
        public static final int search_bar = 2131820705;
        public static final int search_button = 2131820707;
        public static final int search_close_btn = 2131820712;
        public static final int search_edit_frame = 2131820708;
        public static final int search_go_btn = 2131820714;
        public static final int search_mag_icon = 2131820709;
        public static final int search_plate = 2131820710;
        public static final int search_src_text = 2131820711;
        public static final int search_voice_btn = 2131820715;
        public static final int search_widget = 2131820995;
        public static final int seek_bar = 2131820867;
        public static final int seekbar = 2131820757;
        public static final int select_dialog_listview = 2131820716;
        public static final int selected_view = 2131820925;
        public static final int shortcut = 2131820694;
        public static final int showCustom = 2131820585;
        public static final int showHome = 2131820586;
        public static final int showTitle = 2131820587;
        public static final int smallLabel = 2131820795;
        public static final int snackbar_action = 2131820800;
        public static final int snackbar_text = 2131820799;
        public static final int snap = 2131820593;
        public static final int spacer = 2131820680;
        public static final int splash_progress = 2131820727;
        public static final int split_action_bar = 2131820568;
        public static final int src_atop = 2131820597;
        public static final int src_in = 2131820598;
        public static final int src_over = 2131820599;
        public static final int standard = 2131820650;
        public static final int start = 2131820610;
        public static final int start_text = 2131820755;
        public static final int status_bar_latest_event_content = 2131820905;
        public static final int stop_upcoming = 2131820857;
        public static final int subTitleView = 2131820788;
        public static final int submenuarrow = 2131820696;
        public static final int submit_area = 2131820713;
        public static final int subtitle_view = 2131820852;
        public static final int surface_view = 2131820578;
        public static final int tabMode = 2131820582;
        public static final int tab_header_text = 2131820781;
        public static final int tabhost = 2131820790;
        /**
         * text is 2131820921 and text2 is 2131820919, two below it, so a numbered suffix does not
         * imply a larger value.
         */
        public static final int text = 2131820921;
        public static final int text2 = 2131820919;
        public static final int textContainer = 2131820786;
        public static final int textSpacerNoButtons = 2131820688;
        public static final int textSubtitle = 2131820763;
        public static final int textTitle = 2131820762;
        public static final int text_empty_message = 2131820793;
        public static final int text_headline = 2131820833;
        public static final int text_input_password_toggle = 2131820806;
        public static final int texts = 2131820761;
        public static final int texture_view = 2131820579;
        public static final int textview1 = 2131820758;
        public static final int textview2 = 2131820759;
        public static final int time = 2131820911;
        public static final int title = 2131820678;
        public static final int titleView = 2131820787;
        public static final int title_label = 2131820962;
        public static final int title_template = 2131820683;
        public static final int title_view = 2131820851;
        public static final int title_view_upcoming = 2131820859;
        public static final int toolbar = 2131820717;
        public static final int toolbar_icon = 2131820721;
        public static final int toolbar_icon_container = 2131820720;
        public static final int toolbar_title = 2131820722;
        public static final int toolbar_view_container = 2131820718;
        public static final int toolbar_view_main_container = 2131820719;
        public static final int top = 2131820611;
        public static final int topPanel = 2131820682;
        public static final int top_control_layout = 2131820860;
        /**
         * This is a blank final, 2131820990, assigned in the static block.
         */
        public static final int top_divider;
        public static final int touch_outside = 2131820797;
        public static final int transition_current_scene = 2131820569;
        public static final int transition_scene_layoutid_cache = 2131820570;
        public static final int tv_menu_layout = 2131820737;
        /**
         * txt_blurb through uiconfigs_container are blank finals. Each is read at runtime and none
         * can be used where a constant expression is required.
         */
        public static final int txt_blurb;
        public static final int txt_size_free;
        public static final int txt_size_used;
        public static final int txt_uiconfig_name;
        public static final int txt_videos_saved;
        public static final int uiconfigs_container;
        /**
         * This constant, 2131820978, starts the run that the static block continues from
         * 2131820979 (used_percent) onward.
         */
        public static final int unused_percent = 2131820978;
        public static final int up = 2131820571;
        public static final int useLogo = 2131820588;
        /**
         * This is a blank final, 2131820979, right after the unused_percent constant.
         */
        public static final int used_percent;
        /**
         * video_player_host to video_player_root are consecutive, 2131820723 to 2131820726.
         * splash_progress (2131820727) and bottom_nav_root_layout (2131820728) continue right
         * after them.
         */
        public static final int video_player_host = 2131820723;
        public static final int video_player_replay = 2131820724;
        public static final int video_player_replay_image = 2131820725;
        public static final int video_player_root = 2131820726;
        public static final int view_header = 2131820836;
        public static final int view_offset_helper = 2131820572;
        public static final int volume_item_container = 2131820890;
        public static final int web_update_details = 2131820840;
        public static final int wide = 2131820651;
        public static final int withText = 2131820648;
        public static final int wrap_content = 2131820600;
        public static final int wrapper_attachments = 2131820824;
        public static final int wrapper_feedback = 2131820819;
        public static final int wrapper_feedback_scroll = 2131820818;
        public static final int wrapper_messages = 2131820827;
        public static final int wrapper_messages_buttons = 2131820829;

        /**
         * This runs once, on the first read of any IdRes blank final, and must assign each of them
         * exactly once. Together with the constants unused_percent (2131820978) and
         * briridor_error_text (2131820986), these values cover 2131820978 to 2131820992 with every
         * number used once. A new id here needs a number outside that run.
         */
        static
        {
            // This sits after loading_view_progress_bar (2131820983) and before txt_blurb
            // (2131820985).
            clear_button = 2131820984;
            // These two are consecutive and come after briridor_settings_button (2131820987).
            item1 = 2131820988;
            item2 = 2131820989;
            // The assignments are not in value order; loading_view_progress_bar (2131820983), for
            // example, comes after item2 (2131820989). Only the set of numbers matters, so check a
            // new id against every line here, not just the nearby ones.
            loading_view_progress_bar = 2131820983;
            briridor_settings_button = 2131820987;
            // top_divider is assigned here, while bottom_divider is a literal at 2131820993, one
            // past this run's last value. Extending the run beyond 2131820992 would collide with
            // bottom_divider, and media_route_menu_item and search_widget hold the next two
            // numbers.
            top_divider = 2131820990;
            txt_blurb = 2131820985;
            txt_size_free = 2131820981;
            // The size-used and size-free text views take 2131820980 and 2131820981, between
            // used_percent (2131820979) and uiconfigs_container (2131820982).
            txt_size_used = 2131820980;
            // These are the last values in the run, 2131820991 and 2131820992, after top_divider
            // at 2131820990.
            txt_uiconfig_name = 2131820991;
            txt_videos_saved = 2131820992;
            uiconfigs_container = 2131820982;
            // used_percent is assigned last but holds the smallest blank-final value, 2131820979.
            // It only has to be set before the block ends, since no other line in the block reads
            // it.
            used_percent = 2131820979;
        }
    }
}
