package bf.lebinaire.wabackup;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_bg = 2131099702;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_fg = 2131230822;
        public static int ic_stat = 2131230823;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}
        public static int Theme_WaBackup = 2131689741;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820544;
    }
}
