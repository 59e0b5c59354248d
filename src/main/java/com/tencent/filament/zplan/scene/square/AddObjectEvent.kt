/*
 * Event payload for one object added to the square map, sent under the fixed NAME string.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
data class AddObjectEvent(
        val id: String,
        val type: ObjectType,
        val location: Location,
        val size: Size,
        val depth: Float,
        var avatarResource: SquareAvatarData? = null,
        var imageResource: SquareImageData? = null,
) : SquareMapEvent(NAME) {
    companion object {
        /**
         * Passed to the SquareMapEvent constructor as this event's name.
         */
        const val NAME: String = "SquareMapScene.EVENT_ON_ADD_OBJECT"
    }
}
