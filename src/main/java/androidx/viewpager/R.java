package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int alpha = 2130968630;
        public static int font = 2130969115;
        public static int fontProviderAuthority = 2130969117;
        public static int fontProviderCerts = 2130969118;
        public static int fontProviderFetchStrategy = 2130969120;
        public static int fontProviderFetchTimeout = 2130969121;
        public static int fontProviderPackage = 2130969122;
        public static int fontProviderQuery = 2130969123;
        public static int fontStyle = 2130969125;
        public static int fontVariationSettings = 2130969126;
        public static int fontWeight = 2130969127;
        public static int ttcIndex = 2130969898;
    }

    public static final class color {
        private color() {}

        public static int notification_action_color_filter = 2131100403;
        public static int notification_icon_bg_color = 2131100404;
        public static int ripple_material_light = 2131100422;
        public static int secondary_text_default_material_light = 2131100424;
    }

    public static final class dimen {
        private dimen() {}

        public static int compat_button_inset_horizontal_material = 2131165270;
        public static int compat_button_inset_vertical_material = 2131165271;
        public static int compat_button_padding_horizontal_material = 2131165272;
        public static int compat_button_padding_vertical_material = 2131165273;
        public static int compat_control_corner_material = 2131165274;
        public static int compat_notification_large_icon_max_height = 2131165275;
        public static int compat_notification_large_icon_max_width = 2131165276;
        public static int notification_action_icon_size = 2131165966;
        public static int notification_action_text_size = 2131165967;
        public static int notification_big_circle_margin = 2131165968;
        public static int notification_content_margin_start = 2131165969;
        public static int notification_large_icon_height = 2131165970;
        public static int notification_large_icon_width = 2131165971;
        public static int notification_main_column_padding_top = 2131165972;
        public static int notification_media_narrow_margin = 2131165973;
        public static int notification_right_icon_size = 2131165974;
        public static int notification_right_side_padding_top = 2131165975;
        public static int notification_small_icon_background_padding = 2131165976;
        public static int notification_small_icon_size_as_large = 2131165977;
        public static int notification_subtext_size = 2131165978;
        public static int notification_top_pad = 2131165979;
        public static int notification_top_pad_large_text = 2131165980;
    }

    public static final class drawable {
        private drawable() {}

        public static int notification_action_background = 2131231028;
        public static int notification_bg = 2131231029;
        public static int notification_bg_low = 2131231030;
        public static int notification_bg_low_normal = 2131231031;
        public static int notification_bg_low_pressed = 2131231032;
        public static int notification_bg_normal = 2131231033;
        public static int notification_bg_normal_pressed = 2131231034;
        public static int notification_icon_background = 2131231035;
        public static int notification_template_icon_bg = 2131231037;
        public static int notification_template_icon_low_bg = 2131231038;
        public static int notification_tile_bg = 2131231039;
        public static int notify_panel_notification_icon_bg = 2131231040;
    }

    public static final class id {
        private id() {}

        public static int action_container = 2131296315;
        public static int action_divider = 2131296317;
        public static int action_image = 2131296318;
        public static int action_text = 2131296324;
        public static int actions = 2131296325;
        public static int async = 2131296340;
        public static int blocking = 2131296353;
        public static int chronometer = 2131296388;
        public static int forever = 2131296498;
        public static int icon = 2131296524;
        public static int icon_group = 2131296526;
        public static int info = 2131296535;
        public static int italic = 2131296539;
        public static int line1 = 2131296580;
        public static int line3 = 2131296581;
        public static int normal = 2131296666;
        public static int notification_background = 2131296668;
        public static int notification_main_column = 2131296669;
        public static int notification_main_column_container = 2131296670;
        public static int right_icon = 2131296733;
        public static int right_side = 2131296734;
        public static int tag_transition_group = 2131296826;
        public static int tag_unhandled_key_event_manager = 2131296827;
        public static int tag_unhandled_key_listeners = 2131296828;
        public static int text = 2131296830;
        public static int text2 = 2131296831;
        public static int time = 2131296846;
        public static int title = 2131296847;
    }

    public static final class integer {
        private integer() {}

        public static int status_bar_notification_info_maxnum = 2131361862;
    }

    public static final class layout {
        private layout() {}

        public static int notification_action = 2131492989;
        public static int notification_action_tombstone = 2131492990;
        public static int notification_template_custom_big = 2131492991;
        public static int notification_template_icon_group = 2131492992;
        public static int notification_template_part_chronometer = 2131492993;
        public static int notification_template_part_time = 2131492994;
    }

    public static final class string {
        private string() {}

        public static int status_bar_notification_info_overflow = 2131820858;
    }

    public static final class style {
        private style() {}

        public static int TextAppearance_Compat_Notification = 2131886574;
        public static int TextAppearance_Compat_Notification_Info = 2131886575;
        public static int TextAppearance_Compat_Notification_Line2 = 2131886576;
        public static int TextAppearance_Compat_Notification_Time = 2131886577;
        public static int TextAppearance_Compat_Notification_Title = 2131886578;
        public static int Widget_Compat_NotificationActionContainer = 2131886943;
        public static int Widget_Compat_NotificationActionText = 2131886944;
    }

    public static final class styleable {
        private styleable() {}

        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFallbackQuery = 0x00000002;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000003;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000004;
        public static int FontFamily_fontProviderPackage = 0x00000005;
        public static int FontFamily_fontProviderQuery = 0x00000006;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;
        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130968630, 2130969239 };
        public static int[] FontFamily = { 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124 };
        public static int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969115, 2130969125, 2130969126, 2130969127, 2130969898 };
        public static int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        public static int[] GradientColorItem = { 16843173, 16844052 };
    }
}
