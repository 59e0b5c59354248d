/*
 * Extends IRender with avatar operations: loading animations, LUT, physics, light and pinch face
 * configs, reloading or updating the avatar, changing makeup slots and recording frames. Every
 * method returns Unit, so results come back through the passed listeners: ReloadAvatarListener,
 * IRecordFrame and IAnimationListener.
 */
package com.tencent.filament.zplan

import com.tencent.filament.zplan.data.ZPlanPinchFaceModel
import com.tencent.filament.zplan.render.api.IRender

/**
 * 业务接口
 */
interface IFilamentNativeRender : IRender {
    fun loadAnimation(name: String, animResourceId: Int, b: Boolean)
    fun loadLut(model: String)
    fun loadPhysic(model: String)
    fun cleanAvatar()
    /**
     * reloadSourceType defaults to 3 only for Kotlin callers; Java callers must pass it, since
     * there is no overload without it.
     */
    fun reloadAvatar(listener: ReloadAvatarListener, reloadSourceType: Int = 3)
    fun updateAvatar(params: HashMap<String, String>)
    fun loadLight(model: String)

    /**
     * 1、捏脸应用
     */
    fun applyPinchFace()

    /**
     * 1、加载捏脸配置
     */
    fun loadPinchFaceConfig(
        fileName: String,
        fileConfig: Array<ZPlanPinchFaceModel>?,
        fileNames: Array<String>?,
        applyPinchFace: Boolean
    )

    fun recordFrame(recordFrameWidth: IRecordFrame)

    /**
     * Takes four separate colour ints for one slot name.
     */
    fun updateMakeupSlotColor(slotName: String, color0: Int, color1: Int, color2: Int, color3: Int)

    fun updateMakeupSlotTexture(name: String, filamentName: String, assetPath: String)
    fun updateMakeupSlotTextureWithOffset(name: String, filamentName: String, vector: FloatArray)

    fun setAnimationListener(animation: IAnimationListener)
}
