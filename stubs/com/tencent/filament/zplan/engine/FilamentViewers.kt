// Stand-in for the native 3D avatar viewer (a renderer, which is not rebuilt here): it draws
// nothing, keeps what it is asked in [calls], and answers its listeners: a recorded frame is a
// blank one of the viewport's size, and an animation is one per glTF file that is there.
package com.tencent.filament.zplan.engine

import android.view.Surface
import com.tencent.filament.zplan.IRecordFrame
import com.tencent.filament.zplan.animation.FilamentAnimation
import com.tencent.filament.zplan.data.ZPlanPinchFaceModel
import com.tencent.filament.zplan.view.event.TouchEvent
import java.io.File

class FilamentViewer(filamatPath: String) {
    val calls = mutableListOf("create $filamatPath")
    private var width = 0
    private var height = 0
    private var recordFrame: IRecordFrame? = null

    fun loadSpotLight() { calls += "loadSpotLight" }
    fun loadSun() { calls += "loadSun" }
    fun createSwapChain(surface: Surface) { calls += "createSwapChain" }

    fun updateViewport(width: Int, height: Int) {
        this.width = width
        this.height = height
        calls += "updateViewport $width x $height"
    }

    fun loadLight(path: String) { calls += "loadLight $path" }
    fun loadLut(path: String) { calls += "loadLut $path" }
    fun loadPhysic(path: String) { calls += "loadPhysic $path" }
    fun updateAvatar(resourcePathMap: Map<String, String>) { calls += "updateAvatar $resourcePathMap" }
    fun reloadAvatar() { calls += "reloadAvatar" }
    fun cleanAvatar() { calls += "cleanAvatar" }
    fun applyPinchFace() { calls += "applyPinchFace" }

    fun loadPinchFaceConfig(path: String, models: Array<ZPlanPinchFaceModel>?, itemIds: Array<String>?, female: Boolean) {
        calls += "loadPinchFaceConfig $path ${models?.size} ${itemIds?.toList()} $female"
    }

    fun updateMakeupSlotColor(slotName: String, r: Int, g: Int, b: Int, a: Int) { calls += "updateMakeupSlotColor $slotName $r $g $b $a" }
    fun updateMakeupSlotTexture(slotName: String, texturePath: String?, jsonPath: String?) { calls += "updateMakeupSlotTexture $slotName $texturePath" }
    fun updateMakeupSlotTextureWithOffset(slotName: String, texturePath: String?, offset: FloatArray) { calls += "updateMakeupSlotTextureWithOffset $slotName $texturePath" }
    fun receiveTouchEvent(event: TouchEvent) { calls += "touch $event" }

    fun loadAnimation(path: String): Array<FilamentAnimation>? =
        if (File(path).isFile) arrayOf(FilamentAnimation(path, 1.0)) else null

    fun playAnimation(path: String, time: Double) = Unit

    fun recordFrame(listener: IRecordFrame) {
        recordFrame = listener
    }

    /** Renders a frame; a recorded one goes to the listener that asked for it. */
    fun render(needRecord: Boolean): Boolean {
        val listener = recordFrame
        if (needRecord && listener != null) {
            recordFrame = null
            val pixels = ByteArray(width * height * 4)
            listener.onRecordFrame(pixels, pixels.size, width)
        }
        return true
    }

    fun destroy() { calls += "destroy" }
}

/** The viewer of the scenes that load animations by glTF path. */
class FilamentViewerV2 {
    fun loadAnimation(path: String): List<FilamentAnimation> =
        if (File(path).isFile) listOf(FilamentAnimation(path, 1.0)) else emptyList()
}

/** The viewer of the square map scene. */
class FilamentViewerV2305
