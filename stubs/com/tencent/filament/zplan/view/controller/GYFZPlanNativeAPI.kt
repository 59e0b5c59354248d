// Stand-in for the native avatar player's Java side (its base class; a renderer, not rebuilt
// here): it draws nothing. Its subclasses' own natives are in stubs/native/filament.c.
package com.tencent.filament.zplan.view.controller

import android.view.Surface
import com.tencent.filament.zplan.data.RenderSize
import com.tencent.filament.zplanservice.util.log.FLog
import kotlin.coroutines.CoroutineContext

open class GYFZPlanNativeAPI(
    surface: Surface?,
    size: RenderSize,
    nativeObject: Long,
    isTransparent: Boolean,
    isHdr: Boolean,
    context: CoroutineContext,
    isDebug: Boolean,
    bootConfigJson: String,
    allowCameraManipulator: Boolean,
) {
    /** The native player's handle; 0 when there is none. */
    protected val nativeObject: Long = nativeObject
    private val threadId = Thread.currentThread().id

    /** The player is called on the thread that created it. */
    protected fun checkAndLogRunningThread() {
        if (Thread.currentThread().id != threadId) {
            FLog.e("GYFZPlanNativeAPI", "called on thread ${Thread.currentThread().id}, created on $threadId")
        }
    }

    fun setViewPort(width: Int, height: Int) = Unit

    fun renderWarmup(async: Boolean) = Unit
}
