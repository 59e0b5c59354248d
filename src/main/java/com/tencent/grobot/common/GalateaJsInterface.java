/*
 * Exposes one JavaScript entry point, call, which dispatches by name to a fixed set of handlers
 * acting on an IWebViewController. The constructor builds the handler array and then stores the
 * controller. call runs the first handler whose getName matches and ignores unknown or empty
 * names. The static getName returns "galatea".
 */
package com.tencent.grobot.common;

import android.webkit.JavascriptInterface;

public class GalateaJsInterface {
  private abstract class JsCallHandler {
    public abstract String getName();

    public abstract void handle(String name, String param, String callback);

    private void callbackToJs(Object value, String callback) {
      // A String becomes a double-quoted literal with its inner quotes backslash-escaped, and any
      // other object uses toString. A null value leaves vJs null, which concatenates as the text
      // null.
      String vJs = null;
      if (value instanceof String) {
        vJs = escapeString((String) value);
      } else if (value != null) {
        vJs = value.toString();
      }
      webViewController.callJs("javascript:window." + callback + "(" + vJs + ")");
    }

    private String escapeString(String s) {
      return "\"" + s.replace("\"", "\\\"") + "\"";
    }
  }

  private class CloseHandler extends JsCallHandler {
    public String getName() {
      return "close";
    }

    public void handle(String name, String param, String callback) {
      if (webViewController != null) {
        webViewController.closeWebView();
      }
    }
  }

  private class ShowCloseIconHandler extends JsCallHandler {
    public String getName() {
      return "showCloseIcon";
    }

    public void handle(String name, String param, String callback) {

      boolean showCloseIcon = false;
      // Only "1" or "true" shows the icon; null, empty or any other text hides it.
      showCloseIcon = (param == null || param.isEmpty()) ? false : (param.equals("1") || param.equals("true")) ? true : false;
      if (webViewController != null) {
        webViewController.showCloseIcon(showCloseIcon);
      }
    }
  }

  private IWebViewController webViewController;
  private JsCallHandler[] jsHandlers;

  public GalateaJsInterface(IWebViewController webViewController) {
    jsHandlers = new JsCallHandler[] {
        new CloseHandler(),
        new ShowCloseIconHandler()
    };
    this.webViewController = webViewController;
  }

  @JavascriptInterface
  public void call(String call, String param, String callback) {
    if (call == null || call.isEmpty()) {
      return;
    }

    for (int i = 0; i < jsHandlers.length; ++i) {
      JsCallHandler handler = jsHandlers[i];
      if (handler.getName().equals(call)) {
        handler.handle(call, param, callback);
        break;
      }
    }
  }

  public static String getName() {
    return "galatea";
  }
}
