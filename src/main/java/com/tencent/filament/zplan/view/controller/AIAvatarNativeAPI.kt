/*
 * Wraps a native avatar renderer, reached through the inherited nativeObject handle, with AI
 * avatar operations: loading and applying avatar resources, setting animation search paths, and
 * playing body motions, emotions, stickers and AI speech from JSON or binary data. Every
 * constructor argument passes straight to GYFZPlanNativeAPI. Each public method first calls
 * checkAndLogRunningThread, returns silently when the handle is 0, logs, then forwards to a
 * private external function that takes the handle as its first argument. All methods return Unit,
 * so results reach callers only through the callbacks they pass in.
 */
package com.tencent.filament.zplan.view.controller

import android.view.Surface

import com.tencent.filament.zplan.data.AIBinary
import com.tencent.filament.zplan.data.RenderSize
import com.tencent.filament.zplan.listener.IAnimationNativeCallback
import com.tencent.filament.zplan.listener.LoadAvatarCallback
import com.tencent.filament.zplanservice.util.log.FLog

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers

/**
 * 提供AI形象相关能力
 */
class AIAvatarNativeAPI(surface: Surface?,
                        size: RenderSize,
                        nativeObject: Long,
                        isTransparent: Boolean = false,
                        isHdr: Boolean = false,
                        context: CoroutineContext = Dispatchers.Default,
                        isDebug: Boolean = false,
                        bootConfigJson: String,
                        allowCameraManipulator: Boolean = false
) : GYFZPlanNativeAPI(surface, size, nativeObject, isTransparent, isHdr, context, isDebug, bootConfigJson, allowCameraManipulator) {

    /**
     * 加载 AI 形象资源
     *
     * - 参数列表:
     *   - callback: LoadAvatarCallback
     *     - 说明: 加载形象的成功和失败回调
     */
    fun loadAIAvatarResource(path: String, priority: Int, callback: LoadAvatarCallback) {
        checkAndLogRunningThread()
        // A handle of 0 means there is no native object. The method returns before logging, so the
        // callback is never invoked and the caller gets no signal that the load was skipped.
        if (nativeObject == 0L) {
            return
        }
        FLog.i("GYFZPlanNativeAPI", "setAvatarWithUinAndFaceJson called")
        // The load outcome arrives only through callback, which native code receives unchanged
        // along with path and priority.
        return nLoadAIAvatarResource(nativeObject, path, priority, callback)
    }

    /**
     * 应用 AI 形象信息
     *
     */
    fun applyAIAvatarInfo(priority: Int) {
        checkAndLogRunningThread()
        if (nativeObject == 0L) {
            return
        }
        FLog.i("GYFZPlanNativeAPI", "applyAvatarInfo called")
        return nApplyAIAvatarInfo(nativeObject, priority)
    }

    /**
     * 设置动画搜索路径
     *
     * @param paths 动画搜索路径变量
     */
    fun setAnimSearchPaths(paths: Array<String>) {
        checkAndLogRunningThread()
        if (nativeObject == 0L) {
            return
        }
        FLog.i("GYFZPlanNativeAPI", "setAnimSearchPaths called")
        // The array goes to native code as is. An empty array is passed through without a check.
        nSetAnimSearchPaths(nativeObject, paths)
    }

    /**
     * 播放身体动作动画
     *
     */
    fun playBodyMotion(dataSource: String, priority: Int, animationNativeCallback: IAnimationNativeCallback?) {
        checkAndLogRunningThread()
        if (nativeObject == 0L) {
            return
        }
        FLog.i("GYFZPlanNativeAPI", "playBodyMotion called")
        // animationNativeCallback is nullable, and null is forwarded unchanged. Native code
        // receives dataSource under the parameter name combinedPath.
        return nPlayBodyMotion(nativeObject, dataSource, priority, animationNativeCallback)
    }

    /**
     * 播放表情动画
     *
     */
    fun playEmotion(dataSource: String, priority: Int, animationNativeCallback: IAnimationNativeCallback?) {
        checkAndLogRunningThread()
        if (nativeObject == 0L) {
            return
        }
        FLog.i("GYFZPlanNativeAPI", "playEmote called")
        return nPlayEmotion(nativeObject, dataSource, priority, animationNativeCallback)
    }


    /**
     * 播放贴纸动画
     *
     */
    fun playSticker(dataSource: String, priority: Float, animationNativeCallback: IAnimationNativeCallback?) {
        checkAndLogRunningThread()
        if (nativeObject == 0L) {
            return
        }
        FLog.i("GYFZPlanNativeAPI", "playSticker called")
        // Unlike the body motion and emotion calls, which take an Int priority, sticker and speech
        // priorities are Float.
        return nPlaySticker(nativeObject, dataSource, priority, animationNativeCallback)
    }

    /**
     * 播报AI的JSON
     *
     */
    fun playSpeak(aiData: String, priority: Float, animationNativeCallback: IAnimationNativeCallback?) {
        checkAndLogRunningThread()
        if (nativeObject == 0L) {
            return
        }
        FLog.i("GYFZPlanNativeAPI", "playSpeak called")
        // The playSpeak overload is chosen at compile time by argument type: a String goes to the
        // JSON entry point, and an AIBinary goes to the binary one.
        return nPlaySpeakAIJson(nativeObject, aiData, priority, animationNativeCallback)
    }

    /**
     * 播报AI的二进制数据
     *
     */
    fun playSpeak(aiData: AIBinary, priority: Float, animationNativeCallback: IAnimationNativeCallback?) {
        checkAndLogRunningThread()
        if (nativeObject == 0L) {
            return
        }
        FLog.i("GYFZPlanNativeAPI", "playSpeak called")
        // AIBinary is split into its raw bytes, frame rate and per-frame byte size. Native code
        // receives the bytes under the parameter name jsonPath.
        return nPlaySpeakAIBinary(nativeObject, aiData.aiData, aiData.fps, aiData.oneFrameBytes, priority, animationNativeCallback)
    }

    /**
     * 停止播报AI
     *
     */
    fun stopSpeak() {
        checkAndLogRunningThread()
        if (nativeObject == 0L) {
            return
        }
        FLog.i("GYFZPlanNativeAPI", "stopSpeak called")
        // There is no callback here, so the caller gets no confirmation that speech stopped.
        return nStopSpeak(nativeObject)
    }


    /**
     * C++侧接口
     *
     */
    private external fun nLoadAIAvatarResource(nativeObject:Long, data: String, priority: Int, callback: LoadAvatarCallback)
    /**
     * External functions bind through JNI by this class's package, class name and method name, so
     * renaming or moving any of them needs matching changes in the native library. Each one
     * receives the handle, which the public methods have already checked is not 0.
     */
    private external fun nApplyAIAvatarInfo(nativeObject:Long, priority: Int)
    private external fun nSetAnimSearchPaths(nativeObject:Long, animSearchPaths: Array<String>)
    private external fun nPlayBodyMotion(nativeObject:Long, combinedPath: String, priority: Int, animationNativeCallback: IAnimationNativeCallback?)
    private external fun nPlayEmotion(nativeObject:Long, combinedPath: String, priority: Int, animationNativeCallback: IAnimationNativeCallback?)
    private external fun nPlaySticker(nativeObject: Long, combinedPath: String, priority: Float, animationNativeCallback: IAnimationNativeCallback?)
    private external fun nPlaySpeakAIJson(nativeObject:Long, jsonPath: String, priority: Float, animationNativeCallback: IAnimationNativeCallback?)
    private external fun nPlaySpeakAIBinary(nativeObject:Long, jsonPath: ByteArray, fps: Int, oneFrameBytes: Int, priority: Float, animationNativeCallback: IAnimationNativeCallback?)
    private external fun nStopSpeak(nativeObject:Long)

}
