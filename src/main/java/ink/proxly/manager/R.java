package ink.proxly.manager;

/** App resource ids. */
public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int proxy_item = 2131427434;

        private layout() {}
    }

    public static final class id {
        public static int btnLogin = 2131230825, btnLogout = 2131230826;
        public static int email = 2131230901, password = 2131231086, loginMsg = 2131230972;
        public static int boughtSection = 2131230819, boughtList = 2131230818;
        public static int manualList = 2131230978, btnAddManual = 2131230824;
        public static int mHost = 2131230974, mPort = 2131230976, mUser = 2131230977, mPass = 2131230975;
        public static int piTitle = 2131231094, piChips = 2131231092, piCreds = 2131231093;
        public static int loginCard = 2131230971;

        private id() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class color {
        public static int bg = 2131034146, accent = 2131034137, ic_launcher_background = 2131034209;

        private color() {}
    }

    public static final class drawable {
        public static int btn_green = 2131165309, btn_red = 2131165314, card_bg = 2131165315, input_bg = 2131165344, chip_bg = 2131165316, ic_launcher_foreground = 2131165334;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400, ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Proxly = 2131755704;

        private style() {}
    }
}
