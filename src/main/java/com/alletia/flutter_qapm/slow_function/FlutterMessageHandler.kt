/*
 * Empty interface whose only use is as the parameter type of
 * SlowFunctionMonitor.setSendMessageToFlutterHandler.
 */
package com.alletia.flutter_qapm.slow_function

interface FlutterMessageHandler {

}
