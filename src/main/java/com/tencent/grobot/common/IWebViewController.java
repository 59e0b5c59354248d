/*
 * Lets JavaScript handlers run script, close the web view and toggle its close icon.
 */
package com.tencent.grobot.common;

public interface IWebViewController {
  void callJs(String js);

  void closeWebView();
  
  void showCloseIcon(boolean show);
}
