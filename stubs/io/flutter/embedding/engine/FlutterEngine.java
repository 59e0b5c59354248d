// Stand-in for the Flutter embedding's FlutterEngine: its Dart executor (the channel pipe), its
// navigation channel and its plugins. There is no Dart VM behind it.
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel();
    private final PluginRegistry plugins;
    private final List<String> args;

    public FlutterEngine(Context context, String[] dartVmArgs) {
        args = Arrays.asList(dartVmArgs == null ? new String[0] : dartVmArgs);
        plugins = new PluginRegistry(context.getApplicationContext(), dartExecutor.getBinaryMessenger());
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** The engine's start flags, e.g. "--aot-shared-library-name=...". */
    public List<String> getArgs() {
        return args;
    }

    public void destroy() {
        plugins.removeAll();
        dartExecutor.onDetachedFromJNI();
    }
}
