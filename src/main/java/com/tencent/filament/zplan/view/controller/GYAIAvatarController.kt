/*
 * Drives an AI avatar renderer. Native calls run on a viewer thread, and results reach listeners
 * on the main thread. init builds the native API on the viewer thread and shares it with the base
 * controller. The play and stop methods each queue one native call on that thread. Avatar loading
 * tracks the newest request id so results from older requests can be reported as superseded
 * instead of applied.
 */
package com.tencent.filament.zplan.view.controller

import android.os.Handler
import android.os.Looper
import com.tencent.filament.zplan.data.AIBinary
import com.tencent.filament.zplan.data.RenderSize
import com.tencent.filament.zplan.listener.IAnimationNativeCallback
import com.tencent.filament.zplan.listener.LoadAvatarCallback
import java.util.HashMap

/**
 * FZPlan AIAvatar ViewController
 */
class GYAIAvatarController(
    size: RenderSize, allowCameraManipulator:Boolean = false, isLogGpuError: Boolean = false,
    bootConfigJson: String = "",
) : GYFZPlanController(size, bootConfigJson, allowCameraManipulator, isLogGpuError) {

    private var nativeAIAvatarNativeAPI: AIAvatarNativeAPI? = null

    override fun init() {
        doTaskOnViewerThread("init", true) {
            val tid = Thread.currentThread().id
            // the sixth constructor parameter keeps its default value
            nativeAIAvatarNativeAPI = AIAvatarNativeAPI(
                surface, renderSize, tid, isOffScreen,
                isLogGpuError, allowCameraManipulator = allowCameraManipulator, bootConfigJson = mBootConfigJson
            )
            // renderSize is force-unwrapped, so init throws on the viewer thread if the base class
            // left it null.
            nativeAIAvatarNativeAPI?.setViewPort(renderSize!!.width, renderSize!!.height)
            // Handing the same instance to the base class's nativeAPI lets inherited operations
            // drive this avatar renderer.
            nativeAPI = nativeAIAvatarNativeAPI
            // Load results are posted through this main-looper handler, so it must exist before
            // any avatar load completes.
            uiHandler = Handler(Looper.getMainLooper())
        }
    }

    /**
     * Calls queued before init has created the native API are skipped silently by the safe call.
     */
    fun playBodyMotion(dataSource: String, loopCount: Int, callback: IAnimationNativeCallback?) {
        postToViewerThread("playBodyMotion") {
            nativeAIAvatarNativeAPI?.playBodyMotion(dataSource, loopCount, callback)
        }
    }

    fun playEmotion(dataSource: String, loopCount: Int, callback: IAnimationNativeCallback?) {
        postToViewerThread("playEmotion") {
            nativeAIAvatarNativeAPI?.playEmotion(dataSource, loopCount, callback)
        }
    }

    fun playSpeak(aiData: String, startTimePercent: Float, callback: IAnimationNativeCallback?) {
        postToViewerThread("playSpeak") {
            nativeAIAvatarNativeAPI?.playSpeak(aiData, startTimePercent, callback)
        }
    }

    fun playSticker(dataSource: String, duration: Float, callback: IAnimationNativeCallback?) {
        postToViewerThread("playSticker") {
            nativeAIAvatarNativeAPI?.playSticker(dataSource, duration, callback)
        }
    }

    fun setAnimSearchPaths(paths: Array<String>) {
        postToViewerThread("setAnimSearchPaths") {
            nativeAIAvatarNativeAPI?.setAnimSearchPaths(paths)
        }
    }

    /**
     * Stays at -1 until the first load request arrives.
     */
    private var aiAvatarCurrentRequestId: Int = -1
    /**
     * Load Talker Avatar by resource directory.
     * @param path The directory that avatar resource locates.
     */
    fun setAvatarWithResourceDirectory(path: String, requestId: Int) {
        // Set on the caller's thread before posting, so a newer request replaces it before older
        // callbacks run.
        aiAvatarCurrentRequestId = requestId
        postToViewerThread("loadAvatarByResourceDirectory") {
            nativeAIAvatarNativeAPI?.loadAIAvatarResource(path, requestId, object :
                LoadAvatarCallback {
                override fun getTaskId(): Int {
                    return requestId
                }

                override fun onResourcePrepare(result: Int) {
                    // Example: requests 1 then 2. When request 1 prepares, the current id is 2, so
                    // request 1 reports -200 and is not applied, provided isReentrant() returns
                    // true.
                    if (aiAvatarCurrentRequestId != requestId && isReentrant()) {
                        uiHandler.post {
                            loadAvatarListener?.onSetAvatarResult(-200, requestId)
                        }
                        return
                    }
                    // The prepare callback hops back to the viewer thread before it touches native
                    // state.
                    postToViewerThread("applyAvatarInfo") {
                        // Only result 0 applies and warms up the avatar. Every result, including
                        // failures, still reaches the listener.
                        if (result == 0) {
                            nativeAIAvatarNativeAPI?.applyAIAvatarInfo(requestId)
                            nativeAIAvatarNativeAPI?.renderWarmup(false)
                        }
                        uiHandler.post {
                            loadAvatarListener?.onSetAvatarResult(result, requestId)
                        }
                    }
                }
            })
        }
    }

    private val aiAvatarInfoCacheMap:HashMap<String,Int> = HashMap()


    fun stopSpeak() {
        postToViewerThread("stopSpeak") {
            nativeAIAvatarNativeAPI?.stopSpeak()
        }
    }

    /**
     * This overload sends speech data as AIBinary instead of a String.
     */
    fun playSpeak(aiData: AIBinary, startTimePercent: Float, callback: IAnimationNativeCallback?) {
        postToViewerThread("playSpeak") {
            nativeAIAvatarNativeAPI?.playSpeak(aiData, startTimePercent, callback)
        }
    }

}
