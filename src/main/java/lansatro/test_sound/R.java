package lansatro.test_sound;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 0x7f06003c;
        public static final int purple_200 = 0x7f06014d;
        public static final int purple_500 = 0x7f06014e;
        public static final int purple_700 = 0x7f06014f;
        public static final int teal_200 = 0x7f06016b;
        public static final int teal_700 = 0x7f06016c;
        public static final int white = 0x7f06019f;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f120034;
    }

    public static final class style {
        private style() {}

        public static final int Theme_Test_sound = 0x7f1301da;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 0x7f150002;
        public static final int data_extraction_rules = 0x7f150004;
    }
}
