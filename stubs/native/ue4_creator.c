/*
 * Stand-in for the game engine's library (libUE4), its part for the highlight creator: the natives
 * of com.tencent.codev_icreate.UeApi. The creator's calls into the game are written to logcat under
 * the tag "UE4" ("<name> <data>"); the logged-in player is the one the game was given, here the
 * system properties "ue4.login_user_id" and "ue4.login_user_type" (empty when unset).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void log_call(JNIEnv *env, const char *name, jstring data) {
    const char *text = data ? (*env)->GetStringUTFChars(env, data, NULL) : NULL;
    size_t size = 64 + (text ? strlen(text) : 4);
    char *line = malloc(size);
    snprintf(line, size, "%s %s", name, text ? text : "null");
    if (text) (*env)->ReleaseStringUTFChars(env, data, text);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "UE4"), (*env)->NewStringUTF(env, line));
    free(line);
}

static jstring login(JNIEnv *env, const char *key) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, ""));
}

JNIEXPORT jstring JNICALL Java_com_tencent_codev_1icreate_UeApi_getLoginUserID(JNIEnv *env, jclass cls) {
    return login(env, "ue4.login_user_id");
}

JNIEXPORT jstring JNICALL Java_com_tencent_codev_1icreate_UeApi_getLoginUserType(JNIEnv *env, jclass cls) {
    return login(env, "ue4.login_user_type");
}

JNIEXPORT void JNICALL Java_com_tencent_codev_1icreate_UeApi_onChannelButtonClicked(JNIEnv *env, jclass cls, jstring data) {
    log_call(env, "onChannelButtonClicked", data);
}

JNIEXPORT void JNICALL Java_com_tencent_codev_1icreate_UeApi_onClosePageSuccess(JNIEnv *env, jclass cls, jstring data) {
    log_call(env, "onClosePageSuccess", data);
}

JNIEXPORT void JNICALL Java_com_tencent_codev_1icreate_UeApi_onGetShareInfo(JNIEnv *env, jclass cls, jstring data) {
    log_call(env, "onGetShareInfo", data);
}

JNIEXPORT void JNICALL Java_com_tencent_codev_1icreate_UeApi_onResultVideoExported(JNIEnv *env, jclass cls, jstring data) {
    log_call(env, "onResultVideoExported", data);
}
