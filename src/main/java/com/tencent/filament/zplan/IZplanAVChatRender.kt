/*
 * Declares the rendering contract for two avatar views, extending IRender. Most calls take an
 * isSelf flag choosing which avatar they act on. Setup calls such as initTextureView, loadLight
 * and the path updates apply to the renderer as a whole and take no flag. Listener setters and
 * recordFrame hand in callbacks that the implementation invokes later.
 */
package com.tencent.filament.zplan

import com.tencent.filament.zplan.data.AvatarAIInfo
import com.tencent.filament.zplan.data.ZPlanPinchFaceModel
import com.tencent.filament.zplan.listener.IAVChatRenderEventsCallback
import com.tencent.filament.zplan.render.api.IRender
import com.tencent.filament.zplan.view.AVFilamentTextureView
import java.util.HashMap

interface IZplanAVChatRender : IRender {
    fun initTextureView(textureView: AVFilamentTextureView)
    fun loadLight(lightPath: String)
    fun updateMaterialRootPath(path: String)
    fun update3DMMPath(path: String)
    /**
     * Reports success as a Boolean. isAvatarViewCreated lets a caller check the same view's state
     * later without creating it.
     */
    fun createAvatarView(isSelf: Boolean): Boolean
    fun changeViewMode(isSmallMode: Boolean)
    fun switchToBigView(isSelf: Boolean)
    fun updateSmallViewLayoutParams(left: Int, top: Int, width: Int, height: Int)
    fun removeAvatarView(isSelf: Boolean)
    fun updateAvatarViewBg(isSelf: Boolean, bgColor: String, bgImage: String)
    fun isAvatarViewCreated(isSelf: Boolean): Boolean
    fun mirrorAvatar(isSelf: Boolean)
    /**
     * zxingTime defaults to 3 here. Kotlin forbids overrides from redeclaring a default, so every
     * implementation receives 3 whenever a caller omits the argument.
     */
    fun reloadAvatar(
        isSelf: Boolean,
        useHighPrecision: Boolean,
        avatarLoadListener: AVChatReloadAvatarListener,
        zxingTime: Int = 3
    )

    fun cleanAvatar(type: Int)
    fun applyPinchFace(isSelf: Boolean)
    fun loadPinchFaceConfig(
        isSelf: Boolean,
        jsonPath: String,
        models: Array<ZPlanPinchFaceModel>,
        params: Array<String>,
        useSetParamFun: Boolean
    )

    fun updateAvatarResource(isSelf: Boolean, avatarResource: HashMap<String, String>)
    fun setRenderEventsListener(listener: IAVChatRenderEventsCallback)
    fun setAnimationListener(animationListener: IAnimationListener)
    fun applyAIDataToAvatar(isSelf: Boolean, avatarAIInfo: AvatarAIInfo)

    fun recordFrame(recordTextureFrame: IRecordTextureFrame)

    fun loadAnimation(
        isSelf: Boolean,
        path: String,
        playStyle: Int,
        transitionable: Boolean
    )
    fun loadPhysic(isSelf: Boolean, path: String)
    fun updateMakeupSlotTexture(isSelf: Boolean, slotName: String, path: String, maskPath: String)
    fun updateMakeupSlotColor(isSelf: Boolean, slotName: String, r: Int, g: Int, b: Int, alpha: Int)
    fun loadLut(isSelf: Boolean, path: String)
}
