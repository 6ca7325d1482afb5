/*
 * Copies resource ids from the generated R class into nested holder classes by kind (views,
 * layouts, strings, colours and drawables), so other code names them through AppResources. Every
 * field is a plain static final int set from the R field of the same name, apart from the two
 * umlaut names in StringRes. The classes hold no logic or state, and nothing here depends on call
 * order. A resource that is renamed or removed makes its line here fail to compile, so this file
 * has to change together with the resource files.
 */
package com.pelrivo.android.hitradion1.library;

/**
 * The app's resource ids, by kind, for the classes that name them through AppResources.
 * Resource names are ASCII only: a field with an umlaut maps to the transcribed name (ö -> oe).
 */
public final class AppResources {

    /** view ids */
    public static final class Id {
        /**
         * Each value is the id of a view declared in a layout, and the order of the fields carries
         * no meaning. A new view id needs a line here before code can reach it through
         * AppResources.Id.
         */
        public static final int activity_main_tabs_scrollview = R.id.activity_main_tabs_scrollview;
        public static final int activity_promo_close = R.id.activity_promo_close;
        public static final int activity_promo_image = R.id.activity_promo_image;
        public static final int btn_sleeptimer_cancel = R.id.btn_sleeptimer_cancel;
        public static final int btn_sleeptimer_confirm = R.id.btn_sleeptimer_confirm;
        public static final int close_custom_view_tracking = R.id.close_custom_view_tracking;
        public static final int customviewTracking = R.id.customviewTracking;
        public static final int detailview_arrow_left = R.id.detailview_arrow_left;
        public static final int detailview_arrow_right = R.id.detailview_arrow_right;
        public static final int detailview_tracking_dp = R.id.detailview_tracking_dp;
        public static final int dialog_tracking_btn = R.id.dialog_tracking_btn;
        public static final int fragment_player_cover_image = R.id.fragment_player_cover_image;
        public static final int fragment_player_promo_image = R.id.fragment_player_promo_image;
        public static final int fragment_weather_map = R.id.fragment_weather_map;
        /**
         * The forecast days come as sets of four ids: the day's box and its maximum, minimum and
         * weather icon. Today has matching max, min and icon fields below, plus temperature and
         * wind fields of its own.
         */
        public static final int fragment_weather_overview_day1 = R.id.fragment_weather_overview_day1;
        public static final int fragment_weather_overview_day1_max = R.id.fragment_weather_overview_day1_max;
        public static final int fragment_weather_overview_day1_min = R.id.fragment_weather_overview_day1_min;
        public static final int fragment_weather_overview_day1_weather_icon = R.id.fragment_weather_overview_day1_weather_icon;
        public static final int fragment_weather_overview_day2 = R.id.fragment_weather_overview_day2;
        public static final int fragment_weather_overview_day2_max = R.id.fragment_weather_overview_day2_max;
        public static final int fragment_weather_overview_day2_min = R.id.fragment_weather_overview_day2_min;
        public static final int fragment_weather_overview_day2_weather_icon = R.id.fragment_weather_overview_day2_weather_icon;
        public static final int fragment_weather_overview_temperature = R.id.fragment_weather_overview_temperature;
        public static final int fragment_weather_overview_today_max = R.id.fragment_weather_overview_today_max;
        public static final int fragment_weather_overview_today_min = R.id.fragment_weather_overview_today_min;
        public static final int fragment_weather_overview_weather_icon = R.id.fragment_weather_overview_weather_icon;
        public static final int fragment_weather_overview_wind_direction = R.id.fragment_weather_overview_wind_direction;
        public static final int fragment_weather_overview_wind_speed = R.id.fragment_weather_overview_wind_speed;
        public static final int fragment_weather_pager = R.id.fragment_weather_pager;
        public static final int fragment_weather_radar_image_view = R.id.fragment_weather_radar_image_view;
        public static final int fragment_weather_radar_legend = R.id.fragment_weather_radar_legend;
        public static final int fragment_weather_selectorButton = R.id.fragment_weather_selectorButton;
        public static final int fragment_webview_backButton = R.id.fragment_webview_backButton;
        public static final int fragment_webview_forwardButton = R.id.fragment_webview_forwardButton;
        public static final int fragment_webview_progress = R.id.fragment_webview_progress;
        public static final int fragment_webview_startButton = R.id.fragment_webview_startButton;
        public static final int fragment_webview_webview = R.id.fragment_webview_webview;
        public static final int fullscreen_image = R.id.fullscreen_image;
        public static final int header = R.id.header;
        public static final int header_divider = R.id.header_divider;
        public static final int header_text_title = R.id.header_text_title;
        public static final int listitem_region_star = R.id.listitem_region_star;
        public static final int listitem_region_text_region = R.id.listitem_region_text_region;
        public static final int listitem_settings_toggle_box = R.id.listitem_settings_toggle_box;
        public static final int listitem_settings_toggle_details = R.id.listitem_settings_toggle_details;
        public static final int listitem_settings_toggle_title = R.id.listitem_settings_toggle_title;
        public static final int listitem_settings_toggle_toggle = R.id.listitem_settings_toggle_toggle;
        public static final int player_ad = R.id.player_ad;
        public static final int player_button = R.id.player_button;
        public static final int player_control = R.id.player_control;
        public static final int player_control_background = R.id.player_control_background;
        public static final int player_detail_box = R.id.player_detail_box;
        public static final int player_sleeptimer = R.id.player_sleeptimer;
        public static final int player_sleeptimer_icon = R.id.player_sleeptimer_icon;
        public static final int player_speaker = R.id.player_speaker;
        public static final int player_streams = R.id.player_streams;
        public static final int player_streams_box = R.id.player_streams_box;
        public static final int player_track_artist = R.id.player_track_artist;
        public static final int player_track_title = R.id.player_track_title;
        public static final int player_volume_control = R.id.player_volume_control;
        public static final int popup_player_cover_box = R.id.popup_player_cover_box;
        public static final int progressBarTracking = R.id.progressBarTracking;
        public static final int realtabcontent = R.id.realtabcontent;
        public static final int stream_listitem_icon = R.id.stream_listitem_icon;
        public static final int stream_listitem_title = R.id.stream_listitem_title;
        public static final int tabbar_arrow_box_left = R.id.tabbar_arrow_box_left;
        public static final int tabbar_arrow_box_right = R.id.tabbar_arrow_box_right;
        public static final int tabbar_arrow_left = R.id.tabbar_arrow_left;
        public static final int tabbar_arrow_right = R.id.tabbar_arrow_right;
        public static final int textDone = R.id.textDone;
        public static final int tp_sleeptimer = R.id.tp_sleeptimer;
        public static final int tracking_link = R.id.tracking_link;
        public static final int tv_sleeptimer_pause = R.id.tv_sleeptimer_pause;
        public static final int tv_sleeptimer_remaining_time = R.id.tv_sleeptimer_remaining_time;
        public static final int tv_sleeptimer_title = R.id.tv_sleeptimer_title;
        public static final int weather_header_box = R.id.weather_header_box;
        public static final int weather_header_title = R.id.weather_header_title;
        /**
         * By name, the three city labels on the weather map match the city and temperature strings
         * in StringRes (augsburg, donauwoerth, memmingen).
         */
        public static final int weather_map_text_augsburg = R.id.weather_map_text_augsburg;
        /**
         * Here the field keeps the transcribed spelling of the resource, whereas the StringRes
         * fields for the same city carry the umlaut, so the two kinds are spelled differently in
         * code.
         */
        public static final int weather_map_text_donauwoerth = R.id.weather_map_text_donauwoerth;
        public static final int weather_map_text_memmingen = R.id.weather_map_text_memmingen;
        public static final int webviewTracking = R.id.webviewTracking;
    }

    /** layouts */
    public static final class Layout {
        /**
         * The name prefixes (activity_, dialog_, fragment_, listitem_) match the prefixes of many
         * view ids in Id, as with the layout fragment_weather_radar and the view
         * fragment_weather_radar_image_view.
         */
        public static final int activity_fullscreen_image_preview = R.layout.activity_fullscreen_image_preview;
        public static final int activity_main = R.layout.activity_main;
        public static final int activity_promo = R.layout.activity_promo;
        public static final int activity_select_region = R.layout.activity_select_region;
        public static final int dialog_sleeptimer = R.layout.dialog_sleeptimer;
        public static final int fragment_player = R.layout.fragment_player;
        public static final int fragment_settings = R.layout.fragment_settings;
        public static final int fragment_weather = R.layout.fragment_weather;
        /**
         * The same name exists in Id as a view id. AppResources.Layout.fragment_weather_map and
         * AppResources.Id.fragment_weather_map are ids of different resource types and can't stand
         * in for each other.
         */
        public static final int fragment_weather_map = R.layout.fragment_weather_map;
        public static final int fragment_weather_overview = R.layout.fragment_weather_overview;
        public static final int fragment_weather_radar = R.layout.fragment_weather_radar;
        public static final int fragment_webview = R.layout.fragment_webview;
        public static final int listitem_region = R.layout.listitem_region;
        public static final int listitem_settings_default = R.layout.listitem_settings_default;
        public static final int listitem_settings_toggle = R.layout.listitem_settings_toggle;
        public static final int listitem_stream = R.layout.listitem_stream;
    }

    /** strings */
    public static final class StringRes {
        public static final int weather_radar_image_url = R.string.weather_radar_image_url;
        public static final int alert_button_cancel = R.string.alert_button_cancel;
        public static final int alert_button_ok = R.string.alert_button_ok;
        public static final int alert_message_no_connection = R.string.alert_message_no_connection;
        public static final int alert_title_no_connection = R.string.alert_title_no_connection;
        public static final int app_name = R.string.app_name;
        /**
         * Application.onCreate reads the same resource, through R directly, as the id of the push
         * notification channel it creates on Android 8 and later, so this field and that channel
         * id name one value.
         */
        public static final int default_notification_push_channel_id = R.string.default_notification_push_channel_id;
        public static final int dialog_message_no_internet_available = R.string.dialog_message_no_internet_available;
        public static final int dialog_title_note = R.string.dialog_title_note;
        public static final int header_player = R.string.header_player;
        public static final int header_select_region = R.string.header_select_region;
        public static final int header_settings = R.string.header_settings;
        public static final int header_weather_overview = R.string.header_weather_overview;
        public static final int header_weather_radar = R.string.header_weather_radar;
        public static final int kc_app_name = R.string.kc_app_name;
        public static final int n1_font_light = R.string.n1_font_light;
        public static final int player_lock = R.string.player_lock;
        public static final int player_notification_title = R.string.player_notification_title;
        /**
         * The settings strings come in pairs, a title and a _detail text; the developer entry adds
         * a dialog title and a dialog detail as well.
         */
        public static final int settings_developer_detail = R.string.settings_developer_detail;
        public static final int settings_developer_dialog_detail = R.string.settings_developer_dialog_detail;
        public static final int settings_developer_dialog_title = R.string.settings_developer_dialog_title;
        public static final int settings_developer_title = R.string.settings_developer_title;
        public static final int settings_disable_tracking = R.string.settings_disable_tracking;
        public static final int settings_disable_tracking_detail = R.string.settings_disable_tracking_detail;
        public static final int settings_push_notification = R.string.settings_push_notification;
        public static final int settings_push_notification_detail = R.string.settings_push_notification_detail;
        public static final int settings_start_stream = R.string.settings_start_stream;
        public static final int settings_start_stream_detail = R.string.settings_start_stream_detail;
        public static final int settings_use_hq = R.string.settings_use_hq;
        public static final int settings_use_hq_detail = R.string.settings_use_hq_detail;
        public static final int sleeptimer_pause = R.string.sleeptimer_pause;
        public static final int sleeptimer_restart = R.string.sleeptimer_restart;
        public static final int sleeptimer_start = R.string.sleeptimer_start;
        public static final int sleeptimer_stop = R.string.sleeptimer_stop;
        public static final int sleeptimer_title_active = R.string.sleeptimer_title_active;
        public static final int sleeptimer_title_inactive = R.string.sleeptimer_title_inactive;
        public static final int weather_map_city_augsburg = R.string.weather_map_city_augsburg;
        public static final int weather_map_city_augsburg_temp = R.string.weather_map_city_augsburg_temp;
        /**
         * The field name carries the umlaut while the R name is transcribed, so callers must write
         * AppResources.StringRes.weather_map_city_donauwörth. javac has to read this file and its
         * callers with an encoding that keeps the ö, or the names no longer match.
         */
        public static final int weather_map_city_donauwörth = R.string.weather_map_city_donauwoerth;
        public static final int weather_map_city_donauwörth_temp = R.string.weather_map_city_donauwoerth_temp;
        public static final int weather_map_city_memmingen = R.string.weather_map_city_memmingen;
        public static final int weather_map_city_memmingen_temp = R.string.weather_map_city_memmingen_temp;
        public static final int weather_map_wind = R.string.weather_map_wind;
        public static final int weather_selector_overview = R.string.weather_selector_overview;
        public static final int weather_selector_radar = R.string.weather_selector_radar;
    }

    /** colours */
    public static final class Color {
        /**
         * Three colours are mirrored here; a colour that code reaches through AppResources must be
         * added to this class first.
         */
        public static final int radio_gong_color_7 = R.color.radio_gong_color_7;
        public static final int radio_gong_text_color_7 = R.color.radio_gong_text_color_7;
        public static final int trans_black = R.color.trans_black;
    }

    /** drawables (notification icons) */
    public static final class Drawable {
        /**
         * ic_notification and ic_notification_large are the same resources that
         * Application.NotificationConfig returns from getSmallIconId and getLargeIconId.
         */
        public static final int ic_notification = R.drawable.ic_notification;
        public static final int ic_notification_large = R.drawable.ic_notification_large;
        public static final int notification_pause = R.drawable.notification_pause;
        public static final int notification_play = R.drawable.notification_play;
        public static final int notification_skip_back = R.drawable.notification_skip_back;
        public static final int notification_skip_forwards = R.drawable.notification_skip_forwards;
        public static final int notification_stop = R.drawable.notification_stop;
    }

    /** drawables (player) */
    public static final class PlayerDrawable {
        public static final int background_rounded_corners_grey = R.drawable.background_rounded_corners_grey;
        public static final int background_rounded_corners_white = R.drawable.background_rounded_corners_white;
        /**
         * This is the same R value as Drawable.ic_notification_large, so either field gives the
         * same id.
         */
        public static final int ic_notification_large = R.drawable.ic_notification_large;
        /**
         * Application.onSleepTimerExpired sets the unselected icon through R directly; it is the
         * same resource as this field.
         */
        public static final int icon_sleeptimer_selected = R.drawable.icon_sleeptimer_selected;
        public static final int icon_sleeptimer_unselected = R.drawable.icon_sleeptimer_unselected;
    }
}
