/*
 * Event with no payload, identified only by NAME; it carries no object id or location.
 */
package com.tencent.filament.zplan.scene.square

import androidx.annotation.Keep

@Keep
class ResetObjectLocationEvent : SquareMapEvent(NAME) {

    companion object {
        const val NAME = "SquareMapScene.EVENT_RESET_OBJECT_LOCATION_EVENT"
    }
}
