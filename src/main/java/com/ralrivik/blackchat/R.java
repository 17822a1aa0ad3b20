package com.ralrivik.blackchat;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 0x7f040002;
        public static int black_card = 0x7f040003;
        public static int black_soft = 0x7f040004;
        public static int bubble_in = 0x7f040009;
        public static int bubble_out = 0x7f04000a;
        public static int bubble_out_border = 0x7f04000b;
        public static int divider = 0x7f040017;
        public static int gold = 0x7f040018;
        public static int gold_bright = 0x7f040019;
        public static int gold_dark = 0x7f04001a;
        public static int online = 0x7f04001d;
        public static int red = 0x7f04001e;
        public static int text_muted = 0x7f04001f;
        public static int text_primary = 0x7f040020;
        public static int text_secondary = 0x7f040021;
        public static int tick_plain = 0x7f040022;
        public static int tick_read = 0x7f040023;
        public static int unread_badge = 0x7f040024;
        public static int white = 0x7f040025;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f060015;
        public static int input_bg = 0x7f060019;
    }
    public static final class style {
        private style() {}
        public static int BlackChatEditText = 0x7f0c0000;
        public static int BlackChatTheme = 0x7f0c0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0002;
        public static int default_web_client_id = 0x7f0b0016;
        public static int gcm_defaultSenderId = 0x7f0b001a;
        public static int google_api_key = 0x7f0b001b;
        public static int google_app_id = 0x7f0b001c;
        public static int google_crash_reporting_api_key = 0x7f0b001d;
        public static int google_storage_bucket = 0x7f0b001e;
        public static int project_id = 0x7f0b001f;
        public static int tagline = 0x7f0b0021;
    }
}
