package xyz.raldavex.wallet;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0c001e;

        private string() {
        }
    }

    public static final class color {
        public static int window_bg = 0x7f04005d;
        public static int sigil_cyan = 0x7f040051;
        public static int sigil_ink = 0x7f040052;
        public static int ic_launcher_background = 0x7f040034;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_SigilWallet = 0x7f0d010d;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f060064;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0f0000;
        public static int network_security_config = 0x7f0f0001;

        private xml() {
        }
    }
}
