package com.norvoza.timetable;

public final class R {
    public static final class color {
        public static final int gold = 0x7f010000;
        public static final int ink = 0x7f010001;
        public static final int paper = 0x7f010002;
        public static final int startup_paper = 0x7f010003;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_foreground = 0x7f020001;
        public static final int ic_launcher_monochrome = 0x7f020002;
        public static final int ic_stat_norvoza = 0x7f020003;
        public static final int widget_accent_bar = 0x7f020004;
        public static final int widget_accent_bar_light = 0x7f020005;
        public static final int widget_bg_gold = 0x7f020006;
        public static final int widget_bg_ink = 0x7f020007;
        public static final int widget_bg_paper = 0x7f020008;
        public static final int widget_dot_gold = 0x7f020009;
        public static final int widget_dot_ink = 0x7f02000a;
        public static final int widget_star_gold = 0x7f02000b;
        public static final int widget_star_ink = 0x7f02000c;
        public static final int widget_star_paper = 0x7f02000d;
    }

    public static final class id {
        public static final int widget_after = 0x7f030000;
        public static final int widget_bottom = 0x7f030001;
        public static final int widget_brand = 0x7f030002;
        public static final int widget_course = 0x7f030003;
        public static final int widget_dot = 0x7f030004;
        public static final int widget_footer_rule = 0x7f030005;
        public static final int widget_meta = 0x7f030006;
        public static final int widget_period = 0x7f030007;
        public static final int widget_root = 0x7f030008;
        public static final int widget_tag = 0x7f030009;
        public static final int widget_teacher = 0x7f03000a;
        public static final int widget_time = 0x7f03000b;
        public static final int widget_week = 0x7f03000c;
    }

    public static final class layout {
        public static final int norvoza_widget_gold = 0x7f040000;
        public static final int norvoza_widget_ink = 0x7f040001;
        public static final int norvoza_widget_paper = 0x7f040002;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_round = 0x7f050001;
    }

    public static final class raw {
        public static final int chaoxing_alb_ca = 0x7f060000;
    }

    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int widget_description = 0x7f070001;
        public static final int widget_name = 0x7f070002;
    }

    public static final class style {
        public static final int AppTheme = 0x7f080000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f090000;
        public static final int norvoza_widget_info = 0x7f090001;
    }
}
