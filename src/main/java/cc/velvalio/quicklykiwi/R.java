package cc.velvalio.quicklykiwi;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131361793;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230722;
        public static int ic_launcher_foreground = 2131230721;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130837508;
        private color() {}
    }
}
