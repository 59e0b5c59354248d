/*
 * Base callback whose debug, info and error hooks do nothing unless overridden.
 */
package com.alletia.flutter_bugly.callback;

public class ReportCallback {

    public void setDebug(boolean debug) {

    }

    public void onInfo(String s) {

    }

    public void onError(String s) {

    }
}
