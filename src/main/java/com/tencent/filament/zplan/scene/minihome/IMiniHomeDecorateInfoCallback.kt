/*
 * Single-method callback interface that hands a DecorateInfo object to implementers.
 */
package com.tencent.filament.zplan.scene.minihome

import com.tencent.filament.zplan.scene.minihome.model.DecorateInfo

interface IMiniHomeDecorateInfoCallback {
    fun onDecorateInfoCallback(decorateInfo: DecorateInfo)
}
