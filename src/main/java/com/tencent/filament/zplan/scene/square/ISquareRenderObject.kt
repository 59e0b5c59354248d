package com.tencent.filament.zplan.scene.square

import com.tencent.filament.zplan.animation.FilamentAnimation

/**
 * animations allows a null list and null entries, so check both.
 */
interface ISquareRenderObject {
    /** 渲染id，一个对象只有一个渲染ID，通过该id在 renderer 获取对象实例。  */
    val renderObjectId: Long

    /** 当前绑定的 Filament 动画列表。  */
    val animations: List<FilamentAnimation?>?
}
