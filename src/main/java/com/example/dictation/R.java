package com.example.dictation;

public final class R {
    private R() {}

    public static final class xml {
        public static int config;

        private xml() {}

        static {
            config = 2131820544;
        }
    }
}
