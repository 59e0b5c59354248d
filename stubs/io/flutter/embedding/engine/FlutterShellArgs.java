// Stand-in for the Flutter embedding's engine start arguments: a list of "--flag=value" strings.
package io.flutter.embedding.engine;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlutterShellArgs {
    private final List<String> args;

    public FlutterShellArgs(String[] args) {
        this.args = new ArrayList<>(Arrays.asList(args));
    }

    /** The flags an Intent may carry; this stand-in's engine takes none from it. */
    public static FlutterShellArgs fromIntent(Intent intent) {
        return new FlutterShellArgs(new String[0]);
    }

    public void add(String arg) {
        args.add(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
