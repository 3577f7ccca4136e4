package info.velvilia.homedrive;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_alarm = 2131034112;
        public static int ic_home = 2131034113;
        public static int ic_light = 2131034114;
        public static int ic_next = 2131034115;
        public static int ic_previous = 2131034116;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_HomeDrive = 2131427338;
        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 2131558400;
        public static int data_extraction_rules = 2131558401;
        private xml() {}
    }
}
