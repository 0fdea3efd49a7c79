package com.dorrador.app;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f020002;
        private color() {}
    }

    public static final class id {
        public static int dialog_button = 0x7f05002e;
        private id() {}
    }

    public static final class layout {
        public static int custom_dialog = 0x7f070002;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int admob_app_id = 0x7f090000;
        public static int admob_banner_id = 0x7f090001;
        public static int admob_interstitial_id = 0x7f090002;
        public static int app_name = 0x7f090003;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int rts_paths = 0x7f0c0001;
        private xml() {}
    }
}
