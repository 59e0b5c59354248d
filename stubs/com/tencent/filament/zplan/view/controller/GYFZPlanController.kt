// Stand-in for the native avatar player's view controller (a renderer, not rebuilt here): it
// renders off screen, which here is nothing, and runs the player's calls on its viewer thread.
// The host calls init() once it has the controller.
package com.tencent.filament.zplan.view.controller

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import com.tencent.filament.zplan.data.RenderSize
import java.util.concurrent.CountDownLatch

open class GYFZPlanController(
    size: RenderSize,
    protected val mBootConfigJson: String,
    protected val allowCameraManipulator: Boolean,
    protected val isLogGpuError: Boolean,
) {
    /** The result of setting an avatar (0: set), on the main thread. */
    interface LoadAvatarListener {
        fun onSetAvatarResult(result: Int, requestId: Int)
    }

    var loadAvatarListener: LoadAvatarListener? = null
    protected val renderSize: RenderSize = size
    protected val surface: Surface? = null
    protected val isOffScreen = true
    protected var nativeAPI: GYFZPlanNativeAPI? = null
    protected var uiHandler = Handler(Looper.getMainLooper())
    private val viewerThread = HandlerThread("gyf_viewer_thread").apply { start() }
    private val viewerHandler = Handler(viewerThread.looper)

    open fun init() = Unit

    /** Runs [task] on the viewer thread; when [wait], returns once it ran. */
    protected fun doTaskOnViewerThread(name: String, wait: Boolean, task: () -> Unit) {
        val done = CountDownLatch(1)
        viewerHandler.post {
            task()
            done.countDown()
        }
        if (wait) {
            done.await()
        }
    }

    protected fun postToViewerThread(name: String, task: () -> Unit) {
        viewerHandler.post(task)
    }

    fun destroy() {
        viewerThread.quitSafely()
    }
}
