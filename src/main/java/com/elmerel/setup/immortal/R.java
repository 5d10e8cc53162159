package com.elmerel.setup.immortal;

/**
 * Resource ids for the setup application.
 */
public final class R {

    public static final class drawable {
        public static final int setup_icon = 0x7f020000;
    }

    public static final class style {
        public static final int SetupTheme = 0x7f040000;
    }

    public static final class string {
        public static final int ready = 0x7f030005;
        public static final int retry = 0x7f030004;
        public static final int cancel = 0x7f030003;
        public static final int download = 0x7f030006;
        public static final int prepare = 0x7f030007;
        public static final int confirm = 0x7f030008;
        public static final int installed = 0x7f030009;
        public static final int done = 0x7f03000a;
        public static final int failed = 0x7f03000b;

        public static final int network = 0x7f03000e;
        public static final int space = 0x7f03000c;
        public static final int unknown = 0x7f03000d;
        public static final int permission = 0x7f030015;
        public static final int storage = 0x7f030014;
        public static final int root = 0x7f030013;

        public static final int agent = 0x7f03000f;
        public static final int intro = 0x7f030000;
        public static final int start = 0x7f030001;
        public static final int resume = 0x7f030002;

        public static final int finish = 0x7f030012;
        public static final int open_game = 0x7f030010;
        public static final int open_agent = 0x7f030011;

        public static final int cancelled = 0x7f030016;
        public static final int invalid = 0x7f030017;
        public static final int download_error = 0x7f030019;
        public static final int install_error = 0x7f030018;
        public static final int unsupported = 0x7f03001a;

        public static final int waiting = 0x7f03001b;
        public static final int root_found = 0x7f03001c;
        public static final int root_missing = 0x7f03001d;
        public static final int progress = 0x7f03001e;
        public static final int reset = 0x7f03001f;
    }

    public static final class attr {}
}
