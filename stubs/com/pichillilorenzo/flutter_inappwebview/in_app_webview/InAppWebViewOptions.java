// Stand-in for flutter_inappwebview's web view options (the two the app sets).
package com.pichillilorenzo.flutter_inappwebview.in_app_webview;

public class InAppWebViewOptions {
    public Boolean mediaPlaybackRequiresUserGesture = true;
    public Boolean useWideViewPort = true;
}
