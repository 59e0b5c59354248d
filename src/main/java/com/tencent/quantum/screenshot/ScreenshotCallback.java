/*
 * Receives screenshot events: 0 on detection, -1 without read permission.
 */
package com.tencent.quantum.screenshot;

public interface ScreenshotCallback {
    void onScreenCaptured(int type);
}
