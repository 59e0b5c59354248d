/*
 * Data event pairing an object id with an ObjectTapType, passed to SquareMapEvent under NAME.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
data class OnObjectTappedEvent(
    val id: String,
    val type: ObjectTapType
) : SquareMapEvent(NAME) {

    companion object {
        const val NAME = "SquareMapScene.EVENT_ON_OBJECT_TAPPED"
    }
}
