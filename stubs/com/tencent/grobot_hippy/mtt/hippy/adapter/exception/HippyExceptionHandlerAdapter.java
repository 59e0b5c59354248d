// Stand-in for the Hippy engine as the SDK ships it (relocated under com.tencent.grobot_hippy):
// receives the errors of scripts and of native calls.
package com.tencent.grobot_hippy.mtt.hippy.adapter.exception;

import com.tencent.grobot_hippy.mtt.hippy.common.HippyJsException;

public interface HippyExceptionHandlerAdapter {
    void handleJsException(HippyJsException exception);

    void handleNativeException(Exception exception, boolean haveCaught);

    void handleBackgroundTracing(String details);
}
