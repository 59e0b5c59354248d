/*
 * Data event holding only the id of the object to remove, tagged with NAME.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
data class RemoveObjectEvent(
    val id: String
) : SquareMapEvent(NAME) {

    companion object {
        const val NAME = "SquareMapScene.EVENT_ON_REMOVE_OBJECT"
    }
}
