package com.tencent.grobot.jni;

/**
 * Calls into the game's native side (libgrobot): events for the game, and its own voice
 * recording and playing when the SDK has no GVoice.
 */
public class JNIManager {
    static {
        System.loadLibrary("grobot");
    }

    /**
     * GVoice is there when the game ships its engine.
     */
    public static boolean isSupportGVoice() {
        try {
            Class.forName("com.tencent.gcloud.voice.GVoiceEngine");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Tells the game of an event: [eventId] with [content].
     */
    public static native void globalCallback(int eventId, String content);

    public static native void playVoice(String text);

    public static native void startRecord();

    public static native void stopRecord(int mode);

    public static native void stopVoice();

    public static native void testNativeCrash();

    /**
     * Loads the native library at [path] (dlopen with [rtldMode]); its handle, 0 on failure.
     */
    public static native long dlopen(String path, int rtldMode);
}
