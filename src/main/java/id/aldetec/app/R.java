package id.aldetec.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131034119;

        private drawable() {}
    }

    public static final class style {
        public static int AldetecAppTheme = 2131361802;

        private style() {}
    }
}
