package dev.brivavan.tsundoku.tv;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7F080000;
        private mipmap() {}
    }

    public static final class color {
        public static int page = 0x7F020006;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7F090001;
        public static int press_back_again = 0x7F090009;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7F0A0000;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7F0C0000;
        private xml() {}
    }
}
