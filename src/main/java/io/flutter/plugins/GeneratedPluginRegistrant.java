/*
 * Adds five plugins to an engine's plugin registry in a fixed order, each in its own try block, so
 * a plugin whose construction or registration throws is logged through Flutter's Log and the rest
 * still register. The class holds no state; each call builds new plugin instances for the engine
 * it is given, so registering on a second engine gives that engine its own set.
 */
package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins on an engine, as the Flutter tool generates it for the
 * plugins that support Android. FlutterActivity calls it from configureFlutterEngine.
 */
@Keep
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        try {
            // A plugin that fails here is left out of this engine only; the log line names its
            // plugin key and class so the missing channel can be traced.
            flutterEngine.getPlugins().add(new com.alletia.flutter_flog.FlutterFlogPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin flutter_flog, com.alletia.flutter_flog.FlutterFlogPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.flutter_qapm.FlutterQAPMPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin flutter_qapm, com.alletia.flutter_qapm.FlutterQAPMPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.cyriren.deviceinfo.DeviceInfoPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin deviceinfo, com.alletia.cyriren.deviceinfo.DeviceInfoPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.cyriren.tdm_plugin.TdmPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin tdm_plugin, com.alletia.cyriren.tdm_plugin.TdmPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.cyriren.foreground_service.ForegroundServicePlugin());
        } catch (Exception e) {
            // Like the blocks above, a failure here affects only this plugin, and the method
            // returns normally even if every registration failed.
            Log.e(TAG, "Error registering plugin foreground_service, com.alletia.cyriren.foreground_service.ForegroundServicePlugin", e);
        }
    }
}
