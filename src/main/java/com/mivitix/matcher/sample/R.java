package com.mivitix.matcher.sample;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}

        public static int status = 0x7f080182;
        public static int retryBtn = 0x7f080147;
        public static int copyBtn = 0x7f080071;
        public static int debugDump = 0x7f080079;
    }
}
