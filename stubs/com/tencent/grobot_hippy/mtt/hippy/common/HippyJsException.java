// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// an error raised while running a script.
package com.tencent.grobot_hippy.mtt.hippy.common;

public class HippyJsException extends RuntimeException {
    private final String stack;

    public HippyJsException(String message, String stack) {
        super(message);
        this.stack = stack;
    }

    public String getStack() {
        return stack;
    }
}
