package com.tencent.icreate_bilibili;

/**
 * Auto-generated during the build process. WARNING: if you add entries manually, they. will be erased by the next build.
 * <p>
 * It should not be modified by hand.
 */
public final class R {
    private R() {
    }

    public static final class style {
        public static final int ICreateAuthActivityTheme = 2131820714;

        private style() {
        }
    }
}
