package jp.obririx.iidxum.musicplayer;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int alpha = 2130771968;
        public static final int font = 2130771973;
        public static final int fontProviderAuthority = 2130771974;
        public static final int fontProviderCerts = 2130771975;
        public static final int fontProviderFetchStrategy = 2130771976;
        public static final int fontProviderFetchTimeout = 2130771977;
        public static final int fontProviderPackage = 2130771978;
        public static final int fontProviderQuery = 2130771979;
        public static final int fontStyle = 2130771980;
        public static final int fontWeight = 2130771982;
    }

    public static final class color {
        private color() {}

        public static final int notification_action_color_filter = 2130837516;
        public static final int notification_icon_bg_color = 2130837517;
        public static final int ripple_material_light = 2130837518;
        public static final int secondary_text_default_material_light = 2130837519;
    }

    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 2130903040;
        public static final int compat_button_inset_vertical_material = 2130903041;
        public static final int compat_button_padding_horizontal_material = 2130903042;
        public static final int compat_button_padding_vertical_material = 2130903043;
        public static final int compat_control_corner_material = 2130903044;
        public static final int notification_action_icon_size = 2130903047;
        public static final int notification_action_text_size = 2130903048;
        public static final int notification_big_circle_margin = 2130903049;
        public static final int notification_content_margin_start = 2130903050;
        public static final int notification_large_icon_height = 2130903051;
        public static final int notification_large_icon_width = 2130903052;
        public static final int notification_main_column_padding_top = 2130903053;
        public static final int notification_media_narrow_margin = 2130903054;
        public static final int notification_right_icon_size = 2130903055;
        public static final int notification_right_side_padding_top = 2130903056;
        public static final int notification_small_icon_background_padding = 2130903057;
        public static final int notification_small_icon_size_as_large = 2130903058;
        public static final int notification_subtext_size = 2130903059;
        public static final int notification_top_pad = 2130903060;
        public static final int notification_top_pad_large_text = 2130903061;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_action_background = 2130968599;
        public static final int notification_bg = 2130968600;
        public static final int notification_bg_low = 2130968601;
        public static final int notification_bg_low_normal = 2130968602;
        public static final int notification_bg_low_pressed = 2130968603;
        public static final int notification_bg_normal = 2130968604;
        public static final int notification_bg_normal_pressed = 2130968605;
        public static final int notification_icon_background = 2130968606;
        public static final int notification_template_icon_bg = 2130968607;
        public static final int notification_template_icon_low_bg = 2130968608;
        public static final int notification_tile_bg = 2130968609;
        public static final int notify_panel_notification_icon_bg = 2130968610;
    }

    public static final class id {
        private id() {}

        public static final int action_container = 2131034145;
        public static final int action_divider = 2131034146;
        public static final int action_image = 2131034147;
        public static final int action_text = 2131034148;
        public static final int actions = 2131034149;
        public static final int async = 2131034153;
        public static final int blocking = 2131034155;
        public static final int chronometer = 2131034160;
        public static final int fill = 2131034166;
        public static final int forever = 2131034169;
        public static final int icon = 2131034170;
        public static final int icon_group = 2131034171;
        public static final int info = 2131034173;
        public static final int italic = 2131034174;
        public static final int line1 = 2131034177;
        public static final int line3 = 2131034178;
        public static final int none = 2131034179;
        public static final int normal = 2131034180;
        public static final int notification_background = 2131034181;
        public static final int notification_main_column = 2131034182;
        public static final int notification_main_column_container = 2131034183;
        public static final int right_icon = 2131034185;
        public static final int right_side = 2131034186;
        public static final int text = 2131034197;
        public static final int text2 = 2131034198;
        public static final int time = 2131034199;
        public static final int title = 2131034200;
    }

    public static final class integer {
        private integer() {}

        public static final int status_bar_notification_info_maxnum = 2131099649;
    }

    public static final class layout {
        private layout() {}

        public static final int notification_action = 2131165185;
        public static final int notification_action_tombstone = 2131165186;
        public static final int notification_template_custom_big = 2131165187;
        public static final int notification_template_icon_group = 2131165188;
        public static final int notification_template_part_chronometer = 2131165189;
        public static final int notification_template_part_time = 2131165190;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131361797;
        public static final int status_bar_notification_info_overflow = 2131361826;
    }

    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 2131427329;
        public static final int TextAppearance_Compat_Notification_Info = 2131427330;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131427331;
        public static final int TextAppearance_Compat_Notification_Time = 2131427332;
        public static final int TextAppearance_Compat_Notification_Title = 2131427333;
        public static final int Widget_Compat_NotificationActionContainer = 2131427336;
        public static final int Widget_Compat_NotificationActionText = 2131427337;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] ColorStateListItem = { 16843173, 16843551, 2130771968 };
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily = { 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130771973, 2130771980, 2130771981, 2130771982, 2130771994 };
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
