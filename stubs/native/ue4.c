/*
 * Stand-in for the game engine's library (libUE4), which the game loads and which registers the
 * natives that the SDK code calls into the game: SocialAbility.onShareReturn (a share's result)
 * and Screenshot.onScreenshotTaken (a screenshot was seen, or -1 without the storage permission).
 * There is no game behind them: each call is written to logcat under the tag "UE4".
 */
#include <jni.h>
#include <stdio.h>

static void log_line(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "UE4"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_tencent_quantum_SocialAbility_onShareReturn(JNIEnv *env, jclass cls, jboolean isSuccess, jint type, jint errorCode) {
    char text[128];
    snprintf(text, sizeof text, "onShareReturn isSuccess=%s type=%d errorCode=%d", isSuccess ? "true" : "false", type, errorCode);
    log_line(env, text);
}

JNIEXPORT void JNICALL Java_com_tencent_quantum_screenshot_Screenshot_onScreenshotTaken(JNIEnv *env, jobject self, jint result) {
    char text[64];
    snprintf(text, sizeof text, "onScreenshotTaken result=%d", result);
    log_line(env, text);
}
