package edu.zalnefen.cnse.android.util;

public final class R {
    private R() {}

    public static final class attr {
        public static final int font = 2130968889;
        public static final int fontProviderAuthority = 2130968891;
        public static final int fontProviderCerts = 2130968892;
        public static final int fontProviderFetchStrategy = 2130968893;
        public static final int fontProviderFetchTimeout = 2130968894;
        public static final int fontProviderPackage = 2130968895;
        public static final int fontProviderQuery = 2130968896;
        public static final int fontStyle = 2130968897;
        public static final int fontWeight = 2130968899;

        private attr() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099902;
        public static final int notification_icon_bg_color = 2131099903;
        public static final int ripple_material_light = 2131099920;
        public static final int secondary_text_default_material_light = 2131099922;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165308;
        public static final int compat_button_inset_vertical_material = 2131165309;
        public static final int compat_button_padding_horizontal_material = 2131165310;
        public static final int compat_button_padding_vertical_material = 2131165311;
        public static final int compat_control_corner_material = 2131165312;
        public static final int notification_action_icon_size = 2131165578;
        public static final int notification_action_text_size = 2131165579;
        public static final int notification_big_circle_margin = 2131165580;
        public static final int notification_content_margin_start = 2131165581;
        public static final int notification_large_icon_height = 2131165582;
        public static final int notification_large_icon_width = 2131165583;
        public static final int notification_main_column_padding_top = 2131165584;
        public static final int notification_media_narrow_margin = 2131165585;
        public static final int notification_right_icon_size = 2131165586;
        public static final int notification_right_side_padding_top = 2131165587;
        public static final int notification_small_icon_background_padding = 2131165588;
        public static final int notification_small_icon_size_as_large = 2131165589;
        public static final int notification_subtext_size = 2131165590;
        public static final int notification_top_pad = 2131165591;
        public static final int notification_top_pad_large_text = 2131165592;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231133;
        public static final int notification_bg = 2131231134;
        public static final int notification_bg_low = 2131231135;
        public static final int notification_bg_low_normal = 2131231136;
        public static final int notification_bg_low_pressed = 2131231137;
        public static final int notification_bg_normal = 2131231138;
        public static final int notification_bg_normal_pressed = 2131231139;
        public static final int notification_icon_background = 2131231142;
        public static final int notification_template_icon_bg = 2131231150;
        public static final int notification_template_icon_low_bg = 2131231151;
        public static final int notification_tile_bg = 2131231152;
        public static final int notify_panel_notification_icon_bg = 2131231153;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 2131296315;
        public static final int action_divider = 2131296317;
        public static final int action_image = 2131296318;
        public static final int action_text = 2131296324;
        public static final int actions = 2131296325;
        public static final int async = 2131296340;
        public static final int blocking = 2131296359;
        public static final int chronometer = 2131296466;
        public static final int forever = 2131296583;
        public static final int icon = 2131296616;
        public static final int icon_group = 2131296617;
        public static final int info = 2131296626;
        public static final int italic = 2131296637;
        public static final int line1 = 2131296662;
        public static final int line3 = 2131296663;
        public static final int normal = 2131296736;
        public static final int notification_background = 2131296759;
        public static final int notification_main_column = 2131296761;
        public static final int notification_main_column_container = 2131296762;
        public static final int right_icon = 2131296861;
        public static final int right_side = 2131296863;
        public static final int tag_transition_group = 2131297015;
        public static final int text = 2131297026;
        public static final int text2 = 2131297027;
        public static final int time = 2131297048;
        public static final int title = 2131297051;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361829;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 2131493048;
        public static final int notification_action_tombstone = 2131493049;
        public static final int notification_template_custom_big = 2131493056;
        public static final int notification_template_icon_group = 2131493057;
        public static final int notification_template_part_chronometer = 2131493061;
        public static final int notification_template_part_time = 2131493062;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131821388;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886480;
        public static final int TextAppearance_Compat_Notification_Info = 2131886481;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886483;
        public static final int TextAppearance_Compat_Notification_Time = 2131886486;
        public static final int TextAppearance_Compat_Notification_Title = 2131886488;
        public static final int Widget_Compat_NotificationActionContainer = 2131886745;
        public static final int Widget_Compat_NotificationActionText = 2131886746;

        private style() {}
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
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
        public static final int[] FontFamily = { 2130968891, 2130968892, 2130968893, 2130968894, 2130968895, 2130968896 };
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968889,
                2130968897, 2130968898, 2130968899, 2130969261 };

        private styleable() {}
    }

    public static final class xml {
        public static final int paths = 2132017160;

        private xml() {}
    }
}
