/*
 * Receives Hippy runtime errors and writes each one to the error log. When a listener was
 * supplied, it also forwards a title and message to that listener.
 */
package com.tencent.up.nb.core.hippyext;

import com.tencent.grobot_hippy.mtt.hippy.adapter.exception.HippyExceptionHandlerAdapter;
import com.tencent.grobot_hippy.mtt.hippy.common.HippyJsException;
import com.tencent.up.nb.core.utils.TLog;

/**
 * -------- Hippy 异常监听相关 ---------
 */
public class NBExceptionHandler implements HippyExceptionHandlerAdapter {
  /**
   * May be null; each handler checks it before calling and then only logs.
   */
  private NBExceptionListener mListener;

  public NBExceptionHandler(NBExceptionListener listener) {
    this.mListener = listener;
  }

  @Override
  public void handleBackgroundTracing(String s) {
    TLog.e("handleBackgroundTracing ", s);
    if (null != mListener) {
      mListener.exception("handleBackgroundTracing ", s);
    }
  }

  @Override
  public void handleJsException(HippyJsException e) {
    // The log gets the message joined with the JS stack, but the listener receives only the
    // message.
    TLog.e("handleJsException ", e.getMessage() + e.getStack());
    if (null != mListener) {
      mListener.exception("handleJsException ", e.getMessage());
    }
  }

  @Override
  public void handleNativeException(Exception e, boolean b) {
    // The boolean flag from the engine is appended to the logged message but is not passed to the
    // listener.
    TLog.e("handleNativeException ", e.getMessage() + b);
    if (null != mListener) {
      mListener.exception("handleNativeException ", e.getMessage());
    }
  }

  /**
   * Hippy运行异常监听
   */
  public interface NBExceptionListener {
    /**
     * 异常回调
     *
     * @param title: 标题
     * @param err:   错误描述
     */
    void exception(String title, String err);
  }
}
