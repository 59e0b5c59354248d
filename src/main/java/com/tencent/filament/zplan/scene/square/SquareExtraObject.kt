/*
 * Adapts an object id and an optional animation to ISquareRenderObject, exposing the animation as
 * a list of zero or one items.
 */
package com.tencent.filament.zplan.scene.square

import com.tencent.filament.zplan.animation.FilamentAnimation

data class SquareExtraObject(val objectId: Long, val anim: FilamentAnimation?) :
    ISquareRenderObject {
    override val animations: List<FilamentAnimation>
        get() = listOfNotNull(anim)

    override val renderObjectId: Long
        get() = objectId
}
