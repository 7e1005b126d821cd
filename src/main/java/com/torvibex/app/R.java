package com.torvibex.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_torvibex = 0x7f040000;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {}
    }

    public static final class style {
        public static int Theme_Torvibex = 0x7f0a0009;

        private style() {}
    }
}
