package com.renledor.textwing;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001e;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int ic_launcher_monochrome = 0x7f070077;
        public static int ic_stat_tw = 0x7f07007b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class color {
        private color() {}
        public static int tw_background = 0x7f050064;
    }

    public static final class xml {
        private xml() {}
        /** Data extraction rules. */
        public static int data_extraction_rules = 0x7f100001;
        /** Backup rules. */
        public static int backup_rules = 0x7f100000;
        public static int update_paths = 0x7f100004;
        public static int network_open = 0x7f100002;
        public static int network_server = 0x7f100003;
    }

    public static final class style {
        private style() {}
        public static int Theme_TextWing = 0x7f0e010c;
        public static int Base_Theme_TextWing = 0x7f0e004a;
    }
}
