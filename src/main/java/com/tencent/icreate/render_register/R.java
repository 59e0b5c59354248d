package com.tencent.icreate.render_register;

/**
 * Auto-generated during the build process. WARNING: if you add entries manually, they. will be erased by the next build.
 * <p>
 * It should not be modified by hand.
 */
public final class R {
    private R() {
    }

    public static final class anim {
        public static final int dialog_light_loading_enter_anim = 2130771994;

        public static final int dialog_light_loading_exit_anim = 2130771995;

        private anim() {
        }
    }

    public static final class drawable {
        public static final int ic_light_download_default_bg = 2131230898;

        private drawable() {
        }
    }

    public static final class id {
        public static final int description_tv = 2131296416;

        public static final int iv_tip_icon = 2131296486;

        private id() {
        }
    }

    public static final class layout {
        public static final int layout_light_render_loading = 2131492921;

        private layout() {
        }
    }

    public static final class style {
        public static final int DefaultLightLoadingAnimation = 2131820712;

        private style() {
        }
    }
}
