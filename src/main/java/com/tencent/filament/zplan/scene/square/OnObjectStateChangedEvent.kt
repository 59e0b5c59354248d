/*
 * Data event with an object id and an ObjectState; loadStatistics defaults to null when the sender
 * attaches no load statistics.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

/**
 * 场景对象状态变化事件
 */
@Keep
data class OnObjectStateChangedEvent(
    val id: String,
    val state: ObjectState,
    // 模型加载统计数据
    val loadStatistics: SquareLoadObjectStatistics? = null
) : SquareMapEvent(NAME) {

    companion object {
        const val NAME = "SquareMapScene.EVENT_ON_OBJECT_STATE_CHANGED"
    }
}
