package com.belrivan.hub;

public final class R {
    public static final class color {
        public static final int bg = 0x7f010001;
        public static final int surface = 0x7f010008;
        public static final int primary = 0x7f010006;
        public static final int primary_dark = 0x7f010007;
        public static final int danger = 0x7f010002;
        public static final int text = 0x7f010009;
        public static final int text_dim = 0x7f01000a;
        public static final int divider = 0x7f010003;
        public static final int pressed = 0x7f010005;
        public static final int arrow = 0x7f010000;
        public static final int error = 0x7f010004;
    }
    public static final class style { public static final int AppTheme = 0x7f040000; }
    public static final class drawable {
        public static final int btn_bg = 0x7f020000;
        public static final int tile_bg = 0x7f020004;
        public static final int input_bg = 0x7f020003;
        public static final int card_bg = 0x7f020001;
        public static final int ic_hub = 0x7f020002;
    }
    public static final class string { public static final int app_name = 0x7f030000; }
    public static final class xml {
        public static final int network_security_config = 0x7f050000;
    }
}
