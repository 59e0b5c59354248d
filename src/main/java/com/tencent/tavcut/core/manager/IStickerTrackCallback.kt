/*
 * Reports sticker tracking progress for an entity, then its final outcome.
 */
package com.tencent.tavcut.core.manager

import com.gyailib.library.GYTrackStickerInfo
import java.util.ArrayList
import org.light.lightAssetKit.Entity

interface IStickerTrackCallback {

    fun trackingProcess(process: Float, id: String, entity: Entity)

    /**
     * Because sticker has a default before the required id and entity, callers who skip it must
     * name the later arguments.
     */
    fun trackingFinish(
        isSuccess: Int, sticker: ArrayList<GYTrackStickerInfo>? = null, id: String, entity: Entity
    )
}
