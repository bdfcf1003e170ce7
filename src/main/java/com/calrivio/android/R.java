package com.calrivio.android;

/**
 * A reduced R class: only the app name, icon and theme resources.
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131492899;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131099769;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_CalrivioAndroid = 2131558669;

        private style() {
        }
    }
}
