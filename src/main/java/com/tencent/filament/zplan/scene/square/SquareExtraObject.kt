package com.tencent.filament.zplan.scene.square

import com.tencent.filament.zplan.animation.FilamentAnimation

data class SquareExtraObject(val objectId: Long, val anim: FilamentAnimation?) :
    ISquareRenderObject {
    override fun getAnimations(): List<FilamentAnimation> {
        // A null anim yields an empty list rather than a list holding null.
        return listOfNotNull(anim)
    }

    override fun getRenderObjectId(): Long {
        return objectId
    }
}
