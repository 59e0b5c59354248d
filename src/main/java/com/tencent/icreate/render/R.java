package com.tencent.icreate.render;

/**
 * Auto-generated during the build process. WARNING: if you add entries manually, they. will be erased by the next build.
 * <p>
 * It should not be modified by hand.
 */
public final class R {
    private R() {
    }
}
