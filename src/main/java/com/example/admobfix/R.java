package com.example.admobfix;

public final class R {
    private R() {
    }

    public static final class style {
        public static int AdMobFixTheme = 2131623936;

        private style() {
        }
    }
}
