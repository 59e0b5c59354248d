package com.tencent.estv.ves;

public final class R {
    public static final class id {
        public static final int box_track_elementId = 2131296355;
        public static final int box_track_param = 2131296356;
        public static final int container = 2131296415;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_load = 2131492896;

        private layout() {
        }
    }

    public static final class style {
        public static final int dialog_activity = 2131820954;
        public static final int troop_Transparent = 2131820971;
        public static final int troop_normal = 2131820972;

        private style() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2131951620;

        private xml() {
        }
    }

    private R() {
    }
}
