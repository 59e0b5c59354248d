package com.tencent.estv.common;

public final class R {
    private R() {

    }

    public static final class id {
        private id() {

        }
        public static final int box_track_elementId = 2131296355;
        public static final int box_track_param = 2131296356;
    }
}
