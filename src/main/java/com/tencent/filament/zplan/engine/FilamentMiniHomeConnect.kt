/*
 * Wraps one native scene: construction creates it and caches its scene handle, attach binds it to
 * a Surface, initScene initializes it, and destroy releases it. The thread-checked calls, attach
 * and destroy, must run on the thread whose id was passed in. After destroy, both ids become
 * InvalidRenderObjectID.
 */
package com.tencent.filament.zplan.engine

import android.view.Surface

class FilamentMiniHomeConnect(private val viewerThreadId: Long) {
    /**
     * Zero (InvalidRenderObjectID) means no live native scene, and attach and destroy return early
     * in that case.
     */
    private var nativeObject = 0L
    var sceneId = 0L
        private set

    init {
        nativeObject = nCreateScene()
        // Runs after nCreateScene because the scene handle is read from the freshly created native
        // object.
        sceneId = nGetSceneHandle(nativeObject)
    }

    private fun assertRunningThread(funcName: String) {
        assert(isRunningOnViewerThread()) {
            genViewerThreadAssertMessage(
                funcName
            )
        }
    }

    private fun genViewerThreadAssertMessage(funcName: String): String {
        return "Assertion failed. $funcName must run on which thread the instance has been created"
    }

    private fun isRunningOnViewerThread(): Boolean {
        return Thread.currentThread().id == viewerThreadId
    }

    /**
     * 将场景挂载到surface上
     * @param viewWidth view的宽度
     * @param viewHeight view的高度
     * @param surface
     */
    fun attach(viewWidth: Int, viewHeight: Int, surface: Surface) {
        assertRunningThread("attach")
        if (InvalidRenderObjectID == nativeObject) {
            return
        }
        nAttach(nativeObject, viewWidth, viewHeight, surface)
    }

    /**
     * 销毁场景
     */
    fun destroy() {
        assertRunningThread("destroy")
        if (InvalidRenderObjectID == nativeObject) {
            return
        }
        nDestroyScene(nativeObject)
        // Resetting to zero makes a second destroy call return early instead of freeing the native
        // scene again.
        nativeObject = InvalidRenderObjectID
        sceneId = InvalidRenderObjectID
    }

    /**
     * 初始化场景
     */
    fun initScene() {
        // Unlike attach and destroy, this call has no thread assertion and no zero check.
        nInitScene(nativeObject)
    }

    private external fun nCreateScene(): Long
    private external fun nAttach(nativeObject: Long, viewWidth: Int, viewHeight: Int, surface: Surface)

    private external fun nInitScene(nativeObject: Long)
    private external fun nDestroyScene(nativeObject: Long)
    private external fun nGetSceneHandle(nativeObject: Long): Long

}
