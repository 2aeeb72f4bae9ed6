package com.telvono.wanzhan.merchant;

/**
 * Auto-generated resource identifiers.
 */
public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034225;
        public static int splashBackground = 2131034896;
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int colorAccent = 2131034163;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;
        public static int ic_splash_brand = 2131165363;
        public static int splash = 2131165438;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int title_activity_main = 2131755211;
        public static int package_name = 2131755198;
        public static int custom_url_scheme = 2131755075;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class xml {
        public static int config = 2131951616;
        public static int file_paths = 2131951617;

        private xml() {
        }
    }
}
