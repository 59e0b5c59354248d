/*
 * Data event pairing an object id with a Location, passed to SquareMapEvent under NAME.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
data class OnObjectMovedEvent(
    val id: String,
    val location: Location
) : SquareMapEvent(NAME) {

    companion object {
        const val NAME = "SquareMapScene.EVENT_ON_OBJECT_MOVED"
    }
}
