/*
 * Declares int constants, one per dimension name, grouped by prefix into browser-actions context
 * menu sizes, compat button insets and paddings, and notification icon, margin, padding and text
 * sizes.
 */
package androidx.browser;

/**
 * The class is final and holds only static members, so it is never subclassed and needs no
 * instance.
 */
public final class R$dimen {
    /**
     * Each field is a static final int set to a literal, so Java inlines the value at every use
     * site, and any class reading it must be recompiled if the number changes.
     */
    public static final int browser_actions_context_menu_max_width = 2131165262;
    public static final int browser_actions_context_menu_min_padding = 2131165263;
    /**
     * The compat_ constants share one naming pattern, with horizontal and vertical variants kept
     * as separate fields.
     */
    public static final int compat_button_inset_horizontal_material = 2131165307;
    public static final int compat_button_inset_vertical_material = 2131165308;
    public static final int compat_button_padding_horizontal_material = 2131165309;
    public static final int compat_button_padding_vertical_material = 2131165310;
    public static final int compat_control_corner_material = 2131165311;
    public static final int compat_notification_large_icon_max_height = 2131165312;
    public static final int compat_notification_large_icon_max_width = 2131165313;
    /**
     * The notification_ constants run as one consecutive block of values, in alphabetical order of
     * their names.
     */
    public static final int notification_action_icon_size = 2131165474;
    public static final int notification_action_text_size = 2131165475;
    public static final int notification_big_circle_margin = 2131165476;
    public static final int notification_content_margin_start = 2131165477;
    public static final int notification_large_icon_height = 2131165478;
    public static final int notification_large_icon_width = 2131165479;
    public static final int notification_main_column_padding_top = 2131165480;
    public static final int notification_media_narrow_margin = 2131165481;
    public static final int notification_right_icon_size = 2131165482;
    public static final int notification_right_side_padding_top = 2131165483;
    public static final int notification_small_icon_background_padding = 2131165484;
    public static final int notification_small_icon_size_as_large = 2131165485;
    public static final int notification_subtext_size = 2131165486;
    public static final int notification_top_pad = 2131165487;
    public static final int notification_top_pad_large_text = 2131165488;
}
