/*
 * Maps resource ids from the R class of com.lantarex.thinclient.android into nested holders
 * grouped by resource kind, so the shared UI classes refer to AppResources instead of that R
 * class. Each holder copies ids under the name the UI code uses, which is mostly the resource's
 * own name. Retargeting a shared view to another resource means changing the right-hand side here,
 * while its callers stay unchanged.
 */
package com.lantarex.android.ui;

import com.lantarex.thinclient.android.R;

/**
 * The resource ids the shared UI classes use, under the names they use them by.
 */
public final class AppResources {
    /**
     * Layouts the shared screens inflate: the login activity and fragment, the host checker,
     * progress and alert dialog parts, the chat view and the bottom navigation tab.
     */
    public static final class Layout {
        public static final int activity_login_base = R.layout.activity_login_base;
        public static final int fragment_login_base = R.layout.fragment_login_base;
        public static final int login_host_checker_view = R.layout.login_host_checker_view;
        public static final int progress_dialog_content = R.layout.progress_dialog_content;
        public static final int dialog_alert_title = R.layout.dialog_alert_title;
        public static final int dialog_alert_content = R.layout.dialog_alert_content;
        public static final int chat_conversation_view = R.layout.chat_conversation_view;
        public static final int bottom_nav_tab = R.layout.bottom_nav_tab;
    }

    /**
     * View ids looked up inside the layouts above; each id must exist in the layout the calling
     * code inflates, or the lookup finds nothing.
     */
    public static final class Id {
        public static final int login_splash = R.id.login_splash;
        public static final int login_fragment_container = R.id.login_fragment_container;
        public static final int login_form_container = R.id.login_form_container;
        public static final int login_version_text = R.id.login_version_text;
        public static final int login_host_checker_edit_layout = R.id.login_host_checker_edit_layout;
        public static final int login_host_checker_edit_text = R.id.login_host_checker_edit_text;
        public static final int login_host_checker_progress_bar = R.id.login_host_checker_progress_bar;
        public static final int login_host_checker_refresh_button = R.id.login_host_checker_refresh_button;
        public static final int progress_dialog_message = R.id.progress_dialog_message;
        public static final int alert_title_text = R.id.alert_title_text;
        public static final int alert_title_icon = R.id.alert_title_icon;
        public static final int alert_content_scroller = R.id.alert_content_scroller;
        public static final int alert_content_scroll_layout = R.id.alert_content_scroll_layout;
        public static final int alert_content_message_top_padding = R.id.alert_content_message_top_padding;
        public static final int alert_content_message = R.id.alert_content_message;
        public static final int alert_content_custom_view = R.id.alert_content_custom_view;
        public static final int alert_content_custom_view_padding_top = R.id.alert_content_custom_view_padding_top;
        public static final int alert_content_custom_view_padding_bottom = R.id.alert_content_custom_view_padding_bottom;
        public static final int alert_scroll_indicator_up = R.id.alert_scroll_indicator_up;
        public static final int alert_scroll_indicator_down = R.id.alert_scroll_indicator_down;
        public static final int chat_text_view = R.id.chat_text_view;
        public static final int chat_text_scroller = R.id.chat_text_scroller;
        public static final int chat_send_button = R.id.chat_send_button;
        public static final int chat_text_input = R.id.chat_text_input;
        public static final int chat_recipient_spinner = R.id.chat_recipient_spinner;
        public static final int chat_is_typing_text_view = R.id.chat_is_typing_text_view;
        public static final int chat_change_to_edit = R.id.chat_change_to_edit;
        public static final int chat_change_to_spinner = R.id.chat_change_to_spinner;
        public static final int chat_spinner_layout = R.id.chat_spinner_layout;
        public static final int chat_input_layout = R.id.chat_input_layout;
        public static final int bottom_nav_tab_icon = R.id.bottom_nav_tab_icon;
        public static final int bottom_nav_tab_label = R.id.bottom_nav_tab_label;
    }

    /**
     * String resources used for labels and messages, among them the reconnect notice, the
     * invalid-port error and the chat texts for "everyone" and typing.
     */
    public static final class Strings {
        public static final int ok = R.string.ok;
        public static final int company = R.string.company;
        public static final int error = R.string.error;
        public static final int msg_reconnect_in_progress = R.string.msg_reconnect_in_progress;
        public static final int invalid_port = R.string.invalid_port;
        public static final int everyone = R.string.everyone;
        public static final int is_typing = R.string.is_typing;
    }

    /**
     * accent is the one name that differs from its resource: it points at the orange colour, so
     * changing the accent colour means pointing it at another resource here.
     */
    public static final class Color {
        public static final int success = R.color.success;
        public static final int error = R.color.error;
        public static final int grey_med = R.color.grey_med;
        public static final int accent = R.color.orange;
    }

    /**
     * Dimensions used to size the bottom navigation bar and its items in their active and inactive
     * states.
     */
    public static final class Dimen {
        public static final int bottom_navbar_height = R.dimen.bottom_navbar_height;
        public static final int min_navitem_width = R.dimen.min_navitem_width;
        public static final int max_navitem_width = R.dimen.max_navitem_width;
        public static final int active_navitem_textsize = R.dimen.active_navitem_textsize;
        public static final int active_navitem_padding = R.dimen.active_navitem_padding;
        public static final int inactive_navitem_textsize = R.dimen.inactive_navitem_textsize;
        public static final int inactive_navitem_padding = R.dimen.inactive_navitem_padding;
    }

    /**
     * Theme attributes, resolved against the current theme rather than read as fixed resources.
     */
    public static final class Attr {
        public static final int colorAccent = R.attr.colorAccent;
        public static final int selectableItemBackgroundBorderless = R.attr.selectableItemBackgroundBorderless;
    }

    /**
     * Text appearance used for the toolbar title.
     */
    public static final class Style {
        public static final int TextAppearance_Lantarex_Widget_Toolbar_Title = R.style.TextAppearance_Lantarex_Widget_Toolbar_Title;
    }

    /**
     * Icon drawable used by the shared UI.
     */
    public static final class Drawable {
        public static final int ic_double_arrow_right_white_24dp = R.drawable.ic_double_arrow_right_white_24dp;
    }
}
