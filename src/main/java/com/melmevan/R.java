package com.melmevan;

public final class R {

    public static final class string {
        public static final int app_name = 0x7f050000;
    }

    public static final class drawable {
        public static final int ic_launcher_fg = 0x7f030019;

        // line icons
        public static final int ic_home = 0x7f030017;
        public static final int ic_list = 0x7f03001a;
        public static final int ic_wallet = 0x7f030022;
        public static final int ic_settings = 0x7f030020;
        public static final int ic_receipt = 0x7f03001c;
        public static final int ic_transfer = 0x7f030021;
        public static final int ic_arrow_up = 0x7f03000e;
        public static final int ic_arrow_down = 0x7f03000d;
        public static final int ic_search = 0x7f03001f;
        public static final int ic_filter = 0x7f030016;
        public static final int ic_calendar = 0x7f030010;
        public static final int ic_repeat = 0x7f03001d;
        public static final int ic_camera = 0x7f030011;
        public static final int ic_info = 0x7f030018;
        public static final int ic_check = 0x7f030012;
        public static final int ic_more = 0x7f03001b;
        public static final int ic_scale = 0x7f03001e;
        public static final int ic_back = 0x7f03000f;
        public static final int ic_edit = 0x7f030015;
        public static final int ic_delete = 0x7f030014;
        public static final int ic_close = 0x7f030013;
        public static final int ic_add = 0x7f03000c;

        // backgrounds
        public static final int bg_card = 0x7f030004;
        public static final int bg_card_flat = 0x7f030005;
        public static final int bg_btn_primary = 0x7f030003;
        public static final int bg_btn_income = 0x7f030002;
        public static final int bg_btn_expense = 0x7f030000;
        public static final int bg_btn_ghost = 0x7f030001;
        public static final int bg_chip = 0x7f030006;
        public static final int bg_chip_selected = 0x7f030007;
        public static final int bg_pill = 0x7f03000b;
        public static final int bg_dot = 0x7f030008;
        public static final int bg_fab = 0x7f030009;
        public static final int bg_field = 0x7f03000a;
    }

    public static final class color {
        public static final int bg_light = 0x7f020001;
        public static final int surface_light = 0x7f020018;
        public static final int surface_alt_light = 0x7f020016;
        public static final int border_light = 0x7f020003;
        public static final int text_light = 0x7f02001a;
        public static final int text_muted_light = 0x7f02001c;
        public static final int on_primary_light = 0x7f020010;
        public static final int primary_light = 0x7f020012;
        public static final int primary_soft_light = 0x7f020014;
        public static final int income_light = 0x7f02000a;
        public static final int income_soft_light = 0x7f02000c;
        public static final int expense_light = 0x7f020005;
        public static final int expense_soft_light = 0x7f020007;
        public static final int warning_light = 0x7f02001e;
        public static final int neutral_light = 0x7f02000e;

        public static final int bg_dark = 0x7f020000;
        public static final int surface_dark = 0x7f020017;
        public static final int surface_alt_dark = 0x7f020015;
        public static final int border_dark = 0x7f020002;
        public static final int text_dark = 0x7f020019;
        public static final int text_muted_dark = 0x7f02001b;
        public static final int on_primary_dark = 0x7f02000f;
        public static final int primary_dark = 0x7f020011;
        public static final int primary_soft_dark = 0x7f020013;
        public static final int income_dark = 0x7f020009;
        public static final int income_soft_dark = 0x7f02000b;
        public static final int expense_dark = 0x7f020004;
        public static final int expense_soft_dark = 0x7f020006;
        public static final int warning_dark = 0x7f02001d;
        public static final int neutral_dark = 0x7f02000d;

        public static final int ic_launcher_bg = 0x7f020008;
    }

    public static final class attr {
        public static final int c_bg = 0x7f010000;
        public static final int c_surface = 0x7f01000a;
        public static final int c_surface_alt = 0x7f01000b;
        public static final int c_border = 0x7f010001;
        public static final int c_text = 0x7f01000c;
        public static final int c_text_muted = 0x7f01000d;
        public static final int c_on_primary = 0x7f010007;
        public static final int c_primary = 0x7f010008;
        public static final int c_primary_soft = 0x7f010009;
        public static final int c_income = 0x7f010004;
        public static final int c_income_soft = 0x7f010005;
        public static final int c_expense = 0x7f010002;
        public static final int c_expense_soft = 0x7f010003;
        public static final int c_warning = 0x7f01000e;
        public static final int c_neutral = 0x7f010006;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
        public static final int AppThemeDark = 0x7f060001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }
}
