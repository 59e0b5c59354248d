/*
 * Stand-in for the game's native library behind the grobot SDK (libgrobot): the natives of
 * GRobot, Logger, PatchErrorGuard and JNIManager. Log lines go to logcat (android.util.Log).
 * GRobot.getStringFromRemote answers the game's remote config, whose values the example sets as
 * system properties "grobot.remote.<key>" ("" when unset). The log config update answers the
 * default (open pages as packages, no fallback web page). JNIManager.dlopen loads a library; the
 * game's other calls (events, its own voice) are logged.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define TAG "GRobotNative"

static void logcat(JNIEnv *env, int priority, jstring tag, jstring msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID println = (*env)->GetStaticMethodID(env, log, "println", "(ILjava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, println, priority, tag, msg != NULL ? msg : (*env)->NewStringUTF(env, ""));
}

static void note(JNIEnv *env, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    logcat(env, 4, (*env)->NewStringUTF(env, TAG), (*env)->NewStringUTF(env, line));
}

/* The text of [s] while [use] runs; "" for null. */
#define WITH_UTF(env, s, name, use) do { \
        const char *name = (s) != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : ""; \
        use; \
        if ((s) != NULL) (*env)->ReleaseStringUTFChars(env, s, name); \
    } while (0)

JNIEXPORT jstring JNICALL Java_com_tencent_grobot_api_GRobot_getStringFromRemote(JNIEnv *env, jclass cls, jstring key) {
    char name[256];
    WITH_UTF(env, key, k, snprintf(name, sizeof name, "grobot.remote.%s", k));
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, ""));
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_Logger_InitLogNative(JNIEnv *env, jclass cls, jstring path, jboolean debug) {
    WITH_UTF(env, path, p, note(env, "InitLog %s debug=%d", p, debug));
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_Logger_PrefetchLoggerNative(JNIEnv *env, jclass cls, jobject context, jstring config) {
    WITH_UTF(env, config, c, note(env, "PrefetchLogger %s", c));
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_Logger_UpdateLoggerNative(JNIEnv *env, jclass cls, jobject context, jstring path,
        jstring name, jboolean debug, jboolean disableUpdate, jstring debugBaseUrl) {
    WITH_UTF(env, path, p, note(env, "UpdateLogger %s debug=%d disableUpdate=%d", p, debug, disableUpdate));
    jmethodID invoke = (*env)->GetStaticMethodID(env, cls, "InvokeUpdateResultCallback", "(ILjava/lang/String;ZLjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, invoke, 0, (*env)->NewStringUTF(env, ""), JNI_FALSE, (*env)->NewStringUTF(env, ""));
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_Logger_StopLog(JNIEnv *env, jclass cls) {
    note(env, "StopLog");
}

JNIEXPORT jstring JNICALL Java_com_tencent_grobot_Logger_GetMergedLogsNative(JNIEnv *env, jclass cls, jstring path, jstring tag) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_Logger_LogNative(JNIEnv *env, jclass cls, jint level, jstring tag, jstring msg) {
    logcat(env, level + 2, tag, msg);
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_Logger_ReportFeedbackNative(JNIEnv *env, jclass cls, jstring content, jstring description) {
    WITH_UTF(env, description, d, note(env, "ReportFeedback %s", d));
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_sdkfix_PatchErrorGuard_startCatchNativeCrash(JNIEnv *env, jclass cls) {
    note(env, "startCatchNativeCrash");
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_sdkfix_PatchErrorGuard_stopCatchNativeCrash(JNIEnv *env, jclass cls) {
    note(env, "stopCatchNativeCrash");
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_globalCallback(JNIEnv *env, jclass cls, jint id, jstring content) {
    WITH_UTF(env, content, c, note(env, "globalCallback %d %s", id, c));
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_playVoice(JNIEnv *env, jclass cls, jstring text) {
    WITH_UTF(env, text, t, note(env, "playVoice %s", t));
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_startRecord(JNIEnv *env, jclass cls) {
    note(env, "startRecord");
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_stopRecord(JNIEnv *env, jclass cls, jint mode) {
    note(env, "stopRecord %d", mode);
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_stopVoice(JNIEnv *env, jclass cls) {
    note(env, "stopVoice");
}

JNIEXPORT void JNICALL Java_com_tencent_grobot_jni_JNIManager_testNativeCrash(JNIEnv *env, jclass cls) {
    abort();
}

JNIEXPORT jlong JNICALL Java_com_tencent_grobot_jni_JNIManager_dlopen(JNIEnv *env, jclass cls, jstring path, jint mode) {
    jlong handle = 0;
    WITH_UTF(env, path, p, handle = (jlong) (intptr_t) dlopen(p, mode));
    return handle;
}
