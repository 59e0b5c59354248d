// Stand-in for the Flutter embedding's log helper; it writes to logcat.
package io.flutter;

public final class Log {
    private Log() {
    }

    public static void e(String tag, String message, Throwable tr) {
        android.util.Log.e(tag, message, tr);
    }
}
