package com.tencent.filament.zplan.scene.square

import com.tencent.filament.zplan.animation.FilamentAnimation
import com.tencent.filament.zplan.scene.couple.config.Transform

/**
 * 额外渲染物体
 * @param objectId 物体id
 * @param anim 物体动画
 * @param transform 物体变换
 * @param extraData 补充的额外数据
 */
internal data class ExtraRenderObject(
        val objectId: Long,
        val anim: FilamentAnimation?,
        val transform: Transform,
        val extraData: SquareAvatarData.ExtraActorData?,
) : ISquareRenderObject {
    /**
     * A null anim gives an empty list, not a list containing null.
     */
    override val animations: List<FilamentAnimation>
        get() = listOfNotNull(anim)

    /**
     * objectId doubles as the render id.
     */
    override val renderObjectId: Long
        get() = objectId
}
