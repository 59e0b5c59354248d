/*
 * Single-method callback that hands implementers a mutable list of DecorateScreenPosition entries.
 */
package com.tencent.filament.zplan.scene.minihome

import com.tencent.filament.zplan.scene.minihome.model.DecorateScreenPosition

interface IMiniHomeDecorateScreenPosition {
    fun onGetDecorateScreenPosition(data: MutableList<DecorateScreenPosition>)
}
