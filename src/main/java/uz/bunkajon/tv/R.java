package uz.bunkajon.tv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg = 2130903042;
        public static int sun = 2130903061;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 2131034112;
        public static int ic_alert = 2131034194;
        public static int ic_aspect = 2131034195;
        public static int ic_back = 2131034196;
        public static int ic_bell = 2131034197;
        public static int ic_bolt = 2131034198;
        public static int ic_briefcase = 2131034199;
        public static int ic_calendar = 2131034200;
        public static int ic_check = 2131034207;
        public static int ic_chevron = 2131034208;
        public static int ic_clock = 2131034209;
        public static int ic_close = 2131034210;
        public static int ic_copy = 2131034211;
        public static int ic_download = 2131034212;
        public static int ic_full = 2131034213;
        public static int ic_full_exit = 2131034214;
        public static int ic_gift = 2131034215;
        public static int ic_grid = 2131034216;
        public static int ic_hd = 2131034217;
        public static int ic_home = 2131034218;
        public static int ic_hourglass = 2131034219;
        public static int ic_lang = 2131034220;
        public static int ic_link = 2131034221;
        public static int ic_list = 2131034222;
        public static int ic_live = 2131034223;
        public static int ic_lock = 2131034224;
        public static int ic_logout = 2131034225;
        public static int ic_next = 2131034226;
        public static int ic_pause = 2131034227;
        public static int ic_phone = 2131034228;
        public static int ic_pip = 2131034229;
        public static int ic_play = 2131034230;
        public static int ic_plus = 2131034231;
        public static int ic_prev = 2131034232;
        public static int ic_refresh = 2131034233;
        public static int ic_search = 2131034234;
        public static int ic_share = 2131034235;
        public static int ic_star = 2131034236;
        public static int ic_star_on = 2131034237;
        public static int ic_tg = 2131034238;
        public static int ic_trash = 2131034239;
        public static int ic_tv = 2131034240;
        public static int ic_unlock = 2131034241;
        public static int ic_user = 2131034242;
        public static int ic_users = 2131034243;
        public static int ic_volume = 2131034244;
        public static int ic_wallet = 2131034245;

        private drawable() {
        }
    }

    public static final class font {
        public static int onest_bold = 2131099648;
        public static int onest_medium = 2131099649;
        public static int onest_regular = 2131099650;
        public static int unbounded_black = 2131099652;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131492865;

        private string() {
        }
    }

    public static final class style {
        public static int BunkaTheme = 2131558400;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2131689472;

        private xml() {
        }
    }
}
