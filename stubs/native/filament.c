/*
 * Stand-in for the avatar renderer's native library (libzplan_filament, which the host loads
 * through IFilamentLoadSoProxy): the natives that the SDK's own classes declare. There is no
 * renderer, so it draws nothing:
 * - AIAvatarNativeAPI: loading an AI avatar answers its callback, 0 when the resource folder is
 *   there and -1 when not; the animation calls do nothing.
 * - FilamentMiniHomeConnect: a scene is a handle with nothing behind it.
 * - ZPlanFilamentDownloader: a download's answer is logged through FLog, as the native side
 *   logs (FLog is its @NativeProxy).
 */
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>

#define AI_API(name) Java_com_tencent_filament_zplan_view_controller_AIAvatarNativeAPI_##name
#define CONNECT(name) Java_com_tencent_filament_zplan_engine_FilamentMiniHomeConnect_##name

static jlong next_scene = 0;

JNIEXPORT void JNICALL AI_API(nLoadAIAvatarResource)(JNIEnv *env, jobject thiz, jlong native_object,
                                                       jstring path, jint priority, jobject callback) {
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    jint result = (stat(dir, &st) == 0 && S_ISDIR(st.st_mode)) ? 0 : -1;
    (*env)->ReleaseStringUTFChars(env, path, dir);
    jclass type = (*env)->GetObjectClass(env, callback);
    jmethodID onResourcePrepare = (*env)->GetMethodID(env, type, "onResourcePrepare", "(I)V");
    (*env)->CallVoidMethod(env, callback, onResourcePrepare, result);
}

JNIEXPORT void JNICALL AI_API(nApplyAIAvatarInfo)(JNIEnv *env, jobject thiz, jlong o, jint priority) {}
JNIEXPORT void JNICALL AI_API(nSetAnimSearchPaths)(JNIEnv *env, jobject thiz, jlong o, jobjectArray paths) {}
JNIEXPORT void JNICALL AI_API(nPlayBodyMotion)(JNIEnv *env, jobject thiz, jlong o, jstring p, jint priority, jobject cb) {}
JNIEXPORT void JNICALL AI_API(nPlayEmotion)(JNIEnv *env, jobject thiz, jlong o, jstring p, jint priority, jobject cb) {}
JNIEXPORT void JNICALL AI_API(nPlaySticker)(JNIEnv *env, jobject thiz, jlong o, jstring p, jfloat priority, jobject cb) {}
JNIEXPORT void JNICALL AI_API(nPlaySpeakAIJson)(JNIEnv *env, jobject thiz, jlong o, jstring p, jfloat priority, jobject cb) {}
JNIEXPORT void JNICALL AI_API(nPlaySpeakAIBinary)(JNIEnv *env, jobject thiz, jlong o, jbyteArray data, jint fps,
                                                    jint frame_bytes, jfloat priority, jobject cb) {}
JNIEXPORT void JNICALL AI_API(nStopSpeak)(JNIEnv *env, jobject thiz, jlong o) {}

JNIEXPORT jlong JNICALL CONNECT(nCreateScene)(JNIEnv *env, jobject thiz) { return ++next_scene; }
JNIEXPORT jlong JNICALL CONNECT(nGetSceneHandle)(JNIEnv *env, jobject thiz, jlong o) { return o; }
JNIEXPORT void JNICALL CONNECT(nAttach)(JNIEnv *env, jobject thiz, jlong o, jint w, jint h, jobject surface) {}
JNIEXPORT void JNICALL CONNECT(nInitScene)(JNIEnv *env, jobject thiz, jlong o) {}
JNIEXPORT void JNICALL CONNECT(nDestroyScene)(JNIEnv *env, jobject thiz, jlong o) {}

JNIEXPORT void JNICALL Java_com_tencent_filament_zplanservice_cpp_ZPlanFilamentDownloader_onDownloadResponse(
        JNIEnv *env, jobject thiz, jlong callback, jstring file_path, jint status_code, jstring header_json) {
    const char *path = file_path ? (*env)->GetStringUTFChars(env, file_path, NULL) : NULL;
    char msg[1024];
    snprintf(msg, sizeof msg, "onDownloadResponse callback:%lld, statusCode:%d, filePath:%s",
             (long long) callback, (int) status_code, path ? path : "null");
    if (path) (*env)->ReleaseStringUTFChars(env, file_path, path);
    jclass flog = (*env)->FindClass(env, "com/tencent/filament/zplanservice/util/log/FLog");
    jfieldID instance = (*env)->GetStaticFieldID(env, flog, "INSTANCE", "Lcom/tencent/filament/zplanservice/util/log/FLog;");
    jmethodID info = (*env)->GetMethodID(env, flog, "i", "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, (*env)->GetStaticObjectField(env, flog, instance), info,
                           (*env)->NewStringUTF(env, "ZPlanFilamentDownloader"), (*env)->NewStringUTF(env, msg));
}
